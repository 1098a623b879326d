/* Stand-in for the Amazon IAP SDK (see PurchasingService): the receipt of one purchase. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() { return receiptId; }
    public String getSku() { return sku; }

    /**
     * This JSON has only receiptId and sku, unlike the SDK's fuller receipt.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
