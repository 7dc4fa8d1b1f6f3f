package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's Open Graph content: the action to share and the name of its
 * property that the preview shows.
 */
public final class ShareOpenGraphContent
{
	private final String m_PreviewPropertyName;
	private final ShareOpenGraphAction m_Action;

	private ShareOpenGraphContent(String previewPropertyName, ShareOpenGraphAction action)
	{
		m_PreviewPropertyName = previewPropertyName;
		m_Action = action;
	}

	public String getPreviewPropertyName()
	{
		return m_PreviewPropertyName;
	}

	public ShareOpenGraphAction getAction()
	{
		return m_Action;
	}

	public static class Builder
	{
		private String m_PreviewPropertyName;
		private ShareOpenGraphAction m_Action;

		public Builder setPreviewPropertyName(String previewPropertyName)
		{
			m_PreviewPropertyName = previewPropertyName;
			return this;
		}

		public Builder setAction(ShareOpenGraphAction action)
		{
			m_Action = action;
			return this;
		}

		public ShareOpenGraphContent build()
		{
			return new ShareOpenGraphContent(m_PreviewPropertyName, m_Action);
		}
	}
}
