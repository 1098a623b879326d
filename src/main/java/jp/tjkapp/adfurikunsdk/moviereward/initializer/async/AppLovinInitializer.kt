/*
 * Starts the AppLovin SDK through the shared async flow. initialize passes an AppLovinStartAction
 * as the pre-start hook. doInitialize takes the SDK from the app context, applies AdNetworkSetting
 * with childDirected and calls the SDK's initialize. Readiness is asked of the SDK itself.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import initcallback.AppLovinStartAction
import initcallback.InitCompleteCallback
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * AppLovin initializer.
 */
internal class AppLovinInitializer : AdNetworkInitializerAsync() {

    /**
     * A single lazily created instance, so every caller shares its state and listener list.
     */
    companion object {
        val instance by lazy { AppLovinInitializer() }
    }

    /**
     * doInitialize reads this field. The initialize parameter of the same name goes only to the
     * start action.
     */
    var childDirected: Boolean = false

    fun initialize(
        childDirected: Boolean,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        startInitialization(workerAppId, adnwKey, listener, AppLovinStartAction(this, childDirected, 0))
    }

    override fun doInitialize(onComplete: InitCompleteCallback) {
        try {
            val context = AdfurikunSdk.getAppContext()
            // Without a context, failure is reported to the callback instead of thrown.
            if (context == null) {
                LogUtil.e("adfurikun", "AppLovinInitializer: context is null")
                onComplete.invoke(false, 0, null)
                return
            }

            val appLovinSdk = AppLovinSdk.getInstance(context)
            AdNetworkSetting.setAppLovin(appLovinSdk, childDirected)

            // The SDK reports its start to onComplete.
            appLovinSdk.initialize(AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY").build()) {
                onComplete.invoke(true, 0, null)
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "AppLovinInitializer: initialization failed. ${e.message}")
            onComplete.invoke(false, 0, e.message)
        }
    }

    /**
     * A missing context or any exception counts as not initialized.
     */
    override fun isInitialized(): Boolean {
        return try {
            AdfurikunSdk.getAppContext()?.let {
                AppLovinSdk.getInstance(it).isInitialized
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
