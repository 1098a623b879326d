/*
 * Adapts the MAX mediation rewarded-ad interface to AdfurikunMovieReward. initialize sets up the
 * SDK for the given activity and reports success right away. loadRewardedAd uses the third-party
 * placement id as the app id, creates a single AdfurikunMovieReward on the first valid load,
 * attaches adfurikunListener and calls load. showRewardedAd plays only when the ad is prepared.
 * adfurikunListener turns the SDK's callbacks into calls on the stored MAX listener, and onDestroy
 * detaches the listener and drops both references.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

/**
 * Adapter class of rewarded video Ad of Adfurikun's MAX mediation.
 */
class AdfurikunMaxReward(sdk: AppLovinSdk?) : MediationAdapterBase(sdk), MaxRewardedAdapter {

    /**
     * Assigned only while null, so the first non-null listener passed to load or show is kept
     * until onDestroy, and all forwarded callbacks go to it.
     */
    private var rewardedAdListener: MaxRewardedAdapterListener? = null

    var movieReward: AdfurikunMovieReward? = null
    var appId: String? = null

    /**
     * On a prepare failure only a log line is written; no MAX callback is made.
     */
    private val adfurikunListener = object : AdfurikunMovieRewardListener {
        override fun onPrepareSuccess(isRewardSave: Boolean) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
            rewardedAdListener?.onRewardedAdLoaded()
        }

        override fun onPrepareFailure(error: AdfurikunMovieError) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
        }

        override fun onAdClose(data: MovieRewardData, isCompleteView: Boolean) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onAdClose appId=${data.adfurikunAppId}")
            rewardedAdListener?.let {
                // The user is rewarded on every close, whatever the value of isCompleteView, and
                // then the ad is reported hidden.
                it.onUserRewarded(reward)
                it.onRewardedAdHidden()
            }
        }

        override fun onStartPlaying(data: MovieRewardData) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onStartPlaying appId=${data.adfurikunAppId}")
            rewardedAdListener?.onRewardedAdDisplayed()
        }

        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying appId=${data.adfurikunAppId}")
            rewardedAdListener?.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }

        override fun onFinishedPlaying(data: MovieRewardData) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying appId=${data.adfurikunAppId}")
        }
    }

    override fun initialize(parameters: MaxAdapterInitializationParameters?, activity: Activity?, onCompletionListener: MaxAdapter.OnCompletionListener?) {

        LogUtil.d("adfurikun", "AdfurikunMaxReward: initialize")
        AdfurikunSdk.initLocal(activity)
        onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
    }

    override fun loadRewardedAd(parameters: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener?) {

        appId = parameters?.getThirdPartyAdPlacementId()

        if (rewardedAdListener == null) {
            rewardedAdListener = listener
        }

        // This is true for both null and blank ids, because null?.isBlank() yields null and null
        // != false is true.
        if (appId?.isBlank() != false) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST)
            return
        }

        LogUtil.d("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=${appId}")

        // Created once; later loads reuse this object even if the placement id differs.
        if (movieReward == null) {
            movieReward = AdfurikunMovieReward(appId, activity, true)
            movieReward?.setAdfurikunMovieRewardListener(adfurikunListener)
        }

        movieReward?.load()
    }

    override fun showRewardedAd(parameters: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener?) {

        LogUtil.d("adfurikun", "AdfurikunMaxReward: showRewardedAd")

        if (rewardedAdListener == null) {
            rewardedAdListener = listener
        }

        // If no movie reward has been created, nothing happens and no listener is called.
        movieReward?.let { movieObject ->
            if (movieObject.isPrepared) {
                // Local extra parameters are forwarded to play only when they are non-empty.
                if (parameters?.localExtraParameters?.isNotEmpty() == true) {
                    movieObject.play(parameters.localExtraParameters)
                } else {
                    movieObject.play()
                }
            } else {
                // Reported as a display failure through the listener passed to this call, not the
                // stored one.
                listener?.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            }
        }
    }

    override fun onDestroy() {

        movieReward?.removeAdfurikunMovieRewardListener()
        movieReward = null

        rewardedAdListener = null
    }

    override fun getSdkVersion(): String {
        return AdfurikunSdk.getVersion()
    }

    override fun getAdapterVersion(): String {
        return "1.0.0"
    }
}
