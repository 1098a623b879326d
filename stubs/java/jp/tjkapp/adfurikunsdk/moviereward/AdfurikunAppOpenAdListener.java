/*
 * Stand-in for the Adfurikun ad SDK: told of an app open ad's load and play events.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunAppOpenAdListener {
    void onPrepareSuccess(String appId);

    void onPrepareFailure(String appId, AdfurikunMovieError error);

    void onStartPlaying(AppOpenAdData data);

    void onFailedPlaying(AppOpenAdData data, AdfurikunMovieError error);

    void onAdClose(AppOpenAdData data);
}
