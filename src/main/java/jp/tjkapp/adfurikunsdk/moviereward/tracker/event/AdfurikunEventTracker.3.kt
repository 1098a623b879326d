/*
 * Builds analytics event payloads for ad loading and playback and passes them to a sender, reading
 * per-app start times held in this single shared object. sendRtbInformationEvent reads the RTB
 * information event settings from the GetInfo and fills a JSONObject with error and network
 * fields. It wraps that object with createCommonInfo and createEventInfo, sends the result, and
 * passes the same JSON to AdfurikunEventNotification. The time-information helpers pick the one
 * AdInfo detail whose adNetworkKey matches and look up start times by that detail's appId in the
 * maps below. They then append key/value entries of elapsed seconds under "time_information", and
 * a missing map entry simply leaves that key out.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.app.ActivityManager
import android.content.Context
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunEventNotification
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.EventTimeUtils
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adfurikun event tracker
 */
internal object AdfurikunEventTracker {

    /**
     * Sends the finished RTB event to the URL from the event settings, together with the app id
     * and AdInfo's compression flag.
     */
    private val glossomAdsEventTracker = GlossomAdsEventTracker()
    private val glossomAdsFailedTracker = GlossomAdsFailedEventTracker()
    /**
     * Start time per app id that feeds the init_to_* keys and, after integer division by 1000, the
     * adf_instance_create_time field of RTB events.
     */
    private val initTimes = mutableMapOf<String, Long>()
    /**
     * Start time per app id behind the req_getinfo_* keys.
     */
    private val adLoadTimes = mutableMapOf<String, Long>()
    /**
     * Start time per app id behind the res_getinfo_* keys.
     */
    private val appImpressionTimes = mutableMapOf<String, Long>()
    /**
     * Start time per app id behind the req_token_* keys.
     */
    private val appInitTimes = mutableMapOf<String, Long>()
    /**
     * Start time per app id behind the res_token_* keys.
     */
    private val appFinishTimes = mutableMapOf<String, Long>()
    private val adnwErrorMap = mutableMapOf<String, Long>()
    /**
     * Start time per app id behind the req_refresh_* keys.
     */
    private val appRetryTimes = mutableMapOf<String, Long>()
    /**
     * Start time per app id behind the res_refresh_* keys.
     */
    private val appErrorTimes = mutableMapOf<String, Long>()
    private var lastEventTime: Long? = null

    /**
     * Start time per app id behind the load_to_* keys; being a LinkedHashMap it iterates in
     * insertion order, though the code here only does keyed lookups.
     */
    private val loadTimes: MutableMap<String, Long> = LinkedHashMap()
    private val pauseTimes = ArrayList<Long>()
    private val resumeTimes = ArrayList<Long>()
    /**
     * Start time per app id behind the internal_load_to_* keys.
     */
    private val internalLoadTimes: MutableMap<String, Long> = LinkedHashMap()

    /**
     * Set on the first successful lookup in addMemoryInfo and reused afterwards; it stays null
     * while no app context is available.
     */
    private var activityManager: ActivityManager? = null

