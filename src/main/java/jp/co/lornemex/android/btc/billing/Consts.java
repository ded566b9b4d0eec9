/*
 * Holds the request and reply key names, the two broadcast extra names and the enums the billing
 * classes use. The ordinal positions of ResponseCode double as the protocol's integer codes.
 */
package jp.co.lornemex.android.btc.billing;

/** Names and codes of the Play Store's in-app billing (version 2) protocol. */
public class Consts {
	/** The response codes the store sends, in the protocol's numeric order. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps an integer code to its constant by position: 3 gives RESULT_BILLING_UNAVAILABLE,
		 * while -1 or 7 give RESULT_ERROR. Reordering the constants would change every mapping.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Marks "no request id"; runIfConnected stores only ids of zero or more.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * Extra names of the RESPONSE_CODE broadcast, which BillingReceiver reads.
	 */
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
}
