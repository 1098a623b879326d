/*
 * Runs the shared part of an RTB ad network worker: reading the bid content at setup, guarding
 * preload, reporting playback events and sending beacons. initWorker must run first, because it
 * fills the ids, the parsed content and the RTB cache that later calls read. preloadAd allows one
 * load per worker. It turns repeat, expired, blank-id or duplicate win requests into failures
 * posted to the main thread, and otherwise calls the subclass's fetchAd. sendBeaconEvent builds a
 * JSON body from the stored ids, device data and mediator hints and hands it to the beacon
 * tracker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import callback.BeaconExpiredCallback
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbErrorType
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import org.json.JSONArray
import org.json.JSONObject

abstract class AdNetworkWorker_RtbBase(override val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Blank until initWorker runs; it is used in the digest, the beacon body and the duplicate win
     * check.
     */
    private var contentId = ""
    var infoId = ""
        private set
    private var sessionId = ""
    private var chainId = ""
    private var loadId = ""

    /**
     * Set on the first preloadAd that gets past the expiry check, so every later call fails or
     * reports the prepared ad.
     */
    private var loadRequested = false
    private var playbackStarted = false

    var rtbContent: RtbContent? = null

    override fun initWorker() {
        // Each id falls back to an empty string when its source or any link in the chain is null.
        contentId = extras?.getString(KEY_CONTENT_ID) ?: ""
        infoId = mediator?.mGetInfo?.adInfo?.infoId ?: ""
        chainId = mediator?.mGetInfo?.adInfo?.chainId ?: ""
        sessionId = mediator?.mGetInfo?.sessionId ?: ""

        try {
            // Parse failures are swallowed, leaving rtbContent null; sendBeaconEvent then sends
            // nothing and isContentExpired reports false.
            rtbContent = RtbContent.getRtbContent(extras?.getString(KEY_CONTENT))
        } catch (e: Exception) {
            // ignore
        }

        // Update RTB cache
        mAdInfoDetail?.let { adInfo ->
            val hint = adInfo.hint
            // The cache entry is parsed from the ad info's own params, separate from the extras
            // parsed above, and a missing content gives expiredAt 0 and an empty beacon.
            val param = adInfo.convertParamToBundle()
            val content = RtbContent.getRtbContent(param.getString(KEY_CONTENT))
            val timestamp = System.currentTimeMillis()
            val expiredAt = content?.expiredAt ?: 0
            val beaconExpired = content?.beaconExpired ?: ""

            mediator?.let { mediator ->
                mediator.updateRTBCache(
                    hint,
                    adNetworkKey,
                    timestamp,
                    expiredAt,
                    BeaconExpiredCallback(mediator, this, beaconExpired)
                )
            }
        }

        // Called on every initWorker, after the cache update.
        AdfurikunRTBBeaconTracker.init()
    }

    /**
     * Reports play start, then fires the impression beacon only when its URL is non-blank, then
     * records the content id as played for this app.
     */
    open fun startPlaying() {
        playbackStarted = true
        notifyPlayStart()
        val beaconImpression = rtbContent?.beaconImpression
        if (!beaconImpression.isNullOrBlank()) {
            sendBeaconEvent(beaconImpression)
        }
        FileUtil.saveRTBAdPlayedContentId(appId, contentId)
    }

    open fun finishPlaying() {
        notifyFinishPlaying()
    }

    /**
     * Notifies the close before releasing resources.
     */
    open fun adClose() {
        notifyAdClose()
        releaseResources()
    }

    /**
     * Reports the failure with the fixed value 200 and INTERNAL_ERROR as the error type.
     */
    open fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        playbackStarted = true
        notifyError(errorCode, errorMessage, 200, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
    }

    /**
     * Called on the UI thread for AdNetworkWorker_Rtb, otherwise on a new background thread.
     */
    abstract fun fetchAd()

    final override fun preloadAd() {
        super.preloadAd()

        if (loadRequested) {
            // A repeat call with a prepared ad re-reports it, and one without a prepared ad fails
            // as ALREADY_LOADED; both are posted to the main thread.
            if (isPrepared()) {
                AdfurikunSdk.getMainThreadHandler()?.post { setPreloadedAdInfo() }
            } else {
                val error = AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.ALREADY_LOADED.code,
                    RtbErrorType.ALREADY_LOADED.message
                )
                AdfurikunSdk.getMainThreadHandler()?.post { onLoadFailed(error) }
            }
            return
        }
        
        // An expired bid fails before loadRequested is set, so a later call runs this check again.
        if (isContentExpired()) {
            LogUtil.d("adfurikun", "${workerName()}: try onPreloadAdRtb: ad is expired")
            val error = AdNetworkError(
                adNetworkKey,
                RtbErrorType.CONTENT_EXPIRED.code,
                RtbErrorType.CONTENT_EXPIRED.message
            )
            AdfurikunSdk.getMainThreadHandler()?.post { onLoadFailed(error) }
            return
        }

        // Read at load time, not in initWorker, so beacons carry the id of the current load.
        loadId = mediator?.mGetInfo?.loadId ?: ""

        if (this is AdNetworkWorker_Rtb) {
            // If there is no current activity, fetchAd is never called, yet loadRequested is still
            // set.
            AdfurikunSdk.getCurrentActivity()?.runOnUiThread {
                fetchAd()
            }
            loadRequested = true
        } else {
            // From here on, every failure sets loadRequested, so the worker does not retry.
            if (contentId.isBlank()) {
                LogUtil.d("adfurikun", "${workerName()}: content_id is empty. skip win API.")
                val error = AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.INVALID_CONTENT_ID.code,
                    RtbErrorType.INVALID_CONTENT_ID.message
                )
                AdfurikunSdk.getMainThreadHandler()?.post { onLoadFailed(error) }
                loadRequested = true
                return
            }

            // ここで重複防止マークを立てる
            if (mediator?.markWinApiSent(contentId) == false) {
                // markWinApiSent returning false means this content id was already marked; a null
                // mediator skips this check.
                LogUtil.d("adfurikun", "${workerName()}: win API already sent/in-flight for content_id=$contentId. skip reload.")
                val error = AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.ALREADY_LOADED.code,
                    RtbErrorType.ALREADY_LOADED.message
                )
                AdfurikunSdk.getMainThreadHandler()?.post { onLoadFailed(error) }
                loadRequested = true
                return
            }

            Thread { fetchAd() }.start()
            loadRequested = true
        }
    }

    fun isContentExpired(): Boolean {
        rtbContent?.let {
            if (it.expiredAt > 0) {
                // expiredAt is compared in seconds: with expiredAt 1000 and a clock of 1001000 ms
                // (1001 s) the content is expired, while expiredAt 0 or below never expires.
                if (it.expiredAt < (System.currentTimeMillis() / 1000).toInt()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Records the refresh reason on the mediator before the base failure handling runs.
     */
    final override fun onLoadFailed(adNetworkError: AdNetworkError) {
        mediator?.addRefreshReason(BaseMediatorCommon.RefreshReason.RTB_LOAD_FAILED)
        super.onLoadFailed(adNetworkError)
    }

    fun sendBeaconEvent(beaconUrl: String) {
        if (rtbContent == null) {
            return
        }

        val body = JSONObject()
        // app_id prefers the alternate id unless it is blank; both raw ids are also sent.
        body.put("app_id", alternateAppId.ifBlank { appId })
        body.put("alternate_app_id", alternateAppId)
        body.put("original_app_id", appId)
        body.put("adnetwork_key", adNetworkKey)
        body.put("user_ad_id", mUserAdId)

        // custom_params is added only for a non-empty map, as an array of key/value objects.
        customParams?.let {
            if (it.isNotEmpty()) {
                val params = JSONArray()
                it.forEach { (key, value) ->
                    val param = JSONObject()
                    param.put("key", key)
                    param.put("value", value)

                    params.put(param)
                }
                body.put("custom_params", params)
            }
        }

        // One reading feeds sdk_time (seconds), sdk_time_ms and the digest, so all three match.
        val sdkTime = System.currentTimeMillis()
        body.put("sdk_time", sdkTime / 1000)
        body.put("sdk_time_ms", sdkTime)
        body.put("info_id", infoId)
        body.put("chain_id", chainId)
        body.put("session_id", sessionId)
        body.put("load_id", loadId)

        // digest = SHA-256(sdk time + content id + salt)
        val digestStr = "$sdkTime$contentId" + "YOUR_DIGEST_SALT"
        val digest = GlossomAdsUtils.convertToSHA256(digestStr)
        body.put("digest", digest)
        body.put("digest_ver", "1.0.0")
        body.put("content_id", contentId)

        body.put("device_id", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())

        val deviceInfo = AdfurikunSdk.getDeviceInfo()
        body.put("geo", deviceInfo?.country)

        // lmt and dnt both come from the same limit-ad-tracking flag.
        body.put("lmt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
        body.put("dnt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
        body.put("ua", userAgent)

        body.put("locale", Util.getCurrentCountryCode())
        body.put("adf_tracking_id", FileUtil.getAdfTrackingId())

        // The hint object is created only if the mediator has a weighted impression or an RTB
        // cache; with neither, the body has no hint key.
        var hintObject: JSONObject? = null
        mediator?.getWeightedWFImpression()?.let { imp ->
            hintObject = JSONObject()
            hintObject?.let { hint ->
                val wfImpObject = JSONObject()
                wfImpObject.put("hint", imp.hint)
                wfImpObject.put("adnetwork_key", imp.adnetworkKey)
                wfImpObject.put("timestamp", imp.timestamp)

                hint.put("wf_imp", wfImpObject)
            }
        }
        mediator?.getRTBCache()?.let { rtb ->
            if (hintObject == null) {
                hintObject = JSONObject()
            }
            hintObject?.let { hint ->

                val rtbCacheObject = JSONObject()
                rtbCacheObject.put("hint", rtb.hint)
                rtbCacheObject.put("adnetwork_key", rtb.adNetworkKey)
                rtbCacheObject.put("timestamp", rtb.timestamp)

                hint.put("rtb_cache", rtbCacheObject)
            }
        }
        hintObject?.let {
            body.put("hint", it)
        }

        // Sends the serialized body with the beacon URL and app id.
        AdfurikunRTBBeaconTracker.sendEvent(
            beaconUrl,
            appId,
            body.toString()
        )
    }

    companion object {

        const val KEY_CONTENT = "content"
        const val KEY_CONTENT_ID = "content_id"
    }
}
