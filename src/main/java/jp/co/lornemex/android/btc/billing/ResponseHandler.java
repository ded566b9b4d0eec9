/*
 * Keeps one static observer and forwards the billing answers to it, dropping them while none is
 * registered.
 */
package jp.co.lornemex.android.btc.billing;

import android.app.PendingIntent;
import android.content.Intent;

/** Hands the store's answers to the registered PurchaseObserver. */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// Replaces any earlier observer; registering null makes all later answers drop.
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
		// Reading the field into a local makes the posted callback go to the observer registered
		// at call time, even if register changes it before the Handler runs.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onBillingSupported(supported, type));
		}
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		// Unlike the other methods, this runs at once on the caller's thread, without post.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onRestoreTransactionsResponse(request, responseCode));
		}
	}
}
