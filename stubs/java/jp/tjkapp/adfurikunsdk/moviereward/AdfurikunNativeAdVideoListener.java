/*
 * Stand-in for the Adfurikun ad SDK: told when a native ad starts, finishes, fails or is clicked.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunNativeAdVideoListener {
    void onNativeAdViewPlayStart(String appId);

    void onNativeAdViewPlayFinish(String appId, boolean isMidStreamClosed);

    void onNativeAdViewPlayFail(String appId, AdfurikunMovieError error);

    void onNativeAdViewClicked(String appId);
}
