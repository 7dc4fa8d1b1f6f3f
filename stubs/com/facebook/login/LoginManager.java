package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager. A login starts Facebook's login screen for result,
 * with the permissions asked ("permissions") and whether they are publish permissions ("publish");
 * the screen's result data holds the access token ("access_token"), which becomes the current one.
 */
public class LoginManager
{
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	private static final int REQUEST_CODE = 0xface;
	private static final LoginManager s_Instance = new LoginManager();

	public static LoginManager getInstance()
	{
		return s_Instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
			AccessToken token = new AccessToken(data.getStringExtra("access_token"));
			AccessToken.setCurrentAccessToken(token);
			return new LoginResult(token);
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, false);
	}

	/**
	 * Nothing checks the permissions here; the SDK throws when a read permission is asked for with
	 * publish.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, true);
	}

	private void logIn(Activity activity, Collection<String> permissions, boolean publish)
	{
		Intent intent = new Intent(ACTION_LOGIN)
				.putStringArrayListExtra("permissions", new ArrayList<String>(permissions))
				.putExtra("publish", publish);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Clears only the token; the SDK also clears the current profile.
	 */
	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}
}
