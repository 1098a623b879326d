/*
 * Stand-in for the Adfurikun ad SDK: an app open ad that covers the activity with the placeholder
 * of PlaceholderAd while it plays. A tap closes it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import java.util.Map;

public class AdfurikunAppOpenAd extends PlaceholderAd {
    private AdfurikunAppOpenAdListener mListener;
    private AppOpenAdData mData;

    public AdfurikunAppOpenAd(String appId, Activity activity) {
        super(activity, appId, -1, -1);
    }

    public void setAdfurikunAppOpenAdListener(AdfurikunAppOpenAdListener listener) {
        mListener = listener;
    }

    /** The stand-in takes no settings. */
    public void initialize(Map<String, String> settings) {
    }

    public void load(long timeoutMillis) {
        load();
    }

    public void play(Activity activity) {
        mData = new AppOpenAdData(appId);
        startPlay(this::showFullScreen);
    }

    public void destroy() {
        onDestroy();
        closeFullScreen();
    }

    @Override
    void loaded() {
        if (mListener != null) mListener.onPrepareSuccess(appId);
    }

    @Override
    void loadFailed(AdfurikunMovieError error) {
        if (mListener != null) mListener.onPrepareFailure(appId, error);
    }

    @Override
    void started() {
        if (mListener != null) mListener.onStartPlaying(mData);
    }

    @Override
    void failed(AdfurikunMovieError error) {
        if (mListener != null) mListener.onFailedPlaying(mData, error);
    }

    @Override
    void tapped() {
        closeFullScreen();
        if (mListener != null) mListener.onAdClose(mData);
    }
}
