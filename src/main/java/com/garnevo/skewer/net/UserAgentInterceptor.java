/*
 * OkHttp interceptor that sets a User-Agent header on requests that lack one, using a string built
 * once per instance and cached in userAgent.
 */
package com.garnevo.skewer.net;

import android.app.Application;

import com.garnevo.skewer.XflagEnvironment;
import com.garnevo.skewer.util.TextUtilsCompat;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

public class UserAgentInterceptor implements Interceptor {
    public String userAgent;

    public static void init(Application application, XflagEnvironment config) {
    }

    @Override
    public final Response intercept(Chain chain) {
        final RealInterceptorChain userAgentChain = (RealInterceptorChain) chain;
        Request request = userAgentChain.request();
        Headers headers = request.headers();
        if (headers.get("User-Agent") != null) {
            return userAgentChain.proceed(request);
        }

        final Request.Builder origin = request.newBuilder();
        final String userAgent;

        // Builds the value lazily under this instance's lock, so concurrent requests build it
        // once, then copies it into a local. It joins the http.agent system property, an SDK token
        // and a client token with spaces. Assigning userAgent beforehand skips the build.
        synchronized (this) {
            if (this.userAgent == null) {
                List<String> items = new ArrayList<>();
                items.add(System.getProperty("http.agent"));
                items.add("VendorSdk/3.4.0");
                items.add("clientId/none");
                this.userAgent = TextUtilsCompat.join(" ", items);
            }
            userAgent = this.userAgent;
        }

        final Request result = origin
            .header("User-Agent", userAgent)
            .build();
        return userAgentChain.proceed(result);
    }
}
