/*
 * Starts an optional network monitoring library through reflection, at most once per process,
 * after a sampling gate, a minimum-version gate and a random sampling-rate gate. initialized
 * records the outcome: null means not yet decided, false means skipped by a gate, and true means
 * initialization was attempted.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.util.Random

object AdfurikunNetworkMonitoringUtil {
    const val NETWORK_MONITOR_CLASS_NAME = "jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring"
    private var initialized: Boolean? = null

    fun start(
        context: Context?,
        appId: String?,
        apiKey: String?,
        userId: String?,
        samplingCount: Int,
        minimumVersion: String,
        requireSamplingRate: Int
    ) {
        if (initialized != null || context == null) {
            return
        }
        // Returns without setting initialized, so a later call with samplingCount 1 can still
        // start monitoring.
        if (samplingCount != 1) {
            return
        }
        if (minimumVersion.isNotBlank()) {
            // This is plain string ordering. For example, minimumVersion "4.6.0" sorts after
            // "4.5.0", so monitoring is skipped permanently.
            if ("4.5.0".compareTo(minimumVersion) < 0) {
                initialized = false
                return
            }
        }
        if (requireSamplingRate < 100) {
            // Sampled out when the rate is not positive or the random draw misses it
            if (requireSamplingRate <= 0 || requireSamplingRate <= Random().nextInt(100)) {
                initialized = false
                return
            }
        }
        try {
            val exists = try {
                Class.forName(NETWORK_MONITOR_CLASS_NAME)
                true
            } catch (e: ClassNotFoundException) {
                false
            }
            if (exists) {
                // Looks up a static initialize(Context, String, String, String) and invokes it
                // with a null receiver.
                Class.forName(NETWORK_MONITOR_CLASS_NAME).getMethod(
                    "initialize",
                    Context::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                ).invoke(null, context, appId, apiKey, userId)
            }
        } catch (ignored: Exception) {
        }
        // Set even when the class is absent or the invocation threw, so start never tries again.
        initialized = true
    }
}
