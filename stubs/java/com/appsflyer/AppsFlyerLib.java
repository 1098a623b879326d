/*
 * Stand-in for the AppsFlyer attribution SDK's entry point (no version of the SDK is served
 * here). It keeps what the app hands it and sends nothing.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Intent;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public Intent lastPushIntent;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Keeps the intent whose extras carry the push payload. */
    public void sendPushNotificationData(Activity activity) {
        lastPushIntent = activity.getIntent();
    }
}
