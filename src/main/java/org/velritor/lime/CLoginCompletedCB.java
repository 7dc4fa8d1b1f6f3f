/*
 * Receives the result of a Facebook Graph request for the user and reports it to Haxe. An error
 * sends onErrorEncountered with UnknownError; success sends onLogInCompleted with 'id,name,token',
 * where the token is the access token given at construction.
 */
package org.velritor.lime;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

class CLoginCompletedCB implements GraphRequest.GraphJSONObjectCallback 
{
	String m_AccessToken;

	public CLoginCompletedCB(String szAccessToken)
	{
		m_AccessToken = szAccessToken;
	}	    
	    
	@Override
	public void onCompleted(JSONObject me, GraphResponse response) 
	{
		if (response.getError() != null) 
		{
			CFacebookIntegration.callbackToHaxe("onErrorEncountered", "UnknownError");
		}
		else
		{
			String fbuserID = me.optString("id");
			String fbuserName = me.optString("name");
			
			String szCallbackData = fbuserID + "," + fbuserName + "," + m_AccessToken;
			CFacebookIntegration.callbackToHaxe("onLogInCompleted", szCallbackData);						
		}
	}

}
