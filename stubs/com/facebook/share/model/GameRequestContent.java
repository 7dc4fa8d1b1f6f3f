package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's game request content: the message and its recipient.
 */
public final class GameRequestContent
{
	/**
	 * Only these two; the SDK's content also has a title, data and more.
	 */
	private final String m_Message;
	private final String m_To;

	private GameRequestContent(String message, String to)
	{
		m_Message = message;
		m_To = to;
	}

	public String getMessage()
	{
		return m_Message;
	}

	public String getTo()
	{
		return m_To;
	}

	public static class Builder
	{
		private String m_Message;
		private String m_To;

		public Builder setMessage(String message)
		{
			m_Message = message;
			return this;
		}

		public Builder setTo(String to)
		{
			m_To = to;
			return this;
		}

		public GameRequestContent build()
		{
			return new GameRequestContent(m_Message, m_To);
		}
	}
}
