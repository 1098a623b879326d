/*
 * Turns SDK lifecycle moments such as app init, lookup, ready, fill, click, render, load, no-fill
 * and various errors into JSON tracking events and hands them to a GlossomAdsEventTracker for
 * delivery. Many of the public send methods are thin wrappers around trySendEvent. It takes the ad
 * info from the mediator's GetInfo, or else from the GetInfo passed in, and looks up the event
 * config by type key. It then checks validity and event level, or a force flag, builds a common
 * JSON object plus event-specific info, posts it to the event's URL and notifies
 * AdfurikunEventNotification. sendDebugLog and sendInfoUiHierarchy repeat those steps inline with
 * their own payloads, while crash logs, stored ad network states and queued getinfo failures take
 * separate paths. All state lives in this one object and is shared by every caller.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.app.ActivityManager
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunCrashReportHandler
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunEventNotification
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.Util
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object there is one instance per process, so every field below is shared by all
 * callers; only sendGetInfoFailInfo takes the object's lock.
 */
object AdfurikunEventTracker {
    private val glossomAdsEventTracker: GlossomAdsEventTracker =
            GlossomAdsEventTracker()

    /**
     * Keyed by app id, as read in sendInfoUiHierarchy; values are milliseconds and are divided by
     * 1000 before sending.
     */
    private val instanceCreateTimes = LinkedHashMap<String?, Long>()
    private val appImpressionTimes = LinkedHashMap<String?, Long>()
    private val appInitTimes = LinkedHashMap<String?, Long>()
    private val initTimes = LinkedHashMap<String?, Long>()
    private val appErrorTimes = LinkedHashMap<String?, Long>()
    private val adnwErrorMap = LinkedHashMap<String?, MutableList<String?>>()

    private var mediator: BaseMediatorCommon? = null
    /**
     * Exposes the private mediator read-only, so code outside this object can read it but not
     * replace it.
     */
    val mLatestMediator: BaseMediatorCommon?
        get() = mediator

    /**
     * Assigned by sendDiscardedEvent just before it asks the Glossom tracker to send discarded
     * events, so the field is already updated when that call runs.
     */
    private var currentGetInfo: GetInfo? = null

    private var activityManager: ActivityManager? = null

    private var latestTime: Long? = null

    private val failedEvents = ArrayList<Any?>()
    /**
     * Pending getinfo failures; sendGetInfoFailInfo drains this list completely each time it runs.
     */
    private val failInfoList = ArrayList<GetInfo.FailInfo>()

    /**
     * Readable anywhere but assignable only inside this object.
     */
    var currentEventLevel: Int = 0
        private set

    /**
     * No GetInfo is passed, so the ad info must come from common.mGetInfo; with a null common or a
     * null mGetInfo nothing is sent. The error type is "adnetwork_sdk" with error code 200.
     */
    fun sendAdnetworkSdkError(common: BaseMediatorCommon?, message: String?) {
        trySendEvent(common, null, null, null, 0, 0L, 0L, EventErrorInfo("adnetwork_sdk", errorMessage = message, errorCode = 200), null, AdInfoEvent.EventType.ERROR)
    }

