// Stand-in for the Play Store app (a billing service, not rebuilt): binders for the billing v3
// (IInAppBillingService) and v2 (IMarketBillingService) interfaces, answered from a catalog that
// its caller fills. A v2 purchase gets a request id and a buy-page PendingIntent; the store then
// broadcasts that request's response code: RESULT_USER_CANCELED (unpaid) unless setPaid(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn {
	public static final String V3_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String V2_BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4;

	private final Context context;
	private final Map<String, String> catalog = new LinkedHashMap<String, String>();
	private boolean paid = false;
	private long nextRequestId = 1;

	public PlayStoreStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String price) {
		catalog.put(sku, price);
	}

	/** Only a test's own call makes purchases paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public IBinder inAppBillingBinder() {
		return new IInAppBillingService.Stub() {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				// Ignores apiVersion and packageName and gives only productId, type and price; the
				// Play Store checks the version and also returns title, description and currency.
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (catalog.containsKey(sku)) {
						try {
							details.add(new JSONObject().put("productId", sku).put("type", type)
									.put("price", catalog.get(sku)).toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putStringArrayList("DETAILS_LIST", details);
				return response;
			}
		};
	}

	public IBinder marketBillingBinder() {
		return new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
					final long requestId = nextRequestId++;
					String item = request.getString("ITEM_ID");
					Intent buyPage = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", item);
					response.putLong("REQUEST_ID", requestId);
					response.putParcelable("PURCHASE_INTENT",
							PendingIntent.getActivity(context, (int) requestId, buyPage, 0));
					final int code = !catalog.containsKey(item) ? RESULT_ITEM_UNAVAILABLE
							: paid ? RESULT_OK : RESULT_USER_CANCELED;
					// The code is broadcast at once, with the buy page never opened and no
					// IN_APP_NOTIFY; the Play Store answers after the user acts on the buy page,
					// then notifies a purchase.
					new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
							new Intent("com.android.vending.billing.RESPONSE_CODE")
									.setPackage(context.getPackageName())
									.putExtra("request_id", requestId).putExtra("response_code", code)));
				}
				return response;
			}
		};
	}
}
