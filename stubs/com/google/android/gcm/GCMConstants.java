// Replacement for the GCM client library's intent names (com.google.android.gcm), which no
// registry here serves.
package com.google.android.gcm;

/**
 * Package-private here; the GCM library's constants are public.
 */
final class GCMConstants {
	static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMConstants() {
	}
}
