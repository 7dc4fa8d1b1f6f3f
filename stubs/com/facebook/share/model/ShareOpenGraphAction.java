package com.facebook.share.model;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's Open Graph action: its type and its properties, an object's
 * properties standing under the object's name.
 */
public final class ShareOpenGraphAction
{
	private final String m_ActionType;
	private final Bundle m_Properties;

	private ShareOpenGraphAction(String actionType, Bundle properties)
	{
		m_ActionType = actionType;
		m_Properties = properties;
	}

	public String getActionType()
	{
		return m_ActionType;
	}

	public Bundle getProperties()
	{
		return m_Properties;
	}

	public static class Builder
	{
		private String m_ActionType;
		private final Bundle m_Properties = new Bundle();

		public Builder setActionType(String actionType)
		{
			m_ActionType = actionType;
			return this;
		}

		public Builder putObject(String key, ShareOpenGraphObject object)
		{
			// Nests the object's properties Bundle, unlike the Facebook SDK, which stores the
			// object itself as a Parcelable.
			m_Properties.putBundle(key, object.getProperties());
			return this;
		}

		public Builder putString(String key, String value)
		{
			m_Properties.putString(key, value);
			return this;
		}

		public ShareOpenGraphAction build()
		{
			return new ShareOpenGraphAction(m_ActionType, new Bundle(m_Properties));
		}
	}
}
