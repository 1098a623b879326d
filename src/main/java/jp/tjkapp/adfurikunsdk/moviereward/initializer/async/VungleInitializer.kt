/*
 * Sets up the Vungle SDK through one shared instance. initialize gives the app ID to the inherited
 * startInitialization in a lambda that stores it. doInitialize relies on that value, checks the
 * app context, applies AdNetworkSetting.setVungle, and calls VungleAds.init. The listener passes
 * success, or the SDK's error code and message, to onComplete. isInitialized asks VungleAds and
 * treats any exception as false.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

/**
 * VungleInitializer
 *
 * Vungleサービスの初期化を管理するクラスです。
 * シングルトンパターンを実装しており、同時に複数の初期化処理が実行されることを防ぎます。
 * 初期化状態の追跡、待機機能、エラーハンドリングなどを提供します。
 */
class VungleInitializer : AdNetworkInitializerAsync() {

    /**
     * Vungle SDKを初期化する際に使用する設定値
     */
    private lateinit var appId: String

    companion object {
        /**
         * VungleInitializerのインスタンスを取得するためのLazy委譲プロパティ
         */
        val instance: VungleInitializer by lazy { VungleInitializer() }
    }

    override fun doInitialize(onComplete: (Boolean, Int?, String?) -> Unit) {
        try {
            val context = AdfurikunSdk.getAppContext()

            // appId is lateinit. Reading it before the initialize lambda has run throws, and the
            // catch below reports (false, 0, null).
            if (context == null || appId.isBlank()) {
                LogUtil.e(
                    "adfurikun",
                    "VungleInitializer: context or appId is null"
                )
                onComplete(false, 0, null)
                return
            }

            // Runs before VungleAds.init so its settings apply to this start.
            AdNetworkSetting.setVungle()

            // The outcome arrives only through onSuccess or onError, not from this call.
            VungleAds.init(context, appId, object : InitializationListener {
                override fun onSuccess() {
                    LogUtil.d(
                        "adfurikun",
                        "VungleInitializer: initialization completed."
                    )
                    onComplete(true, 0, null)
                }

                override fun onError(vungleError: VungleError) {
                    LogUtil.e(
                        "adfurikun",
                        "VungleInitializer: initialization failed. ${vungleError.errorMessage}"
                    )
                    // Unlike local failures, this passes on the SDK's numeric code and message.
                    onComplete(false, vungleError.code, vungleError.errorMessage)
                }
            })
        } catch (e: Exception) {
            LogUtil.e(
                "adfurikun",
                "VungleInitializer: initialization failed. ${e.message}"
            )
            // Reached by exceptions from setVungle, VungleAds.init, or an unassigned appId. The
            // code is 0 and there is no message.
            onComplete(false, 0, null)
        }
    }

    /**
     * 指定されたパラメータでVungle SDKの初期化を実行します。
     *
     * @param appId アプリID
     * @param workerAppId ワーカーアプリID（状態管理用）
     * @param adnwKey アドネットワークキー（状態管理用）
     * @param listener 初期化完了時に呼び出されるリスナー
     */
    fun initialize(
        appId: String,
        workerAppId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null
    ) {
        // Only the app ID is stored. There is no test flag for this network.
        startInitialization(workerAppId, adnwKey, listener) {
            this.appId = appId
        }
    }

    /**
     * Vungle SDKの初期化状態を確認します。
     *
     * @return 初期化済みの場合はtrue、未初期化の場合はfalse
     */
    override fun isInitialized(): Boolean {
        // Follows the SDK's own state rather than a field in this class.
        return try {
            VungleAds.isInitialized()
        } catch (e: Exception) {
            false
        }
    }
}
