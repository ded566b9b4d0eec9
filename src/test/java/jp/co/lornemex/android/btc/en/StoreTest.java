/*
 * Robolectric tests of the in-app store through the activity. A PlayStoreStandIn is registered
 * when a store is wanted, and each test reads the last message sent to Unity.
 */
package jp.co.lornemex.android.btc.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private static final String PACK = "indexweb.btc.en.cheese_pack_";

	@Before
	public void start() {
		UnityHost.clearFacebookSession();
	}

	private static String lastMessage() {
		List<String> messages = UnityHost.unityMessages();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void pricesGiveIntegerAndDecimalPartsAndTheCurrencyMark() {
		PlayStoreStandIn store = UnityHost.registerPlayStore();
		store.addProduct(PACK + "1", "\u00a51,000");
		store.addProduct(PACK + "2", "\u20ac2,49");
		store.addProduct(PACK + "3", "\u00a33");
		UnityHost.launch().get().requestStoreData();
		// Each product appears as id*integer*decimal. "€2,49" gives 2 and 49 with the comma as the
		// decimal mark, "£3" with no decimals gives 0, and "¥1,000" gives 1000 and 000.
		assertEquals("server_controller AppCallback store:19;" + PACK + "1*1000*000;" + PACK + "2*2*49;"
				+ PACK + "3*3*0", lastMessage());
	}

	@Test
	public void noStoreGivesAConnectionErrorAndDestroyStillUnbinds() {
		ActivityController<CustomUnitySDKActivity> controller = UnityHost.launch();
		// With no store registered the request fails as a connection error, and destroying the
		// activity afterwards must not throw.
		controller.get().requestStoreData();
		assertEquals("server_controller AppCallback storeerror:connection", lastMessage());
		controller.pause().stop().destroy();
	}

	@Test
	public void paidPurchaseAnswersTheItemAndUnpaidAnswersNG() {
		PlayStoreStandIn store = UnityHost.registerPlayStore();
		store.addProduct(PACK + "2", "$1.99");
		CustomUnitySDKActivity activity = UnityHost.launch().get();
		activity.doPurchase(PACK + "2");
		UnityHost.settle();
		// The store's buy page starts, but while unpaid it answers NG. Once setPaid is true, the
		// same purchase answers the product id.
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("server_controller PurchaseCallback NG", lastMessage());

		store.setPaid(true);
		activity.doPurchase(PACK + "2");
		UnityHost.settle();
		assertEquals("server_controller PurchaseCallback " + PACK + "2", lastMessage());
	}
}
