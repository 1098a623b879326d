/*
 * Loads and shows app open ads through the Google Mobile Ads AppOpenAd API for the keys that the
 * base class maps to AdMob. preload builds one load callback and reuses it. That callback stores
 * the loaded ad in appOpenAd, which isPrepared checks, and reports the result through the base
 * notify methods. play attaches a full-screen callback and shows the stored ad on the current
 * activity. The stored ad is cleared when it is dismissed or fails to show, so each loaded ad is
 * shown at most once and a new preload is needed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import jp.tjkapp.adfurikunsdk.moviereward.initializer.sync.AdMobInitializer
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

class AppOpenAdWorker_AdMob(private val adNetworkKey: String) : AppOpenAdWorker() {

    private var adUnitId: String? = null
    private var appOpenAd: AppOpenAd? = null
    private var loadListener: AppOpenAd.AppOpenAdLoadCallback? = null
    private var playListener: FullScreenContentCallback? = null

    override fun destroy() {
        super.destroy()
        appOpenAd = null
        loadListener = null
        playListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    /**
     * The key only changes the display name; "6220" and "6060" get their own labels and every
     * other key is labelled AdMob.
     */
    override fun getAdNetworkName(): String {
        return when (adNetworkKey) {
            "6220" -> "AdMob For MCM"
            "6060" -> "Google Ads Manager"
            else -> "AdMob"
        }
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", workerTag() + ": init")

        adUnitId = params?.getString("ad_unit_id")
        // onSdkReady is called only when the initializer returns true for this placement and key.
        if (AdMobInitializer.instance.initialize(placementId, getAdNetworkKey())) {
            onSdkReady()
        }

        // A missing ad unit id is reported as a severe error, but init still finishes; a later
        // preload then passes an empty string to AppOpenAd.load.
        if (adUnitId.isNullOrBlank()) {
            val message = workerTag() + ": init is failed. ad_unit_id is empty"
            LogUtil.d("adfurikun", message)
            AdfurikunEventTracker.sendSevereError(message = message, getInfo = mGetInfo)
        }
        mSdkVersion = AdNetworkSetting.adMobVersion
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.ADMOB)
    }

    override fun isPrepared(): Boolean {
        val isPrepared = appOpenAd != null
        LogUtil.d("adfurikun", workerTag() + ": try isPrepared: " + isPrepared)
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isSdkInitialized(): Boolean {
        return AdMobInitializer.instance.isInitialized()
    }

    override fun preload() {
        // Without an app context nothing happens: no lookup event, no timer and no load request.
        val context = AdfurikunSdk.appContext ?: return

        // The callback is built once and reused by every later load on this worker.
        if (loadListener == null) {
            loadListener = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    LogUtil.d("adfurikun", workerTag() + ": AppOpenAdLoadCallback.onAdFailedToLoad code: " + error.code)
                    notifyLoadError(error.code, error.message)
                    appOpenAd = null
                }

                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.d("adfurikun", workerTag() + ": AppOpenAdLoadCallback.onAdLoaded")
                    appOpenAd = ad
                    notifyLoadSuccess()
                }
            }
        }
        val loadCallback = loadListener ?: return

        // super.preload runs right before the request, so the load timer and lookup id cover this
        // load.
        super.preload()


        val adRequest = AdRequest.Builder().build()
        AppOpenAd.load(context, adUnitId ?: "", adRequest, loadCallback)
    }

    override fun play() {
        super.play()
        // super.play has already reset the close guard and cleared the fullscreen status, even
        // when this returns early because no ad is loaded or no activity is available.
        val ad = appOpenAd ?: return
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        // Both flags are reset for each show, so a failure from an earlier show does not block
        // this show's finish notification.
        mIsPlaying = true
        mIsFailedPlaying = false

        if (playListener == null) {
            playListener = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    LogUtil.d("adfurikun", workerTag() + ": FullScreenContentCallback.onAdClicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    LogUtil.d("adfurikun", workerTag() + ": FullScreenContentCallback.onAdDismissedFullScreenContent")
                    appOpenAd = null
                    // Finish is reported only when no show failure was flagged during this show;
                    // close is reported either way.
                    if (!mIsFailedPlaying) {
                        notifyPlayFinish()
                    }
                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.d("adfurikun", workerTag() + ": FullScreenContentCallback.onAdFailedToShowFullScreenContent code: " + adError.code)
                    appOpenAd = null
                    notifyPlayFail(adError.code, adError.message, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                // The impression callback, not onAdShowedFullScreenContent, marks the start of
                // play, which also moves the lookup id into the impression id.
                override fun onAdImpression() {
                    LogUtil.d("adfurikun", workerTag() + ": FullScreenContentCallback.onAdImpression")
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.d("adfurikun", workerTag() + ": FullScreenContentCallback.onAdShowedFullScreenContent")
                }
            }
        }
        // The callback is attached before show so that every event from this show reaches it.
        ad.fullScreenContentCallback = playListener
        ad.show(activity)
    }
}
