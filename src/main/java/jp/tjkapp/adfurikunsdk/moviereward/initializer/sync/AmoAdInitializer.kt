/*
 * Registers AmoAd through a shared singleton on the blocking AdNetworkInitializerSync path.
 * initialize stores the test flag through the startInitialization lambda. initializeSdk passes it
 * to AdNetworkSetting.setAmoAd and succeeds unless that throws. isInitialized only reflects the
 * inherited initState.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.sync

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * AmoAd広告ネットワークの初期化を管理するクラス
 */
class AmoAdInitializer: AdNetworkInitializerSync() {
    companion object {
        val instance: AmoAdInitializer by lazy { AmoAdInitializer() }
    }

    /**
     * Written by the initialize lambda under the base class lock before initializeSdk reads it. It
     * stays false when the default is used.
     */
    private var testMode: Boolean = false

    /**
     * Only an exception from setAmoAd counts as failure. A false return lets a later initialize
     * call try again.
     */
    override fun initializeSdk(): Boolean {
        return try {
            // アプリの初期化
            AdNetworkSetting.setAmoAd(testMode)

            LogUtil.d(
                "adfurikun",
                "AmoAdInitializer: initialization completed."
            )

            true
        } catch (e: Exception) {
            LogUtil.e(
                "adfurikun",
                "AmoAdInitializer: initialization failed. ${e.message}"
            )
            false
        }
    }

    /**
     * AmoAd SDKを初期化します。
     */
    fun initialize(testMode: Boolean = false, workerAppId: String, adnwKey: String): Boolean {
        return startInitialization(
            workerAppId,
            adnwKey
        ) {
            // Skipped when already initialized, so a later call with a different testMode does not
            // reapply settings.
            this.testMode = testMode
        }
    }

    /**
     * AmoAd SDKの初期化状態を確認します。
     */
    override fun isInitialized(): Boolean {
        // Does not query the AmoAd SDK. It is true only after a successful startInitialization in
        // this process.
        return this.initState == InitState.INITIALIZED
    }
}
