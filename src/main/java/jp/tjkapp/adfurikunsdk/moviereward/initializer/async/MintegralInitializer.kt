/*
 * Starts the Mintegral SDK through the shared async flow. initialize passes appId and appKey to a
 * MintegralStartAction used as the pre-start hook. doInitialize reads the appId and appKey fields
 * and applies AdNetworkSetting to the SDK instance. It then builds that instance's configuration
 * map and calls init, whose success and failure callbacks both feed onComplete. Readiness comes
 * from the state field only.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import initcallback.InitCompleteCallback
import initcallback.MintegralStartAction
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * Mintegral initializer.
 */
internal class MintegralInitializer : AdNetworkInitializerAsync() {

    companion object {
        val instance by lazy { MintegralInitializer() }
    }

    /**
     * Both must be non-blank when doInitialize runs. If either is blank, the attempt fails without
     * touching the SDK.
     */
    var appId: String = ""
    var appKey: String = ""

    fun initialize(
        appId: String,
        appKey: String,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        startInitialization(workerAppId, adnwKey, listener, MintegralStartAction(this, appId, appKey))
    }

    override fun doInitialize(onComplete: InitCompleteCallback) {
        try {
            val context = AdfurikunSdk.getAppContext()
            if (context == null || appId.isBlank() || appKey.isBlank()) {
                LogUtil.e("adfurikun", "MintegralInitializer: required params are null")
                onComplete.invoke(false, 0, null)
                return
            }

            val sdkInstance = MBridgeSDKFactory.getMBridgeSDK()
            // Settings are applied to the same instance that is then configured and initialized.
            AdNetworkSetting.setMintegral(context, sdkInstance)

            val configurationMap = sdkInstance.getMBConfigurationMap(appId, appKey)
            // A null map ends the attempt as a failure with no message, and init is not called.
            if (configurationMap == null) {
                LogUtil.e("adfurikun", "MintegralInitializer: getMBConfigurationMap returned null")
                onComplete.invoke(false, 0, null)
                return
            }

            sdkInstance.init(configurationMap, context, object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    LogUtil.d("adfurikun", "MintegralInitializer: initialization completed.")
                    onComplete.invoke(true, 0, null)
                }

                // The SDK's failure text becomes the error message, so a null msg gives a null
                // message.
                override fun onInitFail(msg: String?) {
                    LogUtil.e("adfurikun", "MintegralInitializer: initialization failed. $msg")
                    onComplete.invoke(false, 0, msg)
                }
            })
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "MintegralInitializer: initialization failed. ${e.message}")
            // Unlike onInitFail, an exception here reports no message.
            onComplete.invoke(false, 0, null)
        }
    }

    /**
     * True only after state is set to INITIALIZED, regardless of the SDK's own status.
     */
    override fun isInitialized(): Boolean {
        return state == InitState.INITIALIZED
    }
}