    /**
     * Builds and sends an event of the given type when it is enabled for the current ad info.
     * Returns true once sending has been started.
     */
    fun trySendEvent(
            common: BaseMediatorCommon?,
            info: GetInfo?,
            adnetworkKey: String?,
            loadId: String?,
            adType: Int,
            readyTime: Long,
            errorMillisecond: Long,
            errorInfo: EventErrorInfo?,
            customParams: Map<String, String>?,
            eventType: AdInfoEvent.EventType,
            result: Boolean? = null,
            creativeIds: JSONArray? = null
    ): Boolean {
        // Runs before any check, so the latest mediator and info are recorded even when no event
        // ends up being sent.
        setLatestSendEventInfo(common, info)
        // The mediator's GetInfo takes priority; the info argument is used only when common or its
        // mGetInfo is null.
        val mGetInfo = common?.mGetInfo ?: info
        var isSent = false
        if (mGetInfo != null) {
            val adInfo = mGetInfo.adInfo
            if (adInfo != null) {
                try {
                    // With no config for this type key, control leaves the try block and the
                    // method returns false.
                    val event = adInfo.adInfoEventMap[eventType.key]
                    if (event != null) {
                        // only error events carry an error type for the level check
                        val errorType = (if (eventType == AdInfoEvent.EventType.ERROR) errorInfo?.errorType else null) ?: ""
                        // && binds tighter than ||, so the force flag alone is enough. For
                        // example, isValid 0 with isForceSendEvent true still sends, while isValid
                        // 1 with a failing level check and no force does not.
                        if (event.isValid == 1 && Util.isSendEventLevel(errorType, adInfo.eventLevel) || mGetInfo.isForceSendEvent) {
                            val extInfo = createSendEventExtInfo(common, mGetInfo.adType, adnetworkKey, adType, readyTime, errorMillisecond,
                                    errorInfo, eventType, result, mGetInfo.appId, adInfo, creativeIds)
                            // Falls back to the request's adType when the ad info has no banner
                            // kind.
                            val bannerKind = mGetInfo.adInfo?.bannerKind ?: mGetInfo.adType
                            // Network monitoring is reported only for APP_INIT; every other event
                            // type sends 0.
                            val networkMonitoring = if (AdInfoEvent.EventType.APP_INIT == eventType) mGetInfo.enableNetworkMonitoring else 0
                            // Two load ids are passed: the one stored on the GetInfo and the
                            // caller's loadId argument.
                            val commonInfo = createCommonInfo(
                                    mGetInfo.appId,
                                    adInfo.alternate,
                                    mGetInfo.sessionId,
                                    mGetInfo.adInfo?.infoId ?: "",
                                    mGetInfo.adInfo?.chainId ?: "",
                                    mGetInfo.loadId,
                                    loadId,
                                    adInfo.serverTime,
                                    bannerKind,
                                    event.type,
                                    mGetInfo.mUserAgent,
                                    mGetInfo.trackingIdInfo,
                                    enableNetworkMonitoring = networkMonitoring
                            )
                            // Event info and custom params are attached to commonInfo before the
                            // null check below, so both calls receive it even when it is null.
                            createEventInfo(commonInfo, event.type, extInfo, mGetInfo)
                            addCustomParams(commonInfo, customParams)
                            if (commonInfo != null) {
                                // isSent is set before sendEvent, so if sendEvent or notify
                                // throws, the exception is caught and the final return still
                                // yields true.
                                isSent = true
                                glossomAdsEventTracker.sendEvent(event.url, commonInfo, mGetInfo.appId, adInfo.eventBodyCompression)
                                AdfurikunEventNotification.notify(mGetInfo.appId, event.type, commonInfo.toString())
                            }
                        }
                        // Once a config exists, the method returns here whether or not the event
                        // was enabled; disabled events return false.
                        return isSent
                    }
                } catch (e: Exception) {
                    LogUtil.e("adfurikun", "")
                }
            }
        }
        return isSent
    }

