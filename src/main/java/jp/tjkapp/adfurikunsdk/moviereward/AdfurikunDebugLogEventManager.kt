/*
 * Buffers timestamped debug log lines per app id and sends them through AdfurikunEventTracker in
 * byte-limited chunks from a background HandlerThread. setDebugLogEventInfo stores each app's
 * GetInfo and reads the enable flag, the chunk byte limit and the Wi-Fi-only setting from its ad
 * info. It then either schedules periodicSendTask to run after 10 seconds or drops the buffered
 * logs. addDebugLogEvent fills the buffer, and periodicSendTask calls sendDebugLogEvent and
 * reposts itself every 10 seconds. The two maps are synchronized wrappers, but the scalar fields
 * are read and written from both caller threads and the handler thread without locking.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * DebugLogEvent manager class.
 */
object AdfurikunDebugLogEventManager {

    /**
     * Created lazily by getEventHandler; setting it to null when logging is disabled makes the
     * next getEventHandler call start a new HandlerThread.
     */
    private var eventHandler: Handler? = null
    // Key : appId, Value : GetInfo
    private val getInfoMap = Collections.synchronizedMap(HashMap<String, GetInfo>())
    /**
     * HashMap<appID, List of DebugLog string>
     */
    private val debugLogMap = Collections.synchronizedMap(HashMap<String, MutableList<String>>())
    /**
     * Null until ad info has been seen. While null, addDebugLogEvent still buffers lines, because
     * it only rejects false, but sendDebugLogEvent sends nothing, because it requires true.
     */
    private var debugLogEnabled: Boolean? = null
    /**
     * Byte limit per sent chunk, measured with String.toByteArray(), which encodes as UTF-8.
     */
    private var debugLogMaxLength = 4096
    // 1: logs are sent only when the connection state is 1
    private var debugLogSendOnlyWifi = 1
    /**
     * Get Handler instance.
     */
    private fun getEventHandler(): Handler? {
        if (eventHandler == null) {
            val thread = HandlerThread("AdfurikunDebugLogEventManager")
            thread.start()
            eventHandler = Handler(thread.looper)
        }
        return eventHandler
    }
    /**
     * Set DebugLogEvent info. Instance creating, scheduler starting and stopping management.
     */
    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try {
            getInfoMap[getInfo.appId] = getInfo

            // When adInfo is null, the previous enable, length and Wi-Fi settings stay in effect
            // and only getInfoMap is updated.
            getInfo.adInfo?.run {
                // Enabled only when a DEBUG event entry exists and its isValid() returns exactly
                // 1.
                debugLogEnabled = adInfoEventMap.containsKey(AdInfoEvent.EventType.DEBUG.key) && adInfoEventMap[AdInfoEvent.EventType.DEBUG.key]?.isValid() == 1
                debugLogMaxLength = adInfoConfig.debugLogMaxLength
                debugLogSendOnlyWifi = adInfoConfig.debugLogSendOnlyWifi
            }
            getEventHandler()?.run {
                // Removing first keeps at most one pending task, so each call restarts the
                // 10-second delay instead of stacking posts.
                removeCallbacks(periodicSendTask)
                if (debugLogEnabled == true) {
                    postDelayed(periodicSendTask, 10000L)
                } else {
                    // Release DebugLog info and the handler's thread.
                    debugLogMap.clear()
                    looper.quitSafely()
                    eventHandler = null
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun addDebugLogEvent(appId: String?, log: String) {
        if (debugLogEnabled == false || appId.isNullOrBlank()) return
        try {
            val simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            synchronized(debugLogMap) {
                if (!debugLogMap.containsKey(appId)) {
                    debugLogMap[appId] = ArrayList()
                }
                debugLogMap[appId]?.add("${simpleDateFormat.format(Date())} $log")
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Send DebugLogEvent.
     */
    fun sendDebugLogEvent() {
        try {
            if (debugLogMap.isEmpty() || debugLogEnabled != true) {
                return
            }
            val copyDebugLogMap: MutableMap<String, MutableList<String>> =
                HashMap<String, MutableList<String>>()
            // With Wi-Fi-only set to 1 and a connection state other than 1, the copy stays empty;
            // the clear below still runs, so those buffered lines are discarded rather than kept
            // for later.
            // The copy and the clear hold the map's lock, as adding a line does, so no line goes
            // to a list after it was taken.
            synchronized(debugLogMap) {
                if (debugLogSendOnlyWifi != 1 || Util.getConnectionState(AdfurikunSdk.getConnectivityManager()) == 1) {
                    copyDebugLogMap.putAll(debugLogMap)
                }
                // The copy holds the same list objects, so clearing the shared map does not empty
                // the lists about to be sent.
                debugLogMap.clear()
            }
            if (copyDebugLogMap.isEmpty()) {
                return
            }

            for ((key, value) in copyDebugLogMap) {
                // App ids without a stored GetInfo are skipped, and their lines were already
                // removed from the buffer.
                val getInfo: GetInfo = getInfoMap[key] ?: continue
                val debugLogList = value
                val builder = StringBuilder()
                val separator =
                    System.getProperty("line.separator")
                for (i in debugLogList.indices) {
                    val log = debugLogList[i]
                    // The last line is always appended and sent, even if that pushes the chunk
                    // past the limit. A line that would overflow the chunk starts the next one.
                    val endPoint = debugLogList.size - 1 == i
                    if (endPoint) {
                        builder.append(log)
                        AdfurikunEventTracker.sendDebugLog(getInfo, builder.toString())
                    } else if (debugLogMaxLength < builder.toString().toByteArray().size + log.toByteArray().size) {
                        AdfurikunEventTracker.sendDebugLog(getInfo, builder.toString())
                        builder.clear()
                        builder.append(log)
                        builder.append(separator)
                    } else {
                        builder.append(log)
                        builder.append(separator)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Execute process to send DebugLogEvent.
     */
    private val periodicSendTask: Runnable = object : Runnable {
        override fun run() {
            // Sends first, then reposts, so sends happen about every 10 seconds plus however long
            // the send takes.
            sendDebugLogEvent()
            getEventHandler()?.run {
                removeCallbacks(this@AdfurikunDebugLogEventManager.periodicSendTask)
                postDelayed(this@AdfurikunDebugLogEventManager.periodicSendTask, 10000L)
            }
        }
    }
}
