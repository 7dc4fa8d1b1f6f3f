/*
 * Tests native video playback, the memory and key-hash helpers and file logging on a launched
 * game. Videos are played from an expansion zip written to a temporary folder, and the shadow
 * VideoView hands back the listeners the game set, which the tests call by hand to play out
 * preparation, touches, completion and errors.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.velritor.lime.GameStart.awaitHaxe;
import static org.velritor.lime.GameStart.launch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rensavo.facility47free.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NativeTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	private MainActivity m_Activity;
	private CAspectVideoView m_Video;

	@Before
	public void setUp() throws Exception
	{
		m_Activity = launch().get();
		ViewGroup content = m_Activity.findViewById(android.R.id.content);
		// The video view is the layout's second child, above the GL view.
		m_Video = (CAspectVideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		// The expansion zip path is static, so each test sets it afresh.
		CNativeVideo.setExpansionZip("");
	}

	/** Plays intro from an expansion zip that holds assets/video/intro.mp4. */
	private ShadowVideoView playIntroFromZip() throws Exception
	{
		File zip = m_Folder.newFile("main.obb");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// play takes only the bare name; the entry lives at assets/video/NAME.mp4.
			out.putNextEntry(new ZipEntry("assets/video/intro.mp4"));
			out.write(new byte[] { 1, 2, 3 });
		}
		CNativeVideo.setExpansionZip(zip.getPath());
		CNativeVideo.play("intro");
		return shadowOf(m_Video);
	}

	@Test
	public void playFromTheExpansionZip() throws Exception
	{
		ShadowVideoView video = playIntroFromZip();

		assertEquals(View.VISIBLE, m_Video.getVisibility());
		// The entry is copied out to a file and played by its URI; three bytes show the whole
		// entry arrived.
		File extracted = new File(Uri.parse(video.getVideoURIString()).getPath());
		assertEquals(3, Files.readAllBytes(extracted.toPath()).length);

		// Preparation is simulated by calling the game's listener, which starts playback and tells
		// Haxe.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		awaitHaxe("onReadyForPlayback");
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// A touch on the video is reported as onClicked.
		m_Video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		awaitHaxe("onClicked");

		video.getOnCompletionListener().onCompletion(null);
		awaitHaxe("onVideoCompleted");
		assertEquals(View.INVISIBLE, m_Video.getVisibility());

		// Playing again leaves a single extracted copy.
		ShadowLog.clear();
		CNativeVideo.play("intro");
		// The earlier copy is replaced, so one .mp4 remains.
		assertEquals(1, extracted.getParentFile().list((dir, name) -> name.endsWith(".mp4")).length);
		// An error ends playback as completion does: the view hides and onVideoCompleted follows.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		awaitHaxe("onVideoCompleted");
		assertEquals(View.INVISIBLE, m_Video.getVisibility());
	}

	@Test
	public void videoNotFoundCompletesAtOnce() throws Exception
	{
		// With no zip set the video is not found, and completion is reported at once.
		CNativeVideo.play("intro");
		awaitHaxe("onVideoCompleted");

		ShadowLog.clear();
		playIntroFromZip();
		// A name missing from the zip is treated the same.
		CNativeVideo.play("outro");
		awaitHaxe("onVideoCompleted");
	}

	@Test
	public void stop() throws Exception
	{
		ShadowVideoView video = playIntroFromZip();

		CNativeVideo.stop();

		assertEquals(View.INVISIBLE, m_Video.getVisibility());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
	}

	@Test
	public void videoKeepsItsAspectRatio()
	{
		// 1600x900 in 800x600: 1600*600 > 800*900, so width stays 800 and height is 800*900/1600 =
		// 450.
		m_Video.setVideoSize(1600, 900);
		m_Video.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
		assertEquals(800, m_Video.getMeasuredWidth());
		assertEquals(450, m_Video.getMeasuredHeight());

		// 900x1600 in 800x800: 900*800 < 800*1600, so height stays 800 and width is 800*900/1600 =
		// 450.
		m_Video.setVideoSize(900, 1600);
		m_Video.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		assertEquals(450, m_Video.getMeasuredWidth());
		assertEquals(800, m_Video.getMeasuredHeight());
	}

	@Test
	public void memoryFigures()
	{
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 times 1048576 bytes reads back as 512, so a MB here is 1048576 bytes.
		memory.availMem = 512L * 1048576L;
		shadowOf((ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		assertEquals(512, CNativeFunctions.getAvailableSysMemMB());
		assertTrue(CNativeFunctions.getUsedSysMemMB() >= 0);
		CNativeFunctions.printUsedSysMemMB();
		// printUsedSysMemMB logs under the trace tag, with a Pss figure first.
		assertTrue(ShadowLog.getLogsForTag("trace").get(0).msg.startsWith("App Memory: Pss="));
	}

	@Test
	public void keyHashOfThisApp() throws Exception
	{
		byte[] certificate = { 1, 2, 3 };
		shadowOf(m_Activity.getPackageManager()).getInternalMutablePackageInfo(m_Activity.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };

		CNativeFunctions.outputHashKeyToDebugConsole();

		// The expected text is the Base64 of the SHA-1 digest of the certificate bytes; DEFAULT
		// flags end it in a newline.
		String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.DEFAULT);
		assertEquals("App Keyhash is: " + hash, ShadowLog.getLogsForTag("trace").get(0).msg);
	}

	@Test
	public void fileLengthOrTheError() throws Exception
	{
		File file = m_Folder.newFile("save.dat");
		Files.write(file.toPath(), new byte[5]);

		// An existing file logs its length; a missing one logs the exception, whose text begins
		// with its class name.
		CNativeFunctions.outputFullFilepathToDebugConsole(file.getPath());
		CNativeFunctions.outputFullFilepathToDebugConsole(file.getPath() + ".missing");

		assertEquals("length: 5", ShadowLog.getLogsForTag("trace").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("trace").get(1).msg.startsWith("java.io.FileNotFoundException"));
	}
}
