/*
 * Stand-in for the Adfurikun ad SDK: an inline native ad that serves the placeholder of
 * PlaceholderAd. Playing it starts and then finishes it at once; a tap reports a click.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

public class AdfurikunNativeAd extends PlaceholderAd {
    private AdfurikunNativeAdLoadListener mLoadListener;
    private AdfurikunNativeAdVideoListener mVideoListener;

    public AdfurikunNativeAd(Activity activity, String appId, int width, int height) {
        super(activity, appId, width, height);
        inlineView();
    }

    public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
        mLoadListener = listener;
    }

    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        mVideoListener = listener;
    }

    public View getNativeAdView() {
        return view;
    }

    public void releaseNativeAdView() {
        view = null;
    }

    public void play(HashMap<String, String> params) {
        startPlay(this::inlineView);
    }

    @Override
    void loaded() {
        inlineView();
        if (mLoadListener != null) mLoadListener.onNativeAdLoadFinish(new AdfurikunNativeAdInfo(), appId);
    }

    @Override
    void loadFailed(AdfurikunMovieError error) {
        if (mLoadListener != null) mLoadListener.onNativeAdLoadError(error, appId);
    }

    @Override
    void started() {
        if (mVideoListener == null) return;
        mVideoListener.onNativeAdViewPlayStart(appId);
        mVideoListener.onNativeAdViewPlayFinish(appId, false);
    }

    @Override
    void failed(AdfurikunMovieError error) {
        if (mVideoListener != null) mVideoListener.onNativeAdViewPlayFail(appId, error);
    }

    @Override
    void tapped() {
        if (mVideoListener != null) mVideoListener.onNativeAdViewClicked(appId);
    }
}
