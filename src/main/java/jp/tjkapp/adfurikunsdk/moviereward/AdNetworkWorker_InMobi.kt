/*
 * Connects the InMobi interstitial SDK to the AdNetworkWorker contract. initWorker reads the
 * account and placement ids from the bundle and starts the shared InMobi initializer. loadAd
 * builds a new InMobiInterstitial bound to one reused InMobiInterstitialListener, and play shows
 * it. Load, display and close results return through that listener, which calls the worker's
 * notify methods. initWorker must run before loadAd, because loadAd uses the placementId it
 * stores.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.InMobiInitializer

open class AdNetworkWorker_InMobi : AdNetworkWorker {
    override val adNetworkName: String
        get() {
            return "InMobi"
        }

    override val adNetworkKey: String

    /**
     * Set in initWorker; stays 0 before that or when the placement_id text is not a number.
     */
    private var placementId: Long = 0L
    private var interstitialAd: InMobiInterstitial? = null
    private var adEventListener: InMobiInterstitialListener? = null

    constructor(adNetworkKey: String) : super() {
        this.adNetworkKey = adNetworkKey
    }

    override fun initWorker() {
        val placementIdText = bundle?.getString("placement_id")
        val accountId = bundle?.getString("account_id")
        // Both ids are required; a blank value reports init failure and returns before the shared
        // initializer is called.
        if (accountId.isNullOrBlank() || placementIdText.isNullOrBlank()) {
            val errorMessage = "${logTag()}: init is failed. account_id or placement_id is empty"
            LogUtil.d("adfurikun", errorMessage)
            notifyInitFailed(errorMessage)
            return
        }

        // A placement id that is not numeric falls back to 0
        placementId = placementIdText.toLongOrNull() ?: 0L

        // A successful result calls onInitSuccess; a failure result is reported.
        InMobiInitializer.instance.initialize(accountId, mIsTestMode, adNetworkSettings, adNetworkKey, object: AdNetworkInitializedListener {
            override fun onInitialized(success: Boolean, code: Int, message: String?) {
                if (success) {
                    onInitSuccess()
                } else {
                    notifyInitFailed("${logTag()}: init is failed. $code $message")
                }
            }
        })

        mSdkVersion = InMobiSdk.getVersion()
        LogUtil.d("adfurikun", logTag() + ": >>>>>> sdk_version:" + mSdkVersion)
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    final override fun isSdkInitialized(): Boolean {
        return InMobiInitializer.instance.isInitialized()
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    final override fun loadAd() {
        // With no app context the method returns without calling super.loadAd.
        val context = AdfurikunSdk.getAppContext() ?: return
        super.loadAd()

        // One listener is created and reused across loads until destroy clears it.
        if (adEventListener == null) {
            adEventListener = InMobiInterstitialListener(this)
        }
        // Each load replaces any earlier interstitial object with a new one.
        interstitialAd =
            InMobiInterstitial(context, placementId, adEventListener!!)
        interstitialAd?.load()
    }

    override fun play() {
        super.play()

        // mIsPlaying is set only when an ad object exists; otherwise play does nothing beyond
        // super.play.
        interstitialAd?.let {
            it.show()
            mIsPlaying = true
        }
    }

    override fun isPrepared(): Boolean {
        // A null ad, before any load or after destroy, counts as not prepared.
        val ret = interstitialAd?.isReady ?: false
        LogUtil.d("adfurikun", logTag() + ": try isPrepared: " + ret)
        return ret
    }

    override fun destroy() {
        super.destroy()

        interstitialAd = null
        adEventListener = null
    }
}