    /**
     * RTBの情報を通知する
     * @param info 広告情報
     * @param informationType 通知情報の種類
     * @param errorInfo エラー情報
     * @param adnetworkKey アドネットワークキー
     * @param information 通知情報
     */
    fun sendRtbInformationEvent(
        info: GetInfo?,
        informationType: String,
        errorInfo: EventErrorInfo?,
        adnetworkKey: String,
        information: JSONArray,
    ) {
        // The whole build-and-send sits inside one try, so a failure at any step stops both the
        // send and the notification without reaching the caller.
        try {
            // 通知イベントオブジェクト取得
            val adInfo = info?.adInfo ?: return
            // Without an RTB_INFORMATION entry in adInfoEventMap there is no URL or type to send
            // with, so the method returns silently, just as it does for a null GetInfo or adInfo.
            // Past this point the event goes out only when isValid is 1 or isForceSendEvent is
            // anything other than false.
            val adInfoEvent = adInfo.adInfoEventMap?.get(AdInfoEvent.EventType.RTB_INFORMATION.key)
                ?: return

            // イベントが有効か確認
            if (adInfoEvent.isValid != 1 && info.isForceSendEvent == false) return

            // イベント送信
            val params = JSONObject()
            // With org.json, putting a null value removes the key, so when errorInfo is null
            // neither error_code nor error_message appears in the payload.
            params.put("error_code", errorInfo?.errorCode)
            params.put("error_message", errorInfo?.convertErrorMessage())
            params.put("adnetwork_key", adnetworkKey)
            params.put("information_type", informationType)
            params.put("information", information)
            // Uses the AdInfo banner kind when present and falls back to the GetInfo adType
            // otherwise.
            val bannerKind = info.adInfo?.bannerKind ?: info.adType
            // Missing infoId or chainId are passed as empty strings, and two arguments are passed
            // as null. The result may be null, in which case nothing is sent or notified.
            val eventInfo = createCommonInfo(
                info.appId,
                adInfo.alternate,
                info.sessionId,
                info.adInfo?.infoId ?: "",
                info.adInfo?.chainId ?: "",
                null,
                null,
                adInfo.serverTime,
                bannerKind,
                adInfoEvent.type,
                info.mUserAgent,
                info.trackingIdInfo,
                enableNetworkMonitoring = info.enableNetworkMonitoring,
            )
            // Stores the SDK init time for this app divided by 1000 with Long integer division,
            // e.g. 1234567 becomes 1234. With no stored time the value is null, and the key is
            // left out for the same reason as the error fields.
            params.put("adf_instance_create_time", initTimes[info.appId]?.let { it / 1000 })
            // Every params field is put before this call, and the eventInfo passed here is the
            // same object that is then sent and notified.
            createEventInfo(eventInfo, adInfoEvent.type, params, info)
            // Sending and notification happen together and only for a non-null eventInfo. The
            // notification carries the same JSON, serialized with toString.
            eventInfo?.let {
                glossomAdsEventTracker.sendEvent(
                    adInfoEvent.url,
                    it,
                    info.appId,
                    adInfo.eventBodyCompression,
                )
                // AdfurikunEventNotification に通知
                AdfurikunEventNotification.notify(
                    info.appId,
                    adInfoEvent.type,
                    it.toString(),
                )
            }
        } catch (e : Exception) {
            // Exceptions are logged under the "adfurikun" tag and not rethrown, so a failed RTB
            // event never reaches the caller.
            LogUtil.e("adfurikun", "")
        }
    }

    /**
     * メモリ情報をJSONArrayに追加する
     * @param array JSONArray
     */
    private fun addMemoryInfo(array: JSONArray) {
        // Memory details are best effort: any exception is swallowed, and entries appended before
        // it stay in the array.
        try {
            // The ActivityManager is fetched once from the SDK's app context. If that context is
            // null, the field stays null and the fetch is retried on the next call.
            if (activityManager == null) {
                AdfurikunSdk.appContext?.let {
                    // The safe cast yields null instead of throwing if the service is not an
                    // ActivityManager.
                    activityManager = it.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                }
            }
            // The lambda parameter shadows the field with the non-null instance, so the calls
            // below need no null checks.
            activityManager?.let { activityManager ->
                val memoryInfo = ActivityManager.MemoryInfo()
                // getMemoryInfo fills the fresh MemoryInfo in place, so its fields are only
                // meaningful after this call.
                activityManager.getMemoryInfo(memoryInfo)
                // Each memory entry is a key/value object whose value is converted to a string,
                // e.g. {"key":"low_memory","value":"false"}. totalMem and availMem are byte counts
                // reported by the platform.
                array.put(
                    JSONObject()
                        .put("key", "low_memory")
                        .put("value", memoryInfo.lowMemory.toString())
                )
                array.put(
                    JSONObject()
                        .put("key", "total_memory")
                        .put("value", memoryInfo.totalMem.toString())
                )
                array.put(
                    JSONObject()
                        .put("key", "avail_memory")
                        .put("value", memoryInfo.availMem.toString())
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Appends one {key, value} object whose value is a Double in seconds as computed by the time
     * helpers, e.g. key load_to_ready with 2.5 for a 2500 ms span.
     */
    private fun addTimeEntry(array: JSONArray, key: String, value: Double) {
        array.put(
            JSONObject()
                .put("key", key)
                .put("value", value),
        )
    }

    /**
     * Copies each custom parameter into a {key, value} object in the map's iteration order and
     * stores the array as custom_params; a null or empty map adds nothing.
     */
    private fun addCustomParams(params: JSONObject?, customParams: Map<String, String>?) {
        // isNullOrEmpty also lets the compiler treat customParams as non-null below.
        if (customParams.isNullOrEmpty()) return

        JSONArray()
            .apply {
                // For example, mapOf("a" to "1") produces [{"key":"a","value":"1"}].
                customParams.forEach { (key, value) ->
                    put(
                        JSONObject().apply {
                            put("key", key)
                            put("value", value)
                        },
                    )
                }
            }
            .apply {
                // When params is null the array is still built but then dropped.
                params?.put("custom_params", this)
            }
    }

    /**
     * 広告ロード失敗時に発行するタイム情報を取得する
     * @param params パラメータを格納するためのJSONObject
     * @param info 広告情報
     * @param adNetworkKey アドネットワークキー
     */
    private fun addLoadFailTimeInformation(
        params: JSONObject,
        info: AdInfo,
        adNetworkKey: String,
    ) {
        // 広告ネットワークを一意に決定する
        info.adInfoDetailArray?.singleOrNull { it.adNetworkKey == adNetworkKey }?.let { detail ->
            val timeInfo = JSONArray()

            // 広告SDK初期化からの時間
            initTimes[detail.appId]?.let { initTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "init_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        initTime,
                    ) / 1000.0,
                )
            }

            // getinfoリクエスト開始からの時間
            adLoadTimes[detail.appId]?.let { adLoadTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "req_getinfo_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        adLoadTime,
                    ) / 1000.0,
                )
            }

            // getinfoレスポンスからの時間
            appImpressionTimes[detail.appId]?.let { appImpressionTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "res_getinfo_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        appImpressionTime,
                    ) / 1000.0,
                )
            }

