/*
 * Carries the Adfurikun options from the app to the AdMob adapter. The app sets values on an
 * instance and calls createExtrasBundle, which stores each one as a string under an ADF_ key, and
 * the companion functions read that Bundle back on the adapter side. settingAdfurikunAdMobOptions
 * applies the flag and network-information keys to SDK-wide settings, while the convert functions
 * return single values for the caller to use. Nullable fields are left out of the Bundle while
 * unset, so the reading side skips them and leaves those SDK settings as they were.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONObject

/**
 * AdMobメディエーションアダプターのオプション用クラス。
 *
 * - このクラスのcreateExtrasBundleメソッドで作成したBundleを、
 * 広告リクエストのネットワークエクストラとして設定する。
 */
class AdfurikunAdMobOptions {

    internal var mIsDebugMode: Boolean = false
    /**
     * This flag and the next two stay out of the Bundle while null, so their SDK settings are not
     * touched on load. Their setters take a non-null Boolean, so once set they cannot return to
     * null.
     */
    internal var mSoundState: Boolean? = null
    internal var mHasUserConsent: Boolean? = null
    internal var mIsChildDirected: Boolean? = null
    internal var mIsGoogleFamiliesPolicy: Boolean? = null
    internal var mUserIsMinor: Boolean = false
    internal var mCustomParams: Map<String, String>? = null
    /**
     * Seconds. The app open adapter turns values above zero into milliseconds and uses 3000 ms for
     * zero or less.
     */
    internal var mLoadTimeout: Float = 0f
    /**
     * Only applied when the request is a test request and the app id is non-blank.
     */
    internal var mAdNetworkInformation: HashMap<String, Int>? = null
    /**
     * Width and height are written separately and read back by convertNativeAdWidth and
     * convertNativeAdHeight, and both default to 0.
     */
    internal var mNativeAdWidth: Int = 0
    internal var mNativeAdHeight: Int = 0

    /**
     * adfurikun SDKのログ出力の有効設定。
     *
     * @param isDebugMode (true:ログ出力-有効 / false:ログ出力-無効。初期値:false)
     */
    fun setDebugMode(isDebugMode: Boolean) {
        mIsDebugMode = isDebugMode
    }

    /**
     * 動画の再生時のスピーカーの消音設定。
     *
     * @param isSoundState (true:初期-有効 / false:初期-無効。初期値:未設定)
     */
    fun setSoundState(isSoundState: Boolean) {
        mSoundState = isSoundState
    }

    /**
     * GDPRに対するEEA圏ユーザーの同意取得の設定。
     *
     * @param isHasUserConsent (true:同意済 / false:未同意 初期値:未設定)
     */
    fun setHasUserConsent(isHasUserConsent: Boolean) {
        mHasUserConsent = isHasUserConsent
    }

    /**
     * 子供向け取り扱い設定。
     *
     * @param isChildDirected (true:子供向け / false:子供向けでない・対象ユーザー年齢に達している 初期値:未設定)
     */
    fun setChildDirected(isChildDirected: Boolean) {
        this.mIsChildDirected = isChildDirected
    }

    /**
     * Google Families Policyに準拠した設定。
     *
     * @param isGoogleFamiliesPolicy (初期値:未設定)
     */
    fun setGoogleFamiliesPolicy(isGoogleFamiliesPolicy: Boolean) {
        this.mIsGoogleFamiliesPolicy = isGoogleFamiliesPolicy
    }

    /**
     * 未成年ユーザーの設定
     *
     * @param isUserIsMinor (true:未成年 / false:成年 初期値:false)
     */
    fun setUserIsMinor(isUserIsMinor: Boolean) {
        this.mUserIsMinor = isUserIsMinor
    }

    /**
     * CustomParams指定の設定。
     *
     * @param customParams (MapType)
     */
    fun setCustomParams(customParams: Map<String, String>?) {
        this.mCustomParams = customParams
    }

    /**
     * タイムアウトの設定
     *
     * @param timeout 秒数 (例. 3.0f で3秒)
     */
    fun setLoadTimeout(timeout: Float) {
        this.mLoadTimeout = timeout
    }

    /**
     * Native広告のサイズ指定
     *
     * @param nativeAdWidth Native広告の幅
     * @param nativeAdHeight Native広告の高さ
     */
    fun setNativeAdSize(nativeAdWidth: Int, nativeAdHeight: Int) {
        this.mNativeAdWidth = nativeAdWidth
        this.mNativeAdHeight = nativeAdHeight
    }

