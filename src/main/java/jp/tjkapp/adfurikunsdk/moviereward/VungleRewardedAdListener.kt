/*
 * Turns Vungle ad events into worker notifications. It acts only when the event's placementId
 * equals the worker's non-blank placementId; otherwise the event is just logged. A successful load
 * reports prepare success, and a failed load reports through both onLoadFailed and
 * notifyLoadError. Start, reward and end map to start, finish and close notifications. Impression,
 * click and leave-application events are only logged.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError

class VungleRewardedAdListener(private val worker: AdNetworkWorker_Vungle) :
    RewardedAdListener {
    override fun onAdLoaded(baseAd: BaseAd) {
        val placementId = "baseAd.placementId:${baseAd.placementId}"
        val creativeId = "baseAd.creativeId:${baseAd.creativeId}"
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdLoaded $placementId, $creativeId")
        baseAd.let {
            if (!worker.placementId.isNullOrBlank() && worker.placementId == it.placementId) {
                worker.notifyPrepareSuccess()
            }

            // creativeId is stored even when the placement does not match.
            worker.creativeId = it.creativeId
        }
    }

    override fun onAdStart(baseAd: BaseAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdStart")
        baseAd.let {
            if (!worker.placementId.isNullOrBlank() && worker.placementId == it.placementId) {
                worker.notifyStartPlaying()
            }
        }
    }

    override fun onAdImpression(baseAd: BaseAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdImpression")
    }

    override fun onAdClicked(baseAd: BaseAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdClicked")
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdLeftApplication")
    }

    override fun onAdRewarded(baseAd: BaseAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdRewarded")
        baseAd.let {
            if (!worker.placementId.isNullOrBlank() && worker.placementId == it.placementId) {
                // For rewarded ads, this is where finish is reported; onAdEnd reports it only for
                // interstitials.
                worker.notifyFinishPlaying()
            }
        }
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        LogUtil.e("adfurikun","${worker.logPrefix}: RewardedAdListener.onAdFailedToLoad baseAd.placementId:${baseAd.placementId}")
        LogUtil.e("adfurikun",adError.toString())
        baseAd.let {
            if (!worker.placementId.isNullOrBlank() && worker.placementId == it.placementId) {
                // The error carries Vungle's own code and localized message under this worker's
                // network key.
                val error = AdNetworkError(
                    worker.getAdNetworkKey(),
                    adError.code,
                    adError.localizedMessage
                )
                worker.onLoadFailed(error)
                worker.notifyLoadError(worker.getAdNetworkKey(),adError.code,adError.localizedMessage, true)
            }
        }
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        LogUtil.d("adfurikun","${worker.logPrefix}: RewardedAdListener.onAdFailedToPlay, reason: ${adError.localizedMessage}")
        baseAd.let {
            if (!worker.placementId.isNullOrBlank() && worker.placementId == it.placementId) {
                // A null message becomes an empty string, and the error type is always
                // INTERNAL_ERROR, whatever the Vungle code is.
                worker.notifyFailedPlaying(
                    adError.code,
                    adError.localizedMessage ?: "",
                    errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                )
            }
        }
    }

    override fun onAdEnd(baseAd: BaseAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedAdListener.onAdEnd")
        baseAd.let {
            if (!worker.placementId.isNullOrBlank() && worker.placementId == it.placementId) {
                // Interstitials report finish when the ad ends, because the finish call in
                // onAdRewarded is the one used for rewarded ads.
                if (worker.isInterstitial()) {
                    worker.notifyFinishPlaying()
                }
                // Both formats report the close and then run onAdClosed, in that order.
                worker.notifyAdClose()
                worker.onAdClosed()
            }
        }
    }
}
