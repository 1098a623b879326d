/*
 * Adapts the Fyber (Inneractive) fullscreen SDK to the AdNetworkWorker lifecycle. initWorker
 * checks the bundle keys and starts the shared FyberInitializer. loadAd builds a fresh ad spot
 * with a fullscreen unit controller and a video content controller, then requests an ad, and play
 * shows that spot in the current activity. SDK callbacks become the base class's notify calls for
 * prepare success, load failure, impression, finish, playback failure and close. The spot,
 * controller and listener fields are shared by these steps, so loadAd must run before play, and
 * after dismissal refresh clears them so isPrepared stays false until the next loadAd.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener

import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.FyberInitializer

/**
 * Wraps one Fyber placement; the key passed in is returned unchanged by getAdNetworkKey and is
 * used in every load-failure report.
 */
internal open class AdNetworkWorker_Fyber(private val mAdNetworkKey: String) : AdNetworkWorker() {
    /**
     * Set by initWorker from the bundle's placement_id and read by loadAd when building the
     * request; it stays empty if init failed on blank keys.
     */
    private var placementId = ""
    /**
     * Non-null only between loadAd and destroy or refresh; isPrepared and play both do nothing
     * useful while it is null.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Kept so play can attach the VideoContentListener to the same controller that loadAd added to
     * the spot's unit controller.
     */
    private var videoContentController: InneractiveFullscreenVideoContentController? = null
    /**
     * Listeners are cached here so repeated load or play calls on one spot reuse a single
     * instance; refresh and destroy null them, so each new spot gets fresh ones.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardListener: InneractiveFullscreenRewardedListener? = null

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Fyber"
    }

    override fun destroy() {
        // The base cleanup runs first, then the video controller is destroyed before the spot that
        // holds it.
        super.destroy()

        videoContentController?.destroy()
        videoContentController = null
        adSpot?.destroy()
        adSpot = null

        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardListener = null
    }

    // Releases the ad spot, its controller and all listeners after the ad is dismissed
    private fun refresh() {
        // Same teardown as destroy but without calling super.destroy, so the worker stays usable
        // for the next loadAd.
        videoContentController?.destroy()
        videoContentController = null
        adSpot?.destroy()
        adSpot = null

        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardListener = null
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: fyber init")
        // Both values come from the per-network bundle; a null bundle makes both null and ends in
        // the failure branch below.
        val appIdKey = bundle?.getString("app_id")
        val placementIdKey = bundle?.getString("placement_id")
        // Blank counts as missing, so "  " fails just like null, and the SDK initializer is never
        // started.
        if (appIdKey.isNullOrBlank() || placementIdKey.isNullOrBlank()) {
            val logStr = "${logPrefix()}: init is failed. app_id or spot_id is empty"
            LogUtil.d("adfurikun", logStr)
            notifyInitFail(logStr)
            return
        }

        // Stored before initialization is requested, so loadAd can use it even if it runs later
        // from the onSdkInitialized path.
        placementId = placementIdKey

        // Initialization goes through the FyberInitializer singleton, which is shared state rather
        // than state owned by this worker.
        FyberInitializer.getInstance().initialize(
            appIdKey,
            context,
            getAdNetworkKey(),
            object : AdNetworkInitializedListener {
                override fun onInitialized(
                    isSuccess: Boolean,
                    errorCode: Int,
                    errorMessage: String?
                ) {
                    // Success continues through onSdkInitialized; a failure is reported.
                    if (isSuccess) {
                        onSdkInitialized()
                    } else {
                        notifyInitFail("${logPrefix()}: init is failed. $errorCode $errorMessage")
                    }
                }
            }
        )

        // Read right after initialize is requested, without waiting for the callback, so it is
        // recorded even if initialization later fails.
        mSdkVersion = InneractiveAdManager.getVersion()
        LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    /**
     * Reports the initializer singleton's flag, not any state of this worker.
     */
    final override fun isInitialized2(): Boolean {
        return FyberInitializer.getInstance().isInitialized()
    }

