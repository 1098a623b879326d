/*
 * Stand-in for the Adfurikun ad SDK: told when a banner ad starts, finishes, fails or is clicked.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunBannerVideoListener {
    void onBannerViewPlayStart(String appId);

    void onBannerViewPlayFinish(String appId, boolean isMidStreamClosed);

    void onBannerViewPlayFail(String appId, AdfurikunMovieError error);

    void onBannerViewClicked(String appId);
}
