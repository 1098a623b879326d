/*
 * Connects Pangle rewarded ads to the RTB worker base class. initWorker needs "appid" and
 * "ad_slot_id" from the bid's adValues and starts the shared PangleInitializer. fetchAd loads an
 * ad from the "adm" bid string through a load listener that is created once. The loaded ad is kept
 * in rewardedAd, which is all isPrepared checks. play attaches a RewardPlayListener, which is also
 * created once, shows the ad on the current activity, and then clears rewardedAd.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.PangleInitializer

/**
 * pangle SDK
 */
class AdNetworkWorker_RtbPangle(
    override val adNetworkKey: String
) : AdNetworkWorker_RtbBase(adNetworkKey) {
    /**
     * Set in initWorker. fetchAd does nothing while it is null or blank.
     */
    private var adSlotId: String? = null
    private var rewardLoadListener: PAGRewardedAdLoadListener? = null
    private var rewardPlayListener: RewardPlayListener? = null
    /**
     * Holds the ad from onAdLoaded until play uses it up.
     */
    private var rewardedAd: PAGRewardedAd? = null

    override fun destroy() {
        super.destroy()
        rewardLoadListener = null
        rewardPlayListener = null
        rewardedAd = null
    }

    override val adNetworkName: String
        get() = "Pangle"

    override fun initWorker() {
        super.initWorker()

        LogUtil.d(TAG, "${logPrefix()}: init")

        val appId = rtbContent?.adValues?.get("appid")
        // Only a missing appid stops init at this step.
        if (appId == null) {
            LogUtil.e(TAG, "${logPrefix()}: init is failed. app_id is empty")
            notifyInitFailed("${logPrefix()}: init is failed. app_id is empty")
            return
        }
        adSlotId = rtbContent?.adValues?.get("ad_slot_id")
        // This branch does not return, so the SDK version below is still read after the failure.
        if (adSlotId.isNullOrBlank()) {
            LogUtil.e(TAG, "${logPrefix()}: init is failed. ad_slot_id is empty")
            notifyInitFailed("${logPrefix()}: init is failed. ad_slot_id is empty")
        } else {
            PangleInitializer.getInstance().initialize(
                appId,
                mIsTestMode,
                mAppId,
                adNetworkKey,
                object : AdNetworkInitializedListener {
                    override fun onInitialized(
                        isSuccess: Boolean,
                        customCode: Int,
                        message: String
                    ) {
                        if (isSuccess) {
                            onSdkInitialized()
                        }
                    }
                }
            )
        }

        // A null version string from the SDK is stored as an empty string.
        mSdkVersion = PAGSdk.getSDKVersion() ?: ""
        LogUtil.d(TAG, "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.RTB_PANGLE)
    }

    override fun isInitialized(): Boolean {
        return PangleInitializer.getInstance().isInitialized()
    }

    override fun isPrepared(): Boolean {
        if (isContentExpired()) {
            LogUtil.d(TAG, "${logPrefix()}: try isPrepared: ad is expired")
            return false
        }

        if (playbackStarted) {
            LogUtil.d(TAG, "${logPrefix()}: try isPrepared: ad is already played")
            return false
        }

        // Readiness here is just the presence of a loaded ad. play nulls it, so isPrepared returns
        // false after a show.
        val retBool = rewardedAd != null
        LogUtil.d(TAG, "${logPrefix()}: try isPrepared: $retBool")
        return retBool
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        super.play()
        // With no current activity, nothing happens: mIsPlaying is not set and rewardedAd is kept
        // for a later attempt.
        AdfurikunSdk.getCurrentActivity()?.run {
            mIsPlaying = true
            rewardedAd?.let { ad ->
                ad.setAdInteractionCallback(
                    rewardPlayListener ?: RewardPlayListener(this@AdNetworkWorker_RtbPangle).also {
                        rewardPlayListener = it
                    }
                )
                ad.show(this)
            }
            // Runs whenever an activity exists, even if rewardedAd was already null, so an ad can
            // be shown only once.
            rewardedAd = null // 表示が消費されたので、クリア
        }
    }

    override fun fetchAd() {
        // Inside run, this is the slot id string, which loadAd receives as the slot.
        adSlotId?.run {
            if (isNotBlank()) {
                if (rewardLoadListener == null) {
                    rewardLoadListener = object : PAGRewardedAdLoadListener {
                        override fun onAdLoaded(ad: PAGRewardedAd?) {
                            LogUtil.d(TAG, "${logPrefix()}: PAGRewardedAdLoadListener.onAdLoaded")
                            // A null ad is neither stored nor reported, so the base gets no
                            // success or failure signal for that load.
                            if (ad != null) {
                                rewardedAd = ad
                                notifyPrepareSuccess()
                            }
                        }

                        override fun onError(code: Int, message: String?) {
                            LogUtil.d(TAG, "${logPrefix()}: PAGRewardedAdLoadListener.onError code=$code, message=$message")
                            // Pangle's code and message are passed on unchanged, both to the error
                            // record and to onLoadFailed.
                            recordLoadError(adNetworkKey, code, message, true)
                            onLoadFailed(AdNetworkError(adNetworkKey, code, message))
                        }
                    }
                }

                rewardLoadListener?.let {
                    val pageRewardedRequest = PAGRewardedRequest()
                    // If adm is absent, an empty ad string is set on the request.
                    val adm = rtbContent?.adValues?.get("adm") ?: ""
                    pageRewardedRequest.setAdString(adm)
                    PAGRewardedAd.loadAd(this, pageRewardedRequest, it)
                }
            }
        }
    }

}
