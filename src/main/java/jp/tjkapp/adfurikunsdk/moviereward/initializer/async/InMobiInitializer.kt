/*
 * Starts the InMobi SDK through the shared async flow. initialize passes accountId and userConsent
 * to an InMobiStartAction used as the pre-start hook. doInitialize reads the accountId and
 * userConsent fields, applies consent via AdNetworkSetting and calls InMobiSdk.init. The init
 * listener forwards the outcome to onComplete. Readiness is asked of InMobiSdk directly.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import initcallback.InMobiStartAction
import initcallback.InitCompleteCallback
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * InMobi initializer.
 */
internal class InMobiInitializer : AdNetworkInitializerAsync() {

    companion object {
        val instance by lazy { InMobiInitializer() }
    }

    /**
     * Must be non-blank when doInitialize runs, or the attempt fails without calling the SDK.
     */
    var accountId: String = ""

    var userConsent: Boolean = false

    fun initialize(
        accountId: String,
        userConsent: Boolean = false,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        startInitialization(workerAppId, adnwKey, listener, InMobiStartAction(this, accountId, userConsent, 0))
    }

    override fun doInitialize(onComplete: InitCompleteCallback) {
        try {
            val context = AdfurikunSdk.getAppContext()
            if (context == null || accountId.isBlank()) {
                LogUtil.e("adfurikun", "InMobiInitializer: context or accountId is null")
                onComplete.invoke(false, 0, null)
                return
            }

            AdNetworkSetting.setInMobi(userConsent)
            InMobiSdk.init(context, accountId, null, SdkInitializationListener { error ->
                val success = error == null
                if (success) {
                    LogUtil.d("adfurikun", "InMobiInitializer: initialization completed.")
                } else {
                    LogUtil.e("adfurikun", "InMobiInitializer: initialization failed. ${error?.message}")
                }
                onComplete.invoke(success, 0, error?.message)
            })
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "InMobiInitializer: initialization failed. ${e.message}")
            // An exception here reports failure with a null message, so listeners get no detail
            // from this path.
            onComplete.invoke(false, 0, null)
        }
    }

    /**
     * If the SDK check throws, the SDK is treated as not initialized.
     */
    override fun isInitialized(): Boolean {
        return try {
            InMobiSdk.isSDKInitialized()
        } catch (e: Exception) {
            false
        }
    }
}
