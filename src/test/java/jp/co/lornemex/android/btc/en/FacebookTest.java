/*
 * Robolectric tests of the activity's Facebook features against a GraphApiStandIn graph, which
 * each test starts with user Alice and stops afterwards. Tests put a cached token in place or
 * answer the SDK's web dialogs by redirect. They then launch the activity through UnityHost, call
 * its fb methods, and check the messages it sent to Unity through StartTest.appCallbacks.
 */
package jp.co.lornemex.android.btc.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.GraphApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private GraphApiStandIn graph;
	private GraphApiStandIn.User alice;

	@Before
	public void startGraph() throws Exception {
		UnityHost.installGoogleServices();
		graph = UnityHost.startGraph();
		alice = graph.addUser("Alice");
	}

	@After
	public void stopGraph() {
		graph.stop();
	}

	/** Plays a Facebook web page: the dialog's web view is redirected to the given answer. */
	private static Uri answerWebDialog(Dialog dialog, String answer) {
		// Returns the URL the dialog loaded, whose query holds what the app sent. It then
		// redirects the dialog's web view to the answer, as if the page had finished with that
		// result.
		WebView webView = findWebView(dialog.getWindow().getDecorView());
		Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, answer);
		UnityHost.settle();
		return page;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Searches depth-first. The instanceof check ends the loop at once for views that are not
		// groups, and null means there is no web view below.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void cachedTokenOpensTheSessionAtStart() {
		UnityHost.cacheToken(alice, "public_profile");
		UnityHost.launch().get();
		// With a cached token, launching alone must report the user's id, with no login screen.
		assertTrue(StartTest.appCallbacks().contains("fb:login*" + alice.id));
	}

	@Test
	public void loginScreenTokenOpensTheSession() {
		CustomUnitySDKActivity activity = UnityHost.launch().get();
		activity.fblogin();
		UnityHost.settle();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login);
		// Setting the caller lets LoginActivity return a result. Because the two activities are
		// built apart, that result is passed to onActivityResult by hand below.
		shadowOf(loginScreen.get()).setCallingActivity(activity.getComponentName());
		loginScreen.setup();
		UnityHost.settle();
		// The success redirect carries Alice's token with a one-hour expiry.
		answerWebDialog(ShadowDialog.getLatestDialog(), "fbconnect://success#access_token=" + alice.token + "&expires_in=3600");
		ShadowActivity shadowLogin = shadowOf(loginScreen.get());
		activity.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		UnityHost.settle();
		assertTrue(StartTest.appCallbacks().contains("fb:login*" + alice.id));
	}

	@Test
	public void publishPermissionIsReportedWhenHeldAndAskedForOtherwise() {
		UnityHost.cacheToken(alice, "public_profile", "publish_actions");
		CustomUnitySDKActivity activity = UnityHost.launch().get();
		activity.requestPublishPermissions();
		assertTrue(StartTest.appCallbacks().contains("fb:writepmset"));

		// The second launch starts from a cleared session, with a token that lacks
		// publish_actions.
		UnityHost.clearFacebookSession();
		UnityHost.cacheToken(alice, "public_profile");
		activity = UnityHost.launch().get();
		activity.requestPublishPermissions();
		UnityHost.settle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A count of one shows that the first launch's writepmset is still listed and the second
		// request added none, opening LoginActivity instead.
		assertEquals(1, StartTest.appCallbacks().stream().filter("fb:writepmset"::equals).count());
	}

	@Test
	public void sentScoreComesBackOnTheLeaderboard() {
		UnityHost.cacheToken(alice, "public_profile", "publish_actions");
		CustomUnitySDKActivity activity = UnityHost.launch().get();
		activity.fbSendScore(4200);
		UnityHost.settle();
		activity.fbRequestScores();
		UnityHost.settle();
		List<String> callbacks = StartTest.appCallbacks();
		// The last two callbacks are the single leaderboard row, as id*name*score, followed by the
		// end marker.
		assertEquals(List.of("fb:lboard*" + alice.id + "*Alice*4200", "fb:scorereqdone"),
				callbacks.subList(callbacks.size() - 2, callbacks.size()));
	}

	@Test
	public void requestAndReplyDialogsCarryTheirMessageAndTheReplyReportsItsSending() {
		UnityHost.cacheToken(alice, "public_profile");
		CustomUnitySDKActivity activity = UnityHost.launch().get();
		activity.fbSendRequest("energy");
		UnityHost.settle();
		Uri request = answerWebDialog(ShadowDialog.getLatestDialog(), "fbconnect://success?request=1");
		assertEquals("Please send me cheese for Beat the Cat!", request.getQueryParameter("message"));
		assertEquals("{\"energy\":\"1\"}", request.getQueryParameter("data"));
		// Answering the request dialog must not report a reply.
		assertFalse(StartTest.appCallbacks().contains("fb:replysent"));

		activity.fbSendReply("energy", "100777");
		UnityHost.settle();
		Uri reply = answerWebDialog(ShadowDialog.getLatestDialog(), "fbconnect://success?request=2");
		assertEquals("I'm sending you cheese for Beat the Cat now!", reply.getQueryParameter("message"));
		assertEquals("100777", reply.getQueryParameter("to"));
		assertTrue(StartTest.appCallbacks().contains("fb:replysent"));
	}

	@Test
	public void appRequestsAreReportedByKindThenDeleted() throws Exception {
		GraphApiStandIn.User bob = graph.addUser("Bob");
		GraphApiStandIn.User carol = graph.addUser("Carol");
		// Both requests carry the same data, so only the message text separates the please kind
		// from the energy kind.
		String please = graph.sendRequest(bob, alice, "Please send me cheese for Beat the Cat!", "{\"energy\":\"1\"}");
		String energy = graph.sendRequest(carol, alice, "I'm sending you cheese for Beat the Cat now!", "{\"energy\":\"1\"}");
		UnityHost.cacheToken(alice, "public_profile");
		UnityHost.launch().get().fbGetAppRequests();
		UnityHost.settle();
		List<String> callbacks = StartTest.appCallbacks();
		assertEquals(List.of("fb:please*" + please + "*Bob*" + bob.id, "fb:energy*" + energy + "*Carol*" + carol.id,
				"fb:appreqdone"), callbacks.subList(callbacks.size() - 3, callbacks.size()));
		// After reporting them, the app must have deleted every request to Alice.
		assertTrue(graph.requestIds(alice).isEmpty());
	}

	@Test
	public void logoutClosesTheSessionAndClearsItsToken() {
		UnityHost.cacheToken(alice, "public_profile");
		UnityHost.launch().get().fblogout();
		assertTrue(Session.getActiveSession().isClosed());
		// A new Session built from the app starts as CREATED, not with a loaded token, which shows
		// that logout also cleared the cached token.
		assertEquals(SessionState.CREATED, new Session(UnityHost.app()).getState());
	}
}