    /**
     * 各広告ネットワークの情報を指定(テストモード時のみ反映)
     *
     * @param adNetworkInformation 広告ネットワークの情報
     */
    fun setAdNetworkInformation(adNetworkInformation: HashMap<String, Int>) {
        this.mAdNetworkInformation = adNetworkInformation
    }

    /**
     * Every value becomes a string, so the reading side parses it back. For example, a timeout of
     * 2.5f is stored as "2.5" and an unset one as "0.0".
     */
    fun createExtrasBundle(): Bundle {
        val bundle = Bundle()
        // If any put throws, the entries already written stay in the Bundle and the rest are
        // skipped.
        try {
            bundle.putString("ADF_IS_DEBUG_MODE", mIsDebugMode.toString())

            mSoundState?.let { bundle.putString("ADF_SOUND_STATE", it.toString()) }

            mHasUserConsent?.let { bundle.putString("ADF_HAS_USER_CONSENT", it.toString()) }

            mIsChildDirected?.let { bundle.putString("ADF_IS_CHILD_DIRECTED", it.toString()) }

            mIsGoogleFamiliesPolicy?.let { bundle.putString("ADF_IS_GOOGLE_FAMILIES_POLICY", it.toString()) }

            bundle.putString("ADF_USER_IS_MINOR", mUserIsMinor.toString())

            // Custom parameters are stored as one JSON object string, and only when the map has at
            // least one entry. An empty or null map writes no key.
            if (mCustomParams?.isNotEmpty() == true) {
                val customJsonObj = JSONObject()
                mCustomParams?.forEach {
                    customJsonObj.put(it.key, it.value)
                }
                bundle.putString("ADF_CUSTOM_PARAMS", customJsonObj.toString())
            }

            bundle.putString("ADF_LOAD_TIMEOUT", mLoadTimeout.toString())

            bundle.putString("ADF_NATIVE_AD_WIDTH", mNativeAdWidth.toString())
            bundle.putString("ADF_NATIVE_AD_HEIGHT", mNativeAdHeight.toString())

            // Ad network information is serialized the same way, and its Int values become JSON
            // numbers that settingAdfurikunAdMobOptions reads back with getInt.
            if (mAdNetworkInformation?.isNotEmpty() == true) {
                val infoJsonObj = JSONObject()
                mAdNetworkInformation?.forEach {
                    infoJsonObj.put(it.key, it.value)
                }
                bundle.putString("ADF_ADNETWORK_INFORMATION", infoJsonObj.toString())
            }

        } catch (e: Exception) {
        }

        return bundle
    }

