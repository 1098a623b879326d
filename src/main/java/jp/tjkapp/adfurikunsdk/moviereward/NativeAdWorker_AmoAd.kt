/*
 * Wraps the AmoAd native main-video view as a NativeAdWorker. initWorker reads the "sid"
 * parameter, initializes the AmoAd SDK, prepares the view manager for that sid and creates the
 * video view with its playback listener. loadAd then moves to the main thread, where renderAd
 * binds the view to the sid under a fixed template tag. The worker counts as prepared only when
 * the view exists and the internal loaded flag is true. destroy drops the manager and detaches the
 * view, so any later loadAd returns without doing anything.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager
import jp.tjkapp.adfurikunsdk.moviereward.initializer.sync.AmoAdInitializer

class NativeAdWorker_AmoAd(override val adNetworkKey: String) : NativeAdWorker() {

    private var siteId: String? = null
    private var viewManager: AMoAdNativeViewManager? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    internal var loaded: Boolean = false

    private var nativeListener: NativeAdWorker_AmoAdNativeListener? = null
    private var failureListener: AmoAdFailureListener? = null
    private var mainVideoViewListener: NativeAdWorker_AmoAdMainVideoViewListener? = null

    override fun initWorker() {
        LogUtil.d("adfurikun", "${adLogPrefix()}: AfiO init")

        val context: Context = AdfurikunSdk.getAppContext() ?: return

        siteId = params?.getString("sid")
        // The property is copied into a local val because a mutable property cannot be smart-cast
        // to non-null after the blank check.
        val siteId = siteId
        if (siteId.isNullOrBlank()) {
            val message = "${adLogPrefix()}: init is failed. sid is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)
            return
        }

        try {
            // The SDK initializer's result gates only the notification; the view manager and view
            // are still set up when it returns false.
            if (AmoAdInitializer.getInstance().initialize(mIsTestMode, mContext, adNetworkKey)) {
                notifyInitialized()
            }

            val viewManager = AMoAdNativeViewManager.getInstance(context)
            viewManager.prepareAd(siteId, true, true)
            this.viewManager = viewManager

            val adView = AMoAdNativeMainVideoView(context)
            // This tag must equal the template tag that renderAd passes to renderAd and updateAd,
            // or the view is not matched.
            adView.tag = "AMoAdNativeViewMainVideo"
            // The listener is created once and reused if initWorker runs again, so playback flags
            // stay on this worker.
            if (mainVideoViewListener == null) {
                mainVideoViewListener = NativeAdWorker_AmoAdMainVideoViewListener(this)
            }
            adView.setListener(mainVideoViewListener)
            mainVideoView = adView

            mSdkVersion = "5.2.32"
            LogUtil.d("adfurikun", "${adLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")

        } catch (e: Exception) {
            val message = "${adLogPrefix()}: init is failed. sid is invalid"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)
            return
        }
    }

    /**
     * Returns silently when there is no sid or view manager, for example before a successful
     * initWorker or after destroy.
     */
    override fun loadAd() {
        val siteId = siteId
        if (siteId.isNullOrBlank()) {
            return
        }

        val viewManager = viewManager ?: return
        // 描画はメインスレッドで行う
        AdfurikunSdk.getMainThreadHandler()?.post { renderAd(this, viewManager) }
    }

    override fun isCheckParams(adfurikunMovieData: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(adfurikunMovieData, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    /**
     * The size is applied only once loaded is true, whereas changeAdSize below applies it
     * unconditionally.
     */
    override fun setup(width: Int, height: Int) {
        if (loaded) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    /**
     * Clearing the view's listener and children stops playback callbacks from reaching this worker
     * after destroy.
     */
    override fun destroy() {
        super.destroy()

        viewManager = null

        mainVideoView?.apply {
            removeAllViews()
            setListener(null)
        }
        mainVideoView = null
        nativeListener = null
    }

    override fun isSdkInitialized(): Boolean {
        return AmoAdInitializer.getInstance().isInitialized
    }

    override fun isProvideTestMode(): Boolean = false

    /**
     * Both checks are needed: the view is created in initWorker, while loaded tracks whether an ad
     * has actually arrived.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = mainVideoView != null && loaded
        LogUtil.d("adfurikun", "${adLogPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    /**
     * Runs on the main thread. The base loadAd is called here rather than in loadAd, so its
     * bookkeeping happens only when rendering is actually scheduled.
     */
    private fun renderAd(ad: NativeAdWorker_AmoAd, viewManager: AMoAdNativeViewManager) {
        super.loadAd()

        // The failure and native listeners are created on first render and cached on the worker,
        // so repeated loads reuse the same instances.
        viewManager.renderAd(
            ad.siteId,
            "AMoAdNativeViewMainVideo",
            ad.mainVideoView,
            ad.failureListener ?: AmoAdFailureListener(ad).also {
                ad.failureListener = it
            },
            ad.nativeListener ?: NativeAdWorker_AmoAdNativeListener(ad, ad).also {
                ad.nativeListener = it
            },
            null,
            null
        )

        // Called right after renderAd with the same sid and tag.
        viewManager.updateAd(ad.siteId, "AMoAdNativeViewMainVideo")
    }

    companion object

}
