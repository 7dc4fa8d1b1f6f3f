/*
 * Sends a message to the Haxe object, queued on the GL view's thread; both statics must be set
 * first, by GameActivity and setHaxeCB.
 */
package org.velritor.lime;

import android.opengl.GLSurfaceView;

/**
 * Sends the device's back button to the game.
 */
public class CBackButton
{
	public static GLSurfaceView m_View;
	public static HaxeObject m_Callback;

	public static void onBackButton()
	{
		callbackToHaxe("onBackButton");
	}

	public static void callbackToHaxe(final String szMessage)
	{
		m_View.queueEvent( new Runnable()
		{
			@Override
			public void run()
			{
				m_Callback.call0(szMessage);
			}
		} );
	}

	public static void setHaxeCB(HaxeObject callback)
	{
		m_Callback = callback;
	}
}
