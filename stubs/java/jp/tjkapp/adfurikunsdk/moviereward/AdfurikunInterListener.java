/*
 * Stand-in for the Adfurikun ad SDK: told of an interstitial ad's load and play events.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunInterListener {
    void onPrepareSuccess(boolean isPrepared);

    void onPrepareFailure(AdfurikunMovieError error);

    void onStartPlaying(MovieData data);

    void onFinishedPlaying(MovieData data);

    void onFailedPlaying(MovieData data, AdfurikunMovieError error);

    void onAdClose(MovieData data);
}
