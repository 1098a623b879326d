/*
 * Callback for a SKU details query about one purchase. On a successful, non-empty result it pairs
 * the purchase's JSON with each SKU's JSON into TTPurchaseInfo records and reports them all in one
 * TikTokBusinessSdk.trackGooglePlayPurchase call. A null result, a failing response code or a null
 * list hands the pending list and the purchase to TTInAppPurchaseWrapper.b(). An empty list calls
 * TTInAppPurchaseWrapper.a() with false in place of the flag when retry is set, and otherwise
 * also falls back to b().
 */
package com.tiktok.iap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.TTPurchaseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class a_2 implements SkuDetailsResponseListener {
    public final Purchase purchase;
    public final boolean retry;
    public final ArrayList purchases;

    public a_2(Purchase purchase, ArrayList purchases, boolean retry) {
        this.purchase = purchase;
        this.retry = retry;
        this.purchases = purchases;
    }

    @Override // com.android.billingclient.api.SkuDetailsResponseListener
    public final void onSkuDetailsResponse(BillingResult billingResult, List list) {
        if (billingResult == null) {
            TTInAppPurchaseWrapper.b(purchases, purchase);
            return;
        }
        // Any code other than OK, or a null list even with OK, takes the fallback.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
            TTInAppPurchaseWrapper.b(purchases, purchase);
        } else if (list.size() > 0) {
            try {
                ArrayList<TTPurchaseInfo> purchaseInfos = new ArrayList<>();
                for (SkuDetails skuDetails : (List<SkuDetails>) list) {
                    TTPurchaseInfo purchaseInfo = new TTPurchaseInfo(new JSONObject(purchase.getOriginalJson()), new JSONObject(skuDetails.getOriginalJson()));
                    purchaseInfo.c = true;
                    purchaseInfos.add(purchaseInfo);
                }
                TikTokBusinessSdk.trackGooglePlayPurchase(purchaseInfos);
            } catch (Throwable throwable) {
                TTInAppPurchaseWrapper.b.b(throwable, "query Sku And Track google play purchase error");
            }
        } else if (this.retry) {
            TTInAppPurchaseWrapper.a(purchase, purchases, false);
        } else {
            TTInAppPurchaseWrapper.b(purchases, purchase);
        }
    }
}
