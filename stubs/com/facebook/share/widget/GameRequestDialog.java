package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

/**
 * Stand-in for the Facebook SDK's game request dialog: it starts Facebook's request screen for
 * result with the message ("message") and the recipient ("to").
 */
public class GameRequestDialog
{
	public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
	private static final int REQUEST_CODE = 0xface + 2;

	private final Activity m_Activity;

	/**
	 * Empty here; the SDK's result carries the request id and recipients.
	 */
	public static class Result
	{
	}

	public GameRequestDialog(Activity activity)
	{
		m_Activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result());
	}

	public void show(GameRequestContent content)
	{
		Intent intent = new Intent(ACTION_GAME_REQUEST)
				.putExtra("message", content.getMessage())
				.putExtra("to", content.getTo());
		m_Activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
