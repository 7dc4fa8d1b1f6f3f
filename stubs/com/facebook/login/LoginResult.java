package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's login result: the access token the login gave.
 */
public class LoginResult
{
	/**
	 * The SDK's result also lists permissions.
	 */
	private final AccessToken m_AccessToken;

	LoginResult(AccessToken accessToken)
	{
		m_AccessToken = accessToken;
	}

	public AccessToken getAccessToken()
	{
		return m_AccessToken;
	}
}
