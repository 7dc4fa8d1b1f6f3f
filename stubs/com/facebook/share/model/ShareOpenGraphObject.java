package com.facebook.share.model;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's Open Graph object: its properties.
 */
public final class ShareOpenGraphObject
{
	private final Bundle m_Properties;

	private ShareOpenGraphObject(Bundle properties)
	{
		m_Properties = properties;
	}

	public Bundle getProperties()
	{
		return m_Properties;
	}

	public static class Builder
	{
		private final Bundle m_Properties = new Bundle();

		public Builder putString(String key, String value)
		{
			m_Properties.putString(key, value);
			return this;
		}

		public ShareOpenGraphObject build()
		{
			return new ShareOpenGraphObject(new Bundle(m_Properties));
		}
	}
}
