/*
 * Exposes one lazily created maio initializer whose SDK step only logs and returns true;
 * initialize hands the ids to the base startInitialization, and isInitialized reads the inherited
 * initState.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.sync

import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.initializer.AdNetworkInitializerBase

/**
 * maio用初期化クラス
 */
class MaioInitializer : AdNetworkInitializerSync() {

    companion object {
        internal val lazyInstance = lazy { MaioInitializer() }
        val instance: MaioInitializer by lazyInstance
    }

    override fun initializeSdk(): Boolean {
        LogUtil.d("adfurikun", "MaioInitializer: initialization completed.")
        return true
    }

    /**
     * 初期化
     */
    fun initialize(workerAppId: String, adnwKey: String): Boolean {
        return startInitialization(workerAppId, adnwKey)
    }

    override fun isInitialized(): Boolean {
        // Any initState other than INITIALIZED reports false.
        return initState == AdNetworkInitializerBase.InitState.INITIALIZED
    }
}
