/*
 * Turns each billing call into a BillingRequest. The request either runs at once on the bound
 * store interface or waits in a per-instance queue until onServiceConnected drains it. A run sends
 * one Bundle and reads the store's immediate reply. A request that gets an id is kept in a static
 * map shared by all instances, so the static checkResponseCode can hand it the later response
 * code. setContext must be called before any request, because binding and the package name both go
 * through the base context.
 */
package jp.co.lornemex.android.btc.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends in-app billing (version 2) requests to the Play Store's MarketBillingService. Used as a
 * plain object: setContext gives it the activity as its base context. Requests made before the
 * store is bound wait until it connects. The store answers each sent request later with a
 * RESPONSE_CODE broadcast, which BillingReceiver hands to checkResponseCode.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Maps a request id to its sent request. An entry lives until its one response code arrives,
	 * and only ids of zero or more are ever stored.
	 */
	private static final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Requests made before the store connected; onServiceConnected runs them in arrival order.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Null until connected, and null again after a disconnect, an unbind or a RemoteException;
	 * runRequest tests it to decide between running now and queueing.
	 */
	private IMarketBillingService mService;
	private boolean mBound = false;

	abstract class BillingRequest {
		protected long mRequestId;

		/** Runs the request now when the store is bound, else binds and runs it on connection. */
		public boolean runRequest() {
			if (mService != null) {
				runIfConnected();
				return true;
			}
			// The request is queued, not sent, yet true is returned. When mBound is already true
			// no new bind starts, and the request waits for the next onServiceConnected.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		void runIfConnected() {
			try {
				mRequestId = run();
				// A result of -1 means the store gave no id, so nothing is kept and no later
				// response code can reach this request.
				if (mRequestId >= 0) {
					mSentRequests.put(mRequestId, this);
				}
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				// Clearing the interface makes the next runRequest take the binding path and
				// queue, instead of calling the failed interface.
				mService = null;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			// getPackageName reads the base context, so this fails if setContext has not run.
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			// The store answers this method in the reply itself, and RESULT_OK is ordinal 0. The
			// method returns -1, so no broadcast is awaited.
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(
					responseCode == Consts.ResponseCode.RESULT_OK.ordinal(), "inapp");
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a buy-page intent nothing is started and the request is not tracked.
			if (pendingIntent == null) {
				Log.e(TAG, "no buy page for " + mProductId);
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The buy page starts before the request id is read, through the registered observer's
			// activity, with an empty fill-in intent; nothing starts if no observer is registered.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, new java.security.SecureRandom().nextLong());
			Bundle response = mService.sendBillingRequest(request);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean bindToMarketBillingService() {
		if (mBound) {
			return true;
		}
		try {
			// mBound records whether the bind call was accepted. A SecurityException leaves it
			// false, so runRequest returns false and does not queue the request.
			mBound = bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "security exception binding the store", e);
		}
		return mBound;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String productType, String developerPayload) {
		return new RequestPurchase(productId, productType, developerPayload).runRequest();
	}

	/** Hands the store's response code to the sent request that it names. */
	static void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		// Removing the entry makes each id deliver at most once; a repeated, unknown or -1 id is
		// ignored.
		BillingRequest request = mSentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// The loop stops early if a run hits a RemoteException and clears mService, which leaves
		// the remaining requests queued.
		while (mService != null && (request = mPendingRequests.poll()) != null) {
			request.runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void unbind() {
		if (mBound) {
			unbindService(this);
			mBound = false;
			mService = null;
		}
	}
}
