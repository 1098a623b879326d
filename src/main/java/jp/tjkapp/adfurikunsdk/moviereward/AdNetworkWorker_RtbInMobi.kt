/*
 * Connects the InMobi interstitial SDK to the RTB worker base class. initWorker reads account_id
 * and placement_id from the bid's adValues and starts the shared InMobiInitializer. Only a
 * successful init calls onSdkInitialized. fetchAd builds one event listener, reuses it on later
 * fetches, and creates a new InMobiInterstitial each time, loading it with the bid's "adm" markup.
 * The listener passes SDK events back to the base: load success goes to notifyPrepareSuccess, load
 * failure to onLoadFailed, display to startPlaying, display failure to failedPlaying, reward
 * unlock to finishPlaying and dismissal to adClose.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.InMobiInitializer

/**
 * In-Mobi SDK: RTB
 */
class AdNetworkWorker_RtbInMobi(
    override val adNetworkKey: String
) : AdNetworkWorker_RtbBase(adNetworkKey) {
    /**
     * Parsed in initWorker and passed to the InMobiInterstitial constructor in fetchAd. "123"
     * becomes 123, and a non-numeric string such as "abc" becomes 0.
     */
    private var placementId = 0L
    /**
     * Replaced on every fetchAd. play shows it, and isPrepared reads its isReady flag.
     */
    private var interstitial: InMobiInterstitial? = null
    /**
     * Built on the first fetchAd and shared by every interstitial created afterwards.
     */
    private var eventListener: InterstitialAdEventListener? = null

    override fun destroy() {
        super.destroy()
        // Because the listener is nulled here, a later fetchAd would build a fresh one.
        interstitial = null
        eventListener = null
    }

    override val adNetworkName: String
        get() = "InMobi"

    override fun initWorker() {
        super.initWorker()

        LogUtil.d(TAG, "${logPrefix()}: init")

        // A null rtbContent gives null for both values, and the blank check below catches that
        // case.
        val placementIdStr = rtbContent?.adValues?.get("placement_id")
        val accountId = rtbContent?.adValues?.get("account_id")
        if (accountId.isNullOrBlank() || placementIdStr.isNullOrBlank()) {
            LogUtil.d(TAG, "${logPrefix()}: init is failed. account_id or placement_id is empty")
            notifyInitFailed("${logPrefix()}: init is failed. account_id or placement_id is empty")
            return
        }

        // Blank strings are already rejected above, so only a non-numeric value falls back to 0
        // here.
        placementId = placementIdStr.toLongOrNull() ?: 0L

        // A failed init result is ignored in this callback: it neither calls notifyInitFailed nor
        // onSdkInitialized.
        InMobiInitializer.getInstance().initialize(
            accountId,
            mIsTestMode,
            mAppId,
            adNetworkKey,
            object : AdNetworkInitializedListener {
                override fun onInitialized(isSuccess: Boolean, customCode: Int, message: String) {
                    if (isSuccess) {
                        onSdkInitialized()
                    }
                }
            }
        )

        // Read as soon as initialize returns, without waiting for the init callback.
        mSdkVersion = InMobiSdk.getVersion()
        LogUtil.d(TAG, "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.RTB_INMOBI)
    }

    override fun isInitialized(): Boolean {
        return InMobiInitializer.getInstance().isInitialized()
    }

    override fun isPrepared(): Boolean {
        // Expiry is checked before the playback flag, so expired content reports false even if it
        // was never played.
        if (isContentExpired()) {
            LogUtil.d(TAG, "${logPrefix()}: try isPrepared: ad is expired")
            return false
        }

        if (playbackStarted) {
            LogUtil.d(TAG, "${logPrefix()}: try isPrepared: ad is already played")
            return false
        }

        // True only when an interstitial exists and InMobi reports it ready.
        val retBool = interstitial != null && interstitial?.isReady == true
        LogUtil.d(TAG, "${logPrefix()}: try isPrepared: $retBool")
        return retBool
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        super.play()
        // With no interstitial, nothing is shown and mIsPlaying stays as it was. mIsPlaying is set
        // right after show, before onAdDisplayed calls startPlaying.
        interstitial?.let {
            it.show()
            mIsPlaying = true
        }
    }

    override fun fetchAd() {
        // Without an application context, no interstitial is created and no listener callback can
        // reach the base.
        val context = AdfurikunSdk.appContext ?: return

        if (eventListener == null) {
            eventListener = object : InterstitialAdEventListener() {
                override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdFetchSuccessful")
                }

                override fun onAdFetchFailed(
                    ad: InMobiInterstitial,
                    status: InMobiAdRequestStatus
                ) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdFetchFailed")
                }

                // Only load success reports readiness. onAdFetchSuccessful just logs.
                override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdLoadSucceeded")
                    creativeId = info.creativeID
                    notifyPrepareSuccess()
                }

                override fun onAdLoadFailed(
                    ad: InMobiInterstitial,
                    status: InMobiAdRequestStatus
                ) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdLoadFailed")
                    // The status enum's ordinal is used as the numeric code. For example, a
                    // constant at ordinal 2 is recorded and reported as code 2.
                    recordLoadError(adNetworkKey, status.statusCode.ordinal, status.message, true)
                    onLoadFailed(AdNetworkError(adNetworkKey, status.statusCode.ordinal, status.message))
                }

                override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdImpression")
                }

                override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdDisplayed")
                    // Playback start is tied to the display callback, not to the show call in
                    // play.
                    startPlaying()
                }

                override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdWillDisplay")
                }

                override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdDisplayFailed")
                    failedPlaying()
                }

                override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onUserLeftApplication")
                }

                override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdDismissed")
                    // Dismissal only calls adClose. Completion is reported separately, through
                    // onRewardsUnlocked.
                    adClose()
                }

                override fun onAdClicked(
                    inMobiInterstitial: InMobiInterstitial,
                    params: Map<Any?, Any?>?
                ) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onAdClicked")
                    if (params != null) {
                        for (key in params.keys) {
                            val value = params[key]
                            LogUtil.v(TAG, "Clicked $value $key")
                        }
                    }
                }

                override fun onRequestPayloadCreated(bytes: ByteArray) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onRequestPayloadCreated")
                }

                override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d(TAG, "${logPrefix()}: InterstitialAdEventListener.onRequestPayloadCreationFailed")
                }

                override fun onRewardsUnlocked(
                    ad: InMobiInterstitial,
                    params: Map<Any?, Any?>
                ) {
                    LogUtil.d(TAG, "Ad rewards unlocked!")
                    for (key in params.keys) {
                        val value = params[key]
                        LogUtil.v(TAG, "Unlocked $value $key")
                    }
                    // This is the only path that calls finishPlaying, so a dismissal without an
                    // unlock never reaches it.
                    finishPlaying()
                }
            }
        }

        // eventListener was assigned just above, so the cast holds. The new interstitial replaces
        // any earlier one, and its extras are set before load.
        interstitial = InMobiInterstitial(context, placementId, eventListener as InterstitialAdEventListener).apply {
            setExtras(AdNetworkSetting.createInMobiExtras())
        }
        // The bid markup is converted with Kotlin's default UTF-8 charset. If adm is absent, an
        // empty payload is loaded.
        val adm = rtbContent?.adValues?.get("adm") ?: ""
        interstitial?.load(adm.toByteArray())
    }
}