    /**
     * Sends the crash log held by the crash report handler.
     **/
    fun sendCrashLog() {
        try {
            val urlStr = AdfurikunCrashReportHandler.getCrashLogEventUrl()
            val date = AdfurikunCrashReportHandler.getCrashDate()
            val text = AdfurikunCrashReportHandler.getCrashInfo()
            // All three crash values must be non-blank, otherwise nothing is sent.
            if (urlStr.isNullOrBlank() || date.isNullOrBlank() || text.isNullOrBlank()) {
                return
            }

            // Built with every field null, so the crash event carries no app, session or ad
            // context.
            val common = createCommonInfo(null, null, null, null, null, null, null, null, null)

            val info = JSONObject()
            info.put("crash_date", date)
            info.put("crash_info", text)

            createEventInfo(common, "CRASH", info)
            if (common != null) {
                // Uses the two-argument sendEvent, so no app id or body compression setting is
                // passed.
                glossomAdsEventTracker.sendEvent(urlStr, common)
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", e)
        }
    }

    fun sendApplicationLog(
            common: BaseMediatorCommon?,
            info: GetInfo?,
            log: JSONArray,
            sessionId: String?,
            serverTime: Long?
    ): Boolean {
        // Records the latest mediator and info first, then delegates to the three-argument
        // overload.
        setLatestSendEventInfo(common, info)
        return sendApplicationLog(log, sessionId, serverTime)
    }

    fun sendAdapterInformationEvent(
            common: BaseMediatorCommon?,
            new: List<String>,
            old: List<String>,
            added: List<String>,
            deleted: List<String>
    ) {
        // The four lists are sent as key/value entries in this fixed order: new, old, created,
        // deleted.
        val addInfo = JSONArray()
        addInfo.put(JSONObject().put("key", "new_adnw_keys").put("value", new))
        addInfo.put(JSONObject().put("key", "old_adnw_keys").put("value", old))
        addInfo.put(JSONObject().put("key", "create_adnw_keys").put("value", added))
        addInfo.put(JSONObject().put("key", "delete_adnw_keys").put("value", deleted))

        // Goes out as info type "check_adnw_after_getinfo" through sendInfo, which also records
        // the mediator as latest.
        sendInfo(common, "check_adnw_after_getinfo", addInfo)
    }

    /**
     * Reports the ad network states stored for the app ("key#state#time") as severe errors,
     * then removes them.
     */
    fun sendAdnwCriticalError(appId: String?) {
        if (appId != null) {
            try {
                val adnwStates = FileUtil.getAdnwStates(appId)
                if (adnwStates != null) {
                    for (state in adnwStates) {
                        // Entries must split into exactly three parts. For example,
                        // "net1#show#123" yields adnwKey "net1", errorType "show_error" and time
                        // "123". Entries in any other shape, or whose state equals NOTHING, are
                        // skipped.
                        val parts = state.split("#")
                        if (parts.size == 3 && parts[1] != FileUtil.AdnwState.NOTHING.value) {
                            val adnwKey = parts[0]
                            val errorType = parts[1] + "_error"
                            val time = parts[2]
                            // The session id is read again for each qualifying entry and sent with
                            // the exception time.
                            val sessionId = FileUtil.getSessionId(appId)
                            val errorInfo = JSONArray()
                            errorInfo.put(JSONObject().put("key", "exception_session_id").put("value", sessionId))
                            errorInfo.put(JSONObject().put("key", "exception_time").put("value", time))
                            sendSevereError(errorType = errorType, appId = appId, adnetworkKey = adnwKey, errorInfo = errorInfo)
                        }
                    }
                }
                // Stored states are removed after the loop even when no entry qualified; if an
                // exception is thrown earlier, removal is skipped and the exception is ignored.
                FileUtil.removeAdnwState(appId)
            } catch (e: Exception) {
            }
        }
    }

    fun sendAppInit(common: BaseMediatorCommon?, info: GetInfo?) {
        // With no error info or custom params, this event passes only through the validity check,
        // the empty-string level check or the force flag.
        trySendEvent(common, info, null, null, 0, 0L, 0L, null, null, AdInfoEvent.EventType.APP_INIT)
    }

    fun sendAdLookup(common: BaseMediatorCommon?, areaId: String?, info: GetInfo?, loadId: String?) {
        trySendEvent(common, info, areaId, loadId, 0, 0L, 0L, null, null, AdInfoEvent.EventType.AD_LOOKUP)
    }

    /**
     * readyTime and adType go into their own slots of trySendEvent and from there into the extra
     * event info.
     */
    fun sendAdReady(common: BaseMediatorCommon?, areaId: String?, adType: Int, readyTime: Long, info: GetInfo?, loadId: String?) {
        trySendEvent(common, info, areaId, loadId, adType, readyTime, 0L, null, null, AdInfoEvent.EventType.AD_READY)
    }

    fun sendAdFill(common: BaseMediatorCommon?, info: GetInfo?) {
        trySendEvent(common, info, null, null, 0, 0L, 0L, null, null, AdInfoEvent.EventType.AD_FILL)
    }

    fun sendAdClick(common: BaseMediatorCommon?, areaId: String?, customParams: Map<String, String>?, info: GetInfo?) {
        trySendEvent(common, info, areaId, null, 0, 0L, 0L, null, customParams, AdInfoEvent.EventType.AD_CLICK)
    }

    fun sendAdRender(
            common: BaseMediatorCommon?,
            loadId: String?,
            info: GetInfo?,
            creativeIds: String?
    ) {
        // The creative id string is converted by createCretiveIdInfo and passed as trySendEvent's
        // final creativeIds argument.
        val c = createCretiveIdInfo(creativeIds)
        trySendEvent(common, info, null, loadId, 0, 0L, 0L, null, null, AdInfoEvent.EventType.RENDER, null, c)
    }

    fun sendAdLoad(common: BaseMediatorCommon?, info: GetInfo?) {
        trySendEvent(common, info, null, null, 0, 0L, 0L, null, null, AdInfoEvent.EventType.AD_LOAD)
    }

    fun sendAdNoFill(common: BaseMediatorCommon?, readyTime: Long, info: GetInfo?) {
        // The elapsed time is passed in the errorMillisecond position, and readyTime stays 0.
        trySendEvent(common, info, null, null, 0, 0L, readyTime, null, null, AdInfoEvent.EventType.AD_NOFILL)
    }

    fun sendDebugLog(info: GetInfo?, result: String) {
        if (info != null) {
            val adInfo = info.adInfo
            if (adInfo != null) {
                try {
                    val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.DEBUG.key]
                    if (event != null) {
                        // Unlike trySendEvent there is no event-level check; either validity or
                        // the force flag is enough.
                        if (event.isValid == 1 || info.isForceSendEvent) {
                            val eventInfo = JSONObject()
                            val bannerKind = info.adInfo?.bannerKind ?: info.adType
                            // No load ids are sent, and unlike trySendEvent the network monitoring
                            // flag is sent for this event type too.
                            val commonInfo = createCommonInfo(
                                    info.appId,
                                    adInfo.alternate,
                                    info.sessionId,
                                    info.adInfo?.infoId ?: "",
                                    info.adInfo?.chainId ?: "",
                                    null,
                                    null,
                                    adInfo.serverTime,
                                    bannerKind,
                                    event.type,
                                    info.mUserAgent,
                                    info.trackingIdInfo,
                                    enableNetworkMonitoring = info.enableNetworkMonitoring
                            )
                            // The result string is placed in the event-specific info before it is
                            // attached to commonInfo.
                            eventInfo.put("result", result)
                            createEventInfo(commonInfo, event.type, eventInfo, info)
                            if (commonInfo != null) {
                                glossomAdsEventTracker.sendEvent(event.url, commonInfo, info.appId, adInfo.eventBodyCompression)
                                AdfurikunEventNotification.notify(info.appId, event.type, commonInfo.toString())
                            }
                        }
                        // Returns as soon as a DEBUG config exists, whether or not it was enabled.
                        return
                    }
                } catch (e: Exception) {
                    LogUtil.e("adfurikun", "")
                }
            }
        }
    }

