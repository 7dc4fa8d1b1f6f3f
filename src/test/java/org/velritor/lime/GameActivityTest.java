/*
 * Launches the game and checks its view tree, the extension statics and that a back press reaches
 * the Haxe side.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.velritor.lime.GameStart.awaitHaxe;
import static org.velritor.lime.GameStart.launch;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.rensavo.facility47free.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.extension.Extension;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	@Test
	public void startShowsTheGameUnderAHiddenVideo() throws Exception
	{
		MainActivity activity = launch().get();

		// The content view holds one layout, with the GL view first and the video view after it,
		// hidden until a video plays.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		assertTrue(layout.getChildAt(1) instanceof CAspectVideoView);
		assertEquals(View.INVISIBLE, layout.getChildAt(1).getVisibility());
		assertSame(activity, Extension.mainActivity);
		assertSame(activity, Extension.mainContext);
	}

	@Test
	public void backButtonGoesToTheGame() throws Exception
	{
		// Calling onBackPressed directly skips the system's back handling; awaitHaxe then polls
		// until the call arrives.
		launch().get().onBackPressed();

		awaitHaxe("onBackButton");
	}
}