    /**
     * Each call creates a new spot and controllers and overwrites the fields; any spot already
     * held is destroyed first.
     */
    final override fun loadAd() {
        videoContentController?.destroy()
        adSpot?.destroy()
        adSpot = InneractiveAdSpotManager.get().createSpot()
        val unitController = InneractiveFullscreenUnitController()
        val videoContentController = InneractiveFullscreenVideoContentController()
        this.videoContentController = videoContentController
        // The video controller must be attached to the unit controller before the unit controller
        // is added to the spot, so the spot's selected controller later carries it.
        unitController.addContentController(videoContentController)

        // super.loadAd and the request run only when the spot manager returned a spot; with a null
        // spot the method ends silently.
        adSpot?.let { spot ->
            super.loadAd()

            spot.addUnitController(unitController)

            val request = InneractiveAdRequest(placementId)

            // Reused while the field is set; after refresh it is null again, so a new listener is
            // built for the new spot.
            if (null == requestListener) {
                requestListener = object : InneractiveAdSpot.RequestListener {
                    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                        LogUtil.d(
                            "adfurikun",
                            "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}"
                        )
                        notifyPrepareSuccess()
                    }

                    override fun onInneractiveFailedAdRequest(
                        adSpot: InneractiveAdSpot?,
                        errorCode: InneractiveErrorCode?
                    ) {
                        LogUtil.d(
                            "adfurikun",
                            "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}"
                        )
                        // Reports the failure with status 0 and the SDK error name, which may be
                        // null if no code was given.
                        sendLoadFail(
                            getAdNetworkKey(),
                            0,
                            errorCode?.name,
                            true
                        )

                        // Passes the same error name on to the base class as the load-failure
                        // message.
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMsg = errorCode?.name))
                    }
                }
            }

            spot.setRequestListener(requestListener)

            spot.requestAd(request)
        }
    }

    /**
     * Needs a successful loadAd first; without a current activity or spot it does nothing and
     * mIsPlaying stays false.
     */
    override fun play() {
        super.play()

        // A selected unit controller that is not fullscreen exits play entirely through
        // return@play, before any listener is set.
        AdfurikunSdk.getCurrentActivity()?.also { activity ->
            adSpot?.let { spot ->
                val unitController = (spot.selectedUnitController as?
                        InneractiveFullscreenUnitController) ?: return@play

                // The elvis-plus-also pattern builds the listener once per spot and caches it, so
                // repeated play calls reuse one instance.
                unitController.setEventsListener(
                    eventsListener
                        ?: object : InneractiveFullscreenAdEventsListener {
                            override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${adSpot?.requestedSpotId}, isVideoAd: ${adSpot?.adContent?.isVideoAd}"
                                )
                                // Non-video content gets its finish here on dismissal; video
                                // content instead gets it from VideoContentListener.onCompleted,
                                // so finish is reported once either way.
                                if (shouldNotifyFinish()) {
                                    if (adSpot != null) {
                                        adSpot.adContent?.let {
                                            if (!it.isVideoAd) {
                                                notifyFinishPlaying()
                                            }
                                        }
                                    }
                                }

                                // Close is reported before refresh, so base-class handlers still
                                // run while the spot exists; refresh then makes isPrepared false.
                                notifyAdClose()
                                afterAdClose()

                                refresh()
                            }

                            override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}"
                                )
                            }

                            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}"
                                )
                            }

                            override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}"
                                )
                                notifyImpression()
                            }

                            // Display errors are reported as a failed playback, as in
                            // onPlayerError.
                            override fun onAdEnteredErrorState(
                                adSpot: InneractiveAdSpot?,
                                adDisplayError: InneractiveUnitController.AdDisplayError?
                            ) {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${adDisplayError?.message}"
                                )
                                notifyFailedPlaying(
                                    0,
                                    adDisplayError?.message,
                                    0,
                                    AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                                )
                            }

                            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}"
                                )
                            }
                        }.also { eventsListener = it }
                )

                // The rewarded listener is only set for ad type 12
                if (12 == adType) {
                    // This listener only logs the reward; completion itself is reported through
                    // onCompleted or onAdDismissed.
                    unitController.setRewardedListener(
                        rewardListener
                            ?: InneractiveFullscreenRewardedListener { rewardedSpot ->
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InneractiveFullscreenRewardedListener.onAdRewarded adSpotId: ${rewardedSpot?.requestedSpotId}"
                                )
                            }.also { rewardListener = it }
                    )
                }

                // Set on the controller cached by loadAd, which the unit controller being shown
                // contains.
                videoContentController?.setEventsListener(
                    videoContentListener
                        ?: object : VideoContentListener {
                            override fun onProgress(bytesConsumed: Int, adDuration: Int) {}

                            // Reports a failed playback with zero codes, no message and the
                            // internal error type.
                            override fun onPlayerError() {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: VideoContentListener.onPlayerError"
                                )
                                notifyFailedPlaying(
                                    0,
                                    null,
                                    0,
                                    AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                                )
                            }

                            override fun onCompleted() {
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: VideoContentListener.onCompleted"
                                )
                                // The shouldNotifyFinish check guards against reporting finish
                                // when the base class does not allow it.
                                if (shouldNotifyFinish()) {
                                    notifyFinishPlaying()
                                }
                            }
                        }.also { videoContentListener = it }
                )

                // Mute is set through InneractiveAdManager, not on this spot; any sound status
                // besides ENABLE or DISABLE leaves the current mute setting as it is.
                when (AdfurikunMovieOptions.soundStatus) {
                    AdfurikunSdk.Sound.ENABLE -> {
                        InneractiveAdManager.setMuteVideo(false)
                    }
                    AdfurikunSdk.Sound.DISABLE -> {
                        InneractiveAdManager.setMuteVideo(true)
                    }
                    else -> {
                    }
                }

                // The playing flag is set only after show has been called on the fullscreen
                // controller.
                unitController.show(activity)
                mIsPlaying = true
            }
        }
    }

    override fun isPrepared(): Boolean {
        // False with no spot, for example before loadAd or after refresh, and otherwise the SDK's
        // own readiness flag.
        val ret = adSpot?.isReady ?: false
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $ret")
        return ret
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }
}
