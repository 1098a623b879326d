/*
 * Stand-in for the AppsFlyer SDK's invite-link builder. With no link service here, it builds
 * the link itself on the OneLink template set on AppsFlyerLib, with the channel, campaign and
 * parameters as its query, and answers on the main thread.
 */
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }

    private final Map<String, String> parameters = new LinkedHashMap<>();

    public LinkGenerator setChannel(String channel) {
        return addParameter("af_channel", channel);
    }

    public LinkGenerator setCampaign(String campaign) {
        return addParameter("c", campaign);
    }

    public LinkGenerator addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public void generateLink(Context context, ResponseListener listener) {
        final String oneLinkId = AppsFlyerLib.getInstance().oneLinkId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (oneLinkId == null || oneLinkId.isEmpty()) {
                listener.onResponseError("no OneLink template set");
                return;
            }
            Uri.Builder link = new Uri.Builder().scheme("https").authority("app.onelink.me").appendPath(oneLinkId)
                    .appendQueryParameter("pid", "af_app_invites");
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) link.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
            listener.onResponse(link.build().toString());
        });
    }
}
