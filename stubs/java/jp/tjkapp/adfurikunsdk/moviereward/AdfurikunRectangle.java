/*
 * Stand-in for the Adfurikun ad SDK: an inline rectangle ad that serves the placeholder of
 * PlaceholderAd. Playing it starts and then finishes it at once; a tap reports a click.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

public class AdfurikunRectangle extends PlaceholderAd {
    private AdfurikunRectangleLoadListener mLoadListener;
    private AdfurikunRectangleVideoListener mVideoListener;

    public AdfurikunRectangle(Activity activity, String appId, int width, int height) {
        super(activity, appId, width, height);
        inlineView();
    }

    public void setAdfurikunRectangleLoadListener(AdfurikunRectangleLoadListener listener) {
        mLoadListener = listener;
    }

    public void setAdfurikunRectangleVideoListener(AdfurikunRectangleVideoListener listener) {
        mVideoListener = listener;
    }

    public View getRectangleView() {
        return view;
    }

    public void releaseRectangleView() {
        view = null;
    }

    public void play(HashMap<String, String> params) {
        startPlay(this::inlineView);
    }

    @Override
    void loaded() {
        inlineView();
        if (mLoadListener != null) mLoadListener.onRectangleLoadFinish(new AdfurikunRectangleAdInfo(), appId);
    }

    @Override
    void loadFailed(AdfurikunMovieError error) {
        if (mLoadListener != null) mLoadListener.onRectangleLoadError(error, appId);
    }

    @Override
    void started() {
        if (mVideoListener == null) return;
        mVideoListener.onRectangleViewPlayStart(appId);
        mVideoListener.onRectangleViewPlayFinish(appId, false);
    }

    @Override
    void failed(AdfurikunMovieError error) {
        if (mVideoListener != null) mVideoListener.onRectangleViewPlayFail(appId, error);
    }

    @Override
    void tapped() {
        if (mVideoListener != null) mVideoListener.onRectangleViewClicked(appId);
    }
}
