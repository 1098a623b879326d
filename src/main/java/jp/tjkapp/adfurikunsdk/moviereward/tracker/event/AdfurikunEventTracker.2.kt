/*
 * Builds a diagnostic report of the ad networks set up for one ad slot. It maps each network key
 * to a display name, checks with Util.isExistLibrary whether that network's SDK is bundled, reads
 * the SDK version, and looks up the network's weight for the device's region. The results go into
 * collections owned by the caller. Version and weight entries go to adInfoArray, missing SDKs to
 * uninstalledAdNetworkList, keys with no enabled worker to adnetworkFailKeyList, and networks
 * weighted zero to zeroWeightAdnetworkList. The companion object also holds static mutable state
 * that every caller shares.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.app.ActivityManager
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.five_corp.ad.FiveAd
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.unity3d.ads.UnityAds
import com.vungle.ads.VungleAds
import jp.maio.sdk.android.v2.Version
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.BannerWorker
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.RectangleWorker
import jp.tjkapp.adfurikunsdk.moviereward.Util
import org.json.JSONArray
import org.json.JSONObject

class AdfurikunEventTracker {
    companion object {
        /**
         * Process-wide and nullable; it starts as null and is read by whatever code shares this
         * companion object.
         */
        var activityManager: ActivityManager? = null
        val glossomAdsFailedTracker = GlossomAdsFailedEventTracker()

        /**
         * mutableMapOf gives a LinkedHashMap, so entries keep insertion order and access is not
         * synchronized.
         */
        val appFinishTimes = mutableMapOf<Any, Any>()

        /**
         * Results come back only by mutating the four collections passed in. Since three of them
         * are sets, adding the same name or key again changes nothing.
         */
        fun collectAdNetworkInfo(
            adType: Int,
            adInfoArray: JSONArray,
            adInfoDetail: AdInfoDetail,
            uninstalledAdNetworkList: MutableSet<String>,
            adnetworkFailKeyList: MutableSet<String>,
            zeroWeightAdnetworkList: MutableSet<String>
        ) {
            // Any exception ends the method silently. Entries added before the failing step stay,
            // and nothing after it is recorded.
            try {
                val key = adInfoDetail.adNetworkKey
                // Tri-state value. True or false come from a library check. Null means no check
                // was made (own ads, banner, Rtb or unmatched keys), and later tests treat null
                // like installed.
                var installed: Boolean?
                var version = "unknown"
                // Stays empty for keys that match no branch and do not start with 1, 7 or 8. This
                // keeps them out of the zero-weight list.
                var adnetworkName = ""

                when (key) {
                    "6000", "6011", "6012", "6013", "6014", "6015", "6210", "6211", "6212", "6213" -> {
                        // The version is read only after the library check passes, so the SDK
                        // class is not referenced when it is absent.
                        installed = Util.isExistLibrary("com.applovin.sdk.AppLovinSdk")
                        if (installed == true) {
                            // AppLovin Version
                            version = AppLovinSdk.VERSION
                        }
                        adnetworkName = "AppLovin"
                    }
                    "6001", "6030", "6031", "6032", "6033", "6034", "6035",
                    "6036", "6037", "6038", "7501" -> {
                        installed = Util.isExistLibrary("com.unity3d.ads.UnityAds")
                        if (installed == true) {
                            // When the SDK is missing, version keeps "unknown". That value is
                            // never reported, because uninstalled networks only get their name
                            // recorded.
                            version = UnityAds.getVersion()
                        }
                        adnetworkName = "UnityAds"
                    }
                    "6004", "6100", "6101", "6102", "6103", "6104" -> {
                        installed = Util.isExistLibrary("jp.maio.sdk.android.v2.rewarded.Rewarded")
                        if (installed == true) {
                            version = Version.getInstance().toString()
                        }
                        adnetworkName = "Maio"
                    }
                    "6006", "6200", "6201", "6202", "6203", "6204", "6205",
                    "6206", "6207", "6208" -> {
                        installed = Util.isExistLibrary("com.vungle.ads.VungleAds")
                        if (installed == true) {
                            version = VungleAds.getSdkVersion()
                        }
                        adnetworkName = "Vungle"
                    }
                    "6010", "6180", "6181", "6182", "6183", "6184" -> {
                        installed = Util.isExistLibrary("com.amoad.AMoAdInterstitialVideo")
                        if (installed == true) {
                            // AMoAd Version
                            version = "5.2.32"
                        }
                        adnetworkName = "AmoAd"
                    }
                    "6017", "6090", "6091", "6092", "6093", "6094", "6095",
                    "6096", "6097", "6098", "7500" -> {
                        installed = Util.isExistLibrary("com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                        if (installed == true) {
                            // A null SDK version becomes an empty string rather than "unknown".
                            version = PAGSdk.getSDKVersion() ?: ""
                        }
                        adnetworkName = "Pangle"
                    }
                    "6019", "6060", "6220" -> {
                        installed = Util.isExistLibrary("com.google.android.gms.ads.rewarded.RewardedAd")
                        if (installed == true) {
                            version = AdNetworkSetting.getAdMobVersion()
                        }
                        // Only keys 6220 and 6060 get their own names; 6019 falls through to
                        // "AdMob".
                        adnetworkName = when (key) {
                            "6220" -> {
                                "AdMob For MCM"
                            }
                            "6060" -> {
                                "Google Ads Manager"
                            }
                            else -> {
                                "AdMob"
                            }
                        }
                    }
                    "9998", "9999" -> {
                        // With no library check, these keys are never listed as uninstalled. If
                        // they have weight, their reported version stays "unknown".
                        installed = null
                        adnetworkName = "Own Company Ads"
                    }
                    "6120", "6121", "6122", "6123", "6124",
                    "6125", "6126", "6127", "6128", "6129" -> {
                        installed = Util.isExistLibrary("com.mbridge.msdk.MBridgeSDK")
                        if (installed == true) {
                            // The version is a fixed string rather than one queried from the SDK.
                            version = "MAL_17.1.81"
                        }
                        adnetworkName = "Mintegral"
                    }
                    "6008", "6070", "6071", "6072", "6073", "6074",
                    "6075", "6076", "6077", "6078", "6079" -> {
                        installed = Util.isExistLibrary("com.five_corp.ad.FiveAd")
                        if (installed == true) {
                            version = FiveAd.getSdkVersion().toString()
                        }
                        adnetworkName = "Five"
                    }
                    "7502", "6140", "6141", "6142", "6143", "6144",
                    "6145", "6146", "6147", "6148", "6149" -> {
                        installed = Util.isExistLibrary("com.fyber.inneractive.sdk.external.InneractiveAdManager")
                        if (installed == true) {
                            version = InneractiveAdManager.getVersion()
                        }
                        adnetworkName = "Fyber"
                    }
                    "7503", "6190", "6191", "6192", "6193", "6194",
                    "6195", "6196", "6197", "6198", "6199" -> {
                        installed = Util.isExistLibrary("com.inmobi.sdk.InMobiSdk")
                        if (installed == true) {
                            version = InMobiSdk.getVersion()
                        }
                        adnetworkName = "InMobi"
                    }
                    else -> {
                        installed = null
                        // This runs only for keys not matched above. For example, "1234" becomes
                        // "Banner", "7999" becomes "Rtb", and "5000" leaves the name empty.
                        if (key.startsWith("1") || key.startsWith("8")) {
                            adnetworkName = "Banner"
                        } else if (key.startsWith("7")) {
                            adnetworkName = "Rtb"
                        }
                    }
                }

                val weightMap = adInfoDetail.weight
                // The weight for the device's region code is used. A null map or a missing country
                // gives 0; for example, {"JP":10} with region "US" gives 0.
                val weight = if (weightMap != null) {
                    val country = Util.getCountryCodeFromRegion()
                    weightMap[country] ?: 0
                } else {
                    0
                }

                if (weight > 0) {
                    // An absent SDK records only its name. Installed or unchecked networks instead
                    // get version and weight entries.
                    if (installed == false) {
                        uninstalledAdNetworkList.add(adnetworkName)
                    } else {
                        // Example: key "6000" with weight 10 adds
                        // {"key":"6000_version","value":<version>} and
                        // {"key":"6000_weight","value":"10"}.
                        adInfoArray.put(JSONObject().put("key", "${key}_version").put("value", version))
                        adInfoArray.put(JSONObject().put("key", "${key}_weight").put("value", "$weight"))
                    }

                    // Resolve the worker class for this ad type; an unknown ad type ends here
                    val workerName = when (adType) {
                        12 -> {
                            // Ad types 12, 23 and 14 share this lookup and pass adType through;
                            // the other types use their own worker class.
                            AdNetworkWorker.getEnableAdNetworkWorkerName(key, adType, false)
                        }
                        17 -> {
                            RectangleWorker.getEnableRectangleWorkerName(key, false)
                        }
                        21 -> {
                            BannerWorker.getEnableBannerWorkerName(key, false)
                        }
                        23 -> {
                            AdNetworkWorker.getEnableAdNetworkWorkerName(key, adType, false)
                        }
                        27 -> {
                            AppOpenAdWorker.getEnableOpenAdsWorkerName(key, false)
                        }
                        14 -> {
                            AdNetworkWorker.getEnableAdNetworkWorkerName(key, adType, false)
                        }
                        15 -> {
                            NativeAdWorker.getEnableNativeAdWorkerName(key, false)
                        }
                        else -> {
                            // Returning here skips the fail-key check, but the entries already put
                            // into adInfoArray or uninstalledAdNetworkList remain.
                            return
                        }
                    }
                    // A blank worker name means no enabled worker exists for this key, so the key
                    // itself is recorded, not the network name.
                    if (workerName.isBlank()) {
                        adnetworkFailKeyList.add(key)
                    }
                } else if (installed != false && adnetworkName.isNotBlank()) {
                    zeroWeightAdnetworkList.add(adnetworkName)
                }
            } catch (e: Exception) {
            }
        }
    }
}
