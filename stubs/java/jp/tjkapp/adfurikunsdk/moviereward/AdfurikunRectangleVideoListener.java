/*
 * Stand-in for the Adfurikun ad SDK: told when a rectangle ad starts, finishes, fails or is clicked.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunRectangleVideoListener {
    void onRectangleViewPlayStart(String appId);

    void onRectangleViewPlayFinish(String appId, boolean isMidStreamClosed);

    void onRectangleViewPlayFail(String appId, AdfurikunMovieError error);

    void onRectangleViewClicked(String appId);
}
