package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token: the one a login gave, until a log out.
 */
public class AccessToken
{
	private static AccessToken s_Current;

	private final String m_Token;

	public AccessToken(String token)
	{
		m_Token = token;
	}

	public static AccessToken getCurrentAccessToken()
	{
		return s_Current;
	}

	/**
	 * Kept only in memory here; the SDK also persists it.
	 */
	public static void setCurrentAccessToken(AccessToken token)
	{
		s_Current = token;
	}

	public String getToken()
	{
		return m_Token;
	}
}
