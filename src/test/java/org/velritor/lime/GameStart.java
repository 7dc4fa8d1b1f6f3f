/*
 * launch resets what a previous test left, binds a new billing store, sets up MainActivity and
 * hands one Haxe object to every integration; awaitHaxe then polls that object's log for an
 * expected call.
 */
package org.velritor.lime;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.AccessToken;
import com.rensavo.facility47free.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start, with Robolectric as its Android host: MainActivity is launched, the Play
 * Store's billing service (its stand-in) answers the bind intent as Android would resolve it, and
 * the game's start-up is played as its Haxe side does it, one HaxeObject handed to each setHaxeCB.
 * The README's start command runs it with the log on the terminal; the tests start the game with
 * launch().
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	/** The Play Store's billing service that the game binds. */
	public static PlayStoreBillingService store;

	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		launch();
		awaitHaxe("onInitCompletedCB: SUCCESS");
	}

	public static ActivityController<MainActivity> launch() throws Exception
	{
		// What a previous game in this process left behind: the Facebook token and a pending
		// permission request.
		AccessToken.setCurrentAccessToken(null);
		// The flag is private and static, so reflection sets it, with null as the target object.
		Field permissionUpdate = CFacebookIntegration.class.getDeclaredField("m_bPermissionUpdate");
		permissionUpdate.setAccessible(true);
		permissionUpdate.setBoolean(null, false);

		// Each launch gets a new, empty store, reachable through the public static.
		store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				CInAppPurchase.getBindIntent(), new ComponentName("com.android.vending", "InAppBillingService"), store);

		// setup runs the activity through creation to resume, so every integration exists before
		// the callbacks are set.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		HaxeObject haxe = new HaxeObject();
		CFacebookIntegration.setHaxeCB(haxe);
		CInAppPurchase.setHaxeCB(haxe);
		CNativeVideo.setHaxeCB(haxe);
		CBackButton.setHaxeCB(haxe);
		// Runs the work that start-up queued on the main looper, such as answering the service
		// bind.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Waits until the game has received a call that begins with this ("NAME" or "NAME: VALUE"),
	 * running the main looper, and returns it.
	 */
	public static String awaitHaxe(String call) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds. Each round rescans the whole haxe log,
		// so an entry left from earlier in the test also matches; that is why tests clear
		// ShadowLog before waiting again for a call.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("haxe")) {
				if (item.msg.startsWith(call)) {
					return item.msg;
				}
			}
			// The sleep gives other threads, such as the HTTP server, time to post their results.
			Thread.sleep(10);
		}
		throw new AssertionError("The game did not receive " + call + ", only " + ShadowLog.getLogsForTag("haxe"));
	}
}
