/*
 * Holds one process-wide tracker that keeps start-time tables and builds the JSON fragments used
 * in event payloads. The init block links two trackers: an event the main tracker gives up on
 * after its maximum retries is passed to the failed-event tracker, and the failed tracker puts an
 * event back on its own queue when that event again reaches its maximum. resolveEventTime picks a
 * start timestamp for each event type, either from these tables or from the ad detail, and falls
 * back to the current clock. Each create builder reads AdfurikunSdk getters on every call, so its
 * output reflects the SDK state at that moment.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.app.ActivityManager
import java.util.Collections
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDevice
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import org.json.JSONArray
import org.json.JSONObject

// Shared tracker state, the lookup of event start times, and the builders
// for the JSON payloads of app, device, SDK and init data.
internal object AdfurikunEventTracker {

    private val mClassName: String = "AdfurikunEventTracker"

    /**
     * The main tracker is internal, so other code in the module can send events through it; the
     * private failed tracker is reached only through the max-retry callbacks set in init.
     */
    internal val glossomAdsEventTracker = GlossomAdsEventTracker()
    private val glossomAdsFailedTracker = GlossomAdsFailedEventTracker()

    /**
     * Keyed by string and kept in insertion order; resolveEventTime reads appInitTimes and
     * loadTimes by the detail's app id.
     */
    private val initTimes = LinkedHashMap<String, Long>()
    private val adLoadTimes = LinkedHashMap<String, Long>()
    private val appImpressionTimes = LinkedHashMap<String, Long>()
    private val appInitTimes = LinkedHashMap<String, Long>()
    private val appFinishTimes = LinkedHashMap<String, Long>()
    private val adnwErrorMap = LinkedHashMap<String, Any>()
    private val appRetryTimes = LinkedHashMap<String, Long>()
    private val appErrorTimes = LinkedHashMap<String, Long>()
    /**
     * Unlike the LinkedHashMaps above, these two maps are wrapped with
     * Collections.synchronizedMap, so each single get or put is serialized; loadTimes supplies the
     * AD_LOAD start time.
     */
    private val loadTimes: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())
    private val internalLoadTimes: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())
    private val pauseTimes = ArrayList<Long>()
    private val resumeTimes = ArrayList<Long>()

    private val failedEvents = ArrayList<Any>()
    private val eventParams = LinkedHashMap<String, String>()

    /**
     * Starts false and is an internal var, so other code in the module can switch it.
     */
    internal var trackingEnabled = false

    private var currentEventLevel = 1

    private var lastEventTime: Long? = null

    private var currentGetInfo: GetInfo? = null

    private val failInfoList = ArrayList<Any>()

    private var mediator: BaseMediatorCommon? = null

    private var activityManager: ActivityManager? = null

    init {
        // On the main tracker, the start, retry and finish callbacks only write log lines.
        glossomAdsEventTracker.setGlossomAdsEventListener(object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
            override fun onFinishEvent(url: String?, isSuccess: Boolean, body: String?) {
                LogUtil.i("adfurikun", "$mClassName.mTracker: onFinishEvent url= $url, isSuccess= $isSuccess")
            }

            // Events that ran out of retries are handed to the failed-event tracker
            override fun onMaxRetryCount(url: String?, body: String?, retryCount: Int, eventType: String?, maxRetryCount: Int) {
                // The url, body, retry counts and event type are forwarded unchanged.
                glossomAdsFailedTracker.enqueue(url, body, retryCount, eventType, maxRetryCount)
            }

            override fun onRetryEvent(url: String?, retryCount: Int, maxRetryCount: Int, isSuccess: Boolean, body: String?) {
                LogUtil.i("adfurikun", "$mClassName.mTracker: onRetryEvent url= $url, retryCount= $retryCount")
            }

            override fun onStartEvent(url: String?, body: String?) {
                LogUtil.i("adfurikun", "$mClassName.mTracker: onStartEvent url= $url")
            }
        })
        // Mirrors the main listener but logs under the mFailedTracker prefix.
        glossomAdsFailedTracker.setGlossomAdsEventListener(object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
            override fun onFinishEvent(url: String?, isSuccess: Boolean, body: String?) {
                LogUtil.i("adfurikun", "$mClassName.mFailedTracker: onFinishEvent url= $url, isSuccess= $isSuccess")
            }

            override fun onMaxRetryCount(url: String?, body: String?, retryCount: Int, eventType: String?, maxRetryCount: Int) {
                // An event that runs out of retries on the failed tracker is enqueued again on
                // that same tracker, with the counts it reported.
                glossomAdsFailedTracker.enqueue(url, body, retryCount, eventType, maxRetryCount)
            }

            override fun onRetryEvent(url: String?, retryCount: Int, maxRetryCount: Int, isSuccess: Boolean, body: String?) {
                LogUtil.i("adfurikun", "$mClassName.mFailedTracker: onRetryEvent url= $url, retryCount= $retryCount")
            }

            override fun onStartEvent(url: String?, body: String?) {
                LogUtil.i("adfurikun", "$mClassName.mFailedTracker: onStartEvent url= $url")
            }
        })
    }

    /**
     * Returns a start time in milliseconds. APP_INIT and AD_LOAD come from the per-app-id tables,
     * the lookup, ready, impression, finish and render types come from fields of the detail, and
     * any other type uses the current time. For example, AD_LOAD for an app id missing from
     * loadTimes yields 0 and then System.currentTimeMillis().
     */
    private fun resolveEventTime(eventType: AdInfoEvent.EventType, adInfoDetail: AdInfoDetail): Long {
        val rawTime = when (eventType) {
            AdInfoEvent.EventType.APP_INIT -> appInitTimes[adInfoDetail.appId] ?: 0L
            AdInfoEvent.EventType.AD_LOAD -> loadTimes[adInfoDetail.appId] ?: 0L
            AdInfoEvent.EventType.AD_LOOKUP -> adInfoDetail.startLookupTime
            AdInfoEvent.EventType.AD_READY -> adInfoDetail.startReadyTime
            AdInfoEvent.EventType.VIDEO_IMPRESSION -> {
                // Side effect on the passed detail: the lookup start is copied into
                // impressionAfterLookupTime before the impression start is returned.
                adInfoDetail.impressionAfterLookupTime = adInfoDetail.startLookupTime
                adInfoDetail.startImpressionTime
            }
            AdInfoEvent.EventType.VIDEO_FINISH -> adInfoDetail.startFinishTime
            AdInfoEvent.EventType.RENDER -> adInfoDetail.startRenderTime
            else -> System.currentTimeMillis()
        }
        // Only an exact 0 is treated as unset; any other stored value is returned as it is.
        return if (rawTime == 0L) System.currentTimeMillis() else rawTime
    }

    /**
     * Yields each detail's ad network key, sorted ascending by that key. Duplicate keys are kept,
     * and an empty detail array gives [].
     */
    private fun createAppInitAdNetWorkKeys(adInfo: AdInfo): JSONArray {
        val json = JSONArray()
        val sortedAdInfoDetails = adInfo.adInfoDetailArray.sortedBy { it.adNetworkKey }
        if (sortedAdInfoDetails.isNotEmpty()) {
            for (adInfoDetail in sortedAdInfoDetails) {
                json.put(adInfoDetail.adNetworkKey)
            }
        }
        return json
    }

    /**
     * The version is a fixed literal. The plugin object is added only when the platform type is
     * neither null nor blank.
     */
    private fun createSdkInfo(): JSONObject {
        return JSONObject().apply {
            put("ver", "4.5.0")
            val platformType = AdfurikunSdk.getPlatformType()
            if (!platformType.isNullOrBlank()) {
                put("plugin", JSONObject().apply {
                    put("type", platformType)
                    put("version", AdfurikunSdk.getPlatformVersion())
                })
            }
        }
    }

    /**
     * Fields are filled only when getDeviceInfo returns non-null; otherwise the result is {}.
     * Width and height fall back to 0 when screenSize is null.
     */
    private fun createDeviceInfo(userAgent: String?): JSONObject {
        return JSONObject().apply {
            AdfurikunSdk.getDeviceInfo()?.let { deviceInfo ->
                put("devicetype", deviceInfo.deviceType)
                put("w", deviceInfo.screenSize?.widthPixels ?: 0)
                put("h", deviceInfo.screenSize?.heightPixels ?: 0)
                put("ifa", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
                put("osv", GlossomAdsDevice.getOsVersion())
                put("connectiontype", deviceInfo.connectionType)
                put("os", GlossomAdsDevice.getOsName())
                put("geo", JSONObject().apply {
                    put("country", deviceInfo.country)
                })
                put("language", deviceInfo.language)
                put("make", GlossomAdsDevice.getMakerName())
                // With org.json, putting a null value removes the key, so a null userAgent leaves
                // ua out rather than writing null.
                put("ua", userAgent)
                // Writes 1 when limit-ad-tracking is on and 0 otherwise.
                put("dnt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
                put("model", GlossomAdsDevice.getModelName())
                put("carrier", deviceInfo.carrier)
                put("adf_tracking_id", FileUtil.getAdfTrackingId())
                put("disk_space", deviceInfo.diskspace)
            }
        }
    }

    /**
     * The id is written whenever appId is non-null, even if it is empty. Bundle, name and version
     * are written only when getAppInfo returns non-null.
     */
    private fun createAppInfo(appId: String?, alternateAppId: String?, bannerType: Int?, trackingIds: Map<String, String>?, networkMonitoring: Int): JSONObject {
        return JSONObject().apply {
            appId?.let { put("id", it) }
            AdfurikunSdk.getAppInfo()?.let { appInfo ->
                put("bundle", appInfo.packageName)
                put("name", appInfo.appName)
                put("ver", appInfo.appVersionName)
            }
            bannerType?.let { put("banner_type", it) }
            // Each entry becomes a {key, value} object in map iteration order; a null or empty map
            // leaves tracking_id out.
            if (!trackingIds.isNullOrEmpty()) {
                put("tracking_id", JSONArray().apply {
                    for ((key, value) in trackingIds) {
                        put(JSONObject().apply {
                            put("key", key)
                            put("value", value)
                        })
                    }
                })
            }
            // A blank alternate id is dropped, which is stricter than the null-only check on
            // appId.
            if (!alternateAppId.isNullOrBlank()) {
                put("alternate_id", alternateAppId)
            }
            // Always written, whatever the value.
            put("enable_network_monitoring", networkMonitoring)
            val platformEngineType = AdfurikunSdk.getPlatformEngineType()
            // The engine object appears only when the engine type is neither null nor blank.
            if (!platformEngineType.isNullOrBlank()) {
                put("engine", JSONObject().apply {
                    put("type", AdfurikunSdk.getPlatformEngineType())
                    put("version", AdfurikunSdk.getPlatformEngineVersion())
                })
            }
        }
    }

}
