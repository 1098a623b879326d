/*
 * Receives InMobi interstitial callbacks for one AdNetworkWorker_InMobi and turns the important
 * ones into that worker's notifications. These are load success or failure, display, display
 * failure, reward unlock and dismissal; every other callback only logs. The finish-playing notice
 * can come from two places: onRewardsUnlocked sends it when shouldNotifyFinishPlaying() is false,
 * and onAdDismissed sends it when that check is true. Which path fires therefore depends on the
 * worker's state at each callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

class InMobiInterstitialListener(private val worker: AdNetworkWorker_InMobi) :
    InterstitialAdEventListener() {

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdDisplayed")
        worker.notifyAdDisplayed()
    }

    override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdWillDisplay")
    }

    /**
     * Click parameters are only logged, one verbose line per entry; the worker gets no click
     * notification.
     */
    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>?) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdClicked")
        if (map != null) {
            for (key in map.keys) {
                val value = map[key]
                LogUtil.v("adfurikun", "Clicked " + value + " " + key)
            }
        }
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdDismissed")
        // The finish notice is decided and sent before the close notice, and resetState runs last,
        // after shouldNotifyFinishPlaying has already been read.
        if (worker.shouldNotifyFinishPlaying()) {
            worker.notifyFinishPlaying()
        }
        worker.notifyAdClose()
        worker.resetState()
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdDisplayFailed")
        // Every display failure is reported as INTERNAL_ERROR, whatever InMobi's cause.
        worker.notifyFailedPlaying(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
    }

    override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onUserLeftApplication")
    }

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdLoadSucceeded")
        // The creative id is stored before notifyPrepareSuccess, so it is already set when prepare
        // success is handled.
        worker.creativeId = adMetaInfo.getCreativeID()
        worker.notifyPrepareSuccess()
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, requestStatus: InMobiAdRequestStatus) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdLoadFailed")
        // The same code and message go to both sendLoadError, with true as its last argument, and
        // notifyLoadError inside an AdNetworkError. The code is the ordinal of InMobi's status
        // enum, so it follows that enum's declaration order; for example, the first constant maps
        // to 0.
        worker.sendLoadError(
            worker.adNetworkKey,
            requestStatus.getStatusCode().ordinal,
            requestStatus.getMessage(),
            true
        )
        worker.notifyLoadError(
            AdNetworkError(
                worker.adNetworkKey,
                requestStatus.getStatusCode().ordinal,
                requestStatus.getMessage()))
    }

    /**
     * Fetch callbacks only log; load completion is taken from onAdLoadSucceeded.
     */
    override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdFetchSuccessful")
    }

    override fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, requestStatus: InMobiAdRequestStatus) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdFetchFailed")
    }

    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onAdImpression")
    }

    /**
     * Payload callbacks only log and do not affect the worker.
     */
    override fun onRequestPayloadCreated(payload: ByteArray) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onRequestPayloadCreated")
    }

    override fun onRequestPayloadCreationFailed(requestStatus: InMobiAdRequestStatus) {
        LogUtil.d("adfurikun", worker.logTag() + ": InterstitialAdEventListener.onRequestPayloadCreationFailed")
    }

    override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewards: Map<Any, Any>) {
        LogUtil.d("adfurikun", "Ad rewards unlocked!")
        // Each reward entry is logged, value before key; the reward contents are not passed to the
        // worker.
        for (key in rewards.keys) {
            val value = rewards[key]
            LogUtil.v("adfurikun", "Unlocked " + value + " " + key)
        }
        // This is the opposite condition to the one in onAdDismissed.
        if (!worker.shouldNotifyFinishPlaying()) {
            worker.notifyFinishPlaying()
        }
    }

}
