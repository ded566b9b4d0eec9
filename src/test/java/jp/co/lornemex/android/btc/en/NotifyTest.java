/*
 * Robolectric tests of the game's notifications: a local alarm firing, GCM registration and push
 * messages, and LocalNotifyService. Each is checked through the notification posted with id 0.
 */
package jp.co.lornemex.android.btc.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	@Before
	public void start() {
		UnityHost.clearFacebookSession();
		UnityHost.installGoogleServices();
	}

	private static Notification posted() {
		NotificationManager manager = (NotificationManager) UnityHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every path here posts under id 0, so a later post replaces an earlier one.
		return shadowOf(manager).getNotification(0);
	}

	private static void assertNotification(String title, String text, String ticker) {
		Notification notification = posted();
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ticker, notification.tickerText.toString());
		// Tapping the notification must open CustomUnitySDKActivity.
		assertEquals(CustomUnitySDKActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void firedAlarmPostsTheNotificationAndCancelRemovesIt() throws Exception {
		CustomUnitySDKActivity activity = Robolectric.buildActivity(CustomUnitySDKActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The arguments are title, text, ticker, a delay of 60000 ms and id 7.
		activity.scheduleLocalNotify("Cheese", "Your cheese is ready", "Cheese ready!", 60000, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Requiring more than 50 seconds ahead allows for time spent since scheduling while still
		// showing the delay was applied.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
		// Sending the alarm's PendingIntent plays the alarm firing.
		alarm.operation.send();
		UnityHost.settle();
		assertNotification("Cheese", "Your cheese is ready", "Cheese ready!");

		activity.scheduleLocalNotify("Cheese", "Again", "Again!", 60000, 7);
		// Cancelling by the same id 7 must leave no alarm scheduled.
		activity.cancelLocalNotify(7);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void registrationAnswerReachesUnityAndIsKept() {
		Robolectric.buildActivity(CustomUnitySDKActivity.class).setup();
		assertTrue(UnityHost.registrationAsked());
		UnityHost.deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "reg-123"));
		assertTrue(StartTest.appCallbacks().contains("devicetoken:reg-123"));
		assertEquals("reg-123", UnityHost.app().getSharedPreferences(
				CustomUnitySDKActivity.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("regKey", ""));

		// Started services are cleared so the check below sees only the second start. With regKey
		// now saved, that start must ask for no registration.
		shadowOf(UnityHost.app()).clearStartedServices();
		Robolectric.buildActivity(CustomUnitySDKActivity.class).setup();
		assertFalse(UnityHost.registrationAsked());
	}

	@Test
	public void pushMessagePostsTheDecodedNotification() {
		// The message arrives form-encoded: + becomes a space, %2C a comma and %21 an exclamation
		// mark. The title is fixed and the ticker repeats the text.
		UnityHost.deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "Come+back%2C+the+cat+waits%21"));
		assertNotification("BTC notification!", "Come back, the cat waits!", "Come back, the cat waits!");
	}

	@Test
	public void localNotifyServicePostsTheNotification() {
		// LocalNotifyService reads Ntitle, Nbody and Nnotify as the title, text and ticker.
		Intent intent = new Intent(UnityHost.app(), LocalNotifyService.class).putExtra("Ntitle", "Title")
				.putExtra("Nbody", "Body").putExtra("Nnotify", "Ticker");
		Robolectric.buildIntentService(LocalNotifyService.class, intent).create().handleIntent();
		assertNotification("Title", "Body", "Ticker");
	}
}
