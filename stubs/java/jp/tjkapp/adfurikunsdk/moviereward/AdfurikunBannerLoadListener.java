/*
 * Stand-in for the Adfurikun ad SDK: told when a banner ad has loaded or failed to load.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunBannerLoadListener {
    void onBannerLoadFinish(AdfurikunBannerAdInfo adInfo, String appId);

    void onBannerLoadError(AdfurikunMovieError error, String appId);
}
