// Replacement for the GCM client library's GCMBaseIntentService (com.google.android.gcm), which no
// registry here serves: it hands the registration answer to onRegistered / onUnregistered /
// onError and a push message to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else {
				// Every error goes to onError; the GCM library first retries
				// SERVICE_NOT_AVAILABLE.
				onError(context, error);
			}
		} else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// deleted_messages pushes land here too; the GCM library calls onDeletedMessages for
			// them.
			onMessage(context, intent);
		}
	}
}
