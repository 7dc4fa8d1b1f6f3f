package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph response: the JSON body, and the error when the request
 * failed.
 */
public class GraphResponse
{
	private final JSONObject m_Object;
	private final FacebookException m_Error;

	GraphResponse(JSONObject object, FacebookException error)
	{
		m_Object = object;
		m_Error = error;
	}

	public JSONObject getJSONObject()
	{
		return m_Object;
	}

	/**
	 * The SDK's getError returns a FacebookRequestError instead.
	 */
	public FacebookException getError()
	{
		return m_Error;
	}
}
