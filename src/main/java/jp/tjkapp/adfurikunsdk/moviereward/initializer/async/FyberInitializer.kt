/*
 * Starts Fyber's InneractiveAdManager through the shared async flow. initialize hands appId to a
 * pre-start hook built by androidx.window.area.a_2. doInitialize reads the appId field, applies
 * AdNetworkSetting and gives the SDK a listener built from onComplete by androidx.core.util.a_2.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import initcallback.InitCompleteCallback
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * Fyber initializer.
 */
internal class FyberInitializer : AdNetworkInitializerAsync() {

    companion object {
        val instance by lazy { FyberInitializer() }
    }

    var appId: String = ""

    fun initialize(
        appId: String,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        startInitialization(workerAppId, adnwKey, listener, androidx.window.area.a_2(5, this, appId))
    }

    override fun doInitialize(onComplete: InitCompleteCallback) {
        try {
            val context = AdfurikunSdk.getAppContext()
            // A blank appId fails at once through onComplete, without calling the SDK.
            if (context == null || appId.isBlank()) {
                LogUtil.e("adfurikun", "FyberInitializer: context or appId is null")
                onComplete.invoke(false, 0, null)
                return
            }

            AdNetworkSetting.setFyber()
            InneractiveAdManager.initialize(context, appId, androidx.core.util.a_2(onComplete, 15))
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "FyberInitializer: initialization failed. ${e.message}")
            onComplete.invoke(false, 0, e.message)
        }
    }

    /**
     * This reports only the state field, not the SDK. It turns true only once state is set to
     * INITIALIZED.
     */
    override fun isInitialized(): Boolean {
        return state == InitState.INITIALIZED
    }
}
