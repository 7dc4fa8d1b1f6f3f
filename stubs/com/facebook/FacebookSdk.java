package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point (the SDK and its servers can't be had here). The
 * SDK must be initialised before its callback manager is created.
 */
public final class FacebookSdk
{
	private static Context s_Context;

	public static void sdkInitialize(Context context)
	{
		s_Context = context.getApplicationContext();
	}

	/**
	 * Package-private here; the SDK's method is public.
	 */
	static boolean isInitialized()
	{
		return s_Context != null;
	}
}
