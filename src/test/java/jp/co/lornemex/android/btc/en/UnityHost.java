package jp.co.lornemex.android.btc.en;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.GraphApiStandIn;

/**
 * The start: plays the hosts around the game (Google's services, the Play Store, Facebook's Graph
 * API), launches CustomUnitySDKActivity, then makes the calls given in -Dcalls as Unity's scripts
 * would, printing each return value and every UnitySendMessage. Left out of the default test run;
 * the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts Google's services framework on the device, as GCMRegistrar.checkDevice looks for. */
	static void installGoogleServices() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app().getPackageManager()).installPackage(gsf);
	}

	/** Plays Google's services: a GCM broadcast reaches the app's receiver, which starts GCMIntentService. */
	static void deliverGcm(Intent gcmIntent) {
		app().sendBroadcast(gcmIntent.setPackage(app().getPackageName()));
		settle();
		Intent started;
		// Robolectric only records startService calls, so this drains that queue: each start of
		// GCMIntentService is run by hand on this thread, and any other started service is
		// dropped.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent() != null
					&& GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
			}
		}
	}

	/** Whether the app has asked Google's services for a GCM registration. */
	static boolean registrationAsked() {
		for (Intent started : shadowOf(app()).getAllStartedServices()) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Registers the Play Store stand-in's binders for the billing v3 and v2 binds. */
	static PlayStoreStandIn registerPlayStore() {
		PlayStoreStandIn store = new PlayStoreStandIn(app());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStoreStandIn.V3_BIND_ACTION),
				new ComponentName("com.android.vending", "InAppBillingService"), store.inAppBillingBinder());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStoreStandIn.V2_BIND_ACTION),
				new ComponentName("com.android.vending", "MarketBillingService"), store.marketBillingBinder());
		return store;
	}

	/**
	 * Starts the Graph API stand-in and points the Facebook SDK at it, with no session. The
	 * device grants the app's install-time INTERNET permission, as Android does.
	 */
	static GraphApiStandIn startGraph() throws Exception {
		shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
		GraphApiStandIn graph = new GraphApiStandIn(app().getString(R.string.facebook_app_id));
		Settings.setFacebookDomain(graph.domain());
		clearFacebookSession();
		return graph;
	}

	/** No active session, and no token in the SDK's cache (which outlives a test's application). */
	static void clearFacebookSession() {
		// A fresh Session is built only to wipe the SDK's token cache; clearing the active session
		// alone would leave a cached token behind.
		new Session(app()).closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	/** Caches the user's token in the SDK, as an earlier login would have. */
	static void cacheToken(GraphApiStandIn.User user, String... permissions) {
		Session.openActiveSessionWithAccessToken(app(), AccessToken.createFromExistingAccessToken(
				user.token, null, null, null, Arrays.asList(permissions)), null);
		// The session is dropped again, so the game starts with only the cached token.
		Session.setActiveSession(null);
	}

	/** Android launches the game; what its start queues has run. */
	static ActivityController<CustomUnitySDKActivity> launch() {
		ActivityController<CustomUnitySDKActivity> controller =
				Robolectric.buildActivity(CustomUnitySDKActivity.class).setup();
		settle();
		return controller;
	}

	/** Runs what is queued on the main thread, giving background requests time to answer. */
	static void settle() {
		// Forty idle rounds with 25 ms sleeps give background threads at least a second to post
		// their answers; an interrupt ends the wait early and skips the final idle.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the game has received so far, as "object method message". */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void run() throws Exception {
		installGoogleServices();
		PlayStoreStandIn store = registerPlayStore();
		String prices = System.getProperty("prices", "");
		// Splits only at commas followed by "sku=", so -Dprices=gem=1,200,coin=120 gives
		// "gem=1,200" and "coin=120", each cut at its first '='; an empty property adds nothing.
		for (String pair : prices.isEmpty() ? new String[0] : prices.split(",(?=[^,=]+=)")) {
			store.addProduct(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		GraphApiStandIn graph = startGraph();
		if (System.getProperty("fbuser") != null) {
			cacheToken(graph.addUser(System.getProperty("fbuser")), "public_profile");
		}
		ActivityController<CustomUnitySDKActivity> controller = launch();
		CustomUnitySDKActivity activity = controller.get();
		if (registrationAsked()) {
			deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION")
					.putExtra("registration_id", "host-registration-1"));
		}
		// Prints what the launch and the GCM delivery logged, and keeps the count as the start for
		// the next print.
		int printed = print(0);
		// An argument is either a double-quoted string, kept without its quotes and free to hold
		// commas, or a run with no comma or space: ("hi, you", 3) gives "hi, you" and "3".
		Pattern argument = Pattern.compile("\"([^\"]*)\"|([^,\\s]+)");
		// Splits at a ';' only when an even number of quotes follows it, so a("x;y"); b() gives
		// two calls.
		for (String call : System.getProperty("calls", "").split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			call = call.trim();
			if (call.isEmpty()) {
				continue;
			}
			// A call without '(' or ')' throws; its arguments are what lies between the first '('
			// and the last ')'.
			String name = call.substring(0, call.indexOf('(')).trim();
			List<String> args = new ArrayList<String>();
			Matcher m = argument.matcher(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
			while (m.find()) {
				args.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			Object result = invoke(activity, name, args);
			System.out.println("call " + call + " -> " + result);
			settle();
			printed = print(printed);
		}
		controller.pause().stop().destroy();
		print(printed);
		graph.stop();
	}

	private static int print(int from) {
		List<String> messages = unityMessages();
		for (String message : messages.subList(from, messages.size())) {
			System.out.println("UnitySendMessage " + message);
		}
		return messages.size();
	}

	private static Object invoke(CustomUnitySDKActivity activity, String name, List<String> args) throws Exception {
		// The first public method, inherited ones included, with this name and argument count is
		// used; getMethods gives no order among overloads of the same arity.
		for (Method method : CustomUnitySDKActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(name) && types.length == args.size()) {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					// Only int and boolean are parsed: a non-number for an int throws
					// NumberFormatException, anything but "true" in any case is false, and every
					// other parameter gets the raw String.
					values[i] = types[i] == int.class ? Integer.valueOf(args.get(i))
							: types[i] == boolean.class ? Boolean.valueOf(args.get(i)) : args.get(i);
				}
				return method.invoke(activity, values);
			}
		}
		throw new IllegalArgumentException("no public method " + name + " with " + args.size() + " arguments");
	}
}
