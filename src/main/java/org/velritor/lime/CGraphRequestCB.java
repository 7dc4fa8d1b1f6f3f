package org.velritor.lime;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

/**
 * Sends the Graph response body, as JSON text, to onApiCallComplete.
 */
class CGraphRequestCB implements GraphRequest.Callback {
	@Override
	public void onCompleted(GraphResponse response) {
		CFacebookIntegration.callbackToHaxe("onApiCallComplete", response.getJSONObject().toString());
	}
}
