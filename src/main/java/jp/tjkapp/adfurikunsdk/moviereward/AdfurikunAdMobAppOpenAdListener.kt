/*
 * Relays the Adfurikun app open ad events to AdMob by reading and writing the callback fields of
 * its owning adapter. Load results go to the load callback, and the callback returned on success
 * is stored so that later play and close events reach AdMob.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.AdError

internal class AdfurikunAdMobAppOpenAdListener(
    private val owner: AdfurikunAdMobAppOpenAd
) : AdfurikunAppOpenAdListener {

    override fun onPrepareSuccess(appId: String?) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onPrepareSuccess appId=$appId")

        owner.mediationAppOpenAd?.let {
            // onSuccess returns the callback for show events. Storing it on the owner is what lets
            // onStartPlaying, onFailedPlaying and onAdClose report anything.
            owner.openAdCallback = owner.loadCallback?.onSuccess(it)
        }
    }

    override fun onPrepareFailure(appId: String?, errorData: AdfurikunMovieError?) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onPrepareFailure appId=$appId, errorCode=${errorData?.errorCode}")

        // Any prepare failure maps to AdError code 3 whatever the SDK's error code, which is only
        // logged.
        owner.loadCallback?.onFailure(AdError(3, "no fill", ""))
    }

    override fun onStartPlaying(data: AppOpenAdData) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onStartPlaying appId=${data.adfurikunAppId}")

        owner.openAdCallback?.onAdOpened()
    }

    override fun onFailedPlaying(data: AppOpenAdData, errorData: AdfurikunMovieError?) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onFailedPlaying appId=${data.adfurikunAppId}")

        // Every play failure maps to AdError code 0.
        owner.openAdCallback?.onAdFailedToShow(AdError(0, "internal error", ""))
    }

    override fun onAdClose(data: AppOpenAdData) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onAdClose appId=${data.adfurikunAppId}")

        owner.openAdCallback?.onAdClosed()
    }
}
