/*
 * Drives InAppPurchaseAmazon and MSAmazonPurchasingListener with the Amazon in-app purchasing
 * models, checking InAppPurchaseBase's status, error and target fields. Without an appstore in the
 * host, setup leaves no user id, status -999 and error 420002, and a purchase then ends at -997
 * with 430004. Responses fed straight to the listener show each mapping: an empty update gives 3,
 * and one receipt gives 4 with that receipt as the target order. A successful purchase gives 8,
 * and ALREADY_PURCHASED gives -997 with 430003.
 */
package jp.co.oblato.monsterstrike.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.Collections;

import jp.co.oblato.monsterstrike.InAppPurchaseAmazon;
import jp.co.oblato.monsterstrike.InAppPurchaseBase;
import jp.co.oblato.monsterstrike.MonsterStrike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {
	@Test
	public void withoutTheAppstoreSetupAndPurchaseEndUnpaid() {
		MonsterStrike game = Robolectric.buildActivity(MonsterStrike.class).setup().get();
		InAppPurchaseAmazon.setup(game, game);
		ShadowLooper.idleMainLooper();
		assertNull(InAppPurchaseAmazon.iapManager.userId);
		assertEquals(-999, InAppPurchaseBase.getStatus());
		assertEquals(420002, InAppPurchaseBase.lastAppStoreError);

		InAppPurchaseAmazon.startBuyProduct();
		ShadowLooper.idleMainLooper();
		assertEquals(-997, InAppPurchaseBase.getStatus());
		assertEquals(430004, InAppPurchaseBase.lastAppStoreError);
	}

	@Test
	public void receiptsFromTheStoreBecomeTheTargetReceipt() {
		MonsterStrike game = Robolectric.buildActivity(MonsterStrike.class).setup().get();
		InAppPurchaseAmazon.setup(game, game);
		ShadowLooper.idleMainLooper();
		// The listener is built on the same iapManager that setup created, so its answers update
		// the state the asserts read.
		MSAmazonPurchasingListener listener = new MSAmazonPurchasingListener(InAppPurchaseAmazon.iapManager);
		UserData user = new UserData("amzn-user", "JP");

		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Collections.emptyList(), false));
		assertEquals(3, InAppPurchaseBase.getStatus());

		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
				Collections.singletonList(new Receipt("r-1", "gem_1")), false));
		assertEquals(4, InAppPurchaseBase.getStatus());
		assertEquals("r-1", InAppPurchaseBase.targetOrderId);

		listener.onPurchaseResponse(new PurchaseResponse(new RequestId(),
				PurchaseResponse.RequestStatus.SUCCESSFUL, user, new Receipt("r-2", "gem_2")));
		assertEquals(8, InAppPurchaseBase.getStatus());
		assertEquals("r-2", InAppPurchaseBase.targetOrderId);
		// The target signature is the response's user id, not a value from the receipt.
		assertEquals("amzn-user", InAppPurchaseBase.targetSignature);

		listener.onPurchaseResponse(new PurchaseResponse(new RequestId(),
				PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user, null));
		assertEquals(-997, InAppPurchaseBase.getStatus());
		assertEquals(430003, InAppPurchaseBase.lastAppStoreError);
	}
}
