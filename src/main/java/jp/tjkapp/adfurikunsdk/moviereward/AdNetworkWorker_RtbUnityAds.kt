/*
 * Connects Unity Ads rewarded ads to the worker framework, using the RTB content's adValues for
 * configuration. initWorker reads game_id and placement_id from those values, starts the shared
 * UnityAdsInitializer and records the SDK version. fetchAd loads a RewardedAd for the placement
 * with the "adm" markup, and its callbacks go to an RtbRewardedLoadListener. play shows the ad
 * through an RtbRewardedShowListener, which reports back to this worker. placementId, rewardedAd
 * and the listeners persist between these calls, and destroy clears all of them except
 * placementId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.UnityAds
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.UnityAdsInitializer

open class AdNetworkWorker_RtbUnityAds(private val adNetworkKey: String) : AdNetworkWorker_RtbBase(adNetworkKey) {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun destroy() {
        super.destroy()
        rewardedAd = null
        loadListener = null
        showListener = null
        extraLoadListener = null
    }

    override fun getAdNetworkKey(): String { return adNetworkKey }
    override fun isProvideTestMode(): Boolean { return true }
    /**
     * Reads state from the shared initializer singleton, not from a field of this worker.
     */
    final override fun isSdkInitialized(): Boolean { return UnityAdsInitializer.getInstance().isInitialized() }
    override fun getAdNetworkName(): String { return "UnityAds" }

    override fun initWorker() {
        super.initWorker()

        LogUtil.d("adfurikun", "$logPrefix: init")

        // Only a missing game_id fails here; a blank one is passed on to the initializer, whereas
        // placement_id below must also be non-blank.
        val gameId = getRtbContent()?.adValues?.get("game_id")
        if (gameId == null) {
            val msg = "$logPrefix: init is failed. game_id is empty"
            LogUtil.e("adfurikun", msg)
            onInitFailed(msg)
            return
        }

        placementId = getRtbContent()?.adValues?.get("placement_id")
        if (placementId.isNullOrBlank()) {
            val msg = "$logPrefix: init is failed. placement_id is empty"
            LogUtil.e("adfurikun", msg)
            onInitFailed(msg)
            return
        }

        // Only a successful result calls onSdkInitialized; a failed result produces no call from
        // this listener.
        UnityAdsInitializer.getInstance().initialize(
            gameId,
            mIsTestMode,
            extra,
            getAdNetworkKey(),
            object : AdNetworkInitializedListener {
                override fun onInitialized(isSuccess: Boolean, errorCode: Int, errorMessage: String) {
                    if (isSuccess) {
                        onSdkInitialized()
                    }
                }
            }
        )

        // Read as soon as initialization has been started, without waiting for the callback.
        mSdkVersion = UnityAds.getVersion()
        LogUtil.d("adfurikun", "$logPrefix: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.RTB_UNITY_ADS)
    }

    /**
     * The checks run in order: expired content or a playback that has already started wins first.
     * For example, a loaded rewardedAd with playbackStarted true still returns false.
     */
    override fun isPrepared(): Boolean {
        if (isContentExpired) {
            LogUtil.d("adfurikun", "$logPrefix: try isPrepared: ad is expired")
            return false
        }

        if (playbackStarted) {
            LogUtil.d("adfurikun", "$logPrefix: try isPrepared: ad is already played")
            return false
        }

        if (!placementId.isNullOrBlank() && rewardedAd != null && !mIsPlaying) {
            LogUtil.d("adfurikun", "$logPrefix: try isPrepared: true")
            return true
        }

        // With no placementId the method returns false without logging.
        if (!placementId.isNullOrBlank()) {
            LogUtil.d("adfurikun", "$logPrefix: try isPrepared: false")
        }
        return false
    }

    /**
     * Only a null placementId stops the load. A missing "adm" value becomes an empty markup
     * string, and one load listener is created lazily and reused for every load.
     */
    final override fun fetchAd() {
        val placementId = this.placementId
        if (placementId != null) {
            val adm = getRtbContent()?.adValues?.get("adm") ?: ""
            val loadConfig = LoadConfiguration.Builder(placementId).withAdMarkup(adm).build()
            if (loadListener == null) {
                loadListener = RtbRewardedLoadListener(this)
            }
            loadListener?.let {
                RewardedAd.load(loadConfig, it)
            }
        }
    }

    override fun play() {
        super.play()

        val placementId = this.placementId
        if (placementId.isNullOrBlank()) {
            LogUtil.d("adfurikun", "$logPrefix : play error:placement_id is null")
            failedPlaying()
            return
        }

        // With no current activity, nothing happens and mIsPlaying is left unchanged.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            mIsPlaying = true
            if (showListener == null) {
                showListener = RtbRewardedShowListener(this)
            }
            showListener?.let { listener ->
                rewardedAd?.show(activity, listener = listener)
            }
            // Dropping the ad after show() means isPrepared returns false and play cannot show it
            // again until a new ad is set.
            rewardedAd = null
        }
    }

    private var placementId: String? = null
    /**
     * Public because the show listener clears it when a show fails.
     */
    var rewardedAd: RewardedAd? = null
    private var loadListener: RtbRewardedLoadListener? = null
    private var showListener: RtbRewardedShowListener? = null
    private var extraLoadListener: RtbRewardedLoadListener? = null
}
