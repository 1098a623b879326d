/*
 * Forwards Unity Ads show callbacks for a rewarded ad to the owning AdNetworkWorker_RtbUnityAds.
 * Start maps to startPlaying, reward to finishPlaying, and completion to adClose. A failure calls
 * failedPlaying and also drops the worker's ad reference. Clicks are only logged.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAdsError

class RtbRewardedShowListener(private val worker: AdNetworkWorker_RtbUnityAds) : RewardedShowListener {
    override fun onStarted(rewardedAd: RewardedAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedShowListener.onStarted")
        worker.startPlaying()
    }

    override fun onClicked(ad: RewardedAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedShowListener.onClicked")
    }

    override fun onRewarded(rewardedAd: RewardedAd) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedShowListener.onRewarded")
        worker.finishPlaying()
    }

    override fun onCompleted(rewardedAd: RewardedAd, state: ShowFinishState) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedShowListener.onCompleted state: ${state.name}")
        // adClose is called whatever the finish state is, so a show that ends without a reward is
        // still closed.
        worker.adClose()
    }

    override fun onFailed(rewardedAd: RewardedAd, error: UnityAdsError) {
        LogUtil.d("adfurikun", "${worker.logPrefix}: RewardedShowListener.onFailed errorCode: ${error.code}, errorMessage: ${error.message}")
        worker.failedPlaying(error.code, error.message)
        worker.rewardedAd = null
    }
}
