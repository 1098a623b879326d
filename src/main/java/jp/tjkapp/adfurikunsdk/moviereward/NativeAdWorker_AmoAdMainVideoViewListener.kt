/*
 * Forwards playback events from the AmoAd main video view to its owning worker. The owner's
 * mIsPlaying and movieFinishNotified flags keep start and finish from being notified again while
 * those flags stay set. A playback failure is reported as a load failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.amoad.AMoAdNativeMainVideoView

internal class NativeAdWorker_AmoAdMainVideoViewListener(private val owner: NativeAdWorker_AmoAd) :
    AMoAdNativeMainVideoView.Listener {

    override fun onStart(view: AMoAdNativeMainVideoView?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: AMoAdNativeMainVideoViewListener.onStart")

        if (owner.mIsPlaying.not()) {
            owner.notifyMovieStart()

            owner.mIsPlaying = true
        }
    }

    override fun onComplete(view: AMoAdNativeMainVideoView?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: AMoAdNativeMainVideoViewListener.onComplete")

        if (owner.movieFinishNotified.not()) {
            owner.notifyMovieFinish(true)

            owner.movieFinishNotified = true
        }
    }

    override fun onFailed(view: AMoAdNativeMainVideoView?) {
        LogUtil.d("adfurikun", "${owner.adNetworkKey}: AMoAdNativeMainVideoViewListener.onComplete")

        // The error carries only the network key, because the callback supplies no reason.
        owner.notifyLoadFail(AdNetworkError(owner.adNetworkKey))
    }

}
