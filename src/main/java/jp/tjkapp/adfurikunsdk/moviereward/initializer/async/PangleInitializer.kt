/*
 * Sets up the Pangle SDK through one shared instance. initialize passes the app ID and test flag
 * to the inherited startInitialization as a lambda that stores them in fields. doInitialize reads
 * those fields, so that lambda must have run before it. doInitialize then builds a PAGConfig with
 * user data and test settings, calls PAGSdk.init, and reports the result as (success, code,
 * message). isInitialized asks the SDK directly and keeps no flag of its own.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * Pangle広告ネットワークの初期化を管理するクラス
 *
 * このクラスはPangle SDKの初期化処理を担当し、
 * 初期化状態の管理、初期化リクエストの重複防止、
 * 初期化完了通知などの機能を提供します。
 */
class PangleInitializer : AdNetworkInitializerAsync() {
    companion object {
        /**
         * PangleInitializerのインスタンスを取得するためのLazy委譲プロパティ
         */
        val instance: PangleInitializer by lazy { PangleInitializer() }
    }

    /** Pangle SDKの初期化に必要なアプリID */
    lateinit var appId: String

    /** テストモードの有効化状態（デフォルト：false） */
    var testMode: Boolean = false

    /**
     * Pangle SDKの初期化を実行します。
     *
     * @param onComplete 初期化完了時に呼び出されるコールバック (isSuccess, code, message) -> Unit
     */
    override fun doInitialize(onComplete: (Boolean, Int?, String?) -> Unit) {
        try {
            val context = AdfurikunSdk.getAppContext()

            // A whitespace-only ID is rejected just like a missing context. Both give code 0 and
            // no message, the same result the catch block gives.
            if (context == null || appId.isBlank()) {
                LogUtil.e(
                    "adfurikun",
                    "PangleInitializer: context or appId is null"
                )
                onComplete(false, 0, null)
                return
            }

            // アプリの初期化
            val config = PAGConfig.Builder()
                .appId(appId).
                useTextureView(true)
                .setAdxId("302")

            // ユーザーデータの設定
            config.setUserData(AdNetworkSetting.createPangleUserData())

            // Gets the builder before build() is called below, so whatever it sets for test mode
            // goes into the config passed to init.
            AdNetworkSetting.setPangle(config, testMode)

            // The result comes back only through the callback, never from this call, so onComplete
            // fires from success or fail rather than at the end of this method.
            PAGSdk.init(
                context,
                config.build(),
                object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        LogUtil.d(
                            "adfurikun",
                            "PangleInitializer: initialization completed."
                        )
                        onComplete(true, 0, null)
                    }

                    override fun fail(code: Int, msg: String?) {
                        LogUtil.e(
                            "adfurikun",
                            "PangleInitializer: initialization failed. code=$code, msg=$msg"
                        )
                        // Unlike the local failures, this passes on the SDK's own error code and
                        // message.
                        onComplete(false, code, msg)
                    }
                }
            )
        } catch (e: Exception) {
            LogUtil.e(
                "adfurikun",
                "PangleInitializer: initialization failed. ${e.message}"
            )
            // Any exception while building the config or calling init, including an unassigned
            // appId, ends here as (false, 0, null).
            onComplete(false, 0, null)
        }
    }

    /**
     * 指定されたパラメータでPangle SDKの初期化を実行します。
     */
    fun initialize(
        appId: String,
        testMode: Boolean = false,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        // The lambda only assigns the fields. startInitialization decides whether it runs, keyed
        // by workerAppId and adnwKey.
        startInitialization(workerAppId, adnwKey, listener) {
            this.appId = appId
            this.testMode = testMode
        }
    }

    /**
     * Pangle SDKの初期化状態を確認します。
     */
    override fun isInitialized(): Boolean {
        // Follows the SDK's own state, so an exception while asking counts as not initialized.
        return try {
            PAGSdk.isInitSuccess()
        } catch (e: Exception) {
            false
        }
    }
}
