/*
 * onCreate builds the GL view, points the extension statics and CBackButton at it and this
 * activity, and makes the video, Facebook and purchase integrations; later callbacks forward
 * results, back presses, pause, resume and destruction to them.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.velritor.extension.Extension;

/**
 * The game's activity: it makes the game view and the Java classes that the Haxe side calls, and
 * hands them the activity's events.
 */
public class GameActivity extends Activity
{
	private GLSurfaceView m_View;
	private CFacebookIntegration m_Facebook;
	private CInAppPurchase m_InAppPurchase;
	private List<Extension> m_Extensions = new ArrayList<Extension>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before any integration or extension is made.
		Extension.mainActivity = this;
		Extension.mainContext = this;

		m_View = new GLSurfaceView(this);
		m_View.setRenderer(new GameRenderer());
		CBackButton.m_View = m_View;

		new CNativeVideo(this, this, m_View);
		CNativeVideo.onCreate();

		m_Facebook = new CFacebookIntegration(this, this, m_View);
		CFacebookIntegration.onCreate(savedInstanceState);

		m_InAppPurchase = new CInAppPurchase(this, this, m_View);

		m_Extensions.add(new CNativeFunctions());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_Facebook.processActivityResult(requestCode, resultCode, data);
		CInAppPurchase.processActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// super is never called, so back does not finish the activity; the registered extensions
		// decide what it does.
		for (Extension extension : m_Extensions) {
			extension.onBackButton();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// GLSurfaceView must be paused and resumed with its activity.
		m_View.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_View.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Unbinds the billing service, as destroyUnbinds checks, before the activity itself is
		// destroyed.
		m_InAppPurchase.destroy();
		super.onDestroy();
	}
}
