/*
 * Defines the base worker that loads and shows app open ads for one ad network and reports each
 * step to tracking, local time records and a WorkerListener. init stores the settings and then
 * hands off to the subclass's initWorker. preload starts a lookup and its load timer, and the
 * subclass's load result comes back through notifyLoadSuccess or notifyLoadError. play arms the
 * close guard, and the subclass's show callbacks feed notifyPlaySuccess, notifyPlayFail and
 * notifyAdClose; the play and close listener calls are posted to the main thread. The companion
 * object maps an ad network key to a worker class and builds that class by reflection.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {

    var workerListener: WorkerListener? = null
    var mGetInfo: GetInfo? = null
    private var adData: AppOpenAdData? = null
    private var loadStartTime: Long = 0
    var mAppLogoIcon: Int? = null
    /**
     * Guards notifyAdClose so it runs once per show; play sets it back to false.
     */
    private var closed: Boolean = false

    override fun destroy() {
        super.destroy()
        workerListener = null
        mGetInfo = null
        adData = null
    }

    @Throws(JSONException::class)
    fun init(adInfoDetail: AdInfoDetail?, info: GetInfo?, appid: String?, adfuriKundId: String?, adPosition: Int, appIcon: Int?) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(
            placementId,
            "appopenad worker init called. adNetworkKey: " + getAdNetworkKey()
        )

        // initCommon runs before the fields below are set, and initWorker runs last, so subclass
        // setup can read placementId, mGetInfo and the other values assigned here.
        initCommon(adInfoDetail)

        this.mAdInfoDetail = adInfoDetail
        this.mGetInfo = info

        // Becomes an empty string when info or its adInfo is null.
        alternate = info?.let { info ->
            info.adInfo?.let { adInfo ->
                adInfo.alternate
            }
        } ?: ""

        // Falls back to 3 when info, adInfo or adInfoConfig is null.
        adnwTimeout = info?.let { info ->
            info.adInfo?.let { adInfo ->
                adInfo.adInfoConfig?.adnwTimeout
            } ?: 3
        } ?: 3


        this.placementId = appid ?: ""
        this.appId = adfuriKundId ?: ""
        this.priority = adPosition
        this.adData = AppOpenAdData(appid, getAdNetworkKey(), getAdNetworkName())
        this.mAppLogoIcon = appIcon

        initWorker()
    }

    /**
     * The base class always reports ready; subclasses such as the AdMob worker replace this with a
     * check on their loaded ad.
     */
    override fun isPrepared(): Boolean {
        return true
    }

    override fun preload() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(placementId, "appopenad preload init called. adNetworkKey: " + getAdNetworkKey())
        // The lookup id is created and the timer started here, so notifyLoadSuccess measures from
        // this call and the load events share this lookup id.
        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(adNetworkKey = getAdNetworkKey(), getInfo = mGetInfo, lookupId = mLookupId)
    }

    fun getOrCreateAdData(): AppOpenAdData {
        // When adData is null, this returns a fresh object each time and does not store it.
        return adData ?: AppOpenAdData(placementId, getAdNetworkKey(), getAdNetworkName())
    }

    open fun notifyAdClose() {
        // A second close for the same show is ignored, so the close event, listener call and
        // close-time record happen once until play resets the flag.
        if (closed) {
            return
        }
        closed = true
        LogUtil.i(
            "adfurikun",
            "onAdClose: [コールバック]広告を閉じた(アドネットワーク:" + mOriginalAdNetworkName + ", アドネットワークキー:" + getAdNetworkKey() + ")"
        )

        // Uses the impression's lookup id, so the close event matches the id recorded when the
        // impression was reported.
        AdfurikunEventTracker.sendVideoClose(
            adNetworkKey = getAdNetworkKey(), customParams = customParams, getInfo = mGetInfo,
            lookupId = mImpressionLookupId
        )

        // If mainThreadHandler is null, the listener is not told of the close, but tracking and
        // the time record still happen.
        AdfurikunSdk.mainThreadHandler?.post {
            workerListener?.onAdClose(getOrCreateAdData())
        }
        FileUtil.setCloseTimeInfo(placementId, getAdNetworkKey())
    }

    open fun notifyLoadError(code: Int?, message: String?) {
        val errorInfo = EventErrorInfo("load_error", code ?: 0, message)
        AdfurikunEventTracker.sendLoadError(adNetworkKey = getAdNetworkKey(), errorInfo = errorInfo, getInfo = mGetInfo, lookupId = mLookupId)
        // Unlike the play and close callbacks, this listener call is made directly on the calling
        // thread and is not posted.
        workerListener?.onLoadFail(AdNetworkError(getAdNetworkKey(), code, message))
    }

    open fun notifyLoadSuccess() {
        // Whole seconds since preload, using integer division: a load that took 2500 ms reports 1.
        val responseTime = (System.currentTimeMillis() - loadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(
            adNetworkKey = getAdNetworkKey(), retryCount = 0, responseTime = responseTime, getInfo = mGetInfo,
            lookupId = mLookupId
        )
        AdfurikunEventTracker.sendAdFill(getInfo = mGetInfo)
        workerListener?.onLoadSuccess(getAdNetworkKey())
    }

    open fun notifyPlayFail(
        errorCode: Int = 0,
        errorMessage: String? = "",
        errorType: AdfurikunMovieError.MovieErrorType
    ) {
        // Setting this flag lets the subclass skip its finish notification when the ad is later
        // dismissed.
        mIsFailedPlaying = true

        val errorInfo = EventErrorInfo(
            "play_error",
            errorCode,
            errorMessage
        )

        AdfurikunEventTracker.sendVideoError(adNetworkKey = getAdNetworkKey(), errorInfo = errorInfo, getInfo = mGetInfo, lookupId = mLookupId)
        AdfurikunSdk.mainThreadHandler?.post {
            workerListener?.onFailedPlaying(getOrCreateAdData(), AdfurikunMovieError(errorType, errorCode, errorMessage))
        }

        FileUtil.setPlayFailTimeInfo(placementId, getAdNetworkKey())
    }

    open fun notifyPlaySuccess() {
        LogUtil.i(
            "adfurikun",
            "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:" + mOriginalAdNetworkName + ", アドネットワークキー:" + getAdNetworkKey() + ")"
        )

        // Freezes the current lookup id as the impression id, which notifyAdClose later reports.
        mImpressionLookupId = mLookupId
        onPlayStart()

        AdfurikunEventTracker.sendVideoImpression(
            adNetworkKey = getAdNetworkKey(), customParams = customParams, getInfo = mGetInfo,
            lookupId = mImpressionLookupId
        )
        AdfurikunSdk.mainThreadHandler?.post {
            workerListener?.onStartPlaying(getOrCreateAdData())
        }

        FileUtil.setPlayStartTimeInfo(placementId, getAdNetworkKey())
    }

    override fun play() {
        super.play()
        AdfurikunDebugLogEventManager.addDebugLogEvent(placementId, "appopenad play init called. adNetworkKey: " + getAdNetworkKey())
        FileUtil.clearFullscreenAdStatusTime(placementId)
        // Re-arms notifyAdClose for the coming show.
        closed = false
    }

    companion object {

        /**
         * Keys outside the three groups give an empty name, which getEnableOpenAdsWorkerName turns
         * into an empty worker name.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            if (adNetworkKey == "6019" ||
                adNetworkKey == "6060" ||
                adNetworkKey == "6220") {

                return "AdMob"

            } else if (adNetworkKey == "6017" ||
                adNetworkKey == "6090" ||
                adNetworkKey == "6091" ||
                adNetworkKey == "6092" ||
                adNetworkKey == "6093" ||
                adNetworkKey == "6094" ||
                adNetworkKey == "6095" ||
                adNetworkKey == "6096" ||
                adNetworkKey == "6097" ||
                adNetworkKey == "6098") {

                return "Pangle"

            } else if (adNetworkKey == "6120" ||
                adNetworkKey == "6121" ||
                adNetworkKey == "6122" ||
                adNetworkKey == "6123" ||
                adNetworkKey == "6124" ||
                adNetworkKey == "6125" ||
                adNetworkKey == "6126" ||
                adNetworkKey == "6127" ||
                adNetworkKey == "6128" ||
                adNetworkKey == "6129") {

                return "Mintegral"
            }

            return ""
        }

        /**
         * Returns null when no worker name is found, when the class or its String constructor
         * cannot be used, or when the object is not an AppOpenAdWorker. The key is passed to the
         * constructor, so each worker class needs a single-String constructor.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            try {
                val workerName = getEnableOpenAdsWorkerName(adNetworkKey)
                if (workerName.isBlank()) {
                    LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.d("adfurikun", "AppOpenAdWorker_ workerName[$workerName]")
                val worker = Class.forName(workerName).getConstructor(String::class.java).newInstance(adNetworkKey)
                return worker as? AppOpenAdWorker
            } catch (e: Exception) {
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                return null
            }
        }

        fun getEnableOpenAdsWorkerName(adNetworkKey: String, existsLibraries: Boolean = true): String {
            val adNetworkName = convertAdNetworkKeyToName(adNetworkKey)

            // [worker class suffix, SDK class whose presence enables the worker]
            val detectClose = when (adNetworkName) {
                "AdMob" -> arrayOf("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                "Pangle" -> arrayOf("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                "Mintegral" -> arrayOf("Mintegral", "com.mbridge.msdk.MBridgeSDK")
                else -> arrayOf("", "")
            }
            val workerBaseName = detectClose[0]
            val className = detectClose[1]

            // Because && binds before ||, this returns empty when libraries are checked and
            // isEnable rejects the key and class, or when the key has no known network. Passing
            // existsLibraries = false skips only the isEnable check.
            if (existsLibraries && !isEnable(adNetworkKey, className) || workerBaseName.isBlank()) {
                return ""
            }

            val buildString = StringBuilder()
            // The name is this package plus "AppOpenAdWorker_" plus the suffix; for example, the
            // AdMob suffix gives jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdWorker_AdMob.
            buildString.append(AppOpenAdWorker::class.java.`package`?.name).append(".AppOpenAdWorker_")
            buildString.append(workerBaseName)
            return buildString.toString()
        }

    }

    interface WorkerListener {
        fun onLoadSuccess(adNetwork: String?)
        fun onLoadFail(error: AdNetworkError?)
        fun onStartPlaying(adData: AppOpenAdData)
        fun onFailedPlaying(adData: AppOpenAdData, error: AdfurikunMovieError?)
        fun onAdClose(adData: AppOpenAdData)
    }
}
