/*
 * Stand-in for the Myphone login SDK's helper (see TWMGameCash): the alert that MyphonePurchase
 * shows after a logout.
 */
package com.solnonia.login.utils;

import android.app.AlertDialog;
import android.content.Context;

public class LoginUtils {
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
