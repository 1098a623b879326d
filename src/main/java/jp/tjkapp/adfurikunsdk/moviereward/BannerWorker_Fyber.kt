/*
 * Adapts the Fyber (Inneractive) SDK to the BannerWorker contract for banner and rectangle slots.
 * initWorker reads app_id and placement_id from mOptions, starts the shared FyberInitializer and
 * creates one ad spot with a view unit controller. loadAd then requests an ad on that spot through
 * a request listener that is built once. On success the listener reports the load, then builds a
 * FrameLayout and binds the controller to it; that layout becomes nativeAdView for play and the
 * viewability check. The spot, view and listener are shared state that destroy releases, and
 * loadAd does nothing until initWorker has created the spot.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.FyberInitializer

internal open class BannerWorker_Fyber(key: String) : BannerWorker() {

    override val adNetworkName = "Fyber"
    override val adNetworkKey = key

    override val isProvideTestMode = false

    /**
     * Set from placement_id only when both init params are present; it stays empty otherwise, but
     * loadAd cannot run then because adSpot is also null.
     */
    private var placementId: String = ""

    /**
     * Created once in initWorker and reused for every request; while it is null, loadAd does
     * nothing and isPrepared returns false.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Built on the first loadAd and kept across loads, so each request reuses the same callbacks;
     * destroy clears it.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    /**
     * Container the unit controller draws into; assigned only inside the request success callback,
     * and only when a current activity exists.
     */
    private var adView: FrameLayout? = null

    override val nativeAdView: View?
        get() {
            return adView
        }

    override fun initWorker() {

        LogUtil.d("adfurikun", "${getLogPrefix()}: fyber init")

        val appId = mOptions?.getString("app_id")
        val placement = mOptions?.getString("placement_id")

        // Both keys must be non-blank; if either is missing, init ends with notifyInitFail and
        // adSpot stays null.
        if (appId.isNullOrBlank() || placement.isNullOrBlank()) {
            val msg = "${getLogPrefix()}: init is failed. app_id or placement_id is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
        } else {
            placementId = placement
            // The callback only acts on success; the spot is created right after this call and
            // does not wait for the SDK init to finish.
            FyberInitializer.instance.initialize(appId, mAppId, adNetworkKey) { isSuccess, errorCode, message ->
                if (isSuccess) {
                    notifyInitSuccess()
                }
            }
            adSpot = InneractiveAdSpotManager.get().createSpot()
            // This view unit controller is the one later read back as selectedUnitController and
            // bound to adView.
            adSpot?.addUnitController(InneractiveAdViewUnitController())
            mSdkVersion = InneractiveAdManager.getVersion()
            LogUtil.d("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    // 広告が表示準備されているか確認する
    override val isPrepared: Boolean
        get() = (adSpot?.isReady ?: false).also {
            LogUtil.d("adfurikun", "${getLogPrefix()}: try isPrepared: $it")
        }

    final override val isAdNetworkInitialized: Boolean
        get() = FyberInitializer.instance.isInitialized()

    final override fun loadAd() {

        // super.loadAd runs only when a spot exists, so a worker whose init failed never enters
        // the base load flow.
        adSpot?.let { _adSpot ->
            super.loadAd()
            val request = InneractiveAdRequest(placementId)
            if (requestListener == null) {
                requestListener = object : InneractiveAdSpot.RequestListener {
                    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")

                        // isBanner picks the info type; both types carry the requested spot id,
                        // and the media type is fixed to Image.
                        val adInfo = if ( isBanner() ) {
                            AdfurikunBannerAdInfo(this@BannerWorker_Fyber, adNetworkKey, adSpot?.requestedSpotId)
                        } else {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Fyber, adNetworkKey, adSpot?.requestedSpotId)
                        }
                        adInfo.mediaTypeStatus = "Image"
                        notifyLoadSuccess(adInfo)

                        // The view is built after notifyLoadSuccess, and only if a current
                        // activity exists and the selected controller is a view controller;
                        // otherwise adView keeps its previous value.
                        AdfurikunSdk.currentActivity?.also { activity ->
                            (this@BannerWorker_Fyber.adSpot?.selectedUnitController as? InneractiveAdViewUnitController)?.let { controller ->
                                val eventListener = object : InneractiveAdViewEventsListener {
                                    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                                        // Clicks are the only view event passed on; the other
                                        // events are just logged.
                                        notifyClick()
                                    }

                                    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdExpanded adSpotId: ${adSpot?.requestedSpotId}")
                                    }

                                    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdCollapsed adSpotId: ${adSpot?.requestedSpotId}")
                                    }

                                    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
                                    }

                                    override fun onAdResized(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdResized adSpotId: ${adSpot?.requestedSpotId}")
                                    }

                                    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
                                    }

                                    override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
                                    }

                                    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                                        LogUtil.d("adfurikun", "${getLogPrefix()}: InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
                                    }
                                }
                                controller.eventsListener = eventListener
                                // A new FrameLayout per successful load replaces the old adView
                                // reference before binding.
                                adView = FrameLayout(activity)
                                controller.bindView(adView)
                            }
                        }
                    }

                    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")
                        // The error code name is both sent and passed to the failure notification;
                        // a null code gives a null message.
                        sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorCode?.name))
                    }
                }
            }
            // The listener is set on every call, so the spot always points at the current
            // listener, including after destroy has cleared it and a new one has been built.
            _adSpot.setRequestListener(requestListener)
            _adSpot.requestAd( request )
        }
    }

    override fun play() {
        // Without a bound view, play reports a movie error; a second call while mIsPlaying is true
        // does nothing.
        if (adView == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_PLAYING))

        } else if (!mIsPlaying) {
            mIsPlaying = true
            // The viewability checker starts once per play cycle, guarded by mIsPlaying.
            createViewableChecker()
        }
    }

    override fun destroy() {
        // Base cleanup runs first, then the spot is destroyed and the view and listener references
        // are dropped.
        super.destroy()

        adSpot?.destroy()
        adView = null
        requestListener = null
    }
}
