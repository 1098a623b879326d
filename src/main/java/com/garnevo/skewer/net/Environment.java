/*
 * Holds the process-wide endpoint choice in the static provider, which starts as PRODUCTION. The
 * static getters read provider on every call, so replacing it with setEndpoint affects every later
 * lookup, including clients built afterwards. Any EndpointProvider can be installed, not only the
 * Endpoint constants.
 */
package com.garnevo.skewer.net;

import android.app.Application;

import androidx.annotation.NonNull;

import com.garnevo.skewer.XflagEnvironment;

/**
 * Controls sdk environment
 */
public class Environment {
    public interface EndpointProvider {
        @NonNull
        String getAuthEndpoint2();
        @NonNull
        String getApiEndpoint2();
    }

    /**
     * Each constant pairs an API base URL with an OAuth authorization URL. The constructor takes
     * the API URL first, although the fields are declared auth first.
     */
    public enum Endpoint implements EndpointProvider {
        STAGING("https://api-platform-staging.vendor.example", "https://accounts-staging.vendor.example/oauth2/auth"),
        SANDBOX("https://api-platform-sandbox.vendor.example", "https://accounts-sandbox.vendor.example/oauth2/auth"),
        PRODUCTION("https://api-platform.vendor.example", "https://accounts.vendor.example/oauth2/auth"),
        CHINA_STAGING("https://api-platform-staging.vendor.example", "https://accounts-cn-staging.vendor.example/oauth2/auth"),
        CHINA_PRODUCTION("https://api-platform.vendor-cn.example", "https://accounts.vendor-cn.example/oauth2/auth");

        public final String authEndpoint;
        public final String apiEndpoint;

        Endpoint(@NonNull String apiEndpoint, @NonNull String authEndpoint) {
            this.apiEndpoint = apiEndpoint;
            this.authEndpoint = authEndpoint;
        }

        @Override
        @NonNull
        public String getAuthEndpoint2() {
            return authEndpoint;
        }

        @Override
        @NonNull
        public String getApiEndpoint2() {
            return apiEndpoint;
        }
    }

    public static EndpointProvider provider = Endpoint.PRODUCTION;

    public static void init(@NonNull Application application, @NonNull XflagEnvironment config) {
        throw new NullPointerException();
    }

    @NonNull
    public static String getAuthEndpoint() {
        return provider.getAuthEndpoint2();
    }

    @NonNull
    public static String getApiEndpoint() {
        return provider.getApiEndpoint2();
    }

    @NonNull
    public static String getTokenEndpoint() {
        // The token URL is derived from the API base, not the auth URL, by plain concatenation:
        // base X becomes X/token. An API endpoint ending in a slash would therefore give a double
        // slash.
        return provider.getApiEndpoint2() + "/token";
    }

    public static synchronized void setEndpoint(@NonNull EndpointProvider provider) {
        Environment.provider = provider;
    }
}
