/*
 * Builds the JSON records used for SDK event tracking. The companion object holds state shared by
 * every instance: two tracker objects, timing maps keyed by ad network or by app and ad IDs, a
 * failed-event list and event parameters. createCommonInfo builds the shared part of a record:
 * IDs, SDK and server times, and nested app, device and SDK objects. createEventInfo then attaches
 * an "event" object to that record. addAdNetworkTiming tags a record with the matching network's
 * user_ad_id and stamps per-event start times on that network's detail.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdfurikunEventTracker {

    companion object {
        internal var lastEventTime: Long? = null

        internal val glossomAdsEventTracker = GlossomAdsEventTracker()
        internal val glossomAdsFailedTracker = GlossomAdsFailedEventTracker()

        /**
         * Holds times in milliseconds, keyed by a nullable ad network key; createCommonInfo reads
         * it only for APP_INIT events.
         */
        internal val initTimes: MutableMap<String?, Long> = mutableMapOf()
        /**
         * Keys are appId and userAdId joined together, so a lookup only matches entries stored
         * under the same joined string.
         */
        internal val adLoadTimes: MutableMap<String, Long> = mutableMapOf()
        internal val appImpressionTimes: MutableMap<String, Long> = mutableMapOf()
        internal val failedEvents: MutableList<Any> = mutableListOf()

        internal val eventParams: MutableMap<String, Any> = mutableMapOf()

        // 一致するアドネットワークのuser_ad_idを付与し、イベント種別ごとの開始時刻を記録する
        private fun addAdNetworkTiming(
            json: JSONObject,
            adInfo: AdInfo,
            adNetworkKey: String?,
            eventType: AdInfoEvent.EventType?
        ) {
            // A null key returns early, so neither user_ad_id nor adnetwork_key is added.
            if (adNetworkKey == null) {
                return
            }

            if (!GlossomAdsUtils.isEmptyCollection(adInfo.adInfoDetailArray)) {
                for (adInfoDetail: AdInfoDetail in adInfo.adInfoDetailArray) {
                    // Only the first detail whose key matches is used, because the break below
                    // stops the loop.
                    if (adNetworkKey == adInfoDetail.adNetworkKey) {
                        json.put("user_ad_id", adInfoDetail.userAdId)

                        when (eventType) {
                            AdInfoEvent.EventType.AD_LOOKUP -> {
                                adInfoDetail.startLookupTime = System.currentTimeMillis()
                                // For example, appId "a1" and userAdId "u9" give the key "a1u9".
                                val adLoadKey = adInfoDetail.appId + adInfoDetail.userAdId
                                val adLoadTime = adLoadTimes[adLoadKey]
                                if (adLoadTime != null) {
                                    // Integer division turns milliseconds into whole seconds, so
                                    // 12345 ms is sent as 12.
                                    json.put("adapter_create_time", adLoadTime.toLong() / 1000)
                                }

                            }
                            AdInfoEvent.EventType.AD_READY -> {
                                adInfoDetail.startReadyTime = System.currentTimeMillis()
                            }
                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> {
                                adInfoDetail.startImpressionTime = System.currentTimeMillis()
                            }
                            AdInfoEvent.EventType.VIDEO_FINISH -> {
                                adInfoDetail.startFinishTime = System.currentTimeMillis()
                            }
                            AdInfoEvent.EventType.RENDER -> {
                                adInfoDetail.startRenderTime = System.currentTimeMillis()
                            }
                            else -> {
                            }
                        }
                        break
                    }
                }
            }
            // The key is added even when no detail matched or the detail array is empty.
            json.put("adnetwork_key", adNetworkKey)
        }
    }

    /**
     * イベントトラッキングクリア
     */
    fun clearEventData() {
        // Resets both the normal tracker and the failed-event tracker.
        glossomAdsEventTracker.clearEventData()
        glossomAdsFailedTracker.clearEventData()
    }

    /**
     * 共通部分を生成
     */
    fun createCommonInfo(
        adNetworkKey: String?,
        appId: String?,
        sessionId: String?,
        infoId: String?,
        chainId: String?,
        loadId: String?,
        lookupId: String?,
        serverTime: Long?,
        appVersionCode: Int?,
        eventType: String,
        deviceId: String?,
        appExtras: Map<String, String>?,
        sdkTime: Long?,
        appFlags: Int
    ): JSONObject? {
        // Any JSONException is caught and null is returned, so callers must handle a missing
        // record.
        return try {
            val common = JSONObject()
            // レコードのシーケンスID
            common.put("id", UUID.randomUUID().toString())

            // Each optional ID is written only when it is non-null.
            if (sessionId != null) {
                common.put("session_id", sessionId)
            }

            if (infoId != null) {
                common.put("info_id", infoId)
            }

            if (chainId != null) {
                common.put("chain_id", chainId)
            }

            // loadイベントとreadyイベントはload_idも送る
            if (eventType == AdInfoEvent.EventType.AD_LOAD.key
                || eventType == AdInfoEvent.EventType.AD_LOOKUP.key
                || eventType == AdInfoEvent.EventType.AD_READY.key
                || eventType == AdInfoEvent.EventType.AD_LOAD_FAIL.key
                || eventType == AdInfoEvent.EventType.ERROR.key
                || eventType == AdInfoEvent.EventType.RENDER.key
                || eventType == AdInfoEvent.EventType.VIDEO_IMPRESSION.key
                || eventType == AdInfoEvent.EventType.VIDEO_FINISH.key
                || eventType == AdInfoEvent.EventType.VIDEO_CLOSE.key
            ) {
                // load_id is sent only for the event types listed above; other types, such as
                // APP_INIT, leave it out even when a loadId is given.
                if (loadId != null) {
                    common.put("load_id", loadId)
                }
            }

            // A blank lookup ID is treated the same as a missing one.
            if (lookupId != null && !lookupId.isBlank()) {
                common.put("lookup_id", lookupId)
            }

            // APP_INIT uses the stored init time for this network; if there is no entry, both
            // sdk_time fields are left out.
            if (eventType == AdInfoEvent.EventType.APP_INIT.key) {
                initTimes[adNetworkKey]?.let {
                    common.put("sdk_time", it.toLong() / 1000)
                    common.put("sdk_time_ms", it)
                }
            } else {
                // A null or non-positive sdkTime falls back to the current clock, while sdkTime
                // 5500 gives sdk_time 5 and sdk_time_ms 5500.
                val nowTimeMs = if (sdkTime != null && sdkTime > 0) sdkTime else System.currentTimeMillis()
                common.put("sdk_time", nowTimeMs / 1000)
                common.put("sdk_time_ms", nowTimeMs)
            }
            if (serverTime != null) {
                common.put("server_time", serverTime)
            }

            // App
            common.put("app", createAppInfo(adNetworkKey, appId, appVersionCode, appExtras, appFlags))

            // 端末
            common.put("device", createDeviceInfo(deviceId))

            // SDK
            common.put("sdk", createSdkInfo())

            common
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun createCretiveIdInfo(creativeId: String?): JSONArray {
        val creativeIdInfo = JSONArray()
        // A null or blank ID gives an empty array, never null.
        if (creativeId != null && !creativeId.isBlank()) {
            val creativeIdJson = JSONObject()
            // Each entry is a key/value pair object, here with the key "creative_id".
            creativeIdJson.put("key", "creative_id").put("value", creativeId)
            creativeIdInfo.put(creativeIdJson)
        }

        return creativeIdInfo
    }

    /**
     * イベント情報を生成
     */
    fun createEventInfo(
        json: JSONObject?,
        eventType: String,
        extInfo: JSONObject,
        getInfo: GetInfo?
    ) {
        val event = JSONObject()
        // イベント種別
        event.put("type", eventType)

        // Adds method_getinfo to the caller's extInfo object, which changes that object.
        getInfo?.let {
            extInfo.put("method_getinfo", it.methodGetInfo)
        }
        // An empty extInfo is left out, so "ext" appears only when it has content.
        if (extInfo.length() > 0) {
            event.put("ext", extInfo)
        }

        // When json is null, the event object is built but never attached.
        json?.put("event", event)
    }
}
