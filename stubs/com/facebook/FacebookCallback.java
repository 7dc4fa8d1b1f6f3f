package com.facebook;

/**
 * Stand-in for the Facebook SDK's callback of a login, share or game request dialog.
 */
public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
