/*
 * Robolectric test of the activity's start: the views and services it sets up, and the lifecycle
 * and input events it reports to Unity and UnityPlayer. The file also holds appCallbacks, which
 * other tests use to read the AppCallback messages sent to Unity.
 */
package jp.co.lornemex.android.btc.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.facebook.SessionState;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startPreparesTheGameAndReportsItsLifecycle() {
		UnityHost.clearFacebookSession();
		ActivityController<CustomUnitySDKActivity> controller =
				Robolectric.buildActivity(CustomUnitySDKActivity.class).setup();
		CustomUnitySDKActivity activity = controller.get();

		FrameLayout frame = activity.findViewById(R.id.frameLayout1);
		// The UnityPlayer view sits first, with the RelativeLayout label layer over it.
		assertTrue(frame.getChildAt(0) instanceof UnityPlayer);
		assertTrue(frame.getChildAt(1) instanceof RelativeLayout);
		assertNotNull(activity.loading2);
		assertFalse(activity.loading2.isShowing());
		// A non-empty list of bound connections shows that a service was bound at start.
		assertFalse(shadowOf(UnityHost.app()).getBoundServiceConnections().isEmpty());
		assertTrue(UnityHost.registrationAsked());
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());

		controller.pause().resume();
		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		// Traced through: setup reports resume, and the first cycle reports pause and resume. The
		// locked cycle reports only pause, and the focus gain after unlocking reports the
		// held-back resume, giving the five entries below.
		controller.pause().resume();
		shadowOf(keyguard).setinRestrictedInputMode(false);
		activity.onWindowFocusChanged(true);
		assertEquals(List.of("resume", "pause", "resume", "pause", "resume"), appCallbacks());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		List<String> player = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			// The first word of each UnityPlayer log message names the call it received.
			player.add(item.msg.split(" ")[0]);
		}
		assertTrue(player.containsAll(List.of("onKeyDown", "configurationChanged", "windowFocusChanged")));
	}

	static List<String> appCallbacks() {
		List<String> messages = new ArrayList<String>();
		for (String message : UnityHost.unityMessages()) {
			// Drops the prefix of AppCallback messages; other messages, such as PurchaseCallback,
			// stay whole.
			messages.add(message.replace("server_controller AppCallback ", ""));
		}
		return messages;
	}
}
