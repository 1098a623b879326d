/*
 * Registers AdMob through a shared singleton that uses the blocking path of
 * AdNetworkInitializerSync. initializeSdk counts as success whenever AdNetworkSetting.setAdMob
 * returns without throwing. isInitialized only checks the inherited initState, so it is true only
 * after such a success.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.sync

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * AdMob広告ネットワークの初期化を管理するクラス
 */
class AdMobInitializer: AdNetworkInitializerSync() {
    companion object {
        val instance: AdMobInitializer by lazy { AdMobInitializer() }
    }

    /**
     * startInitialization calls this after marking the state INITIALIZING. Returning false lets a
     * later call try again.
     */
    override fun initializeSdk(): Boolean {
        return try {
            // アプリの初期化
            AdNetworkSetting.setAdMob()

            LogUtil.d(
                "adfurikun",
                "AdMobInitializer: initialization completed."
            )

            true
        } catch (e: Exception) {
            LogUtil.e(
                "adfurikun",
                "AdMobInitializer: initialization failed. ${e.message}"
            )
            false
        }
    }

    /**
     * AdMob SDKを初期化します。
     */
    fun initialize(workerAppId: String, adnwKey: String): Boolean {
        return startInitialization(
            workerAppId,
            adnwKey
        )
    }

    /**
     * AdMob SDKの初期化状態を確認します。
     */
    override fun isInitialized(): Boolean {
        // This does not ask AdMob itself, so it reports only what startInitialization recorded in
        // this process.
        return this.initState == InitState.INITIALIZED
    }
}
