/*
 * Turns ad lifecycle calls into JSON event payloads, hands them to
 * glossomAdsEventTracker.sendEvent and echoes each sent payload to AdfurikunEventNotification.
 * Most ad events go through trySendEvent with the mediator and GetInfo. Launch events, severe
 * errors without ad info and retry reports build their own payload from createCommonInfo plus an
 * added-info object passed through createEventInfo. Shared maps keyed by app or ad id hold the
 * timestamps that the set methods write; sendRetryInfo and sendSevereError read initTimes when an
 * entry exists. sendRetryInfo can fall back to a mediator or GetInfo only after
 * setLatestSendEventInfo has stored one.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import java.nio.charset.Charset
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent.EventType
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunEventNotification
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.Util
import org.json.JSONArray
import org.json.JSONObject

// Builds and sends event payloads (launch, load and video events, RTB and refresh events,
// retries and severe errors) and records times, levels and lifecycle state.
object AdfurikunEventTracker {

    private const val INFO_ID_BLANK = ""

    private const val INFO_KEY_VALUE = "value"

    private const val ADF_INSTANCE_CREATE_TIME = "adf_instance_create_time"

    /**
     * Creation times in milliseconds, keyed by the ad network key joined to the ad id and written
     * by setAdnetworkAdapterCreateTime. Insertion order is kept, and a repeated key overwrites its
     * time but keeps its first position.
     */
    @JvmField
    val adLoadTimes: LinkedHashMap<String, Long> = LinkedHashMap()

    /**
     * Forwards a prebuilt body unchanged, and only when both url and body are non-blank. The
     * JSONObject construction only checks that body parses: malformed JSON throws, is caught, and
     * nothing is sent or notified.
     */
    fun sendPlayedPointInfo(appId: String, url: String, body: String, compression: Int) {
        try {

            if (body.isNotBlank() && url.isNotBlank()) {
                JSONObject(body)
                glossomAdsEventTracker.sendEvent(url, body, appId, compression)
                AdfurikunEventNotification.notify(appId, EventType.INFO.key, body)
            }
        } catch (_: Exception) {

        }
    }

    fun sendLaunchedEvent(appIds: List<String>, adfUserId: String?) {
        // Each app id is handled on its own. return@forEach skips only that app when its launch
        // event is disabled or no URL is found, and the loop goes on with the rest.
        appIds.forEach { appId ->
            if (false == FileUtil.isLaunchEventValid(appId)) {
                return@forEach
            }

            val eventType = EventType.LAUNCH
            val eventUrl = FileUtil.getLaunchEventUrl(appId).let {
                // A blank stored URL falls back to the default from ApiAccessUtil; if that is
                // blank too, the app is skipped below.
                if (it.isBlank()) ApiAccessUtil.getLaunchEventUrl() else it
            }
            if (eventUrl.isBlank()) {
                return@forEach
            }
            val addInfo = JSONObject()
            // The user_id entry uses adfUserId when it is non-blank and otherwise the stored
            // tracking id, so null, empty and whitespace-only ids all fall back.
            addInfo.put("information",
                JSONArray().put(JSONObject()
                    .put("key", "user_id")
                    .put(INFO_KEY_VALUE, adfUserId?.takeIf { it.isNotBlank() } ?:
                    FileUtil.getAdfTrackingId())))
            val eventInfo = createCommonInfo(
                appId, null, null, null, null, null, null, null, null,
                eventType.key, null, null
            )
            createEventInfo(eventInfo, eventType.key, addInfo, null)
            // Only a non-null result from createCommonInfo is sent, and the notification gets the
            // same JSON as text.
            eventInfo?.let {
                glossomAdsEventTracker.sendEvent(eventUrl, it, appId)
                AdfurikunEventNotification.notify(appId, eventType.key, it.toString())
            }
        }
    }

    /**
     * Sends the UMP allow and deny lists only while trackingEnabled is false and an activity is
     * current. The flag is set after sending, so later calls do nothing while it stays true.
     * Without an activity nothing is sent and the flag stays false, so a later call can try again.
     */
    fun sendPurposeConsentEvent(movieMediator: BaseMediatorCommon) {
        if (false == trackingEnabled &&
            null != AdfurikunSdk.getCurrentActivity()) {

            val addInfo = JSONArray()
            val allowList = AdfurikunMovieOptions.getUMPAllowListStr()
            val denyList = AdfurikunMovieOptions.getUMPDenyListStr()
            addInfo.put(JSONObject().put("key", "UMP_AllowList").put(INFO_KEY_VALUE, allowList))
            addInfo.put(JSONObject().put("key", "UMP_DenyList").put(INFO_KEY_VALUE, denyList))

            sendInfo(movieMediator, "google_ump", addInfo)
            trackingEnabled = true
        }
    }

    /**
     * The fetch_token and win_api senders share one shape: a result boolean and the latency as a
     * string (250 becomes "250"). The step name and network key go to sendRtbInformationEvent.
     */
    fun sendRTBInfoFetchTokenSuccess(info: GetInfo?, adNetworkKey: String, tokenLatency: Long) {
        val addInfo = JSONArray()
        addInfo.put(JSONObject().put("key", "result").put(INFO_KEY_VALUE, true))
        addInfo.put(JSONObject().put("key", "latency").put(INFO_KEY_VALUE, tokenLatency.toString()))

        sendRtbInformationEvent(info, "fetch_token", null, adNetworkKey, addInfo)
    }

    /**
     * The failure variant adds errorInfo; the success variant passes null.
     */
    fun sendRTBInfoFetchTokenFail(
        info: GetInfo?,
        adNetworkKey: String,
        tokenLatency: Long,
        errorInfo: EventErrorInfo?
    ) {
        val addInfo = JSONArray()
        addInfo.put(JSONObject().put("key", "result").put(INFO_KEY_VALUE, false))
        addInfo.put(JSONObject().put("key", "latency").put(INFO_KEY_VALUE, tokenLatency.toString()))

        sendRtbInformationEvent(info, "fetch_token", errorInfo, adNetworkKey, addInfo)
    }

    fun sendRTBInfoWinApiSuccess(info: GetInfo?, adNetworkKey: String, tokenLatency: Long) {
        val addInfo = JSONArray()
        addInfo.put(JSONObject().put("key", "result").put(INFO_KEY_VALUE, true))
        addInfo.put(JSONObject().put("key", "latency").put(INFO_KEY_VALUE, tokenLatency.toString()))

        sendRtbInformationEvent(info, "win_api", null, adNetworkKey, addInfo)
    }

    fun sendRTBInfoWinApiFail(
        info: GetInfo?,
        adNetworkKey: String,
        tokenLatency: Long,
        errorInfo: EventErrorInfo?
    ) {
        val addInfo = JSONArray()
        addInfo.put(JSONObject().put("key", "result").put(INFO_KEY_VALUE, false))
        addInfo.put(JSONObject().put("key", "latency").put(INFO_KEY_VALUE, tokenLatency.toString()))

        sendRtbInformationEvent(info, "win_api", errorInfo, adNetworkKey, addInfo)
    }

    /**
     * Expiry sends no key/value pairs, only the step name and the network key.
     */
    fun sendRTBInfoExpired(info: GetInfo?, adNetworkKey: String) {
        sendRtbInformationEvent(info, "rtb_ad_expired", null, adNetworkKey, null)
    }

    /**
     * The creative id is converted by createCretiveIdInfo and passed as extra information,
     * together with the caller's error details.
     */
    fun sendVideoError(
        mediator: BaseMediatorCommon?,
        adId: String?,
        errorInfo: EventErrorInfo?,
        info: GetInfo?,
        adUnitId: String?,
        creativeId: String?
    ) {
        trySendEvent(
            mediator, info, adId, adUnitId, 0, 0, 0, errorInfo, null,
            EventType.ERROR, null, createCretiveIdInfo(creativeId)
        )
    }

    /**
     * Uses a fixed "no_contents" error and no ad unit id.
     */
    fun sendNoContents(mediator: BaseMediatorCommon?, adId: String?, info: GetInfo?) {
        trySendEvent(
            mediator, info, adId, null, 0, 0, 0,
            EventErrorInfo("no_contents"), null, EventType.ERROR
        )
    }

    /**
     * Passes the caller's infoArray by name as extra information under a fixed "suspend_adnetwork"
     * error, with no GetInfo.
     */
    fun sendSuspendAdNetworkError(
        mediator: BaseMediatorCommon?,
        infoArray: JSONArray,
        adId: String?
    ) {
        trySendEvent(
            mediator, null, adId, null, 0, 0, 0,
            EventErrorInfo("suspend_adnetwork"), null, EventType.ERROR, infoArray = infoArray
        )
    }

    fun sendLoadError(
        mediator: BaseMediatorCommon?,
        adId: String?,
        errorInfo: EventErrorInfo?,
        info: GetInfo?,
        adUnitId: String?
    ) {
        trySendEvent(
            mediator, info, adId, adUnitId,
            0, 0, 0, errorInfo, null, EventType.AD_LOAD_FAIL
        )
    }

    /**
     * The GetInfo comes from the first source that gives one: the mediator of the movie stored
     * under adId in AdfurikunSdk.mMovieMap, then the mediator saved by setLatestSendEventInfo,
     * then the GetInfo saved with it.
     */
    fun sendRetryInfo(adId: String?, url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean) {
        // Any failure while building or sending the report is caught and dropped, so the caller
        // never sees it.
        try {
            val info = (AdfurikunSdk.mMovieMap[adId])?.let { it.mMediater?.mGetInfo }
                ?: mediator?.mGetInfo
                ?: currentGetInfo

            info?.adInfo?.let { adInfo ->
                val eventType = adInfo.adInfoEventMap[EventType.INFO.key]
                // && binds tighter than ||. The check therefore needs an INFO event entry plus
                // either a valid entry with retry sending on and the level allowing
                // "event_send_error", or a GetInfo that forces sending. Forcing skips those three
                // checks but not the entry lookup.
                if (null != eventType &&
                    (1 == eventType.isValid() &&
                            1 == adInfo.adInfoConfig.sendRetryInfo &&
                            Util.isSendEventLevel(
                                "event_send_error",
                                adInfo.eventLevel
                            ) ||
                            info.isForceSendEvent)
                ) {

                    // A timeout wins over the code. A 503 response reports "code:503", while a
                    // timeout reports "timeout" whatever responseCode holds.
                    val text = if (isTimeout) "timeout" else "code:$responseCode"
                    val addInfo = JSONObject()
                    addInfo.put("information_type", "event_send_error")
                    val details = JSONArray()
                    details.put(JSONObject().put("key", "url").put(INFO_KEY_VALUE, url ?: ""))
                    details.put(JSONObject().put("key", "retry_times").put(INFO_KEY_VALUE, retryCount.toString()))
                    details.put(JSONObject().put("key", "reason").put(INFO_KEY_VALUE, text))
                    addInfo.put("information", details)

                    // The banner kind is preferred; the ad type is used only when bannerKind is
                    // null.
                    val kind = info.adInfo?.bannerKind ?: info.adType
                    val eventInfo = createCommonInfo(
                        info.appId,
                        adInfo.alternate,
                        info.sessionId,
                        info.adInfo?.infoId ?: INFO_ID_BLANK,
                        info.adInfo?.chainId ?: INFO_ID_BLANK,
                        null,
                        null,
                        adInfo.serverTime,
                        kind,
                        eventType.type,
                        info.mUserAgent,
                        info.trackingIdInfo,
                        enableNetworkMonitoring = info.enableNetworkMonitoring
                    )

                    // The creation time is stored in milliseconds and sent in whole seconds, so
                    // 5,432 ms becomes 5. Apps with no recorded time get no such field.
                    initTimes[info.appId]?.let {
                        addInfo.put(ADF_INSTANCE_CREATE_TIME, it / 1000)
                    }

                    createEventInfo(eventInfo, eventType.type, addInfo, info)
                    eventInfo?.let {
                        glossomAdsEventTracker.sendEvent(
                            eventType.url,
                            it.toString(), info.appId,
                            adInfo.eventBodyCompression
                        )
                        AdfurikunEventNotification.notify(info.appId, eventType.type, it.toString())
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Location data and the converted creative id go with the impression. sendVideoFinish below
     * follows the same shape.
     */
    fun sendVideoImpression(
        mediator: BaseMediatorCommon?,
        adId: String?,
        locationData: Map<String, String>?,
        info: GetInfo?,
        adUnitId: String?,
        creativeId: String?
    ) {
        trySendEvent(
            mediator, info, adId, adUnitId,
            0, 0, 0, null, locationData,
            EventType.VIDEO_IMPRESSION, null, createCretiveIdInfo(creativeId)
        )
    }

    fun sendVideoFinish(
        mediator: BaseMediatorCommon?,
        adId: String?,
        locationData: Map<String, String>?,
        info: GetInfo?,
        adUnitId: String?,
        creativeId: String?
    ) {
        trySendEvent(
            mediator, info, adId, adUnitId,
            0, 0, 0, null, locationData,
            EventType.VIDEO_FINISH, null, createCretiveIdInfo(creativeId)
        )
    }

    /**
     * Also forwards isRewarded, which may be null, to trySendEvent.
     */
    fun sendVideoClose(
        mediator: BaseMediatorCommon?,
        adId: String?,
        locationData: Map<String, String>?,
        info: GetInfo?,
        adUnitId: String?,
        isRewarded: Boolean?,
        creativeId: String?
    ) {
        trySendEvent(
            mediator, info, adId, adUnitId, 0, 0, 0,
            null, locationData, EventType.VIDEO_CLOSE,
            isRewarded, createCretiveIdInfo(creativeId)
        )
    }

    /**
     * Unlike the other senders, it returns trySendEvent's result to the caller.
     */
    fun sendRewarded(
        mediator: BaseMediatorCommon?,
        adId: String?,
        locationData: Map<String, String>?,
        info: GetInfo?,
        adUnitId: String?,
        isRewarded: Boolean
    ): Boolean {
        return trySendEvent(
            mediator, info, adId, adUnitId, 0, 0, 0,
            null, locationData, EventType.REWARDED, isRewarded
        )
    }

    fun sendRefresh(
        mediator: BaseMediatorCommon?,
        acceptableReason: HashSet<BaseMediatorCommon.RefreshReason>,
        refreshInfo: List<BaseMediatorCommon.RefreshReason>,
        info: GetInfo?
    ) {
        trySendEvent(
            mediator, info, null, null, 0, 0,
            0, null, null, EventType.REFRESH,
            null, JSONArray().apply {
                // Reasons are sent as sets of enum ordinals, so order and duplicates are dropped.
                // A refreshInfo list holding one reason twice and another once yields two
                // ordinals.
                put(JSONObject().put("key", "acceptable_reason")
                    .put(INFO_KEY_VALUE, acceptableReason.mapTo(HashSet()) { it.ordinal }))
                put(JSONObject().put("key", "refresh_info")
                    .put(INFO_KEY_VALUE, refreshInfo.mapTo(HashSet()) { it.ordinal }))
            }
        )
    }

    fun sendSevereError(
        mediator: BaseMediatorCommon?,
        appId: String?,
        info: GetInfo?,
        mediationName: String?,
        adoptedAdNetwork: String?,
        infoArray: JSONArray?
    ) {
        val kind = EventType.SEVERE
        // The app id is placed in the error details. Its code and message fill the direct payload
        // below, and the same object goes to trySendEvent on the other path.
        val errorInfo = EventErrorInfo(adId = appId)

        // Ad info from the mediator's GetInfo is preferred over the info argument. The direct path
        // below runs only when both are missing.
        val adInfo = mediator?.mGetInfo?.adInfo ?: run {
            info?.adInfo
        }
        // Without ad info the event goes straight to the severe event URL
        if (null == adInfo) {
            val eventType = EventType.SEVERE.key
            // mediationName is used as the app id for the validity check, the URL lookup, the
            // init-time lookup and the notification; a null name becomes "null_app_id".
            val targetAppId = mediationName ?: "null_app_id"
            // Proceeds unless the check returns exactly false.
            if (FileUtil.isSevereEventValid(targetAppId) != false) {
                // As with launch events, a blank stored URL falls back to ApiAccessUtil's default,
                // and nothing is sent if both are blank.
                var eventUrl = FileUtil.getSevereEventUrl(targetAppId).let {
                    if (it.isBlank()) ApiAccessUtil.getSevereEventUrl() else it
                }
                if (eventUrl.isNotBlank()) {
                    val eventInfo = createCommonInfo(
                        mediationName, null, null, null, null, null, null, null, null,
                        eventType, null, null
                    )
                    val addInfo = JSONObject()
                    adoptedAdNetwork?.let {
                        addInfo.put("adnetwork_key", it)
                    }
                    var addMemoryInfo = false
                    // A given infoArray is passed to addMemoryInfo itself, so the caller's array
                    // is changed, and it then becomes the information list. With a null infoArray,
                    // a fresh array passed through addMemoryInfo is used instead.
                    infoArray?.let {
                        addMemoryInfo(it)
                        addInfo.put("information", infoArray) ?: run {
                            addMemoryInfo = true
                        }
                    } ?: run {
                        addMemoryInfo = true
                    }
                    if (addMemoryInfo) {
                        val info = JSONArray()
                        addMemoryInfo(info)
                        addInfo.put("information", info)
                    }
                    addInfo.put("error_code", errorInfo.errorCode)
                    addInfo.put("error_message", errorInfo.convertErrorMessage())

                    initTimes[targetAppId]?.let {
                        addInfo.put(ADF_INSTANCE_CREATE_TIME, it / 1000)
                    }

                    createEventInfo(eventInfo, eventType, addInfo)
                    eventInfo?.let {
                        glossomAdsEventTracker.sendEvent(eventUrl, it, targetAppId)
                        AdfurikunEventNotification.notify(targetAppId, eventType, it.toString())
                    }
                }
            }
        } else {
            // With ad info present, the common path sends the SEVERE event with the error details
            // built above.
            trySendEvent(
                mediator, info, null, null,
                0, 0, 0, errorInfo,
                null, kind
            )
        }
    }

    fun setCurrentEventLevel(currentEventLevel: Int) {
        this.currentEventLevel = currentEventLevel
    }

    /**
     * Synchronized so that concurrent failures append to failInfoList one at a time. The message
     * is msg when non-blank, else the exception's message, else empty. It is cut to 2048 bytes of
     * UTF-8 and stamped with the time in whole seconds as an Int.
     */
    @Synchronized
    fun setGetInfoFailInfo(code: Int, msg: String?, e: Exception?) {
        try {
            val nowSec = (System.currentTimeMillis() / 1000).toInt()

            val errorMessage = if (msg == null || msg.isBlank()) {
                e?.message ?: INFO_ID_BLANK
            } else {
                msg
            }
            val charset = Charset.forName("UTF-8")
            val cutErrorMessage = Util.cutMaxStringFromBytesSize(errorMessage, charset, 2048)
            val failInfo = GetInfo.FailInfo(nowSec, code, cutErrorMessage)
            failInfoList.add(failInfo)
        } catch (_: Exception) {
        }
    }

    /**
     * A null app id is ignored, and a later call replaces the earlier time. sendRetryInfo and
     * sendSevereError read this map.
     */
    fun setInitTime(appId: String?) {
        appId?.let {
            initTimes[it] = System.currentTimeMillis()
        }
    }

    /**
     * Same rule as setInitTime, but for the app impression map.
     */
    fun setRequestGetinfoTime(appId: String?) {
        appId?.let {
            appImpressionTimes[it] = System.currentTimeMillis()
        }
    }

    fun setRequestInfoRefreshTime(appId: String?) {
        appId?.let {
            appRetryTimes[it] = System.currentTimeMillis()
        }
    }

    /**
     * The key is a plain concatenation, so "nw" and "ad1" give "nwad1". A call with either part
     * null records nothing.
     */
    fun setAdnetworkAdapterCreateTime(adnetworkKey: String?, adId: String?) {
        if (null != adnetworkKey && null != adId) {
            val key = adnetworkKey + adId
            adLoadTimes[key] = System.currentTimeMillis()
        }
    }

    /**
     * A null key or value is ignored, and a later value for the same key replaces the earlier one.
     */
    fun setLifecycleState(key: String?, value: String?) {
        if (null != key && null != value) {
            eventParams[key] = value
        }
    }

    /**
     * Saved for sendRetryInfo, which uses them when adId has no movie in AdfurikunSdk.mMovieMap.
     */
    fun setLatestSendEventInfo(common: BaseMediatorCommon?, info: GetInfo?) {
        mediator = common
        currentGetInfo = info
    }

    /**
     * Every pause appends a new entry, and lastEventTime is set to the same instant.
     */
    fun setPauseTime() {
        val currentTime = System.currentTimeMillis()
        pauseTimes.add(currentTime)
        lastEventTime = currentTime
    }

    /**
     * Kept apart from loadTimes below; both ignore a null ad id and overwrite the earlier time for
     * the same id.
     */
    fun setInternalLoadTime(adId: String?) {
        if (adId != null) {
            internalLoadTimes[adId] = System.currentTimeMillis()
        }
    }

    fun setLoadTime(adId: String?) {
        if (adId != null) {
            loadTimes[adId] = System.currentTimeMillis()
        }
    }

}
