/*
 * Stand-in for the Adfurikun ad SDK: an interstitial ad that covers the activity with the
 * placeholder of PlaceholderAd while it plays. A tap ends it and closes it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import java.util.HashMap;

public class AdfurikunInter extends PlaceholderAd {
    private AdfurikunInterListener mListener;
    private InterData mData;

    public AdfurikunInter(String appId, Activity activity, boolean showLog) {
        super(activity, appId, -1, -1);
    }

    public void setAdfurikunInterListener(AdfurikunInterListener listener) {
        mListener = listener;
    }

    public void play() {
        play(null);
    }

    public void play(HashMap<String, String> params) {
        mData = new InterData();
        mData.movieName = "placeholder";
        startPlay(this::showFullScreen);
    }

    @Override
    void loaded() {
        if (mListener != null) mListener.onPrepareSuccess(true);
    }

    @Override
    void loadFailed(AdfurikunMovieError error) {
        if (mListener != null) mListener.onPrepareFailure(error);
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
        if (mListener == null) return;
        mListener.onFinishedPlaying(mData);
        mListener.onAdClose(mData);
    }
}
