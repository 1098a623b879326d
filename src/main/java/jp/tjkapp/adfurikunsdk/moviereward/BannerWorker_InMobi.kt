/*
 * Adapts the InMobi SDK to the BannerWorker contract for banner and rectangle slots. initWorker
 * reads account_id and placement_id, parses the placement as a Long and starts the shared
 * InMobiInitializer. Each loadAd builds a new InMobiBanner from the app context and attaches a
 * listener that is created once and reused. It then wraps the banner in a centered RelativeLayout
 * sized for the slot type and starts loading. The listener turns load success and failure into the
 * base class notifications and sets the loaded flag that isPrepared reads. The container is what
 * nativeAdView hands out and what destroy tears down.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.InMobiInitializer

internal open class BannerWorker_InMobi(key: String) : BannerWorker() {

    override val adNetworkName = "InMobi"
    override val adNetworkKey = key

    override val isProvideTestMode = false

    /**
     * Numeric placement id; it is 0 before init and also 0 when placement_id is not a valid Long,
     * e.g. "12345" gives 12345L but "12a" gives 0L.
     */
    private var placementId:Long = 0

    /**
     * Replaced by a fresh instance on every loadAd; play treats null as having no ad.
     */
    private var banner: InMobiBanner? = null
    /**
     * Parent view returned by nativeAdView; a new one is made on each load.
     */
    private var bannerContainer: RelativeLayout? = null

    /**
     * Set true in onAdLoadSucceeded after notifyLoadSuccess; isPrepared returns it.
     */
    private var loaded = false

    /**
     * Built on the first loadAd and shared by every banner created later.
     */
    private var bannerAdEventListener: BannerAdEventListener? = null

    override val nativeAdView: View?
        get() {
            return bannerContainer
        }

    override fun initWorker() {
        val placement = mOptions?.getString("placement_id")
        val account = mOptions?.getString("account_id")

        // Both keys must be non-blank; otherwise init fails and no SDK init is started.
        if (account.isNullOrBlank() || placement.isNullOrBlank()) {
            val msg = "${getLogPrefix()}: init is failed. account_id or placement_id is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)

        } else {
            placementId = placement.toLongOrNull() ?: 0L
            // mIsTestMode is passed through to the initializer; the callback reports success
            // through notifyInitSuccess and a failure through notifyInitFail.
            InMobiInitializer.instance.initialize(account, mIsTestMode, mAppId, adNetworkKey) { isSuccess, errorCode, message ->
                if (isSuccess) {
                    notifyInitSuccess()
                } else {
                    notifyInitFail("${getLogPrefix()}: init is failed. $errorCode $message")
                }
            }
            mSdkVersion = InMobiSdk.getVersion()
            LogUtil.d("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    // 広告Fetchして広告が表示準備されているか確認する。広告Loadが成功しているかで判定
    override val isPrepared: Boolean
        get() = (loaded).also {
            LogUtil.d("adfurikun", "${getLogPrefix()}: try isPrepared: $it")
        }

    final override val isAdNetworkInitialized: Boolean
        get() = InMobiInitializer.instance.isInitialized()

    final override fun loadAd() {

        // Without an app context nothing happens, not even super.loadAd.
        AdfurikunSdk.appContext?.let { _context ->
            super.loadAd()
            // A new banner each time, so callbacks from every banner arrive at the same shared
            // listener.
            banner = InMobiBanner(_context, placementId)

            if (bannerAdEventListener == null) {
                bannerAdEventListener = object : BannerAdEventListener() {
                    override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdLoadFailed")
                        // The ordinal of the status code serves as the numeric error code for both
                        // the report and the notification.
                        sendLoadError( adNetworkKey, inMobiAdRequestStatus.statusCode.ordinal, inMobiAdRequestStatus.message )
                        notifyLoadFail(AdNetworkError(adNetworkKey, inMobiAdRequestStatus.statusCode.ordinal, inMobiAdRequestStatus.message))
                    }

                    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdLoadSucceeded")
                        val adInfo = if ( isBanner() ) {
                            AdfurikunBannerAdInfo(this@BannerWorker_InMobi, adNetworkKey, placementId.toString())
                        } else {
                            AdfurikunRectangleAdInfo(this@BannerWorker_InMobi, adNetworkKey, placementId.toString())
                        }
                        // The creative id from the ad metadata is stored on the worker before the
                        // load is announced.
                        this@BannerWorker_InMobi.mCreativeId = adMetaInfo.creativeID
                        adInfo.mediaTypeStatus = "Image"
                        notifyLoadSuccess(adInfo)
                        loaded = true
                    }

                    // Fetch, payload, impression, display, dismiss and leave callbacks are only
                    // logged; load success, load failure and click drive the worker state.
                    override fun onAdFetchFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdFetchFailed")
                    }

                    override fun onAdImpression(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdImpression")
                    }

                    override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdFetchSuccessful")
                    }

                    override fun onRequestPayloadCreated(bytes: ByteArray?) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onRequestPayloadCreated")
                    }

                    override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onRequestPayloadCreationFailed")
                    }

                    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdDisplayed")
                    }

                    override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdDismissed")
                    }

                    override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onUserLeftApplication")
                    }

                    override fun onRewardsUnlocked(inMobiBanner: InMobiBanner, rewardActionCompletionDict: Map<Any, Any>) {
                        LogUtil.d("adfurikun", "Ad rewards unlocked!")
                        for (rewardKey in rewardActionCompletionDict.keys) {
                            val reward = rewardActionCompletionDict[rewardKey]
                            LogUtil.v("adfurikun", "Unlocked " + reward + " " + rewardKey)
                        }
                    }

                    // The reward map may be null; when it is present each entry is logged before
                    // the click is passed on.
                    override fun onAdClicked(inMobiBanner: InMobiBanner, rewardActionCompletionDict: Map<Any, Any>?) {
                        LogUtil.d("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdClicked")
                        if (rewardActionCompletionDict != null) {
                            for (rewardKey in rewardActionCompletionDict.keys) {
                                val reward = rewardActionCompletionDict[rewardKey]
                                LogUtil.v("adfurikun", "Clicked " + reward + " " + rewardKey)
                            }
                        }
                        notifyClick()
                    }
                }
            }

            banner?.apply {

                // The cast yields a non-null listener, which holds because the field was filled
                // just above.
                setListener(bannerAdEventListener as BannerAdEventListener)

                // create a view and add it to the layout
                bannerContainer = RelativeLayout(_context)

                val width: Int
                val height: Int
                // Rectangle slots get 300x250 dp and every other slot 320x50 dp, each converted to
                // pixels with the context.
                if (isRectangle()) {
                    width = Util.convertDpToPx(_context, 300)
                    height = Util.convertDpToPx(_context, 250)
                } else {
                    width = Util.convertDpToPx(_context, 320)
                    height = Util.convertDpToPx(_context, 50)
                }

                val params = RelativeLayout.LayoutParams(width, height)
                // Centers the fixed-size banner inside its container.
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                bannerContainer?.addView(this, params)

                setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
                load()
            }
        }
    }

    override fun play() {
        // A null banner, before any load or after destroy, takes the error branch; repeated calls
        // while playing are ignored.
        if (banner == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_PLAYING))

        } else if (!mIsPlaying) {
            mIsPlaying = true
            createViewableChecker()
        }
    }

    override fun destroy() {
        super.destroy()

        // The banner is detached from its container before it is destroyed, and all references are
        // cleared so the next load rebuilds them.
        bannerContainer?.removeAllViews()
        bannerContainer = null
        banner?.destroy()
        banner = null
        loaded = false

        bannerAdEventListener = null
    }
}
