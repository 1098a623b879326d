/*
 * Stand-in for the Adfurikun ad SDK: an inline banner ad that serves the placeholder of
 * PlaceholderAd. Playing it starts and then finishes it at once; a tap reports a click.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

public class AdfurikunBanner extends PlaceholderAd {
    private AdfurikunBannerLoadListener mLoadListener;
    private AdfurikunBannerVideoListener mVideoListener;

    public AdfurikunBanner(Activity activity, String appId, int width, int height) {
        super(activity, appId, width, height);
        inlineView();
    }

    public void setAdfurikunBannerLoadListener(AdfurikunBannerLoadListener listener) {
        mLoadListener = listener;
    }

    public void setAdfurikunBannerVideoListener(AdfurikunBannerVideoListener listener) {
        mVideoListener = listener;
    }

    public View getBannerView() {
        return view;
    }

    public void releaseBannerView() {
        view = null;
    }

    public void play(HashMap<String, String> params) {
        startPlay(this::inlineView);
    }

    @Override
    void loaded() {
        inlineView();
        if (mLoadListener != null) mLoadListener.onBannerLoadFinish(new AdfurikunBannerAdInfo(), appId);
    }

    @Override
    void loadFailed(AdfurikunMovieError error) {
        if (mLoadListener != null) mLoadListener.onBannerLoadError(error, appId);
    }

    @Override
    void started() {
        if (mVideoListener == null) return;
        mVideoListener.onBannerViewPlayStart(appId);
        mVideoListener.onBannerViewPlayFinish(appId, false);
    }

    @Override
    void failed(AdfurikunMovieError error) {
        if (mVideoListener != null) mVideoListener.onBannerViewPlayFail(appId, error);
    }

    @Override
    void tapped() {
        if (mVideoListener != null) mVideoListener.onBannerViewClicked(appId);
    }
}
