/*
 * Connects Fyber (Inneractive) full-screen rewarded ads to the RTB worker base. initWorker reads
 * "app_id" and starts the shared FyberInitializer. fetchAd builds an ad spot with a full-screen
 * unit controller and a video content controller, then loads the "adm" bid markup; its request
 * listener reports success or failure. play attaches the event, reward and video listeners to the
 * spot's selected controller and shows it in the current activity. When the ad is dismissed,
 * adClose runs and refresh tears the spot down, so isPrepared stays false until fetchAd is called
 * again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.FyberInitializer

/**
 * adNetworkKey is kept so getAdNetworkKey and every load-failure report can name this network.
 */
internal class AdNetworkWorker_RtbFyber(private val adNetworkKey: String)
    : AdNetworkWorker_RtbBase(adNetworkKey) {

    /**
     * Created anew by each fetchAd call; it is null before the first fetch, when the markup is
     * blank, and after refresh or destroy.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Built in fetchAd alongside adSpot; play attaches the video listener only while this is
     * non-null.
     */
    private var videoContentController: InneractiveFullscreenVideoContentController? = null
    /**
     * The four listeners are built lazily on first use and reused on later calls, until refresh or
     * destroy clears them.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null

    /**
     * Calls the base teardown first, then destroys both SDK objects before dropping all cached
     * listeners.
     */
    override fun destroy() {
        super.destroy()
        videoContentController?.destroy()
        videoContentController = null
        adSpot?.destroy()
        adSpot = null
        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Fyber"
    }

    override fun initWorker() {
        super.initWorker()

        LogUtil.d("adfurikun", "${logPrefix()}: init")
        // A missing rtbContent, adValues map or key falls back to "", which the blank check below
        // rejects.
        val appId = (rtbContent?.adValues?.get("app_id") ?: "")
        // isBlank also rejects whitespace-only ids such as "  ", so those fail init with the same
        // message.
        if (appId.isBlank()) {
            val errMsg = "${logPrefix()}: init is failed. app_id is empty"
            LogUtil.d("adfurikun", errMsg)
            notifyInitFailure(errMsg)
            return
        }
        val initializer = FyberInitializer.getInstance()
        // Success continues through onSdkInitialized; a failure is reported.
        initializer.initialize(appId, appContext, adNetworkKey,  object : AdNetworkInitializedListener {
            override fun onInitialized(success: Boolean, errorCode: Int, errorMsg: String?) {
                if (success) {
                    onSdkInitialized()
                } else {
                    notifyInitFailure("${logPrefix()}: init is failed. $errorCode $errorMsg")
                }
            }
        })
        // The version is read straight after initialize is called, without waiting for the
        // initialized callback.
        mSdkVersion = InneractiveAdManager.getVersion()
        LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.RTB_FYBER)
    }

    override fun isPrepared(): Boolean {
        // Checks run in order: expiry, then whether playback already started, and only then the
        // SDK's own readiness.
        if (isContentExpired()) {
            LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: ad is expired")
            return false
        }
        if (playbackStarted) {
            LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: ad is already played")
            return false
        }
        // A null adSpot, for example after refresh, counts as not prepared.
        val isPrepared = adSpot?.isReady ?: false
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isSdkInitialized(): Boolean {
        val initializer = FyberInitializer.getInstance()
        return initializer.isInitialized()
    }

    override fun play() {
        super.play()

        // With no current activity, or a selected controller that is not full-screen, nothing is
        // shown and mIsPlaying is left unchanged.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            val unitController: InneractiveFullscreenUnitController? =
                (adSpot?.selectedUnitController as? InneractiveFullscreenUnitController)
            unitController?.let {
                // The events listener is created once and then re-attached to whichever controller
                // is selected for later plays.
                if (eventsListener == null) {
                    eventsListener = object : InneractiveFullscreenAdEventsListener {
                        override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: "
                                    + "InneractiveFullscreenAdEventsListener.onAdClicked"
                                    + " adSpotId: ${adSpot?.requestedSpotId}")
                        }

                        override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                            val isVideoAd: Boolean? = adSpot?.adContent?.isVideoAd
                            LogUtil.d("adfurikun", "${logPrefix()}: "
                                    + "InneractiveFullscreenAdEventsListener.onAdDismissed"
                                    + " adSpotId: ${adSpot?.requestedSpotId}"
                                    + ", isVideoAd: $isVideoAd")

                            // adClose runs before refresh, so the close is reported while the spot
                            // still exists.
                            adClose()
                            refresh()
                        }

                        override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?,
                                                           displayError: InneractiveUnitController.AdDisplayError?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: "
                                    + "InneractiveFullscreenAdEventsListener.onAdEnteredErrorState"
                                    + " adSpotId: ${adSpot?.requestedSpotId}"
                                    + ", message: ${displayError?.message}")
                        }

                        override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: "
                                    + "InneractiveFullscreenAdEventsListener.onAdImpression"
                                    + " adSpotId: ${adSpot?.requestedSpotId}")
                            // The impression, not the show call, marks the start of playback.
                            startPlaying()
                        }

                        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: "
                                    + "InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser"
                                    + " adSpotId: ${adSpot?.requestedSpotId}")
                        }

                        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: "
                                    + "InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp"
                                    + " adSpotId: ${adSpot?.requestedSpotId}")
                        }
                    }
                }
                it.eventsListener = eventsListener
                if (rewardedListener == null) {
                    // The rewarded callback calls finishPlaying, so playback completion is driven
                    // by the reward, while VideoContentListener.onCompleted only logs.
                    rewardedListener = InneractiveFullScreenAdRewardedListener { adSpot ->
                        LogUtil.d("adfurikun", "${logPrefix()}: "
                                + "InneractiveFullScreenAdRewardedListener.onAdRewarded"
                                + " adSpotId: ${adSpot?.requestedSpotId}")
                        finishPlaying()
                    }
                }
                it.setRewardedListener(rewardedListener)

                // The video listener is attached only when fetchAd built a video content
                // controller.
                videoContentController?.let { videoContentController ->
                    if (videoContentListener == null) {
                        videoContentListener = object : VideoContentListener {
                            override fun onCompleted() {
                                LogUtil.d("adfurikun", "${logPrefix()}: " + "VideoContentListener.onCompleted")
                            }
                            override fun onPlayerError() {
                                LogUtil.d("adfurikun", "${logPrefix()}: " + "VideoContentListener.onPlayerError")

                                // A player error is the only video-level event that reports a
                                // playback failure.
                                failedPlaying()
                            }
                            override fun onProgress(p0: Int, p1: Int) {
                            }
                        }
                    }
                    videoContentController.eventsListener = videoContentListener
                }

                // ENABLE unmutes and DISABLE mutes; any other status leaves the SDK's mute setting
                // as it was.
                when (AdfurikunMovieOptions.getSoundStatus()) {
                    AdfurikunSdk.Sound.ENABLE  -> InneractiveAdManager.setMuteVideo(false)
                    AdfurikunSdk.Sound.DISABLE -> InneractiveAdManager.setMuteVideo(true)
                    else -> {}
                }
                it.show(activity)
                // Set right after show is called; it does not wait for onAdImpression.
                mIsPlaying = true
            }
        }
    }

    override fun fetchAd() {
        // "adm" holds the bid markup passed to loadAd. When it is blank, the method returns before
        // creating a spot and reports no failure.
        val marker = (rtbContent?.adValues?.get("adm") ?: "")
        if (marker.isBlank()) {
            return
        }
        // Each call destroys and replaces adSpot and videoContentController with new objects.
        videoContentController?.destroy()
        adSpot?.destroy()
        adSpot = InneractiveAdSpotManager.get().createSpot()
        val unitController = InneractiveFullscreenUnitController()
        videoContentController = InneractiveFullscreenVideoContentController()
        // The video controller is added to the unit controller before the unit controller is added
        // to the spot.
        unitController.addContentController(videoContentController)
        adSpot?.let {
            it.addUnitController(unitController)
            if (requestListener == null) {
                requestListener = object : InneractiveAdSpot.RequestListener {
                    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?,
                                                              errorCode: InneractiveErrorCode?) {
                        LogUtil.d("adfurikun", "${logPrefix()}: "
                                + "RequestListener.onInneractiveFailedAdRequest"
                                + " adSpotId: ${adSpot?.requestedSpotId}"
                                + ", errorCode: ${errorCode?.name}")

                        // A failed request is reported twice: once through sendLoadFail with
                        // isRetry set, then through onLoadFailed with an AdNetworkError that
                        // carries the same error name.
                        sendLoadFail(adNetworkKey, errorMessage = errorCode?.name, isRetry = true)
                        onLoadFailed(AdNetworkError(adNetworkKey, null, errorCode?.name))
                    }

                    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                        LogUtil.d("adfurikun", "${logPrefix()}: "
                                + "RequestListener.onInneractiveSuccessfulAdRequest"
                                + " adSpotId: ${adSpot?.requestedSpotId}")
                        // A successful request only notifies preparation; isPrepared still checks
                        // adSpot.isReady on its own.
                        notifyPrepareSuccess()
                    }
                }
            }

            // The listener is set before loadAd so that the request's outcome reaches it.
            it.setRequestListener(requestListener)

            // The load uses the stored markup string rather than a spot id.
            it.loadAd(marker)
        }
    }

    // Releases the ad spot and listeners once the ad has been dismissed
    private fun refresh() {
        // This repeats destroy's cleanup but does not call super.destroy, so the worker stays
        // usable for the next fetchAd.
        videoContentController?.destroy()
        videoContentController = null
        adSpot?.destroy()
        adSpot = null
        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }

}
