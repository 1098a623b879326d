/*
 * Stand-in for the Adfurikun ad SDK: told when a native ad has loaded or failed to load.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunNativeAdLoadListener {
    void onNativeAdLoadFinish(AdfurikunNativeAdInfo adInfo, String appId);

    void onNativeAdLoadError(AdfurikunMovieError error, String appId);
}
