package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager. The SDK's dialogs are started for result, each
 * under its own request code; the activity hands every result here, and the callback registered
 * for its code gets onError when the result data holds an "error", onSuccess for RESULT_OK, and
 * onCancel otherwise.
 */
public class CallbackManager
{
	/** Reads a dialog's successful result out of its result data. */
	public interface ResultReader<RESULT>
	{
		RESULT read(Intent data);
	}

	public static class Factory
	{
		public static CallbackManager create()
		{
			if (!FacebookSdk.isInitialized()) {
				throw new FacebookException("The SDK has not been initialised");
			}
			return new CallbackManager();
		}
	}

	private final Map<Integer, Registration<?>> m_Callbacks = new HashMap<Integer, Registration<?>>();

	/**
	 * The SDK's callback manager declares only onActivityResult; this registration, with a reader
	 * for each dialog's result, exists only in this stub.
	 */
	public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, ResultReader<RESULT> reader)
	{
		m_Callbacks.put(requestCode, new Registration<RESULT>(callback, reader));
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Registration<?> registration = m_Callbacks.get(requestCode);
		if (registration == null) {
			return false;
		}
		registration.deliver(resultCode, data);
		return true;
	}

	private static class Registration<RESULT>
	{
		private final FacebookCallback<RESULT> m_Callback;
		private final ResultReader<RESULT> m_Reader;

		Registration(FacebookCallback<RESULT> callback, ResultReader<RESULT> reader)
		{
			m_Callback = callback;
			m_Reader = reader;
		}

		void deliver(int resultCode, Intent data)
		{
			String error = data == null ? null : data.getStringExtra("error");
			if (error != null) {
				m_Callback.onError(new FacebookException(error));
			} else if (resultCode == Activity.RESULT_OK) {
				m_Callback.onSuccess(m_Reader.read(data));
			} else {
				m_Callback.onCancel();
			}
		}
	}
}
