/*
 * Stand-in for the Myphone (Taiwan) game-cash payment SDK, which no registry serves: the members
 * that MyphoneHandler calls. There is no payment service behind it, so every payment answers
 * unpaid through onError; a logout, with no session to end, completes.
 */
package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

public class TWMGameCash {
    /** The error code of a payment that the stand-in cannot take. */
    public static final String ERROR_NOT_PAID = "9999";

    public interface GameCashCallback {
        void onComplete(BillItem item, Result result);

        void onError(String code, String message);
    }

    private static TWMGameCash gameCash;
    private final Handler handler;
    private boolean staging = false;

    public TWMGameCash(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public static void setGameCash(TWMGameCash cash) {
        gameCash = cash;
    }

    public static TWMGameCash getGameCash() {
        return gameCash;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    public boolean isStaging() {
        return staging;
    }

    public void pay(Activity activity, String contentId, String extraInfo, GameCashCallback callback) {
        handler.post(() -> callback.onError(ERROR_NOT_PAID, "payment service unavailable: " + contentId));
    }

    public void logout(Activity activity, GameCashCallback callback) {
        handler.post(() -> callback.onComplete(null, Result.SUCCESS));
    }
}
