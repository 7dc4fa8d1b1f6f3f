package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

/**
 * Stand-in for the Facebook SDK's share dialog: it starts Facebook's share screen for result with
 * the action's type ("action_type"), its properties ("action", the object's among them) and the
 * preview property's name ("preview_property_name").
 */
public class ShareDialog
{
	public static final String ACTION_SHARE = "com.facebook.share.SHARE";
	private static final int REQUEST_CODE = 0xface + 1;

	/**
	 * The activity is not kept here; the SDK's dialog keeps it to show content from.
	 */
	public ShareDialog(Activity activity)
	{
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
	}

	public static void show(Activity activity, ShareOpenGraphContent content)
	{
		Intent intent = new Intent(ACTION_SHARE)
				.putExtra("action_type", content.getAction().getActionType())
				.putExtra("action", content.getAction().getProperties())
				.putExtra("preview_property_name", content.getPreviewPropertyName());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
