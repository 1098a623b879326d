/*
 * Drives Mintegral's advanced native ad handler as a NativeAdWorker. initWorker checks four
 * parameters, starts the asynchronous SDK initialization and builds a handler that is muted, hides
 * its close button and is sized to a 1.28 width-to-height ratio. loadAd asks the handler to load.
 * The listener then stores adInfo, and isPrepared needs adInfo together with the handler's view
 * group. play, pause and resume pass lifecycle calls on to the handler, and destroy releases it so
 * later calls do nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.NativeAdvancedAdListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.MintegralInitializer

class NativeAdWorker_Mintegral(override val adNetworkKey: String) : NativeAdWorker() {

    private var handler: MBNativeAdvancedHandler? = null

    private var adListener: NativeAdvancedAdListener? = null

    internal var adInfo: AdfurikunNativeAdInfo? = null

    override fun initWorker() {
        LogUtil.d("adfurikun", "${adLogPrefix()}: init")

        // Without a current Activity the worker returns without reporting failure, and the handler
        // is never built.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        // Missing keys become empty strings, so they fail the blank check the same way as blank
        // values.
        val appKey = params?.getString("app_key") ?: ""
        val appId = params?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val message = "${adLogPrefix()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)
            return
        }
        val placementId = params?.getString("placement_id") ?: ""
        val unitId = params?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val message =
                "${adLogPrefix()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)
            return
        }

        // Initialization completes through the callback, and only success is notified; the handler
        // is built straight away without waiting for it.
        MintegralInitializer.getInstance().initialize(appId, appKey, mContext, adNetworkKey,
            object : AdNetworkInitializedListener {
                override fun onInitialized(isSuccess: Boolean, code: Int, message: String?) {
                    if (isSuccess) {
                        notifyInitialized()
                    }
                }
            })

        val nativeAdHandler = MBNativeAdvancedHandler(activity, placementId, unitId)
        // The listener is created once and reused if initWorker runs again.
        if (adListener == null) {
            adListener = NativeAdWorker_MintegralNativeListener(this)
        }
        nativeAdHandler.setAdListener(adListener)
        val widthPx = Util.convertDpToPx(activity, 320)
        val heightPx = Util.convertDpToPx(activity, 180)

        // 320×180 dp has a ratio of about 1.78, so the width shrinks. At density 2 this gives
        // 640×360 px, which becomes 460×360.
        val size = calculateAdSize(widthPx, heightPx)
        nativeAdHandler.setNativeViewSize(size[0], size[1])
        // 閉じるボタンを非表示にする
        nativeAdHandler.setCloseButtonState(MBMultiStateEnum.negative)
        // ミュート状態で再生する
        nativeAdHandler.setPlayMuteState(1)
        nativeAdHandler.autoLoopPlay(3)

        handler = nativeAdHandler

        mSdkVersion = "MAL_17.1.81"
        LogUtil.d("adfurikun", "${adLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun getAdNetworkName(): String = "Mintegral"

    override fun isProvideTestMode(): Boolean = false

    override fun isCheckParams(adfurikunMovieData: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(adfurikunMovieData,
            AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isSdkInitialized(): Boolean {
        return MintegralInitializer.getInstance().isInitialized
    }

    override fun isPrepared(): Boolean {
        // adInfo is assigned only by the listener's load-success callback and is cleared in
        // destroy.
        val isPrepared = handler?.adViewGroup != null && adInfo != null
        LogUtil.d("adfurikun", "${adLogPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    /**
     * With no handler, neither the base loadAd nor the load runs.
     */
    override fun loadAd() {
        handler?.let {
            super.loadAd()

            it.load()
        }
    }

    override fun getNativeAdView(): View? {
        return handler?.adViewGroup
    }

    override fun setup(width: Int, height: Int) {
        updateLayout(width, height)
    }

    override fun play() {
        super.play()

        // Any other sound status leaves the mute state as it was set at init or by an earlier
        // play.
        when (AdfurikunMovieOptions.soundStatus) {
            AdfurikunSdk.Sound.ENABLE -> {
                // 動画の音声再生を許可
                handler?.setPlayMuteState(2)
            }

            AdfurikunSdk.Sound.DISABLE -> {
                // 動画の音声再生を禁止
                handler?.setPlayMuteState(1)
            }

            else -> {}
        }
        handler?.onResume()

        val adView = getNativeAdView()
        // Centering is applied only when the view already has FrameLayout params; otherwise play
        // ends here, after the handler has resumed.
        val layoutParams = (adView?.layoutParams as? FrameLayout.LayoutParams) ?: return
        layoutParams.gravity = Gravity.CENTER
        adView.layoutParams = layoutParams
    }

    override fun pause() {
        super.pause()

        handler?.onPause()
    }

    override fun resume() {
        super.resume()

        handler?.onResume()
    }

    override fun changeAdSize(width: Int, height: Int) {
        updateLayout(width, height)
    }

    override fun destroy() {
        super.destroy()

        // Nulling the handler after release makes play, pause, resume, load and layout calls
        // no-ops from then on.
        handler?.let {
            it.release()
            handler = null
        }
        adListener = null
        adInfo = null
    }

    /**
     * setup and changeAdSize both come here, so the requested box is always fitted to the 1.28
     * ratio and centered, whether or not an ad has loaded.
     */
    private fun updateLayout(width: Int, height: Int) {
        val size = calculateAdSize(width, height)
        val layoutParams = FrameLayout.LayoutParams(size[0], size[1])
        layoutParams.gravity = Gravity.CENTER
        handler?.adViewGroup?.layoutParams = layoutParams
    }

    // 縦横比が1.28になるサイズを計算する
    private fun calculateAdSize(width: Int, height: Int): IntArray {
        // For 1000×500 the ratio 2.0 exceeds 1.28, giving 1000/2.0×1.28 = 640×500. For 320×480 the
        // ratio 0.667 leads to the else branch, giving 320×(480/1.28×0.667) = 320×250. A zero
        // height makes the ratio infinite and yields a width of 0.
        val widthRatio = width.toFloat().div(height.toFloat())

        val maxOrientationRatio = 1.28F
        val size = IntArray(2)
        if (widthRatio > maxOrientationRatio) {
            size[0] = (width / widthRatio * maxOrientationRatio).toInt()
            size[1] = height
        } else {
            size[0] = width
            size[1] = (height / maxOrientationRatio * widthRatio).toInt()
        }

        return size
    }

}
