/*
 * Builds the JSON payload for one SDK tracking event, choosing its fields by event type.
 * Per-app-ID timestamp maps held on this singleton are subtracted pairwise and divided by 1000.0
 * to make "time_information" entries, and each entry is added only when both of its stamps exist.
 * Every call also appends shared context to the caller's info array: current activity, lifecycle
 * state, pause and resume records, memory and, for APP_INIT, consent flags, last fullscreen
 * playback times and per-network details. The pause and resume lists are emptied on each call, so
 * each record travels with the next event built.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent.EventType
import jp.tjkapp.adfurikunsdk.moviereward.AdLogger
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.Util
import org.json.JSONArray
import org.json.JSONObject

// イベントの送信を担う
object AdfurikunEventTracker {

    /**
     * createSendEventExtInfo reads its mediatorCommon parameter, not this property.
     */
    var mediator: BaseMediatorCommon? = null

    val glossomAdsEventTracker = GlossomAdsEventTracker()

    val glossomAdsFailedTracker = GlossomAdsFailedEventTracker()

    /** アプリID別のSDK初期化時間のMap */
    private val initTimes = LinkedHashMap<String, Long>()
    private val appTimes = LinkedHashMap<String, Long>()
    /** アプリID別のLoad要求時間のMap */
    private val loadTimes = mutableMapOf<String, Long>()
    /** アプリID別の内部Load要求時間のMap */
    private val adLoadTimes = mutableMapOf<String, Long>()
    /** アプリID別のGetInfo要求時間のMap */
    private val appImpressionTimes = LinkedHashMap<String, Long>()
    /** アプリID別のGetInfo応答時間のMap */
    private val appInitTimes = LinkedHashMap<String, Long>()
    /** アプリID別のトークン要求時間のMap */
    private val appFinishTimes = LinkedHashMap<String, Long>()
    /** アプリID別のトークン応答時間のMap */
    private val adnwErrorMap = LinkedHashMap<String, Long>()
    /** アプリID別のリフレッシュ要求時間のMap */
    private val appRetryTimes = LinkedHashMap<String, Long>()
    /** アプリID別のリフレッシュ応答時間のMap */
    private val appErrorTimes = LinkedHashMap<String, Long>()

    /** 一時停止時間のリスト */
    private val pauseTimes = ArrayList<String>()
    /** 再開時間のリスト */
    private val resumeTimes = ArrayList<String>()
    /** 一時停止から再開までの時間のリスト */
    private val failedEvents = ArrayList<String>()

    private var lastEventTime: Long? = null

    /** アプリID別のライフサイクル状態 */
    private val eventParams = LinkedHashMap<String, String>()

    /**
     * Returns a new event object and also appends key/value objects to the caller's info array as
     * a side effect, so the same array must not be reused across events unless the caller wants
     * entries to pile up. Maps with no entry for appId, or with only one stamp of a pair, make
     * that interval silently absent.
     */
    fun createSendEventExtInfo(
        mediatorCommon: BaseMediatorCommon?,
        countRequestGetInfo: Int,
        adnwKey: String,
        retryCount: Int,
        tryTime: Long,
        nofillFrom: Long,
        errorInfo: EventErrorInfo?,
        eventType: EventType,
        isRewarded: Boolean?,
        appId: String,
        adInfo: AdInfo,
        info: JSONArray
    ): JSONObject {

        // A new event object is built on each call, so fields from earlier events never carry
        // over; only the info array and the shared pause and resume lists are touched outside it.
        val event = JSONObject()

        // Cases missing from this when, and the ones with empty bodies, still reach the shared
        // info and memory steps after it.
        when(eventType) {

            // アプリ初期化
            EventType.APP_INIT -> {
                // Network keys are attached for APP_INIT and AD_LOAD, but not for the token or
                // request events.
                event.put("adnetwork_keys", createAdnwInitAdNetworkKeys(adInfo))

                // 時間情報
                val timeInfo = JSONArray()
                // Example: an init stamp of 1000 and a getinfo request stamp of 3500 give
                // init_to_req_getinfo = (3500 - 1000) / 1000.0 = 2.5.
                if (initTimes[appId] != null && appImpressionTimes[appId] != null) {
                    val time = (appImpressionTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_req_getinfo", time)
                }
                if (initTimes[appId] != null && appInitTimes[appId] != null) {
                    val time = (appInitTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_res_getinfo", time)
                }
                // The getinfo request is subtracted from the getinfo response, so this entry is
                // the getinfo round trip on its own.
                if (appImpressionTimes[appId] != null && appInitTimes[appId] != null) {
                    val time = (appInitTimes[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_res_getinfo", time)
                }
                // Put even when empty, so APP_INIT always has a possibly empty "time_information"
                // array.
                event.put("time_information", timeInfo)
            }
            // トークン取得完了
            EventType.ADNW_TOKEN -> {
                // 時間情報
                val timeInfo = JSONArray()
                // Reports the three getinfo-phase stamps (init, getinfo request, getinfo response)
                // each against the four token and refresh stamps, then each later-minus-earlier
                // pair among those four: 12 + 6 = 18 possible entries.
                if (initTimes[appId] != null && appFinishTimes[appId] != null) {
                    val time = (appFinishTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_req_token", time)
                }
                if (initTimes[appId] != null && adnwErrorMap[appId] != null) {
                    val time = (adnwErrorMap[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_res_token", time)
                }
                if (initTimes[appId] != null && appRetryTimes[appId] != null) {
                    val time = (appRetryTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_req_refresh", time)
                }
                if (initTimes[appId] != null && appErrorTimes[appId] != null) {
                    val time = (appErrorTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_res_refresh", time)
                }

                if (appImpressionTimes[appId] != null && appFinishTimes[appId] != null) {
                    val time = (appFinishTimes[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_req_token", time)
                }
                if (appImpressionTimes[appId] != null && adnwErrorMap[appId] != null) {
                    val time = (adnwErrorMap[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_res_token", time)
                }
                if (appImpressionTimes[appId] != null && appRetryTimes[appId] != null) {
                    val time = (appRetryTimes[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_req_refresh", time)
                }
                if (appImpressionTimes[appId] != null && appErrorTimes[appId] != null) {
                    val time = (appErrorTimes[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_res_refresh", time)
                }

                if (appInitTimes[appId] != null && appFinishTimes[appId] != null) {
                    val time = (appFinishTimes[appId]!! - appInitTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_getinfo_to_req_token", time)
                }
                if (appInitTimes[appId] != null && adnwErrorMap[appId] != null) {
                    val time = (adnwErrorMap[appId]!! - appInitTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_getinfo_to_res_token", time)
                }
                if (appInitTimes[appId] != null && appRetryTimes[appId] != null) {
                    val time = (appRetryTimes[appId]!! - appInitTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_getinfo_to_req_refresh", time)
                }
                if (appInitTimes[appId] != null && appErrorTimes[appId] != null) {
                    val time = (appErrorTimes[appId]!! - appInitTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_getinfo_to_res_refresh", time)
                }

                // From here on both stamps are token or refresh stamps; the later stage is always
                // the one subtracted from.
                if (appFinishTimes[appId] != null && adnwErrorMap[appId] != null) {
                    val time = (adnwErrorMap[appId]!! - appFinishTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_token_to_res_token", time)
                }
                if (appFinishTimes[appId] != null && appRetryTimes[appId] != null) {
                    val time = (appRetryTimes[appId]!! - appFinishTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_token_to_req_refresh", time)
                }
                if (appFinishTimes[appId] != null && appErrorTimes[appId] != null) {
                    val time = (appErrorTimes[appId]!! - appFinishTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_token_to_res_refresh", time)
                }

                if (adnwErrorMap[appId] != null && appRetryTimes[appId] != null) {
                    val time = (appRetryTimes[appId]!! - adnwErrorMap[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_token_to_req_refresh", time)
                }
                if (adnwErrorMap[appId] != null && appErrorTimes[appId] != null) {
                    val time = (appErrorTimes[appId]!! - adnwErrorMap[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_token_to_res_refresh", time)
                }

                if (appRetryTimes[appId] != null && appErrorTimes[appId] != null) {
                    val time = (appErrorTimes[appId]!! - appRetryTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_refresh_to_res_refresh", time)
                }
                // As with APP_INIT, the array is always put, even if no pair was complete.
                event.put("time_information", timeInfo)
            }

            // Measures the public load stamp and the internal load stamp each against the seven
            // earlier stamps, plus the load-to-internal-load gap: 7 + 7 + 1 = 15 possible entries.
            EventType.AD_LOAD -> {
                event.put("adnetwork_keys", createAdnwInitAdNetworkKeys(adInfo))

                val timeInfo = JSONArray()
                if (initTimes[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_load", time)
                }
                if (appImpressionTimes[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_load", time)
                }
                if (appInitTimes[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - appInitTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_getinfo_to_load", time)
                }
                if (appFinishTimes[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - appFinishTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_token_to_load", time)
                }
                if (adnwErrorMap[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - adnwErrorMap[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_token_to_load", time)
                }
                if (appRetryTimes[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - appRetryTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_refresh_to_load", time)
                }
                if (appErrorTimes[appId] != null && loadTimes[appId] != null) {
                    val time = (loadTimes[appId]!! - appErrorTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_refresh_to_load", time)
                }

                // Same seven predecessors as above, but measured to adLoadTimes rather than
                // loadTimes.
                if (initTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - initTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "init_to_internal_load", time)
                }
                if (appImpressionTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - appImpressionTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_getinfo_to_internal_load", time)
                }
                if (appInitTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - appInitTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_getinfo_to_internal_load", time)
                }
                if (appFinishTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - appFinishTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_token_to_internal_load", time)
                }
                if (adnwErrorMap[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - adnwErrorMap[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_token_to_internal_load", time)
                }
                if (appRetryTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - appRetryTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "req_refresh_to_internal_load", time)
                }
                if (appErrorTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - appErrorTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "res_refresh_to_internal_load", time)
                }

                // Example: load at 5000 and internal load at 5200 give load_to_internal_load =
                // 0.2.
                if (loadTimes[appId] != null && adLoadTimes[appId] != null) {
                    val time = (adLoadTimes[appId]!! - loadTimes[appId]!!) / 1000.0
                    putTimeInfo(timeInfo, "load_to_internal_load", time)
                }
                event.put("time_information", timeInfo)

            }

            // 広告取得開始
            EventType.AD_REQUEST -> {
                // Request events pass null error info to addTimeInformation, because no error can
                // be attached at this stage.
                addAdNetworkTiming(event, adInfo, adnwKey, eventType)

                // 時間情報
                addTimeInformation(event, adInfo, adnwKey, eventType, null)
            }
            // 広告取得完了
            EventType.AD_RESPONSE -> {
                addAdNetworkTiming(event, adInfo, adnwKey, eventType)

                // A retry count of 0 is left out, but try_time is always written for AD_RESPONSE.
                if (retryCount > 0) {
                    event.put("retry_count", retryCount)
                }
                event.put("try_time", tryTime)
    
                // 時間情報
                addTimeInformation(event, adInfo, adnwKey, eventType, null)
            }
            // 広告在庫なし
            EventType.AD_NOFILL,
            // 広告表示開始
            EventType.VIDEO_IMPRESSION,
            // 再生完了
            EventType.VIDEO_FINISH,
            // 広告終了
            EventType.VIDEO_CLOSE,
            // エラー
            EventType.ERROR,
            // 広告ロード失敗
            EventType.AD_LOAD_FAIL,
            // 広告クリック
            EventType.AD_CLICK,
            // 報酬付与
            EventType.REWARDED,

            EventType.SUCCESSFUL_TRANSMISSION,
            EventType.SEVERE -> {

                // In this shared branch, AD_NOFILL, SUCCESSFUL_TRANSMISSION and SEVERE skip the
                // per-network timing helpers; every other case listed gets them, with errorInfo
                // passed through.
                if (EventType.VIDEO_IMPRESSION == eventType ||
                    EventType.VIDEO_FINISH == eventType ||
                    EventType.VIDEO_CLOSE == eventType ||
                    EventType.ERROR == eventType ||
                    EventType.AD_LOAD_FAIL == eventType ||
                    EventType.AD_CLICK == eventType ||
                    EventType.REWARDED == eventType) {

                    addAdNetworkTiming(event, adInfo, adnwKey, eventType)

                    // 時間情報
                    addTimeInformation(event, adInfo, adnwKey, eventType, errorInfo)
                }
                // AD_LOAD_FAIL also matched the condition above, so it carries both the general
                // time information and these load-failure timings.
                if (EventType.AD_LOAD_FAIL == eventType) {
                    // 時間情報
                    addLoadFailTimeInformation(event, adInfo, adnwKey)
                }

                // With no mediator, neither sdk_version nor the queue fields are written.
                mediatorCommon?.let { mediator ->
                    // 広告再生開始時のみ
                    if (EventType.VIDEO_IMPRESSION == eventType) {
                        // singleOrNull yields null when no worker or more than one worker has this
                        // key, and in both cases sdk_version is left out.
                        mediator.mWorkerList?.singleOrNull { it.adNetworkKey == adnwKey }?.let {
                            event.put("sdk_version", it.adNetworkVersion)
                        }
                    }
                    // The lists are read into locals once, so the queue split below uses one view
                    // of each, even if the mediator's properties are reassigned meanwhile.
                    val workerList = mediator.mWorkerList
                    val playableList = mediator.mPlayableList
                    val prepare_queue_ = mutableListOf<String>()
                    val ready_queue_ = mutableListOf<String>()
                    // Slot 0 holds the prepare queue and slot 1 the ready queue; both stay null if
                    // the loop throws.
                    val data = arrayOfNulls<JSONArray>(2)
                    try {
                        // Example: workers A, B and C with playable list [B] give prepare_queue
                        // [A, C] and ready_queue [B]. A null worker list gives an empty prepare
                        // queue.
                        for (worker in workerList ?: listOf()) {
                            val adnetworkKey = worker.adNetworkKey

                            // 再生Queueにあるか調べる
                            if ((playableList ?: listOf()).any { adnetworkKey == it.adNetworkKey }) {
                                // あったので処理なし
                            } else {
                                // Worker keys are added once per worker, so a key shared by two
                                // workers appears twice.
                                prepare_queue_.add(adnetworkKey)
                            }
                        }
                        playableList?.forEach { playable -> ready_queue_.add(playable.adNetworkKey) }
                        data[0] = JSONArray(prepare_queue_)
                        data[1] = JSONArray(ready_queue_)
                    } catch(e: Exception) {}
                    
                    // If an exception left these slots null, org.json's put with a null value
                    // removes the key, so neither queue field is written.
                    event.put("prepare_queue", data[0])
                    event.put("ready_queue", data[1])
                }

                // Exactly one of these branches applies: nofill origin, error details, or the
                // reward result. Other event types add nothing here.
                if (EventType.AD_NOFILL == eventType) {
                    event.put("nofill_from", nofillFrom)
                } else if (EventType.ERROR == eventType || EventType.AD_LOAD_FAIL == eventType ||
                    EventType.SEVERE == eventType) {
                    // Without errorInfo, an error event carries no error fields at all.
                    if (errorInfo != null) {
                        // A negative code such as -1 is treated as absent and not sent.
                        if (errorInfo.errorCode > -1) {
                            event.put("error_code", errorInfo.errorCode)
                        }
                        // SEVERE events carry the code and message but never error_type.
                        if (EventType.SEVERE != eventType) {
                            event.put("error_type", errorInfo.errorType)
                        }

                        var errorMessage = errorInfo.convertErrorMessage()
                        // Only load failures get a substitute message when the converted message
                        // is blank; ERROR and SEVERE keep the blank string.
                        if (EventType.AD_LOAD_FAIL == eventType && errorMessage.isBlank()) {
                            errorMessage = "OUT_OF_STOCK"
                        }
                        event.put("error_message", errorMessage)
                    }
                } else if (EventType.REWARDED == eventType) {
                    if (isRewarded != null) {
                        // Sent as the string "true" or "false", not as a JSON boolean.
                        event.put("result", isRewarded.toString())
                    }
                }
            }

            // VIDEO_REWARD adds no event-specific fields; only the shared info and memory entries
            // follow.
            EventType.VIDEO_REWARD -> { }

            // アドネットワークのレンダリング表示完了
            EventType.ADNW_RENDER -> {
                // Timing for the render event is keyed by the matching detail's own appId, not the
                // appId argument, and the whole block is skipped unless exactly one detail has
                // this network key.
                addAdNetworkTiming(event, adInfo, adnwKey, eventType)

                // 時間情報
                adInfo.adInfoDetailArray.singleOrNull { it.adNetworkKey == adnwKey }?.let { adInfoDetail ->
                    val timeInfo = JSONArray()
                    if (initTimes[adInfoDetail.appId] != null) {
                        // Each interval is added only if the detail's app has that stamp; the
                        // elapsed value comes from AdLogger and is divided by 1000.0 like the
                        // others.
                        putTimeInfo(timeInfo, "init_to_render", AdLogger.getElapsedTime(this, eventType, adInfoDetail, initTimes[adInfoDetail.appId]!!) / 1000.0)
                    }
                    if (appImpressionTimes[adInfoDetail.appId] != null) {
                        putTimeInfo(timeInfo, "req_getinfo_to_render", AdLogger.getElapsedTime(this, eventType, adInfoDetail, appImpressionTimes[adInfoDetail.appId]!!) / 1000.0)
                    }
                    if (appInitTimes[adInfoDetail.appId] != null) {
                        putTimeInfo(timeInfo, "res_getinfo_to_render", AdLogger.getElapsedTime(this, eventType, adInfoDetail, appInitTimes[adInfoDetail.appId]!!) / 1000.0)
                    }
                    if (loadTimes[adInfoDetail.appId] != null) {
                        putTimeInfo(timeInfo, "load_to_render", AdLogger.getElapsedTime(this, eventType, adInfoDetail, loadTimes[adInfoDetail.appId]!!) / 1000.0)
                    }
                    if (adLoadTimes[adInfoDetail.appId] != null) {
                        putTimeInfo(timeInfo, "internal_load_to_render", AdLogger.getElapsedTime(this, eventType, adInfoDetail, adLoadTimes[adInfoDetail.appId]!!) / 1000.0)
                    }
                    // These two entries are always written once a detail matches, measured from
                    // the detail's own lookup and ready start stamps.
                    putTimeInfo(timeInfo, "lookup_to_render", (getEventTime(eventType, adInfoDetail) - adInfoDetail.startLookupTime) / 1000.0)
                    putTimeInfo(timeInfo, "ready_to_render", (getEventTime(eventType, adInfoDetail) - adInfoDetail.startReadyTime) / 1000.0)
                    event.put("time_information", timeInfo)
                }
            }

            else -> {
                // The event body stays empty here, but the shared info entries below are still
                // appended.
                LogUtil.e("adfurikun", "AdfurikunEventTracker - eventType unknown")
            }
        }
        // If there is no current activity the value is null, and org.json drops the "value" key,
        // leaving an entry with only "key".
        info.put(JSONObject().put("key", "current_activity").put("value", AdfurikunSdk.currentActivity?.javaClass?.name))
        eventParams[appId]?.let {
            info.put(JSONObject().put("key", "lifecycle_state").put("value", it))
        }

        // is_rewarded goes into info only for VIDEO_CLOSE; REWARDED reports its flag as "result"
        // on the event instead.
        if (isRewarded != null) {
            if (EventType.VIDEO_CLOSE == eventType) {
                info.put(JSONObject().put("key", "is_rewarded").put("value", isRewarded.toString()))
            }
        }
        // Each list is joined as "[a, b, ...]" by toString and cut to its first 300 characters, so
        // long histories are truncated, not split.
        if (pauseTimes.count() > 0) {
            val sub = pauseTimes.toString()
            info.put(JSONObject().put("key", "pause_time").put("value", sub.take(300)))
        }
        if (resumeTimes.count() > 0) {
            val sub = resumeTimes.toString()
            info.put(JSONObject().put("key", "resume_time").put("value", sub.take(300)))
        }
        if (failedEvents.count() > 0) {
            val sub = failedEvents.toString()
            info.put(JSONObject().put("key", "pause_to_resume_time").put("value", sub.take(300)))
        }
        // Cleared on every call, whatever the event type, so each pause or resume record is
        // reported with exactly one event, the next one built.
        pauseTimes.clear()
        resumeTimes.clear()
        failedEvents.clear()

        // The remaining context (modes, privacy flags, last playback times, getinfo mode and
        // per-network details) is attached only to APP_INIT.
        if (EventType.APP_INIT == eventType) {
            info.put(JSONObject().put("key", "load_mode").put("value", adInfo.loadMode.toString()))
            info.put(JSONObject().put("key", "delivery_weight_mode").put("value", adInfo.deliveryWeightMode.value.toString()))
            // Each privacy flag is sent only when set; a null flag adds no entry rather than
            // "false".
            AdfurikunMovieOptions.hasUserConsent?.let {
                info.put(JSONObject().put("key", "GDPR").put("value", it.toString()))
            }
            AdfurikunMovieOptions.effectiveIsChildDirected?.let {
                info.put(JSONObject().put("key", "COPPA").put("value", it.toString()))
            }
            AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let {
                info.put(JSONObject().put("key", "google_family_policy").put("value", it.toString()))
            }
            AdfurikunMovieOptions.effectiveUserIsMinor?.let {
                info.put(JSONObject().put("key", "user_is_minor").put("value", it.toString()))
            }
            // test_mode is sent only when true; it is never sent as "false".
            if (AdfurikunSdk.isAdNetworkTestMode()) {
                info.put(JSONObject().put("key", "test_mode").put("value", "true"))
            }

            // The stored fullscreen playback record is reported and then cleared, so it appears on
            // one APP_INIT event only.
            FileUtil.getFullscreenAdTimeInfo(appId)?.let { fullscreenAdTimeInfo ->
                // 最後に再生した広告ネットワークのキー
                info.put(JSONObject().put("key", "last_played_adnetwork_key").put("value", fullscreenAdTimeInfo.adnetworkKey))

                // 最終の広告表示時間
                fullscreenAdTimeInfo.playStartTime?.let {
                    // Date.time is in milliseconds, so dividing by 1000 gives whole seconds,
                    // truncated; each stored time is sent only if it was recorded.
                    info.put(JSONObject().put("key", "last_impression_time").put("value", (it.time / 1000).toString()))
                }

                // 最終の広告視聴完了時間
                fullscreenAdTimeInfo.finishTime?.let {
                    info.put(JSONObject().put("key", "last_finish_time").put("value", (it.time / 1000).toString()))
                }

                // 最終の広告終了時間
                fullscreenAdTimeInfo.closeTime?.let {
                    info.put(JSONObject().put("key", "last_close_time").put("value", (it.time / 1000).toString()))
                }

                // 最終の広告再生エラー発生時間
                fullscreenAdTimeInfo.playFailTime?.let {
                    info.put(JSONObject().put("key", "last_play_error_time").put("value", (it.time / 1000).toString()))
                }

                FileUtil.clearFullscreenAdStatusTime(appId)
            }
            // Applies only when the mediator has getinfo data and its adType is 12.
            mediatorCommon?.mGetInfo?.let { getInfo ->
                if (getInfo.adType == 12) {
                    val useInfoApi = adInfo.useInfoApi
                    // Any useInfoApi value other than 1 is reported as "false".
                    info.put(JSONObject().put("key", "use_info_api").put("value", if (useInfoApi == 1) {
                        "true"
                    } else {
                        "false"
                    }))
                    // reason is added only when the info API is in use, getinfo came from
                    // "network_getinfo", and the reason is not blank.
                    if (useInfoApi == 1 &&
                        getInfo.methodGetInfo == "network_getinfo" && getInfo.useInfoApiReason.isNotBlank()) {
                        info.put(JSONObject().put("key", "reason").put("value", getInfo.useInfoApiReason))
                        if (getInfo.useInfoApiReason == "fallback") {
                            // Formatted with the device's default locale and time zone, so the
                            // same stored time reads differently across devices.
                            info.put(JSONObject().put("key", "fallback_date")
                                .put("value", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    .format(Date(FileUtil.getInfoApiFallbackTime(getInfo.appId)))))
                        }
                    }
                }
            }

            // Sets, so a network key hitting the same problem more than once is reported once in
            // the joined message.
            val errorNotFoundSdks = mutableSetOf<String>()
            val errorNotFoundAdapters = mutableSetOf<String>()
            val errorZeroWeightKeys = mutableSetOf<String>()

            // Weighted details are processed in key order; zero-weight details follow in their
            // stored order, feeding the same info array and error sets.
            adInfo.adInfoDetailArray.sortedBy { it.adNetworkKey }.forEach { detail ->
                addAdNetworkInfo(countRequestGetInfo, info, detail, errorNotFoundSdks, errorNotFoundAdapters, errorZeroWeightKeys)
            }
            adInfo.noWeightAdInfoDetailArray.forEach { detail ->
                addAdNetworkInfo(countRequestGetInfo, info, detail, errorNotFoundSdks, errorNotFoundAdapters, errorZeroWeightKeys)
            }

            // The sets are never null here, so these checks only test for emptiness; each
            // non-empty set sends one error. Example: keys A and B give "Not Found A,B SDK".
            if (!errorNotFoundSdks.isNullOrEmpty()) {
                sendAdnwError(mediatorCommon, "Not Found " + errorNotFoundSdks.joinToString(",") + " SDK")
            }
            if (!errorNotFoundAdapters.isNullOrEmpty()) {
                sendAdnwError(mediatorCommon, "Not Found " + errorNotFoundAdapters.joinToString(",") + " Adapter File")
            }
            if(!errorZeroWeightKeys.isNullOrEmpty()) {
                // The region's country code is appended in brackets, so the zero-weight message
                // tells which region saw the zero weights.
                sendAdnwError(mediatorCommon, errorZeroWeightKeys.joinToString(",") + " Weight is 0.[${Util.getCountryCodeFromRegion()}]")
            }
        }

        // Memory info is added for every event type, after all event-specific entries.
        addMemoryInfo(info)

        // Guards against attaching an empty array; "information" is put only when info holds at
        // least one entry.
        if (info.length() > 0) {
            event.put("information", info)
        }

        if (initTimes[appId] != null) {
            // Integer division truncates to whole units. Example: 12345 becomes 12.
            event.put("adf_instance_create_time", initTimes[appId]!! / 1000)
        }

        return event
    }
}
