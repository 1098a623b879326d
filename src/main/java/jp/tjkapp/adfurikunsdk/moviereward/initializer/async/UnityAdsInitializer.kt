/*
 * Sets up Unity Ads through one shared instance. initialize hands the game ID and test flag to the
 * inherited startInitialization in a lambda that writes two private fields. doInitialize needs
 * those fields to be set already. It calls AdNetworkSetting.setUnityAds, builds an
 * InitializationConfiguration, and starts UnityAds.initialize, with the outcome reported as
 * (success, code, message) through the listener callbacks. isInitialized defers to
 * UnityAds.isInitialized.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.LogLevel
import com.unity3d.ads.UnityAds

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * UnityAdsの初期化を管理するクラス
 *
 * このクラスはUnity Ads SDKの初期化処理を担当し、
 * 初期化状態の管理、初期化リクエストの重複防止、
 * 初期化完了通知などの機能を提供します。
 */
class UnityAdsInitializer : AdNetworkInitializerAsync() {
    companion object {
        /**
         * Default lazy is synchronized, so all callers get the same object and share gameId and
         * testMode.
         */
        val instance: UnityAdsInitializer by lazy { UnityAdsInitializer() }
    }
    /**
     * This is only assigned inside the initialize lambda. If doInitialize reads it unassigned, the
     * exception is caught and reported as (false, 0, null).
     */
    private lateinit var gameId: String
    private var testMode: Boolean = false

    override fun doInitialize(onComplete: (Boolean, Int?, String?) -> Unit) {
        try {
            val context = AdfurikunSdk.getAppContext()
            // A missing context or blank game ID fails at once with code 0 and no message, and the
            // SDK is never called.
            if (context == null || gameId.isBlank()) {
                LogUtil.e(
                    "adfurikun",
                    "UnityAdsInitializer: context or gameId is null"
                )
                onComplete(false, 0, null)
                return
            }

            // Runs before the configuration is built and before UnityAds.initialize, so its
            // settings are in place when the SDK starts.
            AdNetworkSetting.setUnityAds()

            // Test mode also controls logging: true gives DEBUG, false gives DISABLED.
            val config = InitializationConfiguration.Builder(gameId)
                .withTestMode(testMode)
                .withLogLevel(if (testMode) LogLevel.DEBUG else LogLevel.DISABLED)
                .build()

            UnityAds.initialize(config, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    LogUtil.d(
                        "adfurikun",
                        "UnityAdsInitializer: initialization completed."
                    )
                    onComplete(true, 0, null)
                }

                // The result is delivered only through these two listener methods, not returned
                // from initialize.
                override fun onInitializationFailed(
                    error: UnityAds.UnityAdsInitializationError?,
                    message: String?
                ) {
                    LogUtil.e(
                        "adfurikun",
                        "UnityAdsInitializer: initialization failed. $message"
                    )
                    // The error enum is not passed on. The code is always 0 and only the message
                    // reaches the caller.
                    onComplete(false, 0, message)
                }
            })

        } catch (e: Exception) {
            LogUtil.e(
                "adfurikun",
                "UnityAdsInitializer: initialization failed. ${e.message}"
            )
            // This covers exceptions from configuration building or the initialize call itself,
            // including an unassigned gameId.
            onComplete(false, 0, null)
        }
    }

    /**
     * 指定されたパラメータでUnity Ads SDKの初期化を実行します。
     *
     * @param gameId ゲームID
     * @param testMode テストモードの有効化状態
     * @param workerAppId ワーカーアプリID（状態管理用）
     * @param adnwKey アドネットワークキー（状態管理用）
     * @param listener 初期化完了時に呼び出されるリスナー
     */
    fun initialize(
        gameId: String,
        testMode: Boolean = false,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        // Only stores the arguments. startInitialization, keyed by workerAppId and adnwKey,
        // controls when or whether this runs.
        startInitialization(workerAppId, adnwKey, listener) {
            this.gameId = gameId
            this.testMode = testMode
        }
    }

    /**
     * Unity Ads SDKの初期化状態を確認します。
     *
     * @return 初期化済みの場合はtrue、未初期化の場合はfalse
     */
    override fun isInitialized(): Boolean {
        // Any exception from the SDK query is treated as not initialized.
        return try {
            UnityAds.isInitialized()
        } catch (e: Exception) {
            false
        }
    }
}
