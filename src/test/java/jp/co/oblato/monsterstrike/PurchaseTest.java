/*
 * Drives InAppPurchase and InAppPurchaseBase's Google Play Billing flow, checking the static
 * status and lastAppStoreError fields. With no store in the Robolectric host, setup ends at -999,
 * and each later call leaves its own status and error. Another test feeds answers straight to the
 * BillingDataSource listener. It shows how a paid purchase, an empty result, a cancellation and
 * duplicates map to status, error and the target fields.
 */
package jp.co.oblato.monsterstrike;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import jp.co.oblato.monsterstrike.billing.BillingDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/** Starts the game, whose setup connects to Google Play; the answer comes on billing's own thread. */
	private static void startGameAndWaitForStatus(int status) throws InterruptedException {
		// Status is reset to 0 first, so the loop cannot succeed on a value left by another test.
		InAppPurchaseBase.setStatus(0);
		Robolectric.buildActivity(MonsterStrike.class).setup();
		// Polls up to 100 times, 50 ms apart, for about 5 seconds in all; each pass idles the main
		// looper so callbacks posted there run, and the assertion after the loop fails if the
		// status never arrives.
		for (int i = 0; i < 100 && InAppPurchaseBase.getStatus() != status; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(status, InAppPurchaseBase.getStatus());
	}

	private static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	@Test
	public void withoutAStoreTheGameEndsUnpaid() throws Exception {
		startGameAndWaitForStatus(-999);
		// The error is a base plus the store's response code; the base here is 400000, while the
		// cancelled update below uses 420000 and finishing uses 440000.
		assertEquals(400000 + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, InAppPurchaseBase.lastAppStoreError);

		InAppPurchase.setProductId("gem_1", 0);
		InAppPurchase.requestProductDataStart();
		// With setup already failed, a product request leaves the status at -999.
		assertEquals(-999, InAppPurchaseBase.getStatus());

		InAppPurchaseBase.invitationID = 0;
		InAppPurchase.startBuyProduct();
		ShadowLooper.idleMainLooper();
		// With invitationID 0 the purchase ends at -995.
		assertEquals(-995, InAppPurchaseBase.getStatus());

		InAppPurchaseBase.invitationID = 12345;
		InAppPurchase.setReciptData("", "", "", "gem_1");
		InAppPurchase.startBuyProduct();
		ShadowLooper.idleMainLooper();
		assertEquals(-997, InAppPurchaseBase.getStatus());
		// With a nonzero invitationID and receipt data set, the purchase ends at -997 with the
		// fixed error 499996.
		assertEquals(499996, InAppPurchaseBase.lastAppStoreError);

		InAppPurchase.setConsumeProductId("gem_1");
		InAppPurchase.finishTransaction();
		ShadowLooper.idleMainLooper();
		assertEquals(-994, InAppPurchaseBase.getStatus());
		assertEquals(440000 + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, InAppPurchaseBase.lastAppStoreError);
	}

	@Test
	public void requestBeforeSetupIsAnUnknownError() {
		InAppPurchase.dispose();
		InAppPurchaseBase.setStatus(0);
		InAppPurchase.requestProductDataStart();
		// After dispose, a request ends at -994 with the fixed error 499999.
		assertEquals(-994, InAppPurchaseBase.getStatus());
		assertEquals(499999, InAppPurchaseBase.lastAppStoreError);
	}

	@Test
	public void storeAnswersBecomeTheReceiptOrTheError() throws Exception {
		startGameAndWaitForStatus(-999);
		BillingDataSource billing = InAppPurchaseBase.mBillingDataSource;
		Purchase paid = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gem_1\",\"purchaseState\":0,"
				+ "\"purchaseToken\":\"token-1\"}", "signature-1");

		billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(paid));
		// One paid purchase in an OK update gives status 8, and the target fields take its
		// orderId, productId and signature.
		assertEquals(8, InAppPurchaseBase.getStatus());
		assertEquals("GPA.1", InAppPurchaseBase.targetOrderId);
		assertEquals("gem_1", InAppPurchaseBase.targetProductId);
		assertEquals("signature-1", InAppPurchaseBase.targetSignature);

		billing.processPurchases(result(BillingClient.BillingResponseCode.OK), Collections.emptyList());
		// An OK result with no purchases gives status 3.
		assertEquals(3, InAppPurchaseBase.getStatus());

		billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
		assertEquals(-997, InAppPurchaseBase.getStatus());
		assertEquals(420000 + BillingClient.BillingResponseCode.USER_CANCELED, InAppPurchaseBase.lastAppStoreError);

		billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), java.util.Arrays.asList(paid, paid));
		// Two purchases in one OK update give the fixed error 499995.
		assertEquals(499995, InAppPurchaseBase.lastAppStoreError);

		billing.consumedProductIds.add("gem_1");
		InAppPurchase.setConsumeProductId("gem_1");
		InAppPurchase.finishTransaction();
		// With gem_1 already in consumedProductIds, finishTransaction reaches 102 with no looper
		// idle, so the status is set during the call itself.
		assertEquals(102, InAppPurchaseBase.getStatus());
	}
}
