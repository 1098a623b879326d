/*
 * Keeps one process-wide set of per-app timestamps and builds INFO events from a GetInfo's ad
 * info, which it passes to a GlossomAdsEventTracker for upload and to AdfurikunEventNotification.
 * Both sending methods look up the INFO entry in the ad info's event map and check it is valid or
 * that sending is forced. They then build a common payload, attach an information block and the
 * instance creation time from initTimes, and send it. sendApplicationLog reads the shared mediator
 * or currentGetInfo fields, so one of them must hold ad info before a log can go out. The maps and
 * lists are plain collections with no locking.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunEventNotification
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.Util
import org.json.JSONArray
import org.json.JSONObject

object AdfurikunEventTracker {
    /**
     * While this stays null, setResumeTime records nothing.
     */
    var lastEventTime: Long? = null
    var currentGetInfo: GetInfo? = null
    var mediator: BaseMediatorCommon? = null
    val glossomAdsEventTracker = GlossomAdsEventTracker()
    /**
     * Keyed by app id; a repeated id overwrites its time in place and keeps its original insertion
     * position.
     */
    val initTimes = LinkedHashMap<String, Long>()
    val appInitTimes = LinkedHashMap<String, Long>()
    val appFinishTimes = LinkedHashMap<String, Long>()
    val adnwErrorMap = LinkedHashMap<String, Long>()
    val appErrorTimes = LinkedHashMap<String, Long>()
    val resumeTimes = ArrayList<Long>()
    /**
     * Grows in step with resumeTimes, because each recording setResumeTime call appends one entry
     * to both lists.
     */
    val failedEvents = ArrayList<Long>()

    /**
     * Stamps appFinishTimes with the current millisecond time; a null appId is ignored.
     */
    fun setRequestTokenTime(appId: String?) {
        if (appId != null) appFinishTimes[appId] = System.currentTimeMillis()
    }
    fun setResponseGetinfoTime(appId: String?) {
        if (appId != null) appInitTimes[appId] = System.currentTimeMillis()
    }
    fun setResponseInfoRefreshTime(appId: String?) {
        if (appId != null) appErrorTimes[appId] = System.currentTimeMillis()
    }
    fun setResponseTokenTime(appId: String?) {
        if (appId != null) adnwErrorMap[appId] = System.currentTimeMillis()
    }
    fun setResumeTime() {
        lastEventTime?.let {
            val now = System.currentTimeMillis()
            resumeTimes.add(now)
            // Elapsed whole seconds since lastEventTime, truncated: 10000 then 15500 gives 5.
            // lastEventTime itself is not advanced here.
            failedEvents.add((now - it)/1000)
        }
    }

    /**
     * The severe error is sent with no GetInfo; a false result tells the caller to stop.
     */
    fun validateAppIdAndSendIfSevere(appId: String?): Boolean {
        if (!AdfurikunSdk.validateAppId(appId)) {
            sendSevereError(null, "Invalid argument appId")
            return false
        }
        return true
    }

    /**
     * Returns true once an event object was built and handed to the tracker. Unlike sendInfo,
     * there is no event-level check, so a valid INFO entry or forced sending is enough.
     */
    fun sendApplicationLog(log: JSONArray, id: String? = null, extendParam: Long? = null): Boolean {
        // Prefer the mediator's GetInfo, fall back to the last known one
        val getInfo = mediator?.mGetInfo ?: currentGetInfo
        var ret = false

        getInfo?.let { gi ->
            gi.adInfo?.let { ai ->
                try {
                    ai.adInfoEventMap[AdInfoEvent.EventType.INFO.key]?.let { aie ->
                        if(aie.isValid() == 1 || gi.isForceSendEvent()) {
                            val extInfo = JSONObject()
                            extInfo.put("information_type", "application_log")
                            extInfo.put("information", log)

                            // The ad info's banner kind wins; the GetInfo's ad type is used only
                            // when it is null.
                            val bkind = gi.adInfo?.bannerKind ?: gi.adType
                            val eventObject = createCommonInfo(gi.appId, ai.alternate, gi.sessionId,
                                gi.adInfo?.infoId ?: "",
                                gi.adInfo?.chainId ?: "", null, null, ai.serverTime,
                                bkind, aie.type, gi.mUserAgent, gi.trackingIdInfo, extendParam, gi.enableNetworkMonitoring)

                            // Sent in seconds, so 1234567 ms becomes 1234.
                            initTimes[gi.appId]?.also { extInfo.put("adf_instance_create_time", it / 1000) }
                            createEventInfo(eventObject, aie.type, extInfo, gi)

                            eventObject?.let {
                                ret = true
                                glossomAdsEventTracker.sendEvent(aie.url, it, gi.appId, ai.eventBodyCompression)
                                AdfurikunEventNotification.notify(gi.appId, aie.type, it.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while building or sending is swallowed, and ret keeps whatever
                    // value it had reached.
                    LogUtil.e("adfurikun", "")
                }
            }
        }
        // Without any ad info the log cannot be sent, so keep it as a discarded event
        try {
            // Only when neither GetInfo source has ad info, the log is queued with its id (empty
            // if null) and the current time in ms.
            if (mediator?.mGetInfo?.adInfo == null && currentGetInfo?.adInfo == null) {
                val dicardedEvent = JSONObject()
                dicardedEvent.put("id", id ?: "")
                dicardedEvent.put("sdk_time_ms", System.currentTimeMillis())
                dicardedEvent.put("application_log", log)
                val eventJson: String = dicardedEvent.toString()
                glossomAdsEventTracker.addDiscardedEvent(eventJson)
            }
        } catch (_: Exception) {
        }
        return ret
    }

    /**
     * Sends nothing and returns nothing unless the INFO entry is valid and Util.isSendEventLevel
     * accepts infoType for the ad info's event level, or sending is forced.
     */
    fun sendInfo(infoObj: GetInfo?, infoType: String, infoArray: JSONArray, sdkKey: String? = null) {
        infoObj?.let { ginfo ->
            ginfo.adInfo?.let { ai ->
                try {
                    ai.adInfoEventMap[AdInfoEvent.EventType.INFO.key]?.let { aie ->
                        if((aie.isValid() == 1 && Util.isSendEventLevel(infoType, ai.eventLevel)) || ginfo.isForceSendEvent()) {
                            val extInfo = JSONObject()
                            // A null or blank network key is left out of the payload.
                            if (!sdkKey.isNullOrBlank()) {
                                extInfo.put("adnetwork_key", sdkKey)
                            }
                            extInfo.put("information_type", infoType)
                            // This changes the caller's infoArray before its length is read.
                            addMemoryInfo(infoArray)
                            val nLength = infoArray.length()
                            // An empty array leaves the information key out entirely.
                            if(nLength > 0)
                                extInfo.put("information", infoArray)

                            val bkind = ginfo.adInfo?.bannerKind ?: ginfo.adType
                            val eventObject = createCommonInfo(ginfo.appId, ai.alternate, ginfo.sessionId,
                                ginfo.adInfo?.infoId ?: "",
                                ginfo.adInfo?.chainId ?: "", null, null, ai.serverTime,
                                bkind, aie.type, ginfo.mUserAgent, ginfo.trackingIdInfo,
                                enableNetworkMonitoring = ginfo.enableNetworkMonitoring)

                            initTimes[ginfo.appId]?.also { extInfo.put("adf_instance_create_time", it / 1000) }
                            createEventInfo(eventObject, aie.type, extInfo, ginfo)

                            eventObject?.let {
                                glossomAdsEventTracker.sendEvent(aie.url, it, ginfo.appId, ai.eventBodyCompression)
                                AdfurikunEventNotification.notify(ginfo.appId, aie.type, it.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e("adfurikun", "")
                }
            }
        }
    }
}
