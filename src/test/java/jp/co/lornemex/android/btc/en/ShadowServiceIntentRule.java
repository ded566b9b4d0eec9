/*
 * Robolectric shadow of ContextImpl that lets implicit service intents through for apps targeting
 * below 21.
 */
package jp.co.lornemex.android.btc.en;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric rejects every implicit service intent; Android does so only from targetSdk 21.
 * This restores Android's rule, so the billing binds (targetSdk 19) work as on a device.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceIntentRule extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// Reads the targetSdkVersion of the app under test. At 21 or above the stock check runs;
		// below it nothing is checked, so the implicit MARKET_BILLING_SERVICE_ACTION intent binds.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
