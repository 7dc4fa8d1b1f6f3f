package org.velritor.lime;

import android.util.Log;

/**
 * Stand-in for the Haxe engine's object that the game hands to each setHaxeCB through JNI.
 * The engine is not part of this repository: each call the game would receive is logged under
 * the tag "haxe", as "NAME" or "NAME: VALUE".
 */
public class HaxeObject
{
	public void call0(String function)
	{
		Log.i("haxe", function);
	}

	public void call1(String function, Object value)
	{
		Log.i("haxe", function + ": " + value);
	}
}
