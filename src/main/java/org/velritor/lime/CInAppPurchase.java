/*
 * Wraps the Google Play in-app billing service (API version 3) behind static methods that a Haxe
 * side drives through one callback object. The host first constructs one instance to store the
 * activity, context and GL view. setHaxeCB then stores the callback and binds the billing service,
 * and the bind result comes back as onInitCompletedCB. A purchase launches the store's buy intent
 * in requestPurchaseWithRequestCode, and its result comes back through processActivityResult,
 * which records the sku and token and reports them. A static bAsync flag rejects overlapping
 * service calls, and every result reaches Haxe on the GL thread through callbackToHaxe.
 */
package org.velritor.lime;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CInAppPurchase
{
	/**
	 * Billing API version passed to every service call: getBuyIntent, getPurchases, getSkuDetails
	 * and consumePurchase.
	 */
	public static final int API_NUMBER = 3;	 	
	public static Context m_Context;
	/**
	 * Set by the constructor; every callback to Haxe is queued on this view.
	 */
	public static GLSurfaceView m_View;
	
	private static Activity m_Activity;
	private static CInAppPurchase m_Instance;
		
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or destroy; the
	 * service calls use it without a check, so they need onInitCompletedCB to have reported
	 * SUCCESS first.
	 */
	private static IInAppBillingService m_Service;
	private static ServiceConnection m_ServiceConn;
	/**
	 * Set by startAsync and cleared by endAsync; a second startAsync while it is set throws
	 * IllegalStateException, so every path that starts a request must end it before the next one.
	 */
	private static boolean bAsync;
	/**
	 * Product id and token of the last purchase result; processActivityResult resets both to empty
	 * each time it runs.
	 */
	private static String m_Sku = "";
	private static String m_PurchaseToken = "";
	/**
	 * Maps product id to purchase token for purchases seen since construction; clearConsumableItem
	 * reads the token here and removes the entry once consumption succeeds.
	 */
	private static HashMap<String, String> m_aPurchasedItems;


	private static HaxeObject m_Callback;
		
	/**
	 * Stores the host objects in static fields, so the static methods use the most recent
	 * instance's activity and view; the purchase map is recreated, which drops any earlier
	 * entries.
	 */
	public CInAppPurchase(Activity activity, Context context, GLSurfaceView view)
	{
		m_Instance = this;
		m_Activity = activity;
		m_Context = context;
		m_View = view;
		
		m_aPurchasedItems = new HashMap<String, String>();
	}
	
		
	/**
	 * Builds the connection callback and then binds. On connect it sets m_Service and reports
	 * SUCCESS; on disconnect it clears m_Service and reports FAILED.
	 */
	public static void initServiceConn(){
		
	      m_ServiceConn = new ServiceConnection()
	      {
	          public void onServiceDisconnected(ComponentName name) 
	          {
	              Log.i("inapp", "Could not monitor our inapp ServiceConnection.");
	              m_Service = null;	              
	              callbackToHaxe("onInitCompletedCB", "FAILED");
	          }
	             
	          public void onServiceConnected(ComponentName name, IBinder service) 
	          {
	              Log.i("inapp", "onServiceConnected");
	              m_Service = IInAppBillingService.Stub.asInterface(service);
	              
	              callbackToHaxe("onInitCompletedCB", "SUCCESS");	              
	          }
	      };
	      
	      // The connection must be assigned first, because doBindService passes m_ServiceConn
	      // through getServiceConn.
	      doBindService();	          	
	}
	
	public static ServiceConnection getServiceConn(){
		
		return m_ServiceConn;
		
	}
	
	public static Intent getBindIntent(){
		
		// The explicit package limits the bind to the Play Store app; Android rejects implicit
		// intents for binding services on newer versions.
		return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	}
	
	public static void doBindService()
	{	          
          try 
          {
      	      // A false result or a SecurityException is only logged, so no onInitCompletedCB
      	      // reaches Haxe in either case.
      	      boolean bindResult = m_Activity.bindService(getBindIntent(), getServiceConn(), Context.BIND_AUTO_CREATE);
 
              if(!bindResult) 
              {
                Log.i("inapp", "Could not bind to the MarketBillingService.");
              }
          } 
          catch (SecurityException e) 
          {
              Log.i("inapp", "Security Exception.");
          }
	}
		
    /**
     * After this, m_Service is null, and the service calls need setHaxeCB or initServiceConn again
     * before use.
     */
    public void destroy() {
        if (m_ServiceConn != null) {
        	m_Activity.unbindService(m_ServiceConn);
        }
        m_ServiceConn = null;
        m_Service = null;
    }	
	
	
	/**
	 * Tagged with PURCHASE_CODE, so processActivityResult accepts the result and the item is never
	 * consumed afterwards.
	 */
	public static void requestManagedPurchase(final String productID) {		

		requestPurchaseWithRequestCode(productID, PURCHASE_CODE);
	}	
	
	/**
	 * Before buying, consumes any owned copy of the same product, because the store answers
	 * ITEM_ALREADY_OWNED for an item that was not consumed.
	 */
	public static void requestConsumablePurchase(final String productID){
		
		startAsync();
		// The spec 'productId:purchaseToken' makes the list alternate ids and tokens, for example
		// 'gem::tokA::coin::tokB' for two owned items.
		String szIDS = getListOfPurchaseData("productId:purchaseToken", null, null);
		

		if(szIDS != ""){
			String[] data = szIDS.split("::");
			List<String> aList = new ArrayList<String>(Arrays.asList(data));	
			
			// entries come in productId / purchaseToken pairs
			for (int i=0; i<aList.size(); i+=2){
								
				// Index i holds a product id and i+1 its token; only the first match is consumed,
				// and the consume response is not checked.
				String szSavedProdID = aList.get(i);
				String szToken = aList.get(i+1);
				
				if(szSavedProdID.equals(productID)){
					
					clearConsumableItemWithToken(szToken);
					break;
				}
			}		
		}
		
		// The guard must end here, because requestPurchaseWithRequestCode calls startAsync again
		// and would otherwise throw.
		endAsync();

		requestPurchaseWithRequestCode(productID, CONSUMABLE_CODE);
	}	


	/**
	 * Request codes passed to startIntentSenderForResult. processActivityResult ignores any other
	 * code, and completePurchase consumes the item only for CONSUMABLE_CODE.
	 */
	private static final int PURCHASE_CODE = 1001;
	private static final int CONSUMABLE_CODE = 1002;	
	
	/**
	 * Logs the name of a billing response code; unlisted codes, such as 2 or the -1 from
	 * getResponseCodeFromBundle, log nothing.
	 */
	private static void printResponseCode(int nResult) 
	{
		
		switch (nResult) {
			
			case 0:
				Log.i("inapp", "BillingResponseCode.RESULT_OK");
				break;
			
			case 1:
				Log.i("inapp", "BillingResponseCode.RESULT_USER_CANCELED");
				break;
				
			case 3:
				Log.i("inapp", "BillingResponseCode.BILLING_UNAVAILABLE");
				break;
				
			case 4:
				Log.i("inapp", "BillingResponseCode.ITEM_UNAVAILABLE");
				break;
				
			case 5:
				Log.i("inapp", "BillingResponseCode.DEVELOPER_ERROR");
				break;
				
			case 6:
				Log.i("inapp", "BillingResponseCode.API_ERROR");
				break;
				
			case 7:
				Log.i("inapp", "BillingResponseCode.ITEM_ALREADY_OWNED");
				break;
				
			case 8:
				Log.i("inapp", "BillingResponseCode.ITEM_NOT_OWNED");
				break;
		}
	}	
	
	
	
	/**
	 * Gets a buy intent from the service and launches it. If the launch succeeds, bAsync stays
	 * set, and processActivityResult is the call that clears it. On a nonzero response, a send
	 * failure or a RemoteException, the guard ends here and Haxe gets onFailurePurchase.
	 */
	private static void requestPurchaseWithRequestCode(final String productID, int nRequestCode){
		
		Log.e("inapp", "requestPurchaseWithRequestCode");		
		String szCallback;
		
		startAsync();

		try{

		       // Uses an empty developer payload; the product type is 'inapp' throughout this
		       // class.
		       Bundle buyIntentBundle = m_Service.getBuyIntent(API_NUMBER, m_Activity.getPackageName(), 
		               productID, "inapp", "");
		       
		       int response = getResponseCodeFromBundle(buyIntentBundle);
		       
		       printResponseCode(response);

		       
		       if(response != 0){
		    
		    	   endAsync();
		    	   szCallback = "requestPurchaseWithRequestCode failed: BillingResponceCode had bad response.";
		    	   callbackToHaxe("onFailurePurchase", szCallback);	    		
		       }
		       else{
	
			       // BUY_INTENT holds the store's purchase screen; nRequestCode comes back in
			       // processActivityResult and tells managed purchases from consumable ones.
			       PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	
			       try { 
				       	m_Activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
					         nRequestCode, new Intent(), 0, 0, 0);
			       } catch (IntentSender.SendIntentException e) {
			         Log.e("SendIntentException", e.toString());
			         
			         endAsync();
			         szCallback = "SendIntentException" + e.toString();
				     callbackToHaxe("onFailurePurchase", szCallback);				         
			       }	       
		       }

		 } catch (RemoteException e) {

		       Log.e("RemoteException", e.toString());
		       
		       endAsync();
		       szCallback = "RemoteException" + e.toString();
		       callbackToHaxe("onFailurePurchase", szCallback);		            
		 }
	}
	
	
	private static int m_RequestCodeIn = 0;	
		
	/**
	 * Handles results only for PURCHASE_CODE and CONSUMABLE_CODE. When the activity returned
	 * RESULT_OK with data, it reads the sku and token from the INAPP_PURCHASE_DATA JSON, records
	 * them in m_aPurchasedItems and reports onPurchaseCheck; any other outcome reports
	 * onFailurePurchase.
	 */
	public static void processActivityResult(int requestCodeIn, int resultCodeIn, Intent dataIn){

		Log.i("inapp", "calling processActivityResult");		
		// Kept so that completePurchase can tell whether the last purchase was consumable.
		m_RequestCodeIn = requestCodeIn;
		
		if (PURCHASE_CODE == m_RequestCodeIn || CONSUMABLE_CODE == m_RequestCodeIn){
		    
			m_Sku = "";
			m_PurchaseToken = "";
					
			if (dataIn != null){
			  
				if(resultCodeIn == Activity.RESULT_OK){ 
					int responseCode  = dataIn.getIntExtra("RESPONSE_CODE", 0);
					String purchaseData  = dataIn.getStringExtra("INAPP_PURCHASE_DATA");
					String purchaseDataSignature  = dataIn.getStringExtra("INAPP_DATA_SIGNATURE");
					
					try { 
				      // Malformed data or a missing field throws JSONException, which is logged;
				      // the map is then not updated and the failure callback follows.
				      JSONObject jo = new JSONObject(purchaseData);
				      m_Sku = jo.getString("productId");
				      m_PurchaseToken = jo.getString("purchaseToken");
				      
				      m_aPurchasedItems.put(m_Sku, m_PurchaseToken);
				      
				      
				    } catch (JSONException e){
				     	Log.e("JSON", e.toString());
				    }
				    
				}
				
			}
			
			// The guard is released whatever the outcome, before either callback is queued.
			endAsync();
						
			
			// Cancellation, a non-OK result and unreadable data all send the same message to Haxe.
			if(m_Sku == null || m_PurchaseToken == null || m_Sku == "" || m_PurchaseToken == ""){
			    callbackToHaxe("onFailurePurchase", "User clicked off purchase dialog.");
			}
			else{
				
				// The message format is sku::token::play, for example 'gem::tokA::play'.
				String szCallback = m_Sku;
				szCallback += "::";
				szCallback += m_PurchaseToken;
				szCallback += "::play";
				
				callbackToHaxe("onPurchaseCheck", szCallback);	
			}						
		}
	}
		
	/**
	 * For a consumable purchase, consumes the item with its saved token first, then reports
	 * onCompletedPurchase with the same sku::token::play string. It depends on m_Sku,
	 * m_PurchaseToken and m_RequestCodeIn as processActivityResult left them.
	 */
	private static void completePurchase() 
	{		
		Log.i("inapp", "1002 " + m_RequestCodeIn );
		
		if(CONSUMABLE_CODE == m_RequestCodeIn ){
			
			clearConsumableItem(m_Sku);
		}	
		
        
        String szCallback = m_Sku;
        szCallback += "::";
        szCallback += m_PurchaseToken;
        szCallback += "::play";
  	  
        Log.i("inapp", "purchase sku: " + szCallback);
       
        callbackToHaxe("onCompletedPurchase", szCallback);
	}
	
	
	/**
	 * Returns the service's response code, where 0 means success; a RemoteException is logged and
	 * leaves the initial 0 as the result.
	 */
	private static int clearConsumableItemWithToken(String szToken){

        int response = 0;

        try {

      	  Log.e("inapp", "calling consume purchase");
      	  response = m_Service.consumePurchase(API_NUMBER, m_Activity.getPackageName(), szToken);
        } catch (RemoteException e) {
      	  Log.e("inapp", e.toString() );
        }		
        
        return response;
	}
	
	/**
	 * Consumes the token that processActivityResult saved for itemID. The entry is removed only
	 * when the response is 0, and because the method takes the async guard it throws if another
	 * request is still running.
	 */
	private static void clearConsumableItem(String itemID){
						        		
		startAsync();
		String currentPurchaseToken = m_aPurchasedItems.get(itemID);
		
		if(currentPurchaseToken != null && currentPurchaseToken != ""){
			
			int response = clearConsumableItemWithToken(currentPurchaseToken);
			clearConsumableWithItemID(response, itemID);
						        	  
        
        } else{
              Log.i("inapp", "itemID doesn't have a corresponding purchaseToken.");
        }
		
		endAsync();
	}
	
	/**
	 * Removing the entry on success stops a later clearConsumableItem from consuming the same
	 * token again.
	 */
	private static void clearConsumableWithItemID(int response, String itemID){
		
        if (response == 0) {
              Log.i("inapp", "SUCCESS!");
              m_aPurchasedItems.remove(itemID);
        } else {
              Log.i("inapp", "ERROR");
        }		
	}
	
	/**
	 * The callback must be stored before binding, because the connection reports its result
	 * through callbackToHaxe.
	 */
	public static void setHaxeCB(HaxeObject callback){

		m_Callback = callback;
		
		initServiceConn();
	}	
	
	
	/**
	 * Takes product ids joined by '::' and reports onCompletedProductDataCB with the flattened
	 * details, or with an empty string when the service call throws.
	 */
	public static void getProductData(String szListOfIDS){
		startAsync();
		
		Bundle skuDetails; 
	
		Bundle querySkus = new Bundle();	
		
		// 'gem::coin' becomes [gem, coin]; an empty input becomes a single empty id.
		String[] data = szListOfIDS.split("::");		
		ArrayList<String> itemIDs = new ArrayList<String>(Arrays.asList(data));
		
		querySkus.putStringArrayList("ITEM_ID_LIST", itemIDs);
	
	    try {  
	        skuDetails = m_Service.getSkuDetails(API_NUMBER, m_Activity.getPackageName(), "inapp", querySkus);
	    } catch (RemoteException e) {
	        Log.i("inapp", e.toString());
	        
	        endAsync();
	        callbackToHaxe("onCompletedProductDataCB", "");
	        return;
	    }

	    String szItemIDS = getProductDataFromBundle(skuDetails);

		endAsync();
	    callbackToHaxe("onCompletedProductDataCB", szItemIDS);		
	}

	/**
	 * Flattens each DETAILS_LIST entry into five values (productId, type, price, title,
	 * description) joined by '::', so two products give ten fields. A null bundle, a nonzero
	 * response or a bundle that still holds ITEM_ID_LIST yields an empty string. An entry that
	 * fails to parse is skipped whole, because nothing is added until all five fields are read.
	 */
	public static String getProductDataFromBundle(Bundle skuDetails){
		
	    
	    if (skuDetails == null) {
	        // Something went wrong here, we should return a try again or something
	        Log.i("inapp",  "something could have gone wrong and our data returned is null");
	        
	        return "";
	    }
	    
	    if (!skuDetails.containsKey("ITEM_ID_LIST")) {
	        // With a good response code we parse through the DETAILS_LIST
	        int response = getResponseCodeFromBundle(skuDetails);
	        
	        printResponseCode(response);
	        
	        if (response != 0) {
	              return "";
	        }
	        
	        ArrayList<String> itemIDList = new ArrayList<String>();
	        
	        if (response == 0) {
	              ArrayList<String> itemList = skuDetails.getStringArrayList("DETAILS_LIST");
	              Log.i("inapp", itemList + "");
	              for (String item : itemList) {
	                    try {
	                          JSONObject object = new JSONObject(item);
	                          String productId = (String) object.get("productId");
	                          String type = (String) object.get("type");
	                          String price = (String) object.get("price");
	                          String title = (String) object.get("title");
	                          String description = (String) object.get("description");
	                          
	                          itemIDList.add(productId);
	                          itemIDList.add(type);
	                          itemIDList.add(price);
	                          itemIDList.add(title);
	                          itemIDList.add(description);
	                    } catch (JSONException e) {
	                          Log.i("inapp", e.toString());
	                    }
	              }
	        }
	        
	        String szItemStr = implodeArray(itemIDList,  "::") ;
	        
	        return szItemStr;
	    }
	    
	    Log.i("inapp",  "getSkuDetails() returned a bundle with neither an error nor a detail list.");
	    return "";
	}
	
	/**
	 * Lists owned in-app purchases. Each purchase adds the fields named in the ':'-separated spec
	 * to aDataArray, in spec order. When a continuation token comes back, the method calls itself
	 * with that token and the same list, so pages pile up and only the last call joins them with
	 * '::'. A RemoteException, a nonzero response or a JSON error returns an empty string, which
	 * also drops fields gathered from earlier pages.
	 */
	public static String getListOfPurchaseData(String szElementArray, String szContinuationToken, ArrayList<String> aDataArray){
		
		// 'productId:purchaseToken' splits into two keys, so each purchase adds two values.
		String[] data = szElementArray.split(":");
		List<String> lElementArray = new ArrayList<String>(Arrays.asList(data));
		int j;
		
		if(aDataArray == null){	

			aDataArray = new ArrayList<String>();
		} 

	    Bundle ownedItems;
		try {
			// A null continuation token requests the first page.
			ownedItems = m_Service.getPurchases(API_NUMBER, m_Activity.getPackageName(), "inapp", szContinuationToken);
			
			
	    } catch (RemoteException e) {
	    	
	        
	        Log.i("inapp", e.toString());
	        return "";
	    }	    

    	String szData = "";
	    
	    int response = getResponseCodeFromBundle(ownedItems);
	    
	    printResponseCode(response);
	    
	    if (response != 0) {
	          return "";
	    }
	    
	    if (response == 0) {
	          Log.i("inapp", ownedItems + "");
	          ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	          String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	          
	          
	          
	          for (int i = 0; i < purchaseDataList.size(); ++i) {
	                try {
	                	JSONObject purchaseData = new JSONObject(purchaseDataList.get(i));
		                
	                	for (j=0; j<lElementArray.size(); j++){

		                	// getString throws when a key is missing, which ends the whole listing
		                	// with an empty result.
		                	szData = purchaseData.getString(lElementArray.get(j));
		                	aDataArray.add(szData);
	                	}
	                } catch (JSONException e) {
	                      Log.i("inapp", e.toString());
	                      return "";
	                }
	          }
	          
	        
	          if(continuationToken != null){
	        	  
	        	  return getListOfPurchaseData(szElementArray, continuationToken, aDataArray);
	          }
	    }
	    	    

	    
	    String szItemStr = implodeArray(aDataArray,  "::") ;

	    return szItemStr;		
	}	
	
	/**
	 * Reports onCompletedOwnedProductIDS with the owned product ids joined by '::', or an empty
	 * string when there are none or the query fails.
	 */
	public static void getOwnedProductIDS(){	
		
		startAsync();
		String szIDS = getListOfPurchaseData("productId", null, null);

		endAsync();
	    callbackToHaxe("onCompletedOwnedProductIDS", szIDS);		
	}	
	
	/**
	 * Puts the glue only between items: [a, b, c] with '::' gives 'a::b::c', and an empty list
	 * gives an empty string.
	 */
	public static String implodeArray(ArrayList<String> inputArray, String glueString) {

        /** Output variable */
        String output = "";

        if (inputArray.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray.get(0));

            for (int i=1; i<inputArray.size(); i++) {
                sb.append(glueString);
                sb.append(inputArray.get(i));
            }

            output = sb.toString();
        }

        return output;
    }

    /**
     * Returns the response code stored in the bundle.
     *
     * @param bundle The bundle object to return the response code from.
     *
     * @return the response code.
     */
	private static int getResponseCodeFromBundle(Bundle bundle) {
	    // Accepts an Integer or a Long code. A missing code counts as 0 (OK), and any other type
	    // becomes -1, which callers treat as failure because it is nonzero.
	    Object code = bundle.get("RESPONSE_CODE");

	    int actualCodeValue = 0;
	    
	    if (code == null) {
	        actualCodeValue = 0;
	    } else if (code instanceof Integer) {
	        actualCodeValue = ((Integer) code).intValue();
	    } else if (code instanceof Long) {
	        actualCodeValue = (int) ((Long) code).longValue();
	    } else {
	    	Log.i("inapp",  "Unkown response code, returning -1");
	        actualCodeValue = -1;
	    }

	    return actualCodeValue;
	}	
    
	
	  /**
	   * Throws instead of waiting, so starting a request before the previous one has ended raises
	   * IllegalStateException.
	   */
	  private static void startAsync() {
	        if(bAsync)
	        {
	            throw new IllegalStateException("async in progress");
	        }

	        bAsync = true;
	    }

	  private static void endAsync() {
	        bAsync = false;
	    }
	
	/**
	 * Queues the call on the GL view's thread instead of running it here, so Haxe receives results
	 * there in queue order; the queued task uses m_Callback, so setHaxeCB must run first.
	 */
	public static void callbackToHaxe(final String function, final Object value)
	{
		m_View.queueEvent( new Runnable()
		{
			@Override
			public void run() 
			{
				m_Callback.call1(function, value);
			}
		} );			
	}

}
