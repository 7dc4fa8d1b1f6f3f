package org.velritor.lime;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

/**
 * Sends the Graph response body, as JSON text, to onApiCallComplete, or UnknownError to
 * onErrorEncountered when the call failed.
 */
class CGraphRequestCB implements GraphRequest.Callback {
	@Override
	public void onCompleted(GraphResponse response) {
		if (response.getError() != null) {
			CFacebookIntegration.callbackToHaxe("onErrorEncountered", "UnknownError");
		} else {
			CFacebookIntegration.callbackToHaxe("onApiCallComplete", response.getJSONObject().toString());
		}
	}
}
