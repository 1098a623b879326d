/*
 * Callback for a SKU details query about one purchase. On a successful, non-empty result it pairs
 * the purchase's JSON with each SKU's JSON into TTPurchaseInfo records and reports them all in one
 * TikTokBusinessSdk.trackGooglePlayPurchase call. A null result, a failing response code or a null
 * list hands the pending list and the purchase to TTInAppPurchaseWrapper.b(). An empty list calls
 * TTInAppPurchaseWrapper.a() with false in place of the flag when field b is true, and otherwise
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
    public final Purchase a;
    public final boolean b;
    public final ArrayList c;

    public a_2(Purchase purchase, ArrayList purchases, boolean z) {
        this.a = purchase;
        this.b = z;
        this.c = purchases;
    }

    @Override // com.android.billingclient.api.SkuDetailsResponseListener
    public final void onSkuDetailsResponse(BillingResult billingResult, List list) {
        Purchase purchase = this.a;
        ArrayList purchases = this.c;
        if (billingResult == null) {
            TTInAppPurchaseWrapper.b(purchases, purchase);
            return;
        }
        BillingClient billingClient = TTInAppPurchaseWrapper.a;
        // Response code 0 is the billing library's OK code; any other code, or a null list even
        // with OK, takes the fallback.
        if (billingResult.getResponseCode() != 0 || list == null) {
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
        } else if (this.b) {
            TTInAppPurchaseWrapper.a(purchase, purchases, false);
        } else {
            TTInAppPurchaseWrapper.b(purchases, purchase);
        }
    }
}
