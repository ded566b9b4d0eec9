/*
 * Robolectric tests of the screen helpers that Unity calls on the activity: the loading dialog,
 * the exit dialog, the clipboard, text labels, the XOR token, the signature hash and the purchase
 * wait dialog. Each test builds a fresh activity after clearing the Facebook session, and calls
 * UnityHost.settle before checking most effects.
 */
package jp.co.lornemex.android.btc.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	private CustomUnitySDKActivity activity;

	@Before
	public void start() {
		UnityHost.clearFacebookSession();
		activity = Robolectric.buildActivity(CustomUnitySDKActivity.class).setup().get();
	}

	@Test
	public void loadingDialogShowsWithItsSpinnerAndHides() {
		activity.displayLoading(true);
		UnityHost.settle();
		assertTrue(activity.loading2.isShowing());
		ImageView spinner = activity.loading2.findViewById(R.id.progressSpinner);
		// The spinner's animation must be running, not just the dialog showing.
		assertTrue(((AnimationDrawable) spinner.getBackground()).isRunning());
		activity.displayLoading(false);
		UnityHost.settle();
		assertFalse(activity.loading2.isShowing());
	}

	@Test
	public void exitDialogNoClosesItAndYesFinishes() {
		activity.confirmExit();
		UnityHost.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Beat the Cat?", shadowOf(dialog).getMessage().toString());
		// No dismisses the dialog and leaves the activity running; Yes on a second dialog then
		// finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UnityHost.settle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		activity.confirmExit();
		UnityHost.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UnityHost.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copyToClipboardHoldsTheText() {
		activity.copyToClipboard("invite code 42");
		UnityHost.settle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void labelsArePlacedUpdatedInPlaceAndCleared() {
		// Label positions are given for a 320-unit-wide screen and scaled to its pixel width. On a
		// 640-pixel screen the scale is 2, so x 160 becomes a left margin of 320.
		float scale = activity.getResources().getDisplayMetrics().widthPixels / 320.0f;
		// The arguments are comma-separated texts, x values and y values, then the label count.
		// Here Score sits at (10,20) and Best at (160,40).
		activity.displayTextWithView("Score,Best", "10,160", "20,40", 2);
		UnityHost.settle();
		RelativeLayout layer = activity.textLayout;
		assertEquals(2, layer.getChildCount());
		TextView best = (TextView) layer.getChildAt(1);
		assertEquals("Best", best.getText().toString());
		// The second label is expected in red.
		assertEquals(Color.RED, best.getCurrentTextColor());
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) best.getLayoutParams();
		assertEquals((int) (160 * scale), place.leftMargin);
		assertEquals((int) (40 * scale), place.topMargin);

		activity.displayTextWithView("Score 5,Best 9", "10,100", "20,60", 2);
		UnityHost.settle();
		// A second call with the same count must reuse the same TextView, changing only its text
		// and place.
		assertSame(best, layer.getChildAt(1));
		assertEquals("Best 9", best.getText().toString());
		assertEquals((int) (100 * scale), ((RelativeLayout.LayoutParams) best.getLayoutParams()).leftMargin);

		// A count of 0 with empty lists removes every label.
		activity.displayTextWithView("", "", "", 0);
		UnityHost.settle();
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void xorTokenIsTheDataXoredWithTheRepeatingKey() {
		// "Beat the Cat " is 13 UTF-8 bytes and each kana is 3, so 19 bytes give 38 hex digits.
		// The 13th byte wraps back to the key's first byte.
		assertEquals("2e0a131a45190d1d0d2115174c8cf3c386ecf6",
				activity.getXORToken("Beat the Cat \u306d\u3053"));
	}

	@Test
	public void verifyBinaryHashesTheFirstSignatureOrGivesZero() {
		// With no signatures the result is 0; once one is set, it is that signature's hashCode.
		assertEquals(0, activity.verifyBinary());
		Signature signature = new Signature(new byte[] {1, 2, 3, 4});
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {signature};
		assertEquals(signature.hashCode(), activity.verifyBinary());
	}

	@Test
	public void waitDialogClosesWhenThePurchaseCompletes() {
		activity.showWait();
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wait.isShowing());
		activity.purchaseComplete("indexweb.btc.en.cheese_pack_3", 1);
		assertFalse(wait.isShowing());
		// purchaseComplete must close the wait dialog at once, with no settle, and send Unity the
		// product id.
		assertEquals("server_controller PurchaseCallback indexweb.btc.en.cheese_pack_3",
				UnityHost.unityMessages().get(UnityHost.unityMessages().size() - 1));
	}
}
