/*
 * Holds debug switches and data set through static (@JvmStatic) entry points: forcing event
 * sending, choosing the server with a debug code, registering ad network information per app id,
 * and clearing caches and frequency data. Each action reports a severe-error event through
 * AdfurikunEventTracker when the information it needs is available, which is either the latest
 * mediator's ad info or the app's severe-event URL. Otherwise it sets the matching *Severe flag to
 * true instead of reporting. forceStop resets every flag, the debug code and the stored ad network
 * information.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.HashMap
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * @suppress
 */
object AdfurikunDebugUtility {
    /**
     * True means the related severe event was not sent because its prerequisite was not yet
     * available; the same holds for the two flags below.
     */
    internal var isAdNetworkInformationSevere = false
    internal var isForceSendEvent = false
    internal var isForceSendEventSevere = false
    internal var isSetDebugCodeSevere = false
    internal var debugCodeParameter: String? = null
    /**
     * Maps an app id to the ad network information registered for it, stored as the caller's own
     * map instance.
     */
    internal val adNetworkInfoMap: HashMap<String, HashMap<String, Int>> = HashMap()
    @JvmStatic
    fun clearAdNetworkInformation(appId: String) {
        // Blank ids are ignored, so neither the map nor the severe flag changes.
        if (appId.isNotBlank()) {
            adNetworkInfoMap.remove(appId)
            isAdNetworkInformationSevere = false
        }
    }

    @JvmStatic
    fun forceSendEvent() {
        // Stays true until forceStop, whether or not the event below can be sent.
        isForceSendEvent = true
        val mediator = AdfurikunEventTracker.mLatestMediator
        if (mediator?.mGetInfo?.adInfo != null) {
            isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(AdfurikunEventTracker.mLatestMediator, "force send event is on.")
        } else {
            isForceSendEventSevere = true
        }
    }

    @JvmStatic
    fun forceStop() {
        isForceSendEvent = false
        isForceSendEventSevere = false
        isAdNetworkInformationSevere = false
        isSetDebugCodeSevere = false
        debugCodeParameter = null
        adNetworkInfoMap.clear()
    }

    @JvmStatic
    fun removeAllCaches() {
        FileUtil.clearCacheData()
        AdfurikunEventTracker.sendSevereError(message = "removeAllCaches called")
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun resetFrequency() {
        FileUtil.removePlaybackFrequencyInfo()
        FileUtil.removeInHouseAdLastImpDate()
        // Builds a one-element array holding {"key":"message","value":"frequency is reset"},
        // passed as the tracker's extra parameters.
        val adfurikunExtraParames = JSONArray()
        adfurikunExtraParames.put(
            JSONObject().put("key", "message").put(
                "value", "frequency is reset"
            )
        )
        AdfurikunEventTracker.sendSevereError(
            null,
            null,
            null,
            null,
            null,
            adfurikunExtraParames
        )
    }

    @JvmStatic
    fun setAdNetworkInformation(
        appId: String, adNetworkInformation: HashMap<String, Int>
    ) {
        // A blank id or empty information is ignored without changing any state.
        if (appId.isNotBlank() && adNetworkInformation.isNotEmpty()) {
            adNetworkInfoMap[appId] = adNetworkInformation
            // A non-blank severe-event URL for this app is required before the event can be sent.
            if (FileUtil.getSevereEventUrl(appId).isNotBlank()) {
                isAdNetworkInformationSevere = false
                AdfurikunEventTracker.sendSevereError(appId = appId, message = "adnetwork information is set.")
            } else {
                isAdNetworkInformationSevere = true
            }
        }
    }

    @JvmStatic
    fun setAdNetworkInformationToPlugin(appId: String, adNetworkInformation: HashMap<String, String>) {
        try {
            if (appId.isBlank() || adNetworkInformation.isEmpty()) {
                return
            }
            val map = HashMap<String, Int>()
            for ((key, value) in adNetworkInformation) {
                // parseInt throws on any value that is not an integer, and the catch below
                // swallows it, so one bad value registers nothing. For example, {"a":"3","b":"x"}
                // stores nothing for the app id.
                map[key] = Integer.parseInt(value)
            }
            setAdNetworkInformation(appId, map)
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun setDebugCode(debugCode: String) {
        // Only these exact codes and the custom form are accepted; any other string returns before
        // debugCodeParameter or the server settings change.
        if (debugCode == "##ADF_PRODUCTION_SERVER##") {
            AdfurikunBuildConfig.serverType = 0
            AdfurikunBuildConfig.customEndpointHost = null
        } else if (debugCode == "##ADF_STAGING1_SERVER##") {
            AdfurikunBuildConfig.serverType = 1
            AdfurikunBuildConfig.customEndpointHost = null
        } else if (debugCode == "##ADF_STAGING2_SERVER##") {
            AdfurikunBuildConfig.serverType = 2
            AdfurikunBuildConfig.customEndpointHost = null
        } else if (debugCode.startsWith("##ADF_CUSTOM_") && debugCode.endsWith(
                "##"
            )
        ) {
            // "##ADF_CUSTOM_host1##" yields "host1"; "##ADF_CUSTOM_##" yields a blank host and
            // returns without changing the settings.
            val customEndpointHost = debugCode
                .substringAfter("##ADF_CUSTOM_").substringBefore("##")
            if (customEndpointHost.isBlank()) {
                return
            }
            AdfurikunBuildConfig.serverType = 3
            AdfurikunBuildConfig.customEndpointHost = customEndpointHost
        } else {
            return
        }

        // Reached only for a recognized code, after the server type has been set.
        debugCodeParameter = debugCode

        val message = "called setDebugCode with Parameter($debugCode)"
        val mediator = AdfurikunEventTracker.mLatestMediator
        if (mediator?.mGetInfo?.adInfo != null) {
            isSetDebugCodeSevere = false
            AdfurikunEventTracker.sendSevereError(AdfurikunEventTracker.mLatestMediator, message)
        } else {
            isSetDebugCodeSevere = true
        }
    }

}