            // tokenリクエスト開始からの時間
            appInitTimes[detail.appId]?.let { appInitTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "req_token_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        appInitTime,
                    ) / 1000.0,
                )
            }

            // tokenレスポンスからの時間
            appFinishTimes[detail.appId]?.let { appFinishTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "res_token_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        appFinishTime,
                    ) / 1000.0,
                )
            }

            // refreshリクエスト開始からの時間
            appRetryTimes[detail.appId]?.let { appRetryTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "req_refresh_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        appRetryTime,
                    ) / 1000.0,
                )
            }

            // refreshレスポンスからの時間
            appErrorTimes[detail.appId]?.let { appErrorTimes ->
                addTimeEntry(
                    array = timeInfo,
                    key = "res_refresh_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        appErrorTimes,
                    ) / 1000.0,
                )
            }

            // loadからの時間
            loadTimes[detail.appId]?.let { loadTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "load_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        loadTime,
                    ) / 1000.0,
                )
            }

            // 内部loadからの時間
            internalLoadTimes[detail.appId]?.let { internalLoadTime ->
                addTimeEntry(
                    array = timeInfo,
                    key = "internal_load_to_loadfail",
                    value = EventTimeUtils.elapsedTime(
                        this,
                        AdInfoEvent.EventType.AD_LOAD_FAIL,
                        detail,
                        internalLoadTime,
                    ) / 1000.0,
                )
            }

            // lookupから失敗までにかかった時間
            addTimeEntry(
                array = timeInfo,
                key = "lookup_to_loadfail",
                value = (resolveEventTime(AdInfoEvent.EventType.AD_LOAD_FAIL, detail) - detail.startLookupTime) / 1000.0,
            )

            // time_information is set only when exactly one detail matches adNetworkKey; with none
            // or several, singleOrNull gives null and the key is never added. Entries follow a
            // fixed order: init, getinfo request and response, token request and response, refresh
            // request and response, load, internal load, then lookup. Each entry appears only when
            // its map holds a time for detail.appId, except lookup_to_loadfail, which is always
            // added. Every value is an elapsedTime result or a difference divided by 1000.0, e.g.
            // 2500 becomes 2.5.
            params.put("time_information", timeInfo)
        }
    }

    /**
     * タイム情報を取得する
     * @param params パラメータを格納するためのJSONObject
     * @param info 広告情報
     * @param adNetworkKey アドネットワークキー
     * @param adInfoEventName イベント名
     * @param errorInfo エラー情報
     */
    private fun addTimeInformation(
        params: JSONObject,
        info: AdInfo,
        adNetworkKey: String,
        adInfoEventName: AdInfoEvent.EventType,
        errorInfo: EventErrorInfo?,
    ) {
        // REWARDED and AD_CLICK get no time information, and AD_LOAD_FAIL is handled by
        // addLoadFailTimeInformation instead, so all three return before params is touched.
        if (adInfoEventName == AdInfoEvent.EventType.REWARDED ||
            adInfoEventName == AdInfoEvent.EventType.AD_CLICK ||
            adInfoEventName == AdInfoEvent.EventType.AD_LOAD_FAIL
        ) return

        // Filtering and then calling singleOrNull means exactly one detail must carry
        // adNetworkKey. Zero or several matches, or a null detail array, leave params without
        // time_information.
        info.adInfoDetailArray?.let { arrayList ->
            arrayList.filter { it.adNetworkKey == adNetworkKey }
                .singleOrNull()
                ?.let { detail ->
                    val timeInfo = JSONArray()

                    // ERROR reports only the expiry timing; every other event goes through the
                    // chain of start-time entries, whose key suffix comes from the event type.
                    when (adInfoEventName) {
                        // For an ERROR whose errorType is not "expired", timeInfo stays empty but
                        // is still stored, so time_information is an empty array rather than
                        // absent.
                        AdInfoEvent.EventType.ERROR -> {
                            // Expired error 再生時のみ ready から発生までの時間を計測する
                            if (errorInfo?.errorType == "expired") {
                                // The elapsed time is resolveEventTime for this event minus
                                // detail.startReadyTime, in seconds, e.g. 9000 minus 4000 gives
                                // 5.0.
                                addTimeEntry(
                                    array = timeInfo,
                                    key = "ready_to_expirederror",
                                    value = (resolveEventTime(adInfoEventName, detail) - detail.startReadyTime) / 1000.0,
                                )
                            }
                        }
                        else -> {
                            // 広告SDK初期化からの時間
                            initTimes[detail.appId]?.let { initTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            // This suffix mapping repeats for every map-based
                                            // entry below. AD_LOOKUP, AD_READY, VIDEO_IMPRESSION
                                            // and VIDEO_FINISH each get their own suffix, while
                                            // any other event type that reaches here, VIDEO_CLOSE
                                            // included, falls into the _close suffix. For
                                            // VIDEO_FINISH with an elapsedTime of 12000, the entry
                                            // is init_to_finish with 12.0.
                                            AdInfoEvent.EventType.AD_LOOKUP -> "init_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "init_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "init_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "init_to_finish"
                                            else -> "init_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, initTime) / 1000.0,
                                )
                            }

                            // getinfoリクエスト開始からの時間
                            adLoadTimes[detail.appId]?.let { adLoadTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_LOOKUP -> "req_getinfo_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "req_getinfo_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "req_getinfo_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "req_getinfo_to_finish"
                                            else -> "req_getinfo_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, adLoadTime) / 1000.0,
                                )
                            }

                            // getinfoレスポンスからの時間
                            appImpressionTimes[detail.appId]?.let { appImpressionTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_LOOKUP -> "res_getinfo_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "res_getinfo_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "res_getinfo_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "res_getinfo_to_finish"
                                            else -> "res_getinfo_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, appImpressionTime) / 1000.0,
                                )
                            }

                            // tokenリクエスト開始からの時間
                            appInitTimes[detail.appId]?.let { appInitTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_LOOKUP -> "req_token_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "req_token_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "req_token_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "req_token_to_finish"
                                            else -> "req_token_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, appInitTime) / 1000.0,
                                )
                            }

                            // tokenレスポンスからの時間
                            appFinishTimes[detail.appId]?.let { appFinishTimes ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            // The lambda parameter reuses the name appFinishTimes
                                            // and shadows the map inside this block; the value
                                            // passed on is the stored Long for this app id.
                                            AdInfoEvent.EventType.AD_LOOKUP -> "res_token_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "res_token_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "res_token_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "res_token_to_finish"
                                            else -> "res_token_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, appFinishTimes) / 1000.0,
                                )
                            }

                            // refreshリクエスト開始からの時間
                            appRetryTimes[detail.appId]?.let { appRetryTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_LOOKUP -> "req_refresh_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "req_refresh_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "req_refresh_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "req_refresh_to_finish"
                                            else -> "req_refresh_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, appRetryTime) / 1000.0,
                                )
                            }

                            // refreshレスポンスからの時間
                            appErrorTimes[detail.appId]?.let { appErrorTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_LOOKUP -> "res_refresh_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "res_refresh_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "res_refresh_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "res_refresh_to_finish"
                                            else -> "res_refresh_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, appErrorTime) / 1000.0,
                                )
                            }

                            // lookupからの時間 (closeはimpression後のlookupから)
                            if (adInfoEventName == AdInfoEvent.EventType.AD_READY ||
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_IMPRESSION ||
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_FINISH ||
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_CLOSE
                            ) {
                                // Lookup timing is skipped for AD_LOOKUP itself. For VIDEO_CLOSE
                                // the base is detail.impressionAfterLookupTime instead of
                                // startLookupTime, e.g. a resolved time of 20000 with a base of
                                // 18000 gives 2.0.
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_READY -> "lookup_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "lookup_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "lookup_to_finish"
                                            else -> "lookup_to_close"
                                        },
                                    value =
                                        (
                                            resolveEventTime(
                                                adInfoEventName,
                                                detail,
                                            ) - if (adInfoEventName == AdInfoEvent.EventType.VIDEO_CLOSE) {
                                                // The if expression forms the whole right operand of
                                                // the subtraction, and the parenthesized difference
                                                // is then divided by 1000.0.
                                                detail.impressionAfterLookupTime
                                            } else {
                                                detail.startLookupTime
                                            }
                                            ) / 1000.0,
                                )
                            }

                            // loadからの時間
                            loadTimes[detail.appId]?.let { loadTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            // Unlike the lookup entry above, load_to_* is also
                                            // emitted for AD_LOOKUP whenever a load time exists
                                            // for the app id.
                                            AdInfoEvent.EventType.AD_LOOKUP -> "load_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "load_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "load_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "load_to_finish"
                                            else -> "load_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, loadTime) / 1000.0,
                                )
                            }

                            // 内部loadからの時間
                            internalLoadTimes[detail.appId]?.let { internalLoadTime ->
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.AD_LOOKUP -> "internal_load_to_lookup"
                                            AdInfoEvent.EventType.AD_READY -> "internal_load_to_ready"
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "internal_load_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "internal_load_to_finish"
                                            else -> "internal_load_to_close"
                                        },
                                    value = EventTimeUtils.elapsedTime(this, adInfoEventName, detail, internalLoadTime) / 1000.0,
                                )
                            }

                            // render開始からimpressionまでの時間 (bannerKind 12, 14 以外)
                            if (info.bannerKind != 12 &&
                                info.bannerKind != 14 &&
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_IMPRESSION
                            ) {
                                // Added only for VIDEO_IMPRESSION and only when info.bannerKind is
                                // neither 12 nor 14; the value is measured from
                                // detail.startRenderTime.
                                addTimeEntry(
                                    array = timeInfo,
                                    key = "render_to_impression",
                                    value = (resolveEventTime(adInfoEventName, detail) - detail.startRenderTime) / 1000.0,
                                )
                            }

                            // ready発動してからきっかけの時間
                            if (adInfoEventName == AdInfoEvent.EventType.VIDEO_IMPRESSION ||
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_FINISH ||
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_CLOSE
                            ) {
                                // Ready-based timing applies to impression, finish and close, each
                                // measured from detail.startReadyTime.
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "ready_to_impression"
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "ready_to_finish"
                                            else -> "ready_to_close"
                                        },
                                    value = (resolveEventTime(adInfoEventName, detail) - detail.startReadyTime) / 1000.0,
                                )
                            }

                            // impression発動してからきっかけの時間
                            if (adInfoEventName == AdInfoEvent.EventType.VIDEO_FINISH ||
                                adInfoEventName == AdInfoEvent.EventType.VIDEO_CLOSE
                            ) {
                                // Measured from detail.startImpressionTime, for finish and close
                                // only.
                                addTimeEntry(
                                    array = timeInfo,
                                    key =
                                        when (adInfoEventName) {
                                            AdInfoEvent.EventType.VIDEO_FINISH -> "impression_to_finish"
                                            else -> "impression_to_close"
                                        },
                                    value = (resolveEventTime(adInfoEventName, detail) - detail.startImpressionTime) / 1000.0,
                                )
                            }

                            // finish発動してからきっかけの時間
                            if (adInfoEventName == AdInfoEvent.EventType.VIDEO_CLOSE) {
                                // Only VIDEO_CLOSE reports the time since detail.startFinishTime.
                                addTimeEntry(
                                    array = timeInfo,
                                    key = "finish_to_close",
                                    value = (resolveEventTime(adInfoEventName, detail) - detail.startFinishTime) / 1000.0,
                                )
                            }
                        }
                    }
                    // The array is stored even when nothing was added, e.g. for AD_LOOKUP when no
                    // map holds a time for detail.appId. put also replaces any time_information
                    // already in params.
                    params.put("time_information", timeInfo)
                }
        }
    }
}
