/*
 * Exercises MyphonePurchase through the payment SDK's callback and checks the static status, error
 * code and bill item that MonsterStrike exposes. Without the payment service, a purchase ends at
 * status 5 with the SDK's not-paid code. A non-numeric error code yields 10000. Completed results
 * are written to a receipt and can be read back. Logout shows an alert dialog.
 */
package jp.co.oblato.monsterstrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyphoneTest {
	/** The payment callback that startMyphonePurchase hands to the SDK. */
	private static TWMGameCash.GameCashCallback paymentCallback() throws Exception {
		// By the language's naming rule, $1 is the first anonymous class declared in
		// MyphonePurchase, so this gets the callback only while that class comes first there.
		Constructor<?> constructor = Class.forName("jp.co.oblato.monsterstrike.MyphonePurchase$1").getDeclaredConstructor();
		// An anonymous class's constructor is not public, so access must be opened before
		// newInstance.
		constructor.setAccessible(true);
		return (TWMGameCash.GameCashCallback) constructor.newInstance();
	}

	@Test
	public void paymentWithoutTheServiceEndsUnpaid() {
		Robolectric.buildActivity(MonsterStrike.class).setup();
		MyphonePurchase.startMyphonePurchase("content-1", "extra");
		ShadowLooper.idleMainLooper();
		assertEquals(5, MonsterStrike.myphoneStatus);
		// ERROR_NOT_PAID is a string, so it is parsed to compare with the int field.
		assertEquals(Integer.parseInt(TWMGameCash.ERROR_NOT_PAID), MonsterStrike.myphoneErrorCode);
	}

	@Test
	public void nonNumericErrorCodeIsOutOfRange() throws Exception {
		Robolectric.buildActivity(MonsterStrike.class).setup();
		// "E-12" does not parse as an integer, and the assertions show that such a code ends as
		// 10000.
		paymentCallback().onError("E-12", "declined");
		assertEquals(5, MonsterStrike.myphoneStatus);
		assertEquals(10000, MonsterStrike.myphoneErrorCode);
	}

	@Test
	public void resultIsKeptInTheReceiptAndReadBack() throws Exception {
		Robolectric.buildActivity(MonsterStrike.class).setup();
		BillItem item = new BillItem(90, 100, "extra", "content-1", "card", "user-1", "T-1", BillItem.Status.PAID);

		// Status is set to -1 first, so the assertion below shows that a NOTIFY_TRANS_NO result
		// writes the receipt but leaves the status untouched.
		MonsterStrike.setMyphoneStatus(-1);
		paymentCallback().onComplete(item, Result.NOTIFY_TRANS_NO);
		assertTrue(MyphonePurchase.receiptExists());
		assertEquals(-1, MonsterStrike.myphoneStatus);

		paymentCallback().onComplete(item, Result.SUCCESS);
		MonsterStrike.setMyphoneStatus(-1);
		// Status and bill item are cleared, so the values checked next can only come from the
		// receipt.
		MonsterStrike.setMyphoneBillItem(null);
		MyphonePurchase.setResultFromReceipt();
		MyphonePurchase.setBillItemFromReceipt();
		assertEquals(Result.SUCCESS.ordinal(), MonsterStrike.myphoneStatus);
		// The receipt's bill item serialises with the item's transaction number under the key
		// trans_no.
		assertTrue(new com.google.gson.Gson().toJson(MonsterStrike.myphoneBillItem).contains("\"trans_no\":\"T-1\""));

		assertTrue(MyphonePurchase.deleteReceipt());
		assertFalse(MyphonePurchase.receiptExists());
		// Once the receipt is deleted, reading it leaves the status as it was, still the SUCCESS
		// ordinal.
		MyphonePurchase.setResultFromReceipt();
		assertEquals(Result.SUCCESS.ordinal(), MonsterStrike.myphoneStatus);
	}

	@Test
	public void logoutShowsItsAlert() {
		Robolectric.buildActivity(MonsterStrike.class).setup();
		MyphonePurchase.myPhoneLogout();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}
}
