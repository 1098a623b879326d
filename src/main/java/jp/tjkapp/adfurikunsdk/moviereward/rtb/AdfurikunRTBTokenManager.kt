/*
 * Collects real-time-bidding tokens from up to four ad network SDKs for one app and hands them
 * once to a Listener. loadTokens picks the networks to query, sets pendingCount to their number
 * and starts one loader per network. Each loader gets a token through that network's SDK,
 * initializing it first when needed, or closes its slot with an empty result through
 * onTokenFetched. onTokenFetched counts down to zero and then calls finish, and a TimeoutTask is
 * posted on a private HandlerThread after the configured timeout. The shared loading flag blocks a
 * second load while one runs and turns finish and onTokenFetched into no-ops once the load has
 * ended.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.os.Handler
import android.os.HandlerThread

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.fyber.inneractive.sdk.external.BidTokenProvider
import com.inmobi.sdk.InMobiSdk
import com.unity3d.ads.AdFormat
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import callback.PangleTokenCallback
import callback.TokenCallback
import callback.UnityTokenCallback

import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorkerCommon
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.AdNetworkInitializedListener
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.FyberInitializer
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.InMobiInitializer
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.PangleInitializer
import jp.tjkapp.adfurikunsdk.moviereward.initializer.async.UnityAdsInitializer
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

import unnamed.TimeoutTask

class AdfurikunRTBTokenManager {
    /**
     * Receives the collected tokens keyed by adNetworkKey, or null when no network qualified for
     * the load.
     */
    interface Listener {
        fun onSuccess(tokens: HashMap<String, String>?)
    }

    /**
     * Copied from GetInfo at the start of each load and used as the key for the tracker's request
     * and response times.
     */
    var appId = ""
    /**
     * Start time in epoch milliseconds per adNetworkKey, cleared at the start of each load.
     */
    val requestTimes = HashMap<String, Long>()
    /**
     * Returns 0 when no start was recorded for the key; for example, a start at 1000 and a current
     * time of 1250 give 250.
     */
    fun getElapsedTime(adNetworkKey: String): Long {
        val startTime: Long? = requestTimes[adNetworkKey]
        return if (startTime != null) {
            System.currentTimeMillis() - startTime
        } else {
            0
        }
    }

    /**
     * True from the start of loadTokens until finish runs, so results that arrive late are
     * dropped.
     */
    var loading = false
    /**
     * The thread, handler and timeout task are created in loadTokens only when handler is null and
     * torn down in finish, so each load gets a fresh thread.
     */
    var handlerThread: HandlerThread? = null
    var handler: Handler? = null
    var timeoutTask: TimeoutTask? = null
    var listener: Listener? = null
    /**
     * A new map for each load that has targets, filled only with non-blank tokens.
     */
    var tokens: HashMap<String, String>? = null
    /**
     * Number of networks still owed a result; networks that are skipped or fail count down too.
     */
    var pendingCount: Int = 0
    /**
     * Ignored when no load is running, so a callback that arrives after finish or the timeout
     * cannot change the result.
     */
    @Synchronized
    fun onTokenFetched(adNetworkKey: String, token: String) {
        if (!loading) return
        // The count is decremented even for empty tokens. For example, with three targets where
        // one network is disabled, the third call still reaches zero and finishes the load.
        pendingCount--
        if (!token.isBlank()) {
            tokens?.put(adNetworkKey, token)
        }
        if (pendingCount == 0) {
            finish(tokens)
        }
    }

    /**
     * The loading guard makes this run at most once per load, whether it is reached by the
     * countdown or from outside.
     */
    @Synchronized
    fun finish(tokens: HashMap<String, String>?) {
        if (!loading) return
        loading = false
        // The pending timeout is removed before the handler is dropped, so it cannot fire for a
        // load that has already ended.
        timeoutTask?.let { handler?.removeCallbacks(it) }
        timeoutTask = null
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
        // Records the response time against the same appId whose request time was set in
        // loadTokens.
        AdfurikunEventTracker.setResponseTokenTime(appId)
        listener?.onSuccess(tokens)
    }

    /**
     * Fetches the InMobi token after initializing the InMobi SDK once with account_id. On every
     * path it either passes a token to TokenCallback or reports an empty result, and failures also
     * send a token_fail event.
     */
    fun loadInMobiToken(
        getInfo: GetInfo,
        param: AdInfoInitSettings.AdNetworkParam,
    ) {
        // The network counts as enabled only when isEnable accepts both the key and the SDK class
        // name; otherwise the slot is closed empty.
        val enabled: Boolean =
            AdNetworkWorkerCommon.isEnable(param.adNetworkKey, "com.inmobi.sdk.InMobiSdk")
        if (!enabled) {
            onTokenFetched("", "")
            return
        }
        val className: String = param.adNetworkKey
        val startTime: Long = System.currentTimeMillis()
        // The start time is stored before the early returns below, so failure events can report an
        // elapsed time.
        requestTimes[className] = startTime
        try {
            val accountId = param.customParams?.get("account_id") ?: ""
            if (accountId.isBlank()) {
                onTokenFetched("", "")
                return
            }
            // One callback instance serves both the already-initialized path and the path that
            // runs after initialization.
            val tokenCallback = TokenCallback(this, param, getInfo, 1)
            val initializer: InMobiInitializer = InMobiInitializer.instance
            val status: Boolean = initializer.isInitialized()
            if (!status) {
                initializer.initialize(
                    accountId, AdfurikunSdk.isAdNetworkTestMode(),
                    appId, param.adNetworkKey,
                    object : AdNetworkInitializedListener {

                        override fun onInitialized(status: Boolean, errorCode: Int, errorMsg: String?) {
                            if (status) {
                                val token = InMobiSdk.getToken(AdNetworkSetting.createInMobiExtras(), null)
                                tokenCallback.invoke(token)
                            } else {
                                // The empty result comes first so the countdown progresses, and
                                // then the initializer's error code and message are reported.
                                onTokenFetched("", "")
                                val errorInfo = EventErrorInfo("token_fail", errorCode, errorMsg)
                                AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                                    getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                                    errorInfo
                                )
                            }
                        }
                    }
                )
            } else {
                val token = InMobiSdk.getToken(AdNetworkSetting.createInMobiExtras(), null)
                tokenCallback.invoke(token)
            }
        } catch (e: Exception) {
            // Exceptions use error code 1, and the message is prefixed with the method name so
            // events can tell the loaders apart.
            onTokenFetched("", "")
            val errorInfo = EventErrorInfo("token_fail", 1, "exception in loadInMobiToken: ${e.message ?: "unknown error"}")
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                errorInfo
            )
        }
    }

    /**
     * Follows the same flow as loadInMobiToken, keyed by game_id. Here the token arrives
     * asynchronously from UnityAds for the rewarded format. UnityTokenCallback receives 1 after
     * initialization and 0 when the SDK was already initialized.
     */
    private fun loadUnityAdsToken(
        getInfo: GetInfo,
        param: AdInfoInitSettings.AdNetworkParam,
    ) {
        val enabled: Boolean =
            AdNetworkWorkerCommon.isEnable(param.adNetworkKey, "com.unity3d.ads.UnityAds")
        if (!enabled) {
            onTokenFetched("", "")
            return
        }
        val className: String = param.adNetworkKey
        val startTime: Long = System.currentTimeMillis()
        requestTimes[className] = startTime
        try {
            val gameId = param.customParams?.get("game_id") ?: ""
            if (gameId.isBlank()) {
                onTokenFetched("", "")
                return
            }
            val tokenCallback = TokenCallback(this, param, getInfo, 3)
            val initializer: UnityAdsInitializer = UnityAdsInitializer.instance
            if (!initializer.isInitialized()) {
                initializer.initialize(
                    gameId,
                    AdfurikunSdk.isAdNetworkTestMode(),
                    appId,
                    param.adNetworkKey,
                    object : AdNetworkInitializedListener {
                        override fun onInitialized(
                            status: Boolean,
                            errorCode: Int,
                            errorMsg: String?
                        ) {
                            if (status) {
                                UnityAds.getToken(
                                    TokenConfiguration(
                                        AdFormat.REWARDED
                                    ),
                                    UnityTokenCallback(tokenCallback, 1)
                                )
                            } else {
                                onTokenFetched("", "")
                                val errorInfo = EventErrorInfo("token_fail", errorCode, errorMsg)
                                AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                                    getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                                    errorInfo
                                )
                            }
                        }
                    })
            } else {
                UnityAds.getToken(
                    TokenConfiguration(
                        AdFormat.REWARDED
                    ),
                    UnityTokenCallback(tokenCallback, 0)
                )
            }
        } catch (e: Exception) {
            onTokenFetched("", "")
            val errorInfo = EventErrorInfo("token_fail", 1, "exception in loadUnityAdsToken: ${e.message ?: "unknown error"}")
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                errorInfo
            )
        }
    }

    /**
     * Follows the same flow, but needs both appid and ad_slot_id; if either is blank, the slot
     * closes empty. The token is requested asynchronously through PAGSdk with the application
     * context.
     */
    private fun loadPangleToken(
        getInfo: GetInfo,
        param: AdInfoInitSettings.AdNetworkParam,
    ) {
        val enabled: Boolean =
            AdNetworkWorkerCommon.isEnable(param.adNetworkKey, "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
        if (!enabled) {
            onTokenFetched("", "")
            return
        }
        val className: String = param.adNetworkKey
        val startTime: Long = System.currentTimeMillis()
        requestTimes[className] = startTime
        try {
            val pangleAppId = param.customParams?.get("appid") ?: ""
            val adSlotId = param.customParams?.get("ad_slot_id") ?: ""
            if (pangleAppId.isBlank() || adSlotId.isBlank()) {
                onTokenFetched("", "")
                return
            }
            // The bidding request is built before the initialization check, so both branches send
            // the same slot id and adx id.
            val request = PAGBiddingRequest()
            request.setSlotId(adSlotId)
            request.setAdxId("302")
            val tokenCallback = TokenCallback(this, param, getInfo, 2)
            val initializer: PangleInitializer = PangleInitializer.instance
            if (!initializer.isInitialized()) {
                initializer.initialize(
                    pangleAppId,
                    AdfurikunSdk.isAdNetworkTestMode(),
                    appId,
                    param.adNetworkKey,
                    object : AdNetworkInitializedListener {
                        override fun onInitialized(
                            status: Boolean,
                            errorCode: Int,
                            errorMsg: String?
                        ) {
                            if (status) {
                                PAGSdk.getBiddingToken(
                                    AdfurikunSdk.appContext,
                                    request,
                                    PangleTokenCallback(tokenCallback, 1)
                                )
                            } else {
                                onTokenFetched("", "")
                                val errorInfo = EventErrorInfo("token_fail", errorCode, errorMsg)
                                AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                                    getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                                    errorInfo
                                )
                            }
                        }
                    })
            } else {
                PAGSdk.getBiddingToken(
                    AdfurikunSdk.appContext,
                    request,
                    PangleTokenCallback(tokenCallback, 0)
                )
            }
        } catch (e: Exception) {
            onTokenFetched("", "")
            val errorInfo = EventErrorInfo("token_fail", 1, "exception in loadPangleToken: ${e.message ?: "unknown error"}")
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                errorInfo
            )
        }
    }

    /**
     * Follows the same flow for Fyber, keyed by app_id. Once the SDK is initialized, the token is
     * read synchronously from BidTokenProvider.
     */
    private fun loadFyberToken(
        getInfo: GetInfo,
        param: AdInfoInitSettings.AdNetworkParam,
    ) {
        val enabled: Boolean =
            AdNetworkWorkerCommon.isEnable(param.adNetworkKey, "com.fyber.inneractive.sdk.external.InneractiveAdManager")
        if (!enabled) {
            onTokenFetched("", "")
            return
        }
        val className: String = param.adNetworkKey
        val startTime: Long = System.currentTimeMillis()
        requestTimes[className] = startTime
        try {
            // This local appId shadows the property, which is why the initializer also receives
            // this.appId.
            val appId = param.customParams?.get("app_id") ?: ""
            if (appId.isBlank()) {
                onTokenFetched("", "")
                return
            }
            val tokenCallback = TokenCallback(this, param, getInfo, 0)
            val initializer: FyberInitializer = FyberInitializer.instance
            if (!initializer.isInitialized()) {
                initializer.initialize(appId, this.appId,
                    param.adNetworkKey,
                    object : AdNetworkInitializedListener {
                        override fun onInitialized(
                            status: Boolean,
                            errorCode: Int,
                            errorMsg: String?
                        ) {
                            if (status) {
                                val token = BidTokenProvider.getBidderToken()
                                tokenCallback.invoke(token)
                            } else {
                                onTokenFetched("", "")
                                val errorInfo = EventErrorInfo("token_fail", errorCode, errorMsg)
                                AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                                    getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                                    errorInfo
                                )
                            }
                        }
                    })
            } else {
                val token = BidTokenProvider.getBidderToken()
                tokenCallback.invoke(token)
            }

        } catch (e: Exception) {
            onTokenFetched("", "")
            val errorInfo = EventErrorInfo("token_fail", 1, "exception in loadFyberToken: ${e.message ?: "unknown error"}")
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo, param.adNetworkKey, getElapsedTime(param.adNetworkKey),
                errorInfo
            )
        }
    }

    /**
     * Returns at once if a load is already running. Otherwise it selects the target networks,
     * starts their loaders and arms the timeout; the listener is called once through finish.
     */
    @Synchronized
    fun loadTokens(
        getInfo: GetInfo,
        result: AdInfoInitSettings?,
        listener: Listener?
    ) {
        if (loading) return
        loading = true
        appId = getInfo.appId
        // Marks the request time that finish pairs with setResponseTokenTime.
        AdfurikunEventTracker.setRequestTokenTime(appId)
        requestTimes.clear()
        this.listener = listener
        // Falls back to 3000 ms when result supplies no timeout.
        val timeout: Long = result?.timeout ?: 3000
        val adNetworkParams = result?.adNetworkParams
        // When a debug list exists for this app, only the networks in it are requested
        val adNetworkIdList: Set<String>? =
            AdfurikunDebugUtility.adNetworkInfoMap[getInfo.appId]?.keys
        val targets = HashMap<String, AdInfoInitSettings.AdNetworkParam>()
        // A network qualifies if its type is rtb or its key is one of the four handled keys.
        // Targets are keyed by adNetworkKey, so entries sharing a key collapse to the last one.
        adNetworkParams?.values?.forEach {
            if (it.type == "rtb" ||
                it.adNetworkKey == "7500" || it.adNetworkKey == "7501" ||
                it.adNetworkKey == "7502" || it.adNetworkKey == "7503") {
                if (adNetworkIdList == null || adNetworkIdList.contains(it.adNetworkKey)) targets[it.adNetworkKey] = it
            }
        }
        // With nothing to query, the listener gets null at once, and finish resets loading.
        if (targets.isEmpty()) {
            finish(null)
            return
        }
        // The token map and the count are set before any loader runs, because a disabled network
        // calls onTokenFetched synchronously inside the loop.
        tokens = HashMap<String, String>()
        pendingCount = targets.size
        targets.forEach {
            when(it.value.adNetworkKey) {
                "7503" -> {
                    loadInMobiToken(getInfo, it.value)
                }
                "7501" -> {
                    loadUnityAdsToken(getInfo, it.value)
                }
                "7500" -> {
                    loadPangleToken(getInfo, it.value)
                }
                "7502" -> {
                    loadFyberToken(getInfo, it.value)
                }
                else -> {
                    // An rtb network with a key that has no loader closes its slot immediately, so
                    // pendingCount can still reach zero.
                    onTokenFetched("", "")
                }
            }
        }
        // The timeout is armed only after every loader has been started, and only while the load
        // still runs: loaders that all answer at once have already finished it.
        if (!loading) return
        val task = TimeoutTask(this, 11)
        timeoutTask = task
        // The handler thread is created lazily here. Because finish clears handler, each load
        // starts its own thread.
        if (handler == null) {
            handlerThread = HandlerThread("AdfurikunRTBTokenManager").apply {
                start()
            }.also {
                handler = Handler(it.looper)
            }
        }
        // The task runs on the private thread after timeout milliseconds, unless finish removes it
        // first.
        handler?.postDelayed(task, timeout)
    }
}