    companion object {

        /**
         * Applies the Bundle's flags to SDK-wide settings in key order, each only when its key is
         * present. A failure on one key, such as bad JSON, stops the remaining keys but keeps
         * those already applied.
         */
        internal fun settingAdfurikunAdMobOptions(bundle: Bundle?, isTestMode: Boolean, appId: String?) {
            try {
                bundle?.run {

                    if (containsKey("ADF_IS_DEBUG_MODE")) {
                        // String.toBoolean is true only for "true" in any letter case, so any
                        // other text, or a null value, turns logging off.
                        val isDebugMode = getString("ADF_IS_DEBUG_MODE")?.toBoolean() ?: false
                        AdfurikunSdk.setLogLevel(if (isDebugMode) LogLevel.VERBOSE else LogLevel.NONE)

                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions isDebugMode: $isDebugMode")
                    }
                    if (containsKey("ADF_SOUND_STATE")) {
                        val soundState = getString("ADF_SOUND_STATE")?.toBoolean() ?: false
                        AdfurikunSdk.setAdfurikunMovieSoundState(soundState)

                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions soundState: $soundState")
                    }
                    if (containsKey("ADF_HAS_USER_CONSENT")) {
                        // Unlike the debug and sound keys, a null string here is passed on to the
                        // SDK as null instead of false.
                        val hasUserConsent = getString("ADF_HAS_USER_CONSENT")?.toBoolean()
                        AdfurikunSdk.setHasUserConsent(hasUserConsent)

                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions hasUserConsent: $hasUserConsent")
                    }
                    if (containsKey("ADF_IS_CHILD_DIRECTED")) {
                        val isChildDirected = getString("ADF_IS_CHILD_DIRECTED")?.toBoolean()
                        AdfurikunSdk.setChildDirected(isChildDirected)

                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions isChildDirected: $isChildDirected")
                    }
                    if (containsKey("ADF_IS_GOOGLE_FAMILIES_POLICY")) {
                        val isGoogleFamiliesPolicy = getString("ADF_IS_GOOGLE_FAMILIES_POLICY")?.toBoolean()
                        AdfurikunSdk.setGoogleFamiliesPolicy(isGoogleFamiliesPolicy)

                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions isGoogleFamiliesPolicy: $isGoogleFamiliesPolicy")
                    }
                    if (containsKey("ADF_USER_IS_MINOR")) {
                        // Only true is applied. False or a null value makes no call, so this key
                        // cannot turn the minor setting off.
                        val userIsMinor = getString("ADF_USER_IS_MINOR")?.toBoolean() ?: false
                        if (userIsMinor) AdfurikunSdk.setUserIsMinor()

                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions userIsMinor: $userIsMinor")
                    }
                    // Network information is used only for test requests with a non-blank app id,
                    // and other requests ignore the key even when it is present.
                    if (containsKey("ADF_ADNETWORK_INFORMATION") && !appId.isNullOrBlank() && isTestMode) {
                        val jsonStr = getString("ADF_ADNETWORK_INFORMATION") ?: ""
                        if (jsonStr.isNotBlank()) {
                            val infoMap = HashMap<String, Int>()
                            JSONObject(jsonStr).run {
                                // A value that getInt cannot read as an int throws, which skips
                                // setAdNetworkInformation and lands in the outer catch.
                                keys().forEach { key ->
                                    infoMap[key] = getInt(key)
                                }
                            }
                            AdfurikunDebugUtility.setAdNetworkInformation(appId, infoMap)

                            LogUtil.d("adfurikun", "AdfurikunAdMobOptions adNetworkInformation: appId=$appId, info=$infoMap")
                        }
                    }
                }
            } catch (e: Exception) {
            }

            // Runs after the try block, so test mode is set on every call, even with a null Bundle
            // or after a parse failure.
            AdfurikunSdk.setAdNetworkTestMode(isTestMode)
            LogUtil.d("adfurikun", "AdfurikunAdMobOptions isTestMode: $isTestMode")
        }

        /**
         * Returns null when the Bundle is null, lacks the key or holds a blank string. Otherwise
         * it returns a map, which may be empty or partial.
         */
        internal fun convertCustomParams(bundle: Bundle?): Map<String, String>? {
            return try {
                bundle?.run {
                    if (containsKey("ADF_CUSTOM_PARAMS")) {
                        val jsonStr = getString("ADF_CUSTOM_PARAMS")
                        if (!jsonStr.isNullOrBlank()) {
                            val customParams = HashMap<String, String>()
                            // 解析途中で失敗した場合はそれまでの結果を返す
                            try {
                                // Text that is not JSON, such as "abc", fails here and returns an
                                // empty map, not null.
                                val jsonObj = JSONObject(jsonStr)

                                jsonObj.keys().forEach {
                                    val str = jsonObj.getString(it)
                                    customParams[it] = str

                                    LogUtil.d("adfurikun", "AdfurikunAdMobOptions CustomParams: $it=$str")
                                }
                            } catch (e: Exception) {
                            }
                            customParams
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns 0f for a null Bundle, a missing key, a null value or text that toFloat cannot
         * parse. For example, "3" gives 3.0f, while "3s" gives 0f through the caught exception.
         */
        internal fun convertLoadTimeout(bundle: Bundle?): Float {
            return try {
                bundle?.run {
                    if (containsKey("ADF_LOAD_TIMEOUT")) {
                        getString("ADF_LOAD_TIMEOUT")?.toFloat() ?: 0f
                    } else {
                        0f
                    }
                } ?: 0f
            } catch (e: Exception) {
                0f
            }
        }

        /**
         * Follows the same pattern for ints: "320" gives 320, while "320.5" or "abc" throw inside
         * toInt and give 0, as does a missing key.
         */
        internal fun convertNativeAdWidth(bundle: Bundle?): Int {
            return try {
                bundle?.run {
                    if (containsKey("ADF_NATIVE_AD_WIDTH")) {
                        getString("ADF_NATIVE_AD_WIDTH")?.toInt() ?: 0
                    } else {
                        0
                    }
                } ?: 0
            } catch (e: Exception) {
                0
            }
        }

        /**
         * Mirrors convertNativeAdWidth for the height key, with 0 for any missing or unparsable
         * value.
         */
        internal fun convertNativeAdHeight(bundle: Bundle?): Int {
            return try {
                bundle?.run {
                    if (containsKey("ADF_NATIVE_AD_HEIGHT")) {
                        getString("ADF_NATIVE_AD_HEIGHT")?.toInt() ?: 0
                    } else {
                        0
                    }
                } ?: 0
            } catch (e: Exception) {
                0
            }
        }
    }
}
