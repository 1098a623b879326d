/*
 * Runs Vungle ads. initWorker reads application_id and placement_reference_id from the bundle and
 * starts the shared VungleInitializer. loadAd creates an InterstitialAd or a RewardedAd for the
 * placement, depending on isInterstitial, and starts loading it. play shows that ad when canPlayAd
 * reports it is ready. Each ad gets its own VungleRewardedAdListener, which checks placement IDs
 * and reports back to this worker. fullscreenAd always holds the most recently created ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.VungleInitializer

open class AdNetworkWorker_Vungle(private val adNetworkKey: String) : AdNetworkWorker() {
    override fun getAdNetworkKey(): String { return adNetworkKey }
    override fun getAdNetworkName(): String { return "Vungle" }

    override fun initWorker() {
        LogUtil.d("adfurikun", "$logPrefix : Vungle init")

        val applicationID = bundle?.getString("application_id")

        if (applicationID == null) {
            val msg = "$logPrefix: init is failed. application_id is empty"
            LogUtil.d("adfurikun", msg)
            onInitFailed(msg)
            return
        }

        placementId = bundle?.getString("placement_reference_id")
        if (placementId.isNullOrBlank()) {
            val msg = "$logPrefix: init is failed. placement_id is empty"
            LogUtil.d("adfurikun", msg)
            onInitFailed(msg)
            return
        }

        // Only a successful result calls onSdkInitialized; a failed result produces no call from
        // this listener.
        VungleInitializer.getInstance().initialize(
            applicationID,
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

        mSdkVersion = VungleAds.getSdkVersion()
        LogUtil.d("adfurikun", "$logPrefix: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun isProvideTestMode(): Boolean { return false }
    final override fun isSdkInitialized(): Boolean { return VungleInitializer.getInstance().isInitialized() }

    override fun isPrepared(): Boolean {
        // All three conditions must hold: a placement, an initialized Vungle SDK and a loaded ad
        // that canPlayAd accepts.
        val isPrepared = placementId != null && VungleAds.isInitialized() && fullscreenAd?.canPlayAd() == true

        LogUtil.d("adfurikun", "$logPrefix: try isPrepared: $isPrepared")
        return isPrepared
    }

    final override fun loadAd() {
        super.loadAd()

        // Without an application context no ad is created, and fullscreenAd keeps whatever it held
        // before.
        AdfurikunSdk.getAppContext()?.let { context ->
            fullscreenAd = if (isInterstitial()) {
                // The empty-string fallback only comes into play if placementId is null, because
                // initWorker rejects a null or blank ID.
                InterstitialAd(context, placementId ?: "").apply {
                    adListener = createRewardedAdListener()
                    load()
                }
            } else {
                RewardedAd(context, placementId ?: "").apply {
                    adListener = createRewardedAdListener()
                    load()
                }
            }
        }
    }

    /**
     * Returns a new listener on each call, so every ad object has its own listener tied to this
     * worker.
     */
    fun createRewardedAdListener(): RewardedAdListener {
        return VungleRewardedAdListener(this)
    }

    override fun play() {
        super.play()

        // mIsPlaying is set even when canPlayAd is false; in that case the play is reported failed.
        placementId?.let { placementId ->
            mIsPlaying = true
            if (fullscreenAd?.canPlayAd() == true) {
                fullscreenAd?.play()
            } else {
                notifyFailedPlaying(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            }
        }
    }

    private var fullscreenAd: BaseFullscreenAd? = null
    /**
     * Public so the listener can compare it with the placementId of each event.
     */
    var placementId: String? = null
}
