package com.facebook;

/**
 * Stand-in for the Facebook SDK's error: what a dialog or a Graph request reports as failed.
 */
public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
