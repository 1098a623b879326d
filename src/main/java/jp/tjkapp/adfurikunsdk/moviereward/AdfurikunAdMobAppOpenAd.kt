/*
 * Bridges AdMob mediation to the Adfurikun app open ad. AdMob calls initialize, then
 * loadAppOpenAd, then showAd on the same adapter. Loading reads the app id from the server
 * parameters, pushes the request's extras into SDK-wide settings through AdfurikunAdMobOptions,
 * and starts a timed load. Results come back through AdfurikunAdMobAppOpenAdListener, which reads
 * and writes the internal callback fields stored here.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration

internal class AdfurikunAdMobAppOpenAd :
    Adapter(), MediationAppOpenAd {

    private var appId: String? = null
    private var appOpenAd: AdfurikunAppOpenAd? = null
    /**
     * Set to this adapter only after the app id passes validation, and the listener reports load
     * success only while it is non-null.
     */
    internal var mediationAppOpenAd: MediationAppOpenAd? = null
    /**
     * Kept from the latest load, and the listener reports load success or failure through it.
     */
    internal var loadCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>? = null
    /**
     * Filled by the listener from the value onSuccess returns, so show events stay silent until a
     * load has succeeded.
     */
    internal var openAdCallback: MediationAppOpenAdCallback? = null
    private var listener: AdfurikunAdMobAppOpenAdListener? = null

    override fun loadAppOpenAd(
        mediationRewardedAdConfiguration: MediationAppOpenAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: loadAppOpenAd")

        loadCallback = mediationAdLoadCallback
        // The app id comes from the server parameter "parameter". A missing or blank value ends
        // the load with AdError code 1 before any SDK call.
        appId = mediationRewardedAdConfiguration.serverParameters.getString("parameter")

        if (appId.isNullOrBlank()) {
            loadCallback?.onFailure(AdError(1, "invalid request", ""))
            return
        }
        // Applies the extras to SDK-wide settings on every load, including the test mode flag,
        // before the ad object is built or reused.
        AdfurikunAdMobOptions.settingAdfurikunAdMobOptions(
            mediationRewardedAdConfiguration.mediationExtras,
            mediationRewardedAdConfiguration.isTestRequest,
            appId
        )

        mediationAppOpenAd = this

        // The ad object is built only on the first load that passes validation, and later loads
        // reuse it with the app id and Activity it was built with. A context that is not an
        // Activity gives null here.
        if (appOpenAd == null) {
            appOpenAd = AdfurikunAppOpenAd(
                appId!!,
                mediationRewardedAdConfiguration.context as? Activity
            )
            // リスナーは初回のみ生成して使い回す
            val listener = listener ?: AdfurikunAdMobAppOpenAdListener(this@AdfurikunAdMobAppOpenAd).also { listener = it }
            appOpenAd?.setAdfurikunAppOpenAdListener(listener)
        }

        // For example, an extra of "2.5" gives 2.5f and a load window of 2500 ms, while zero, a
        // negative value or an unparsable one all fall back to 3000 ms.
        val adLoadTimeout = AdfurikunAdMobOptions.convertLoadTimeout(mediationRewardedAdConfiguration.mediationExtras)
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd timeout: $adLoadTimeout")

        // 秒指定をミリ秒に変換、未指定時は3秒
        appOpenAd?.load(
            if (adLoadTimeout > 0f) {
                (adLoadTimeout * 1000.0f).toLong()
            } else {
                3000L
            }
        )
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>
    ) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: initialize")

        // Passes null to initLocal when the context is not an Activity, and reports success
        // without waiting on any result.
        AdfurikunSdk.initLocal(context as? Activity)
        initializationCompleteCallback.onInitializationSucceeded()
    }

    // "major.minor.patch[.build]" を VersionInfo(major, minor, patch * 100 + build) に変換
    override fun getVersionInfo(): VersionInfo {
        // With "4.5.0" there is no fourth part, so this yields VersionInfo(4, 5, 0).
        val arr = "4.5.0".split(Regex("\\."))
        val major = arr[0].toInt()
        val minor = arr[1].toInt()
        val patch = arr[2].toInt() * 100 + (arr.getOrNull(3)?.toInt() ?: 0)

        return VersionInfo(major, minor, patch)
    }

    override fun getSDKVersionInfo(): VersionInfo {
        // Built from the same string in the same way as getVersionInfo, so both report 4.5.0.
        val arr = "4.5.0".split(Regex("\\."))
        val major = arr[0].toInt()
        val minor = arr[1].toInt()
        val patch = arr[2].toInt() * 100 + (arr.getOrNull(3)?.toInt() ?: 0)

        return VersionInfo(major, minor, patch)
    }

    override fun showAd(context: Context) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: showAd")

        (context as? Activity)?.let {
            appOpenAd?.play(it)
        }
    }
}
