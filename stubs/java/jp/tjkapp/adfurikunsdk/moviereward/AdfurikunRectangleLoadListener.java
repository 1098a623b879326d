/*
 * Stand-in for the Adfurikun ad SDK: told when a rectangle ad has loaded or failed to load.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunRectangleLoadListener {
    void onRectangleLoadFinish(AdfurikunRectangleAdInfo adInfo, String appId);

    void onRectangleLoadError(AdfurikunMovieError error, String appId);
}
