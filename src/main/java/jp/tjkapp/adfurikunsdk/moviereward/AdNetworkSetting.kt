/*
 * Translates the shared privacy options in AdfurikunMovieOptions into each ad network SDK's own
 * privacy and debug settings, and checks whether a network's parameter Bundle carries the keys
 * that network needs. The options read are child-directed, minor, Google families policy and
 * per-network user consent. Each set* method reads those options, pushes only non-null values into
 * the network SDK, and then logs what it used through logPrivacy at debug level. Exceptions are
 * swallowed so that a failing network setup never reaches the caller. Methods that receive a
 * config or builder only change that object, so it must be built or used afterwards. isCheckParams
 * picks the required keys by AdNetwork and validates each key with isAdNetworkParamsValid, reading
 * plain networks from the Bundle and RTB variants from the parsed RtbContent adValues.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.amoad.AMoAdLogger
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.five_corp.ad.FiveAdConfig
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.AgeRestrictedTreatment
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.inmobi.sdk.InMobiSdk
import com.mbridge.msdk.system.a_2
import com.unity3d.ads.UnityAds
import com.vungle.ads.VunglePrivacySettings

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AdNetworkSetting {
    /*******************************************************************************************
     * Parameter Key Name
     ********************************************************************************************/
    const val KEY_SLOT_ID : String = "slot_id"
    /**
     * These are the keys isCheckParams looks up, either in the parameter Bundle or in RTB
     * adValues. KEY_APP_ID ("app_id") and KEY_APPID ("appid") are different keys: Pangle checks
     * the second, while Mintegral, Fyber and Five check the first.
     */
    const val KEY_AD_UNIT_ID : String = "ad_unit_id"
    const val KEY_APPLICATION_ID : String = "application_id"
    const val KEY_PLACEMENT_REFERENCE_ID : String = "placement_reference_id"
    const val KEY_APP_ID : String = "app_id"
    const val KEY_APPID : String = "appid"
    const val KEY_SPOT_ID : String = "spot_id"
    const val KEY_MEDIA_ID : String = "media_id"
    const val KEY_SID : String = "sid"
    const val KEY_ZONE_ID : String = "zone_id"
    const val KEY_GAME_ID : String = "game_id"
    const val KEY_PLACEMENT_ID : String = "placement_id"
    const val KEY_ACCOUNT_ID : String = "account_id"
    const val KEY_AD_SLOT_ID : String = "ad_slot_id"
    const val KEY_ADM : String = "adm"
    const val KEY_PACKAGE_NAME : String = "package_name"
    const val KEY_APP_KEY : String = "app_key"
    const val KEY_TAG : String = "tag"
    const val KEY_UNIT_ID : String = "unit_id"

    /**
     * These labels are the key names shown in logPrivacy output, paired with the option values
     * each setter applied.
     */
    const val LABEL_MINOR = "IS_MINOR"
    const val LABEL_FAMILIES = "GOOGLE_FAMILIES_POLICY"
    const val LABEL_COPPA = "COPPA"
    const val LABEL_GDPR = "GDPR"                          // User's agreement on GDPR

    /**
     * Builds the message only when the log level is DEBUG or lower. Each pair becomes key=value
     * joined by ", ", with nulls printed as null. For example, ("IS_MINOR" to true, "COPPA" to
     * null) logs "[Privacy][AdMob] IS_MINOR=true, COPPA=null".
     */
    private fun logPrivacy(network: String, vararg keyValues: Pair<String, Any?>) {
        if (LogUtil.logLevel <= LogLevel.DEBUG) {
            try {
                val message = keyValues.joinToString(", ") { (key, value) -> "$key=$value" }
                LogUtil.d("adfurikun", "[Privacy][$network] $message")
            } catch (_: Exception) {
                // No log
            }
        }
    }

    @JvmStatic
    fun setAdMob() {
        try {
            // Starts from the current request configuration, so settings this method does not
            // touch are kept when it is reinstalled at the end.
            val builder = MobileAds.getRequestConfiguration().toBuilder()

            // On AdMob 25.3.0 or later, one age-restricted treatment replaces the separate
            // child-directed and under-age tags used on older versions.
            if (isAdMobVersionSupported()) {
                // Newer AdMob versions: set the age-restricted treatment via reflection.
                try {
                    // Child-directed takes precedence over minor, so when both are true the
                    // treatment is CHILD. If both are false or null, it is UNSPECIFIED.
                    val ageRestrictedTreatment = when {
                        AdfurikunMovieOptions.effectiveIsChildDirected == true -> "CHILD"
                        AdfurikunMovieOptions.effectiveUserIsMinor == true -> "TEEN"
                        else -> "UNSPECIFIED"
                    }

                    // Resolving the enum constant and setter by name means a missing constant or
                    // method throws here. The inner catch absorbs that, so the content rating and
                    // setRequestConfiguration below still run.
                    val enumValue = enumValueOf<AgeRestrictedTreatment>(ageRestrictedTreatment)
                    val method = RequestConfiguration.Builder::class.java.getMethod(
                        "setAgeRestrictedTreatment", AgeRestrictedTreatment::class.java
                    )
                    method.invoke(builder, enumValue)
                } catch (_: Throwable) {
                    // No log
                }
            } else {
                // A null option, or a null return from the setter, falls back to -1, the
                // unspecified tag value in the AdMob API. Otherwise true maps to 1 and false to 0.
                if ((AdfurikunMovieOptions.effectiveIsChildDirected == null)
                    || (builder.setTagForChildDirectedTreatment(
                        if (AdfurikunMovieOptions.effectiveIsChildDirected == true) 1 else 0
                    ) == null)
                ) {
                    builder.setTagForChildDirectedTreatment(-1)
                }

                // Uses the same mapping for the under-age-of-consent tag, driven by the minor flag
                // rather than the child-directed flag.
                if ((AdfurikunMovieOptions.effectiveUserIsMinor == null)
                    || (builder.setTagForUnderAgeOfConsent(if (AdfurikunMovieOptions.effectiveUserIsMinor == true) 1 else 0) == null)
                ) {
                    builder.setTagForUnderAgeOfConsent(-1)
                }
            }

            // Only a true families policy restricts content to "G". Both false and null end with
            // an empty rating, false directly and null through the fallback.
            if ((AdfurikunMovieOptions.isGoogleFamiliesPolicy == null) ||
                (builder.setMaxAdContentRating(
                    if (AdfurikunMovieOptions.isGoogleFamiliesPolicy == true) "G" else ""
                ) == null)
            ) {
                builder.setMaxAdContentRating("")
            }

            // Nothing set on the builder takes effect until the built configuration is installed
            // here.
            MobileAds.setRequestConfiguration(builder.build())
            logPrivacy(
                "AdMob",
                LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor,
                LABEL_FAMILIES to AdfurikunMovieOptions.isGoogleFamiliesPolicy,
                LABEL_COPPA to AdfurikunMovieOptions.effectiveIsChildDirected
            )
        } catch (_: Exception) {
            // No log
        }
    }

    // True when the installed AdMob version is at least 25.3.0
    private fun isAdMobVersionSupported(): Boolean {
        // Compares the dotted versions part by part, treating missing or non-numeric parts as 0.
        // "24.9.1" stops at 24 ≠ 25 and returns false. "25.3" pads to 25.3.0, matches every part
        // and returns true. "unknown" becomes [0] and returns false.
        return try {
            val currentVersion = getAdMobVersion().split(".").map { it.toIntOrNull() ?: 0 }
            val targetVersion = "25.3.0".split(".").map { it.toIntOrNull() ?: 0 }
            val maxLength = maxOf(currentVersion.size, targetVersion.size)
            for (i in 0 until maxLength) {
                val a = currentVersion.getOrElse(i) { 0 }
                val b = targetVersion.getOrElse(i) { 0 }
                if (a != b) return a > b
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getAdMobVersion(): String {
        return try {
            // Looks up getVersion by reflection and uses the result's toString. It returns
            // "unknown" on failure or null, which isAdMobVersionSupported treats as an unsupported
            // version.
            val getVersion = MobileAds::class.java.getMethod("getVersion")
            val version = getVersion.invoke(null)
            version?.toString() ?: "unknown"
        } catch (_: Exception) { "unknown" }
    }

    @JvmStatic
    fun setUnityAds() {
        try {
            // A true families policy wins first, then the minor flag, then the families value,
            // which is false or null at that point. For example, families=false and minor=true
            // gives true, and families=false and minor=null gives false. When both are null,
            // setNonBehavioral is not called.
            val isNonBehavioral = AdfurikunMovieOptions.isGoogleFamiliesPolicy.let {
                if (it == true) it
                else null
            } ?: AdfurikunMovieOptions.effectiveUserIsMinor ?: AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if (isNonBehavioral != null) {
                UnityAds.setNonBehavioral(isNonBehavioral)
            }

            // Consent is looked up per network. A null result leaves the Unity Ads consent state
            // untouched.
            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdNetwork.UNITY_ADS)
            if (hasUserConsent != null) {
                UnityAds.setUserConsent(hasUserConsent)
            }

            logPrivacy(
                "UnityAds",
                LABEL_GDPR to hasUserConsent,
                LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor,
                LABEL_FAMILIES to AdfurikunMovieOptions.isGoogleFamiliesPolicy
            )
        } catch (_: Exception) {
            // No log
        }
    }

    @JvmStatic
    fun setVungle() {
        try {
            // The COPPA status here comes from the minor flag, not from the child-directed option
            // used by AdMob.
            if (AdfurikunMovieOptions.effectiveUserIsMinor != null) {
                VunglePrivacySettings.setCOPPAStatus(AdfurikunMovieOptions.effectiveUserIsMinor!!)
            }

            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdNetwork.VUNGLE)
            if (hasUserConsent != null) {
                VunglePrivacySettings.setGDPRStatus(hasUserConsent, "4.5.0")
            }

            logPrivacy(
                "Vungle",
                LABEL_GDPR to hasUserConsent,
                LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor
            )
        } catch (_: Exception) {
            // No log
        }
    }

    @JvmStatic
    fun setMintegral(context: Context, sdk: a_2) {
        try {
            if (AdfurikunMovieOptions.effectiveUserIsMinor != null) {
                sdk.setCoppaStatus(context, AdfurikunMovieOptions.effectiveUserIsMinor!!)
            }

            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdNetwork.MINTEGRAL)
            if (hasUserConsent != null) {
                sdk.setConsentStatus(context, if (hasUserConsent) 1 else 0)
            }

            logPrivacy(
                "Mintegral",
                LABEL_GDPR to hasUserConsent,
                LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor
            )
        } catch (_: Exception) {
            // No log
        }
    }

    @JvmStatic
    fun setFyber() {
        try {
            // Only a true value calls the Fyber audience methods. False or null leaves whatever
            // the SDK already had.
            if (AdfurikunMovieOptions.effectiveUserIsMinor != null) {
                if (AdfurikunMovieOptions.effectiveUserIsMinor!!) {
                    InneractiveAdManager.currentAudienceAppliesToCoppa()
                }
            }

            if (AdfurikunMovieOptions.isGoogleFamiliesPolicy != null) {
                if (AdfurikunMovieOptions.isGoogleFamiliesPolicy!!) {
                    InneractiveAdManager.currentAudienceIsAChild()
                }
            }

            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdNetwork.FYBER)
            // Unlike the other setters, unknown consent actively clears stored GDPR data rather
            // than leaving it as it was.
            if (hasUserConsent == null) {
                InneractiveAdManager.clearGdprConsentData()
            } else {
                InneractiveAdManager.setGdprConsent(hasUserConsent)
            }

            logPrivacy(
                "Fyber",
                LABEL_GDPR to hasUserConsent,
                LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor,
                LABEL_FAMILIES to AdfurikunMovieOptions.isGoogleFamiliesPolicy
            )
        } catch (_: Exception) {
            // No log
        }
    }

    @JvmStatic
    fun setInMobi(debug: Boolean) {
        try {
            if (AdfurikunMovieOptions.effectiveUserIsMinor != null) {
                InMobiSdk.setIsAgeRestricted(AdfurikunMovieOptions.effectiveUserIsMinor!!)
            }

            // For regulatory compliance
            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdNetwork.INMOBI)
            // The consent object carries both the availability flag as a boolean and "gdpr" as "1"
            // or "0". A JSONException only prints its stack trace, so logging and the log level
            // still follow.
            if (hasUserConsent != null) {
                val consent = hasUserConsent
                val consentObject = JSONObject()
                try {
                    consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, consent)
                    consentObject.put("gdpr", if (consent) "1" else "0")
                    InMobiSdk.updateGDPRConsent(consentObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            logPrivacy(
                "InMobi",
                LABEL_GDPR to hasUserConsent,
                LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor
            )

            // debug
            InMobiSdk.setLogLevel(if (debug) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
        } catch (_: Exception) {
            // No log
        }
    }

    /**
     * Extras identifying the mediation platform and SDK version.
     */
    fun createInMobiExtras(): HashMap<String, String> {
        // Builds a new map on every call, identifying the mediation as c_adfurikun together with
        // this SDK's version.
        val extras = hashMapOf<String, String>()
        extras["tp"] = "c_adfurikun"
        extras["tp-ver"] = AdfurikunSdk.getVersion()

        return extras
    }

    @JvmStatic
    fun setPangle(config: PAGConfig.Builder, debug: Boolean) {
        try {
            // The mapping is inverted: a minor gets PA consent 0 and a non-minor gets 1. Null
            // leaves the builder unchanged.
            if (AdfurikunMovieOptions.effectiveUserIsMinor != null) {
                if (AdfurikunMovieOptions.effectiveUserIsMinor!!) {
                    config.setPAConsent(0)
                } else {
                    config.setPAConsent(1)
                }
            }

            logPrivacy("Pangle", LABEL_MINOR to AdfurikunMovieOptions.effectiveUserIsMinor)

            config.debugLog(debug)
        } catch (_: Exception) {
            // No log
        }
    }

    /**
     * Produces a JSON array of two name/value objects. The adapter_version is the Pangle SDK
     * version with ".0" appended, so "x.y" becomes "x.y.0". Any exception yields "[]".
     */
    fun createPangleUserData(): String {
        return try {
            val jsonArray = JSONArray()

            val mediation = JSONObject()
            mediation.put("name", "mediation")
            mediation.put("value", "adfurikun_pangle")
            jsonArray.put(mediation)

            val adapterVersion = JSONObject()
            adapterVersion.put("name", "adapter_version")
            adapterVersion.put("value", PAGSdk.getSDKVersion() + ".0")
            jsonArray.put(adapterVersion)

            jsonArray.toString()
        } catch (_: Exception) {
            "[]"
        }
    }

    @JvmStatic
    fun setAppLovin(sdk: AppLovinSdk, debug: Boolean) {
        try {
            // Consent is only set when known. The debug flag drives both the creative debugger and
            // verbose logging, and a null settings object skips both.
            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdNetwork.APPLOVIN)
            if (hasUserConsent != null) {
                AppLovinPrivacySettings.setHasUserConsent(hasUserConsent)
            }

            logPrivacy("AppLovin", LABEL_GDPR to hasUserConsent)

            // debug
            sdk.settings?.isCreativeDebuggerEnabled = debug
            sdk.settings?.setVerboseLogging(debug)
        } catch (_: Exception) {
            // No log
        }
    }

    @JvmStatic
    fun setFive(config: FiveAdConfig, isTest: Boolean) {
        try {
            config.isTest = isTest
        } catch (_: Exception) {
            // No log
        }
    }

    @JvmStatic
    fun setAmoAd(debug: Boolean) {
        try {
            val amoAdInstance = AMoAdLogger.getInstance()
            amoAdInstance.setEnabled(debug)
        } catch (_: Exception) {
            // No log
        }

    }

    /**
     * Rejects null, empty or whitespace-only values and the literal string "null", so a null that
     * was stringified counts as missing.
     */
    fun isAdNetworkParamsValid(param: String?): Boolean {
        return !param.isNullOrBlank() && param != "null"
    }

    /**
     * Returns true only when every key required for the network passes isAdNetworkParamsValid. A
     * null Bundle, an unlisted network or any exception reaches the final false.
     */
    fun isCheckParams(data: Bundle?, adNetwork: AdNetwork): Boolean {
        try {
            if (data != null) {
                when (adNetwork) {
                    AdNetwork.ADMOB -> {
                        return isAdNetworkParamsValid(data.getString(KEY_AD_UNIT_ID))
                    }

                    AdNetwork.VUNGLE -> {
                        return isAdNetworkParamsValid(data.getString(KEY_APPLICATION_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_PLACEMENT_REFERENCE_ID))
                    }

                    AdNetwork.PANGLE -> {
                        return isAdNetworkParamsValid(data.getString(KEY_APPID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_AD_SLOT_ID))
                    }

                    AdNetwork.RTB_PANGLE -> {
                        // RTB variants parse the JSON under "content" into RtbContent and check
                        // its adValues. If content or adValues is null, each lookup yields null,
                        // which fails validation.
                        val content = RtbContent.getRtbContent(data.getString("content"))
                        return isAdNetworkParamsValid(content?.adValues?.get(KEY_ADM)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_APPID)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_AD_SLOT_ID))
                    }

                    AdNetwork.MAIO -> {
                        return isAdNetworkParamsValid(data.getString(KEY_MEDIA_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_SPOT_ID))
                    }

                    AdNetwork.APPLOVIN -> {
                        return isAdNetworkParamsValid(data.getString(KEY_ZONE_ID))
                    }

                    AdNetwork.UNITY_ADS -> {
                        return isAdNetworkParamsValid(data.getString(KEY_GAME_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_PLACEMENT_ID))
                    }

                    AdNetwork.RTB_UNITY_ADS -> {
                        val content = RtbContent.getRtbContent(data.getString("content"))
                        return isAdNetworkParamsValid(content?.adValues?.get(KEY_ADM)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_GAME_ID)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_PLACEMENT_ID))
                    }

                    AdNetwork.MINTEGRAL -> {
                        // Mintegral needs all four keys. A blank unit_id fails even when the other
                        // three are present.
                        return isAdNetworkParamsValid(data.getString(KEY_APP_KEY)) &&
                                isAdNetworkParamsValid(data.getString(KEY_APP_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_PLACEMENT_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_UNIT_ID))
                    }

                    AdNetwork.FYBER -> {
                        return isAdNetworkParamsValid(data.getString(KEY_APP_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_PLACEMENT_ID))
                    }

                    AdNetwork.RTB_FYBER -> {
                        // RTB Fyber requires only adm and app_id, with no placement key.
                        val content = RtbContent.getRtbContent(data.getString("content"))
                        return isAdNetworkParamsValid(content?.adValues?.get(KEY_ADM)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_APP_ID))
                    }

                    AdNetwork.FIVE -> {
                        return isAdNetworkParamsValid(data.getString(KEY_APP_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_SLOT_ID))
                    }

                    AdNetwork.AMOAD -> {
                        return isAdNetworkParamsValid(data.getString(KEY_SID))
                    }

                    AdNetwork.INMOBI -> {
                        return isAdNetworkParamsValid(data.getString(KEY_ACCOUNT_ID)) &&
                                isAdNetworkParamsValid(data.getString(KEY_PLACEMENT_ID))
                    }

                    AdNetwork.RTB_INMOBI -> {
                        val content = RtbContent.getRtbContent(data.getString("content"))
                        return isAdNetworkParamsValid(content?.adValues?.get(KEY_ADM)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_ACCOUNT_ID)) &&
                                isAdNetworkParamsValid(content?.adValues?.get(KEY_PLACEMENT_ID))
                    }
                    else -> {}
                }
            }
        } catch (_: Exception) {
            // No log
        }
        // This is reached for a null Bundle, for networks without a branch, and after a caught
        // exception.
        return false
    }

}
