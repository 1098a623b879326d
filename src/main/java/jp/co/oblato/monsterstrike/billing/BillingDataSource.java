/*
 * getInstance creates the single instance once, and its constructor starts the store connection.
 * onBillingSetupFinished marks it ready, and a disconnect marks it not ready. queryProductDetails
 * fills productDetailsMap, which getFormattedPrice and launchPurchaseFlowForType read. A
 * purchase's answer arrives in onPurchasesUpdated. processPurchases and findFinishedPurchase work
 * on a result and purchase list that their caller passes in. Results reach the game only through
 * InAppPurchaseBase's status and error fields and InAppPurchase's receipt and token setters.
 */
package jp.co.oblato.monsterstrike.billing;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.oblato.monsterstrike.InAppPurchase;
import jp.co.oblato.monsterstrike.InAppPurchaseBase;
import jp.co.oblato.monsterstrike.LogUtil;

/**
 * The one connection to Google Play Billing. Each store answer becomes a status in
 * InAppPurchaseBase, and each failure a store error code (a base for the step plus the store's
 * response code):
 * setup failed or lost -999; owned purchases checked 3 (none) or 4 (receipt set), failed -999;
 * purchase done 8 (receipt set), failed -997; purchase consumed 101, nothing left to consume 102,
 * failed -994.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener
{
	/**
	 * Written only inside the synchronized getInstance.
	 */
	public static volatile BillingDataSource instance = null;

	public final BillingClient billingClient;
	public volatile boolean isSetupFinish = false;
	/**
	 * Holds the ids passed to getInstance plus those that finished consumes; subscriptions are
	 * never added.
	 */
	public final Set<String> consumedProductIds = Collections.synchronizedSet(new HashSet<String>());
	public final List<String> inappProductIds = new ArrayList<String>();
	public final List<String> subsProductIds = new ArrayList<String>();
	/**
	 * A concurrent map, since query callbacks write it while price and purchase calls read it.
	 */
	public final Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<String, ProductDetails>();

	public static synchronized BillingDataSource getInstance(Application application, String[] inappProductIds,
			String[] subsProductIds, String[] consumedProductIds)
	{
		// Later calls return the existing instance and ignore their arguments, so ids must come on
		// the first call or through setProductIdLists.
		if (instance == null) {
			instance = new BillingDataSource(application);
			instance.setProductIdLists(inappProductIds == null ? null : Arrays.asList(inappProductIds),
					subsProductIds == null ? null : Arrays.asList(subsProductIds));
			if (consumedProductIds != null) {
				instance.consumedProductIds.addAll(Arrays.asList(consumedProductIds));
			}
		}
		return instance;
	}

	private BillingDataSource(Application application)
	{
		billingClient = BillingClient.newBuilder(application)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
		// isSetupFinish stays false until onBillingSetupFinished reports OK.
		billingClient.startConnection(this);
	}

	private static void fail(int errorCode, BillingResult result, int status)
	{
		// The error is stored before the status, so a reader that sees the failure status finds
		// the matching error.
		InAppPurchaseBase.setLastAppStoreError(InAppPurchase.makeMsPlaytoreErrorCode(errorCode),
				result == null ? "" : result.getDebugMessage());
		InAppPurchaseBase.setStatus(status);
	}

	@Override
	public void onBillingSetupFinished(BillingResult result)
	{
		LogUtil.d("BillingDataSource", "setup finished:" + result.getResponseCode());
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			isSetupFinish = true;
		} else {
			// Example: a setup answer with response code 3 stores
			// makeMsPlaytoreErrorCode(SETUP_BASE + 3) and sets status -999.
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_SETUP_BASE + result.getResponseCode(), result, -999);
		}
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		isSetupFinish = false;
		fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_DISCONNECT, null, -999);
	}

	public void setProductIdLists(List<String> inapp, List<String> subs)
	{
		// Both lists are replaced, not merged; a null argument leaves its list empty.
		inappProductIds.clear();
		subsProductIds.clear();
		if (inapp != null) inappProductIds.addAll(inapp);
		if (subs != null) subsProductIds.addAll(subs);
	}

	/** Details that the store does not return are missing later, when a purchase asks for them. */
	public void queryProductDetails()
	{
		// One query per product type; a type with no ids sends no query.
		queryProductDetails(inappProductIds, BillingClient.ProductType.INAPP);
		queryProductDetails(subsProductIds, BillingClient.ProductType.SUBS);
	}

	private void queryProductDetails(List<String> productIds, String type)
	{
		if (productIds.isEmpty()) {
			return;
		}
		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		for (String productId : productIds) {
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
		}
		// Asynchronous: the map fills on the callback, and a failed or null answer adds nothing
		// and keeps the earlier entries.
		billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
				(result, detailsList) -> {
					LogUtil.d("BillingDataSource", "product details:" + result.getResponseCode());
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null) {
						for (ProductDetails details : detailsList) {
							// Keyed by product id, so a repeated query overwrites the earlier
							// details.
							productDetailsMap.put(details.getProductId(), details);
						}
					}
				});
	}

	public String getFormattedPrice(String productId)
	{
		ProductDetails details = productId == null ? null : productDetailsMap.get(productId);
		if (details == null) {
			return "";
		}
		// A one-time product has a single price; a subscription falls through to its first offer.
		if (details.getOneTimePurchaseOfferDetails() != null) {
			return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
		}
		List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
		if (offers == null || offers.isEmpty()) {
			return "";
		}
		// The first pricing phase of the first offer, which need not be the recurring price.
		return offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
	}

	/** The owned purchase still to be finished becomes the receipt in hand. */
	public void processPurchases(BillingResult result, List<Purchase> purchases)
	{
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_CALLBACK_RECIPT_BASE + result.getResponseCode(), result, -999);
			return;
		}
		// Takes the first purchase in PURCHASED state. Example: [pending, purchased] sets the
		// second as the receipt with status 4; all pending gives status 3.
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				setReceipt(purchase);
				InAppPurchaseBase.setStatus(4);
				return;
			}
		}
		InAppPurchaseBase.setStatus(3);
	}

	private static void setReceipt(Purchase purchase)
	{
		// Only the purchase's first product is recorded as the product id.
		InAppPurchase.setReciptData(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(),
				purchase.getProducts().get(0));
	}

	public void launchPurchaseFlow(Activity activity, String productId)
	{
		launchPurchaseFlowForType(activity, productId, BillingClient.ProductType.INAPP);
	}

	public void launchPurchaseFlowForType(Activity activity, String productId, String type)
	{
		// queryProductDetails must have answered for this id first; otherwise the call fails with
		// status -997 and no flow opens.
		ProductDetails details = productDetailsMap.get(productId);
		if (details == null) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_PRODUCTDETAILS_NOT_FOUND_ERROR, null, -997);
			return;
		}
		BillingFlowParams.ProductDetailsParams.Builder params =
				BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
		// A subscription needs an offer token, and the first offer's token is used; an INAPP
		// product needs none.
		if (BillingClient.ProductType.SUBS.equals(type)) {
			List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
			if (offers == null || offers.isEmpty()) {
				fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_NULL_SKU_DATAMAP_ERROR, null, -997);
				return;
			}
			params.setOfferToken(offers.get(0).getOfferToken());
		}
		BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(params.build())).build());
		// OK only means the flow opened; its outcome arrives later in onPurchasesUpdated.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_CALL_BASE + result.getResponseCode(), result, -997);
		}
	}

	/** The store's answer to a purchase flow; a pending purchase leaves the status as it is. */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
	{
		// Checked in order: response code, then an empty list, then more than one purchase, then
		// the purchase state.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_CALLBACK_BASE + result.getResponseCode(), result, -997);
		} else if (purchases == null || purchases.isEmpty()) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_UPDATE_PARAM_ERROR, result, -997);
		} else if (purchases.size() > 1) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_MANY_PRODUCTS_ERROR, result, -997);
		} else if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			setReceipt(purchases.get(0));
			InAppPurchaseBase.setStatus(8);
		} else {
			// The status is not changed, so the game stays on the status it had.
			LogUtil.d("BillingDataSource", "purchase pending");
		}
	}

	/** Consumes the owned purchase of productId, or acknowledges it when it is a subscription. */
	public void findFinishedPurchase(BillingResult result, List<Purchase> purchases, String productId)
	{
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_CONSUME_BASE + result.getResponseCode(), result, -994);
			return;
		}
		for (Purchase purchase : purchases) {
			// Only the first purchase that contains productId is finished; the search stops there.
			if (!purchase.getProducts().contains(productId)) {
				continue;
			}
			final String token = purchase.getPurchaseToken();
			// Ids in subsProductIds are acknowledged and stay owned; other ids are consumed, so
			// they can be bought again.
			if (subsProductIds.contains(productId)) {
				billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
						ackResult -> finished(ackResult, productId, token));
			} else {
				billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
						(consumeResult, consumedToken) -> finished(consumeResult, productId, consumedToken));
			}
			// The status is not changed here; the async callback calls finished later.
			return;
		}
		// No purchase in the list holds productId: status 102 is set with no error.
		InAppPurchaseBase.setStatus(102);
	}

	private void finished(BillingResult result, String productId, String token)
	{
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			fail(InAppPurchase.MS_PLAYSTORE_ERROR_REQUEST_BUY_CALLBACK_CONSUME_BASE + result.getResponseCode(), result, -994);
			return;
		}
		// A subscription is never recorded as consumed.
		if (!subsProductIds.contains(productId)) {
			consumedProductIds.add(productId);
		}
		// The token is stored before status 101, so a reader that sees 101 finds it set.
		InAppPurchase.setFinishPurchaseToken(token);
		InAppPurchaseBase.setStatus(101);
	}
}
