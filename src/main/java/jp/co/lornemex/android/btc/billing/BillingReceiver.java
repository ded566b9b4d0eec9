/*
 * Routes each store RESPONSE_CODE broadcast to BillingService.checkResponseCode, which looks up
 * the waiting request by its id.
 */
package jp.co.lornemex.android.btc.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the store's response-code broadcast for a sent request and hands it to BillingService. */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
			// A missing id becomes -1, which never matches a stored request. A missing or
			// out-of-range code becomes RESULT_ERROR.
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
					Consts.ResponseCode.RESULT_ERROR.ordinal());
			BillingService.checkResponseCode(requestId, Consts.ResponseCode.valueOf(responseCode));
		}
	}
}
