/*
 * Stand-in for the AppsFlyer attribution SDK's entry point (no version of the SDK is served
 * here). It keeps what the app hands it and sends nothing: events go to the log, and start
 * resolves a deep link from the launching activity's link, or from the push payload under a
 * registered path, and hands it to the subscribed listener on the main thread.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public Intent lastPushIntent;
    public String oneLinkId;
    public String imei;
    public String androidId;
    public String customerUserId;
    public String uninstallToken;
    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    private final List<String> pushLinkPaths = new ArrayList<>();
    private DeepLinkListener deepLinkListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Keeps the intent whose extras carry the push payload. */
    public void sendPushNotificationData(Activity activity) {
        lastPushIntent = activity.getIntent();
    }

    /** The OneLink template that later invite links are built on. */
    public void setAppInviteOneLink(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    /** A push payload key that holds a deep link. */
    public void addPushNotificationDeepLinkPath(String... path) {
        pushLinkPaths.add(String.join(".", path));
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        conversionListener = listener;
        return this;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /** Opens the session: without a dev key it reports an error, else the link it finds, if any. */
    public void start(Context context) {
        if (deepLinkListener == null) return;
        final DeepLinkResult result;
        if (devKey == null || devKey.isEmpty()) {
            result = new DeepLinkResult(null, DeepLinkResult.Error.DEVELOPER_ERROR);
        } else {
            Uri link = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
            if (link == null && lastPushIntent != null && lastPushIntent.getExtras() != null) {
                for (String path : pushLinkPaths) {
                    String value = lastPushIntent.getExtras().getString(path);
                    if (value != null) link = Uri.parse(value);
                }
            }
            result = new DeepLinkResult(link == null ? null : new DeepLink(link), null);
        }
        final DeepLinkListener listener = deepLinkListener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDeepLinking(result));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", eventName + " " + eventValues);
    }
}
