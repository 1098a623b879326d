/*
 * Prepares a FiveAdConfig once, through a shared singleton on the blocking
 * AdNetworkInitializerSync path. initialize stores appId and testMode through the
 * startInitialization lambda. initializeSdk builds the config, applies AdNetworkSetting.setFive,
 * and caches the result. isInitialized and getFiveAdConfig both depend on that cached config being
 * present.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.sync

import com.five_corp.ad.FiveAdConfig

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * Five広告ネットワークの初期化を管理するクラス
 */
class FiveInitializer: AdNetworkInitializerSync() {
    companion object {
        val instance: FiveInitializer by lazy { FiveInitializer() }
    }

    private lateinit var appId: String
    private var testMode: Boolean = false
    /**
     * Stays null until the first successful initializeSdk and is then kept. Its presence is what
     * isInitialized reports.
     */
    private var adConfig: FiveAdConfig? = null

    /**
     * Returns null until initialization has succeeded, so callers must handle null.
     */
    fun getFiveAdConfig(): FiveAdConfig? {
        return adConfig
    }

    override fun initializeSdk(): Boolean {
        return try {
            val context = AdfurikunSdk.getAppContext()

            // Fails without creating a config, so isInitialized stays false and a later initialize
            // call can try again.
            if (context == null || appId.isBlank()) {
                LogUtil.e(
                    "adfurikun",
                    "FiveInitializer: context or appId is null"
                )
                return false
            }

            // Guards against rebuilding, so the first appId and testMode that succeed stay in
            // effect.
            if (adConfig == null) {
                val config = FiveAdConfig(appId)
                AdNetworkSetting.setFive(config, testMode)
                adConfig = config
            }

            LogUtil.d(
                "adfurikun",
                "FiveInitializer: initialization completed."
            )
            true
        } catch (e: Exception) {
            LogUtil.e(
                "adfurikun",
                "FiveInitializer: initialization failed. ${e.message}"
            )
            false
        }
    }

    /**
     * Five SDKを初期化します。
     *
     * @param appId Five アプリID
     * @param testMode テストモードの有効化状態
     */
    fun initialize(
        appId: String,
        testMode: Boolean = false,
        workerAppId: String,
        adnwKey: String
    ): Boolean {
        // Once adConfig exists, startInitialization returns true without running this lambda, so
        // new arguments are ignored.
        return startInitialization(workerAppId, adnwKey) {
            this.appId = appId
            this.testMode = testMode
        }
    }

    /**
     * Five SDKの初期化状態を確認します。
     */
    override fun isInitialized(): Boolean {
        // Depends only on the cached config, not on any call into the Five SDK.
        return try {
            adConfig != null
        } catch (e: Exception) {
            false
        }
    }
}
