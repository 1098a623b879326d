/* Stand-in for the AppsFlyer SDK's deep link: the parameters of the link that opened the app. */
package com.appsflyer.deeplink;

import android.net.Uri;

public class DeepLink {
    private final Uri link;

    public DeepLink(Uri link) {
        this.link = link;
    }

    public String getDeepLinkValue() {
        return getStringValue("deep_link_value");
    }

    public String getStringValue(String key) {
        return link.isHierarchical() ? link.getQueryParameter(key) : null;
    }

    @Override
    public String toString() {
        return link.toString();
    }
}
