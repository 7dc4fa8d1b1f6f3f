/*
 * Drives the Facebook integration's static calls on a freshly launched game and checks what
 * reaches the Haxe side with awaitHaxe. A local HTTP server answers every Graph request, found
 * through the facebook.graph.url property, and each dialog the game starts is answered by handing
 * a result to the shadow activity. Calls to Haxe are read from one log, so a test clears ShadowLog
 * before waiting a second time for the same call, or the earlier entry would match at once.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.velritor.lime.GameStart.awaitHaxe;
import static org.velritor.lime.GameStart.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.share.widget.LikeView;
import com.rensavo.facility47free.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private MainActivity m_Activity;
	private ShadowActivity m_Shadow;
	private HttpServer m_Graph;

	@Before
	public void setUp() throws Exception
	{
		m_Activity = launch().get();
		m_Shadow = shadowOf(m_Activity);
		// The Graph server: every path answers the profile, with the method, path and query it was asked.
		m_Graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Graph.createContext("/", exchange -> {
			byte[] body = ("{\"id\":\"7\",\"name\":\"Ann\",\"method\":\"" + exchange.getRequestMethod()
					+ "\",\"path\":\"" + exchange.getRequestURI().getPath()
					+ "\",\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		m_Graph.start();
		System.setProperty("facebook.graph.url", "http://127.0.0.1:" + m_Graph.getAddress().getPort());
	}

	@After
	public void tearDown()
	{
		// The property is cleared so no later test in the same JVM is sent to this stopped server.
		m_Graph.stop(0);
		System.clearProperty("facebook.graph.url");
	}

	/** Answers the dialog that the game started last, and returns its intent. */
	private Intent answer(int resultCode, Intent data)
	{
		// Each call takes the oldest dialog not yet answered; with none started it gives null and
		// this line throws a NullPointerException.
		Intent request = m_Shadow.getNextStartedActivityForResult().intent;
		m_Shadow.receiveResult(request, resultCode, data);
		return request;
	}

	@Test
	public void logInFetchesTheProfile() throws Exception
	{
		// The permissions are split on commas and trimmed, as the list checked below shows.
		CFacebookIntegration.requestLogIn("email , user_friends");
		Intent login = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));

		assertEquals(Arrays.asList("email", "user_friends"), login.getStringArrayListExtra("permissions"));
		// Id and name come from the local server, the token from the dialog's result, joined by
		// commas.
		awaitHaxe("onLogInCompleted: 7,Ann,tok");

		// With the token present, the profile is fetched at once.
		ShadowLog.clear();
		CFacebookIntegration.requestLogIn("email");
		awaitHaxe("onLogInCompleted: 7,Ann,tok");
		assertNull(m_Shadow.getNextStartedActivityForResult());
	}

	@Test
	public void logInCancelledOrFailed() throws Exception
	{
		CFacebookIntegration.requestLogIn("email");
		// A cancelled result, even with null data, reports CanceledByUser.
		answer(Activity.RESULT_CANCELED, null);
		awaitHaxe("onErrorEncountered: CanceledByUser");

		CFacebookIntegration.requestLogIn("email");
		// An OK result carrying an error extra and no token reports UnknownError and leaves no
		// current token.
		answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		awaitHaxe("onErrorEncountered: UnknownError");
		assertNull(AccessToken.getCurrentAccessToken());

		// Result data without extras, or with an extra that holds null.
		ShadowLog.clear();
		CFacebookIntegration.requestLogIn("email");
		answer(Activity.RESULT_CANCELED, new Intent());
		awaitHaxe("onErrorEncountered: CanceledByUser");
		ShadowLog.clear();
		CFacebookIntegration.requestLogIn("email");
		answer(Activity.RESULT_CANCELED, new Intent().putExtra("error_message", (String) null));
		awaitHaxe("onErrorEncountered: CanceledByUser");
	}

	@Test
	public void logInOffline() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request fails before any dialog is started.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		CFacebookIntegration.requestLogIn("email");

		awaitHaxe("onErrorEncountered: NoNetwork");
		assertNull(m_Shadow.getNextStartedActivityForResult());
	}

	@Test
	public void requestPermissionsReadAndPublish() throws Exception
	{
		// The boolean picks read or publish permissions and reaches the dialog as its publish
		// extra.
		CFacebookIntegration.requestPermissions("user_friends", false);
		Intent read = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
		awaitHaxe("onRequestPermissionsCompleted: permissionsAccepted");

		ShadowLog.clear();
		CFacebookIntegration.requestPermissions("publish_actions", true);
		Intent publish = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok2"));
		awaitHaxe("onRequestPermissionsCompleted: permissionsAccepted");

		assertEquals(false, read.getBooleanExtra("publish", true));
		assertEquals(Arrays.asList("publish_actions"), publish.getStringArrayListExtra("permissions"));
		assertEquals(true, publish.getBooleanExtra("publish", false));
		// The token of the latest answer replaces the current one.
		assertEquals("tok2", AccessToken.getCurrentAccessToken().getToken());

		// Logged out, the next login fetches the profile again.
		CFacebookIntegration.requestLogOut();
		CFacebookIntegration.requestLogIn("email");
		answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok3"));
		awaitHaxe("onLogInCompleted: 7,Ann,tok3");
	}

	@Test
	public void apiCallSendsItsParametersAsStrings() throws Exception
	{
		// A current token is set directly, skipping the login dialog.
		AccessToken.setCurrentAccessToken(new AccessToken("tok"));

		// Parameters come as JSON: a number is sent as its text and a nested object as its JSON
		// text, encoded in the query.
		CFacebookIntegration.requestApiCall("me/scores", "GET", "{\"score\":10,\"level\":{\"n\":1}}");

		String call = awaitHaxe("onApiCallComplete: ");
		// Slashes in the echoed path appear escaped, so the answer is passed on re-serialized as
		// JSON, not as the server's raw text.
		assertTrue(call, call.contains("\"path\":\"\\/me\\/scores\""));
		assertTrue(call, call.contains("score=10"));
		assertTrue(call, call.contains("level=" + Uri.encode("{\"n\":1}")));
		// The current token travels as the access_token query parameter.
		assertTrue(call, call.contains("access_token=tok"));
	}

	@Test
	public void apiCallPostsWithNoParameters() throws Exception
	{
		AccessToken.setCurrentAccessToken(new AccessToken("tok"));

		CFacebookIntegration.requestApiCall("me/scores", "POST", "{}");

		String call = awaitHaxe("onApiCallComplete: ");
		assertTrue(call, call.contains("\"method\":\"POST\""));
	}

	@Test
	public void apiCallWithoutTokenOrAnswer() throws Exception
	{
		CFacebookIntegration.requestApiCall("me/scores", "GET", "{}");
		awaitHaxe("onErrorEncountered: NoAccessToken");

		AccessToken.setCurrentAccessToken(new AccessToken("tok"));
		// With the server stopped the request fails, and even with null parameters the failure
		// comes back as UnknownError.
		m_Graph.stop(0);
		CFacebookIntegration.requestApiCall("me/scores", "GET", null);
		awaitHaxe("onErrorEncountered: UnknownError");
	}

	@Test
	public void logOut() throws Exception
	{
		AccessToken.setCurrentAccessToken(new AccessToken("tok"));

		CFacebookIntegration.requestLogOut();

		awaitHaxe("onLogOutCompleted");
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void likeButtonShownPressedAndHidden() throws Exception
	{
		CFacebookIntegration.showLikeButton(10, 20, "https://example.org/page");
		// The button is added on the main thread, so the looper must run before the view is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup content = m_Activity.findViewById(android.R.id.content);
		// The button is the newest child of the content view, and x and y become its left and top
		// padding.
		LikeView like = (LikeView) content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.VISIBLE, like.getVisibility());
		assertEquals(10, like.getPaddingLeft());
		assertEquals(20, like.getPaddingTop());

		// Clicking the inner button starts the like dialog, with the given URL as object_id.
		like.getChildAt(0).performClick();
		Intent dialog = m_Shadow.getNextStartedActivityForResult().intent;
		assertEquals("https://example.org/page", dialog.getStringExtra("object_id"));
		// The dialog's own extras are sent back as its result data.
		m_Shadow.receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtras(dialog));
		awaitHaxe("onLikeButtonClickedCB");

		CFacebookIntegration.hideLikeButton();
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding makes the view INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, like.getVisibility());
	}

	@Test
	public void shareOpenGraphStory() throws Exception
	{
		// Every property goes on the action, and the one whose value is an http or https URL names
		// the preview property.
		CFacebookIntegration.shareOpenGraphStory("game:beat", "{\"level\":\"http://example.org/1\",\"score\":\"10\"}", "{\"og:title\":\"Level 1\"}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent share = answer(Activity.RESULT_OK, new Intent().putExtra("postId", "1"));

		assertEquals("game:beat", share.getStringExtra("action_type"));
		assertEquals("level", share.getStringExtra("preview_property_name"));
		assertEquals("10", share.getBundleExtra("action").getString("score"));
		// A result holding a postId counts as success.
		awaitHaxe("onShareOGStoryComplete: RequestsSuccessfullySent");

		// A secure URL names the object too, and the object may have no props.
		CFacebookIntegration.shareOpenGraphStory("game:beat", "{\"level\":\"https://example.org/2\"}", "{}");
		shadowOf(Looper.getMainLooper()).idle();
		share = answer(Activity.RESULT_OK, new Intent().putExtra("postId", "2"));
		assertEquals("level", share.getStringExtra("preview_property_name"));
	}

	@Test
	public void sendAppRequests() throws Exception
	{
		AccessToken.setCurrentAccessToken(new AccessToken("tok"));

		// Message and recipient ids reach the request dialog as its message and to extras, and a
		// result with a request id counts as sent.
		CFacebookIntegration.sendAppRequestsToUsers("Help me", "42");
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = answer(Activity.RESULT_OK, new Intent().putExtra("request", "9"));

		assertEquals("Help me", request.getStringExtra("message"));
		assertEquals("42", request.getStringExtra("to"));
		awaitHaxe("onSendAppRequestsToUsersComplete: RequestsSuccessfullySent");
	}

	@Test
	public void printPackageNameAndKey() throws Exception
	{
		// The package gets one certificate so a key hash can be computed from it.
		shadowOf(m_Activity.getPackageManager()).getInternalMutablePackageInfo(m_Activity.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };

		CFacebookIntegration.printPackageNameAndKey();

		assertEquals("Package name is: com.rensavo.facility47free", ShadowLog.getLogsForTag("trace").get(0).msg);
		// Only the prefix is checked here; NativeTest checks the hash itself.
		assertTrue(ShadowLog.getLogsForTag("trace").get(1).msg.startsWith("App Keyhash is: "));
	}
}