    fun sendDiscardedEvent(getInfo: GetInfo) {
        currentGetInfo = getInfo
        glossomAdsEventTracker.sendDiscardedEvent()
    }

    @Synchronized
    fun sendGetInfoFailInfo(info: GetInfo?) {
        // @Synchronized keeps concurrent calls from draining the same list twice.
        try {
            val failInfos = failInfoList
            if (failInfos.isNotEmpty()) {
                // take a copy so the pending list can be cleared before sending
                val list = ArrayList<GetInfo.FailInfo>()
                list.addAll(failInfos)
                // The list is cleared before sending, so each failure is taken from the list once;
                // an entry is not sent again even if a later send throws.
                failInfos.clear()
                for (failInfo in list) {
                    val infoArray = JSONArray()
                    // Each failure is sent as its own "getinfo_fail" info event, with time and
                    // code converted to strings.
                    infoArray.put(JSONObject().put("key", "fail_time").put("value", failInfo.failTime.toString()))
                    infoArray.put(JSONObject().put("key", "code").put("value", failInfo.code.toString()))
                    infoArray.put(JSONObject().put("key", "message").put("value", failInfo.message))
                    sendInfo(info, "getinfo_fail", infoArray)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun sendInfo(common: BaseMediatorCommon?, infoType: String, infoArray: JSONArray, adnetworkKey: String? = null) {
        // Passes null as the GetInfo, so only the mediator is recorded; the mediator's own GetInfo
        // is then used for sending.
        setLatestSendEventInfo(common, null)
        sendInfo(common?.mGetInfo, infoType, infoArray, adnetworkKey)
    }

    fun sendInfoUiHierarchy(
            common: BaseMediatorCommon?,
            adnetworkKey: String?,
            userAdId: String?,
            loadId: String?,
            captureTiming: String,
            currentActivity: String,
            beforeActivity: String
    ) {
        setLatestSendEventInfo(common, null)
        // Requires a mediator; unlike trySendEvent there is no fallback to a separate GetInfo
        // argument.
        if (common != null) {
            val mGetInfo = common.mGetInfo
            if (mGetInfo != null) {
                val adInfo = mGetInfo.adInfo
                if (adInfo != null) {
                    try {
                        val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.INFO.key]
                        if (event != null) {
                            // As with sendDebugLog, only validity or the force flag is checked,
                            // not the event level.
                            if (event.isValid == 1 || mGetInfo.isForceSendEvent) {
                                val eventInfo = JSONObject()
                                eventInfo.put("information_type", "ui_hierarchy")
                                eventInfo.put("adnetwork_key", adnetworkKey ?: "")
                                eventInfo.put("user_ad_id", userAdId ?: "")
                                val information = JSONArray()
                                information.put(JSONObject().put("key", "capture_timing").put("value", captureTiming))
                                information.put(JSONObject().put("key", "current_activity").put("value", currentActivity))
                                information.put(JSONObject().put("key", "before_activity").put("value", beforeActivity))
                                // Memory details are appended after the three capture entries and
                                // before the array is placed in eventInfo.
                                addMemoryInfo(information)
                                eventInfo.put("information", information)
                                val bannerKind = mGetInfo.adInfo?.bannerKind ?: mGetInfo.adType
                                val commonInfo = createCommonInfo(
                                        mGetInfo.appId,
                                        adInfo.alternate,
                                        mGetInfo.sessionId,
                                        mGetInfo.adInfo?.infoId ?: "",
                                        mGetInfo.adInfo?.chainId ?: "",
                                        null,
                                        loadId,
                                        adInfo.serverTime,
                                        bannerKind,
                                        event.type,
                                        mGetInfo.mUserAgent,
                                        mGetInfo.trackingIdInfo,
                                        enableNetworkMonitoring = mGetInfo.enableNetworkMonitoring
                                )
                                val createTime = instanceCreateTimes[mGetInfo.appId]
                                if (createTime != null) {
                                    // stored in milliseconds, sent in seconds
                                    eventInfo.put("adf_instance_create_time", createTime / 1000L)
                                }
                                createEventInfo(commonInfo, event.type, eventInfo, mGetInfo)
                                if (commonInfo != null) {
                                    // This path passes the JSON as a string to sendEvent, while
                                    // the other paths pass the JSONObject itself.
                                    glossomAdsEventTracker.sendEvent(event.url, commonInfo.toString(), mGetInfo.appId, adInfo.eventBodyCompression)
                                    AdfurikunEventNotification.notify(mGetInfo.appId, event.type, commonInfo.toString())
                                }
                            }
                            // Returns once the INFO config is found, whether or not it was
                            // enabled.
                            return
                        }
                    } catch (e: Exception) {
                        LogUtil.e("adfurikun", "")
                    }
                }
            }
        }
    }

    fun sendIsPreparedError(common: BaseMediatorCommon?) {
        // The error type is "is_prepared_false" with no message; the ad info must come from the
        // mediator because no GetInfo is passed.
        trySendEvent(common, null, null, null, 0, 0L, 0L, EventErrorInfo("is_prepared_false"), null, AdInfoEvent.EventType.ERROR)
    }

    fun sendCallbackError(common: BaseMediatorCommon?, errorType: String?, message: String, info: GetInfo?) {
        // 1. set latest info
        // 2. send event
        trySendEvent(common, info, errorType, null, 0, 0L, 0L, EventErrorInfo("callback_error", 0, message), null, AdInfoEvent.EventType.ERROR)
    }
}
