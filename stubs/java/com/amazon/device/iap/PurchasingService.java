/*
 * Stand-in for the Amazon in-app purchasing SDK (3.0.x is not served): the calls that the game
 * makes. It stands for a device without the Amazon Appstore, so every request is answered on the
 * main thread, unpaid, with NOT_SUPPORTED and no user.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final UserData NO_USER = new UserData(null, null);

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        handler.post(() -> listener.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED, NO_USER)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        handler.post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, NO_USER, Collections.emptyList(), false)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        handler.post(() -> listener.onPurchaseResponse(
                new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, NO_USER, null)));
        return id;
    }
}
