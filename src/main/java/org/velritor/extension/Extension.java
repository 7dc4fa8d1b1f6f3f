/*
 * Gives every extension the activity and context through shared statics, and a back-button hook
 * whose default body does nothing.
 */
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the game's Java extensions. GameActivity sets the statics to itself and hands the
 * activity's events on to each extension it registered.
 */
public class Extension
{
	public static Activity mainActivity;
	public static Context mainContext;

	public void onBackButton()
	{
	}
}
