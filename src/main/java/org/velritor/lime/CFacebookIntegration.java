/*
 * Connects the game to the Facebook SDK. The constructor stores the activity, context and GL view
 * in static fields, and onCreate must then run once to set up the SDK and register the login,
 * game-request and share callbacks on one shared CallbackManager. processActivityResult passes
 * activity results into that manager so those callbacks fire. The public static requests (login,
 * permissions, Graph calls, Open Graph shares, app requests, Like button) do their SDK and view
 * work on the UI thread. Each result goes back as a named callback, with an optional argument, to
 * the HaxeObject set by setHaxeCB.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CFacebookIntegration {
	public static CFacebookIntegration m_Instance;
	public static Activity m_Activity = null;
    public static Context m_Context = null;
    public static GLSurfaceView m_View = null;
    /**
     * callbackToHaxe dereferences this, so setHaxeCB must be called before any request that can
     * report back.
     */
    public static HaxeObject m_Callback;

    /**
     * Created in onCreate and shared by all three callback registrations; processActivityResult
     * feeds it activity results.
     */
    private static CallbackManager m_CallbackManager;
    private static ShareDialog m_ShareDialog;
    private static GameRequestDialog m_RequestDialog;
    
    /**
     * Created on the first showLikeButton call and reused after that; hideLikeButton only changes
     * its visibility.
     */
    private static LikeView m_LikeButton = null;
    
    /**
     * Set by requestPermissions so the next login success reports a permission result instead of
     * fetching the profile. It is cleared by requestLogIn.
     */
    private static boolean m_bPermissionUpdate = false;
    /**
     * Only stores references; the SDK is not usable until onCreate runs after this.
     */
    public CFacebookIntegration(Activity activity, Context pContext, GLSurfaceView pView) {
    	m_Instance = this;
        m_Activity = activity;
        m_Context = pContext;
        m_View = pView;
    }

    public static void onCreate(Bundle savedInstanceState) {
    	 // Uses m_Context, so the constructor must have run first.
    	 FacebookSdk.sdkInitialize(m_Context);
         m_CallbackManager = CallbackManager.Factory.create();
         
         LoginManager.getInstance().registerCallback(m_CallbackManager, 
         new FacebookCallback<LoginResult>() {
             @Override
             public void onSuccess(LoginResult loginResult) {
               // On a normal login, the new token is used to fetch the /me profile. After
               // requestPermissions, only the acceptance is reported and no profile is fetched.
               if (m_bPermissionUpdate == false)
               {
            	   final String szToken = loginResult.getAccessToken().getToken();
    			   final GraphRequest request = GraphRequest.newMeRequest(
    					   loginResult.getAccessToken(),
    					   new CLoginCompletedCB(szToken));
    			   m_Activity.runOnUiThread(new Runnable() {
    				   public void run() {
    					   request.executeAsync();
    				   }
    			   });
               } else {
            	   callbackToHaxe("onRequestPermissionsCompleted", "permissionsAccepted");
               }
             }

             @Override
             public void onCancel() {
            	 callbackToHaxe("onErrorEncountered", "CanceledByUser");
             }

             @Override
             public void onError(FacebookException exception) {
            	 callbackToHaxe("onErrorEncountered", "UnknownError");
             }
         });
         
         m_RequestDialog = new GameRequestDialog(m_Activity);
         m_RequestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
        	 @Override
        	 public void onSuccess(GameRequestDialog.Result result) {			
        		 callbackToHaxe("onSendAppRequestsToUsersComplete", "RequestsSuccessfullySent");	
        	 }			
        	 @Override
        	 public void onCancel() {
        		 callbackToHaxe("onErrorEncountered", "CanceledByUser");
        	 }			
        	 @Override
        	 public void onError(FacebookException error) {
        		 // Every error from the request dialog is reported as NoNetwork, whatever its
        		 // cause.
        		 callbackToHaxe("onErrorEncountered", "NoNetwork");
        	 }
         });
      
         m_ShareDialog = new ShareDialog(m_Activity);
         m_ShareDialog.registerCallback(m_CallbackManager, new FacebookCallback<Sharer.Result>() {
        	 @Override
        	 public void onSuccess(Sharer.Result result) {			
        		 callbackToHaxe("onShareOGStoryComplete", "RequestsSuccessfullySent");	
        	 }			
        	 @Override
        	 public void onCancel() {
        		 callbackToHaxe("onErrorEncountered", "CanceledByUser");
        	 }			
        	 @Override
        	 public void onError(FacebookException error) {
        		 callbackToHaxe("onErrorEncountered", "NoNetwork");
        	 }
        	 
         });
    }
    
    public static void requestLogIn(String szScope)
    {
    	// When offline, isNetworkAvailable has already sent NoNetwork, so nothing else happens.
    	if (isNetworkAvailable())
    	{
    		AccessToken accessToken = AccessToken.getCurrentAccessToken();
    		m_bPermissionUpdate = false;
			// An existing token skips the login dialog and goes straight to the profile request,
			// so szScope is ignored in that case.
			if(accessToken != null) {
				final String szToken = accessToken.getToken();
	    		final GraphRequest request = GraphRequest.newMeRequest(
	    				accessToken,
	    				new CLoginCompletedCB(szToken));
	    			m_Activity.runOnUiThread(new Runnable() {
	    				public void run() {
	    					request.executeAsync();
	    				}
	    			});
			} else {
				// Splits on commas and the whitespace around them, so "email , public_profile"
				// becomes ["email", "public_profile"].
				Collection<String> permissions = Arrays.asList(szScope.split("\\s*,\\s*"));
				LoginManager.getInstance().logInWithReadPermissions(m_Activity, permissions);
			}
    	}
    }
    
    public static void showLikeButton(final int x, final int y, final String szURLToLike)
    {
    	// The view is created and changed on the UI thread.
    	m_Activity.runOnUiThread(new Runnable() {
			public void run() {
		    	if (m_LikeButton == null) {
		        	m_LikeButton = new LikeView(m_Context);
		        	m_LikeButton.setLikeViewStyle(LikeView.Style.STANDARD);
		        	m_LikeButton.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
		    		// The button sits in a full-width row that is only as tall as its content,
		    		// laid over the activity's content.
		    		LinearLayout.LayoutParams lp =
		    	          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    		m_Activity.addContentView(m_LikeButton, lp);
		    	}
		    	m_LikeButton.setObjectIdAndType(szURLToLike, LikeView.ObjectType.PAGE);
		    	// Padding positions the button inside that row. showLikeButton(20, 40, url) gives
		    	// 20 pixels on the left and 40 on top, and each call overwrites the last values.
		    	m_LikeButton.setPadding(x, y,0,0);
		    	m_LikeButton.setVisibility(View.VISIBLE);
			}
    	});
    }
    
    public static void hideLikeButton()
    {
    	m_Activity.runOnUiThread(new Runnable() {
			public void run() {
		    	if (m_LikeButton != null) {
		        	m_LikeButton.setVisibility(View.INVISIBLE);
		    	}
			}
    	});
    }
    
    public static void setHaxeCB(HaxeObject pCallback)
    {
    	  m_Callback = pCallback;  

    }
    
    public static void callbackToHaxe(final String function)
    {
    	// queueEvent runs the call on the GL view's thread, not on the UI thread or SDK thread
    	// that produced the result.
    	m_View.queueEvent(new Runnable() {
            public void run() {
            	m_Callback.call0(function);
            }
    	});
    }
    
    public static void callbackToHaxe(final String function, final Object value)
    {
    	m_View.queueEvent(new Runnable() {
            public void run() {
            	m_Callback.call1(function, value);
            }
    	});
    }
    
    private static boolean isAccessTokenAvailable()
    {
    	// When no user is logged in, this reports NoAccessToken and returns false.
    	boolean bOK = false;
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken != null) {
			bOK = true;
		} else {
			callbackToHaxe("onErrorEncountered", "NoAccessToken");
		}
		return bOK;
    }
    
    private static boolean isNetworkAvailable() {
    	boolean bOK = false;
        ConnectivityManager connectivityManager 
         = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
        {
        	bOK = true;
        } else {
        	callbackToHaxe("onErrorEncountered", "NoNetwork");
        }
        return bOK;
    }
    
    public static void requestApiCall(String szPath, String szMethod, final String szParams)
    {
    	if (isNetworkAvailable() && isAccessTokenAvailable())
    	{
    		Bundle params = new Bundle();
    		// A null szParams leaves the bundle empty.
    		if (szParams != null) {
    			try{
    				JSONObject loJSONObject = new JSONObject(szParams);
    				JSONArray loNamesArray = loJSONObject.names(); 
    				// toJSONArray(names) returns the values in the same order as the names, so
    				// index i pairs them. Non-string values are turned into text, so {"limit":5}
    				// puts "limit"="5".
    				JSONArray loValuesArray = loJSONObject.toJSONArray(loNamesArray);
    				
    				for (int i = 0; loNamesArray != null && i < loNamesArray.length(); i++)
    				{
    					String szName = loNamesArray.getString(i);
    					String szValue = loValuesArray.getString(i);
    					
    					params.putString(szName, szValue);
    				} 
    			} catch (JSONException e) {
    				// Malformed JSON is only logged. The request is still sent with whatever
    				// parameters were added before the failure.
    				android.util.Log.i("facebook", "ERROR " + e);
    			}
    		}
    		AccessToken accessToken = AccessToken.getCurrentAccessToken();
    		final GraphRequest request = GraphRequest.newGraphPathRequest(
    				accessToken,
    				szPath,
    				new CGraphRequestCB());
    		request.setParameters(params);
    		// Case-insensitive, so "get" becomes GET. A name that is not an HttpMethod constant
    		// makes valueOf throw.
    		request.setHttpMethod(HttpMethod.valueOf(szMethod.toUpperCase()));
    		m_Activity.runOnUiThread(new Runnable() {
    			public void run() {
    				request.executeAsync();
    			}
    		});
    	}
    }
    
    public static void printPackageNameAndKey()
    {
    	android.util.Log.d("trace", "Package name is: " + m_Activity.getPackageName());
    	CNativeFunctions.outputHashKeyToDebugConsole();
    }
    
    public static void requestLogOut()
    {
    	// onLogOutCompleted is sent whether or not a logout happened.
    	if (LoginManager.getInstance() != null)
        {
        	LoginManager.getInstance().logOut();
        }
        callbackToHaxe("onLogOutCompleted");
    }
    
    public static boolean isLikeButtonPressed(Intent data)
    {
    	// Missing extras give an empty iterator, so the result is false.
    	Iterator<String> it = data.getExtras() == null ? Collections.<String>emptyIterator() : data.getExtras().keySet().iterator();
    	boolean bIsLikePressed = false;
    	while (it.hasNext()) {
    	    String key = it.next();
    	    
    	    Object value = data.getExtras().get(key);
    	    // A Like dialog result is recognised when any extra's value, as text, equals the SDK's
    	    // like-dialog action string.
    	    if (value != null && value.toString().equals("com.facebook.platform.action.request.LIKE_DIALOG"))
    	    {
    	    	bIsLikePressed = true;
    	    	break;
    	    }
    	}
    	return bIsLikePressed;
    }
    
    public void processActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (data != null)
    	{
    		// Reported only while online; otherwise isNetworkAvailable sends NoNetwork.
    		if (isLikeButtonPressed(data) && isNetworkAvailable())
    		{
    			callbackToHaxe("onLikeButtonClickedCB");
    		}
    	}
    	// Always forwarded, even when data is null, so the callbacks registered in onCreate can
    	// fire.
    	m_CallbackManager.onActivityResult(requestCode, resultCode, data);
    }
   
    public static void requestPermissions(String szScope, boolean bPublish)
    {
    	if (isNetworkAvailable())
    	{
    		// Set before the login starts so onSuccess reports the permission result. It stays set
    		// until requestLogIn clears it.
    		m_bPermissionUpdate = true;
    		Collection<String> permissions = Arrays.asList(szScope.split("\\s*,\\s*"));
    		// bPublish selects publish permissions; otherwise read permissions are requested.
    		if (bPublish == false)
    		{
    			LoginManager.getInstance().logInWithReadPermissions(m_Activity, permissions);
    		} else {
    			LoginManager.getInstance().logInWithPublishPermissions(m_Activity, permissions);
    		}
    	}
    }
    
    private static List<String> extractJSONStringToArray(String szJSONString)
    {
    	// Returns a flat list of alternating names and values in names() order: {"a":"1","b":"2"}
    	// gives [a, 1, b, 2]. If parsing fails, the list holds the pairs collected so far, which
    	// may be none.
    	List<String> returnList = new ArrayList<String>();
    	try{
			JSONObject loJSONObject = new JSONObject(szJSONString);
			JSONArray loNamesArray = loJSONObject.names(); 
			JSONArray loValuesArray = loJSONObject.toJSONArray(loNamesArray);
			
			for (int i = 0; loNamesArray != null && i < loNamesArray.length(); i++)
			{
				String szName = loNamesArray.getString(i);
				String szValue = loValuesArray.getString(i);
				
				returnList.add(szName);
				returnList.add(szValue);
				
			} 
		} catch (JSONException e) {
			android.util.Log.i("facebook", "ERROR " + e);
		}
    	return returnList;
    }
    
    // Props are stored as name/value pairs; returns the name of the first value that is a URL.
    public static String getTempName(List<String> aObjectProps)
    {
    	String tempName = "";
    	int index = 0;
    	while (index < aObjectProps.size())
    	{
    		String szProp = aObjectProps.get(index+1);
    		if (szProp.indexOf("http://") != -1 || szProp.indexOf("https://") != -1)
    		{
    			tempName = aObjectProps.get(index);
    			break;
    		}
    		index += 2;
    	}
    	return tempName;
    }
    
    public static void shareOpenGraphStory(final String szAction, final String szObject, final String szMetaProps)
    {
		// Builds an Open Graph story: the meta props become the shared object, and the object
		// props become fields on the action.
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				List<String> aMetaProps = extractJSONStringToArray(szMetaProps);
				
				ShareOpenGraphObject.Builder object = new ShareOpenGraphObject.Builder();
				int index = 0;
				// Reads the list two entries at a time, so each field is paired with the value
				// after it.
				while (index < aMetaProps.size())
				{
					String szField = aMetaProps.get(index);
					String szProp = aMetaProps.get(index+1);
					object.putString(szField, szProp);
					index += 2;
				}
				
				ShareOpenGraphObject fbObject = object.build();
				
				List<String> aObjectProps = extractJSONStringToArray(szObject);	
				String tempName = getTempName(aObjectProps);
				
				ShareOpenGraphAction.Builder action = new ShareOpenGraphAction.Builder();
                action.setActionType(szAction);
                // The object is attached under the name of the URL-valued property, and that name
                // is also used as the preview property.
                action.putObject(tempName, fbObject);
                
                index = 0;
				while (index < aObjectProps.size())
				{
					String szField = aObjectProps.get(index);
					String szProp = aObjectProps.get(index+1);
					action.putString(szField, szProp);
					index += 2;
				}
                
				ShareOpenGraphAction fbAction = action.build();
				
				ShareOpenGraphContent content = 
	        		new ShareOpenGraphContent.Builder()
	        			.setPreviewPropertyName(tempName)
	        			.setAction(fbAction)
	        			.build();
		
				ShareDialog.show(m_Activity, content);
			}
		});
    }
    public static void sendAppRequestsToUsers(final String message, final String to)
    {
		// Needs both a network and a token. The dialog result arrives through the callback
		// registered in onCreate.
		if (isNetworkAvailable() && isAccessTokenAvailable())
    	{
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					GameRequestContent content = 
							new GameRequestContent.Builder()
					.setMessage(message)
					.setTo(to)
					.build();

					m_RequestDialog.show(content);
				}
			});
    	}
    }
}
