/*
 * Collects device, app, locale, network and advertising-ID details for the ad SDK. Each value
 * comes back as a plain string or int, and a missing context or a failing system call yields an
 * empty string or 0. Country lookups build a shared alpha-2 to alpha-3 table in countryCodeMap on
 * first use and reuse it afterwards. The user agent and the advertising ID are cached in the
 * "GlossomAdsLibrary" preferences: loadUserAgent fills "userAgent" by creating a WebView on the
 * main thread. getAdvertisingInfo either reads the stored "idfa" entries or runs
 * GetAdvertisingIdTask, whose onPostExecute stores the Base64 ID, limit flag and request time
 * before calling back.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.WebView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * デバイス関連の情報を取得するオブジェクトです
 */
object GlossomAdsDevice {

    /**
     * Milliseconds. getAdvertisingInfo overwrites it with its cacheDuration argument before
     * comparing it against the age of the stored ID.
     */
    private var adIdCacheDuration: Int = 60 * 1000 // 広告ID情報のキャッシュ期間（60秒）

    /**
     * A null context yields an empty string rather than null.
     */
    fun getPackageName(context: Context?): String {
        return context?.packageName ?: ""
    }

    @JvmStatic
    fun getAppName(context: Context?): String {
        var appName: String? = null
        val res = context?.resources
        // getIdentifier resolves the "app_name" string by name inside the app's own package and
        // returns 0 when there is no such resource, so a null context or a missing resource skips
        // the lookup and yields "".
        val id: Int = res?.getIdentifier("app_name", "string", context?.packageName ?: "") ?: 0
        if (id != 0) {
            try {
                // The NotFoundException is swallowed, so a resource that vanished between lookup
                // and read still ends in "".
                appName = context?.resources?.getString(id)
            } catch (e: Resources.NotFoundException) {
            }

        }
        return appName ?: ""
    }

    @JvmStatic
    fun getAppVersionName(context: Context?): String {
        return try {
            // Flags 0 asks for no extra package data. A null context, a null versionName or any
            // thrown exception, such as NameNotFoundException, all produce "".
            context?.packageManager?.getPackageInfo(context.packageName ?: "", 0)?.versionName ?: ""
        } catch (ignore: Exception) {
            ""
        }
    }

    @JvmStatic
    val osName: String
        get() = "Android"

    @JvmStatic
    val osVersion: String
        get() = Build.VERSION.RELEASE

    // 5: large screen, 4: other screen, 0: no configuration
    @JvmStatic
    fun getDeviceType(context: Context?): Int {
        val configuration = context?.resources?.configuration
        configuration ?: return 0

        // The mask keeps only the size bits, and the platform size constants grow from small
        // through normal and large to xlarge. So large and xlarge give 5, while normal, small and
        // undefined give 4.
        return if ((Configuration.SCREENLAYOUT_SIZE_MASK and configuration.screenLayout) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            5
        } else {
            4
        }
    }

    @JvmStatic
    val makerName: String
        get() = Build.MANUFACTURER

    @JvmStatic
    val modelName: String
        get() = Build.MODEL

    // The SIM operator is read, but the carrier name is always reported as empty
    @JvmStatic
    fun getCarrierName(context: Context?): String {
        if (context != null) {
            try {
                // The cast throws if the service is not a TelephonyManager; the catch below
                // absorbs that along with any failure reading the operator.
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                manager.simOperator
            } catch (e: Exception) {
            }
        }
        return ""
    }

    // 0: unknown, 2: Wi-Fi, 3: mobile
    @JvmStatic
    fun getConnectionType(context: Context?): Int {
        // Set only when reading capabilities throws, and that is the only case that reaches the
        // legacy fallback below.
        var isUnknown: Boolean = false
        var ret: Int

        val connectivityService = context?.getSystemService(Context.CONNECTIVITY_SERVICE)
        // `!is` is also true when the context or the service is null, so both cases return 0
        // before any query.
        if (connectivityService !is ConnectivityManager) {
            return 0
        }

        var connectivityMgr = connectivityService
        // Starting at 0 means no active network (null capabilities) or a transport other than
        // Wi-Fi or cellular, for example Ethernet, is reported as 0.
        ret = 0
        try {
            val nc =
                connectivityMgr.getNetworkCapabilities(connectivityMgr.activeNetwork)
            if (nc != null) {
                // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                // transports comes back as 2.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    ret = 2
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    ret = 3
                }
            }
        } catch (e: Exception) {
            isUnknown = true
        }

        // A null capabilities result is not treated as an error: it returns 0 here without trying
        // activeNetworkInfo.
        if (!isUnknown) {
            return ret
        }

        // Fall back to the active network info when the capabilities could not be read
        try {
            // The older NetworkInfo API is used only after the capabilities call failed. Its
            // legacy type constants map to the same 3 and 2 codes as above.
            val activeNetwork = connectivityMgr.activeNetworkInfo
            if (activeNetwork != null) {
                when (activeNetwork.type) {
                    ConnectivityManager.TYPE_MOBILE -> {
                        return 3
                    }

                    ConnectivityManager.TYPE_WIFI -> {
                        return 2
                    }

                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
        }

        // Reached when the fallback finds no network, another type, or throws. ret is still 0 on
        // this path because the first block threw before assigning it.
        return ret
    }

    @JvmStatic
    fun getCountryName(context: Context?): String {
        // Returns the alpha-3 code when the table knows the locale's country, otherwise the raw
        // locale country string.
        return getISO3(context)
    }

    @JvmStatic
    fun getISO3(context: Context?): String {
        context ?: return ""
        // Uses the single deprecated locale field. A locale with no country gives "", which has no
        // table entry and is returned as "".
        var ret = context.resources.configuration.locale?.country ?: ""
        // The table is built once, on the first call, and then kept in countryCodeMap for the life
        // of the object.
        if (countryCodeMap == null) {
            countryCodeMap = HashMap()
            countryCodeMap?.let { hm ->
                hm["AF"] = "AFG"
                hm["AL"] = "ALB"
                hm["DZ"] = "DZA"
                hm["AS"] = "ASM"
                hm["AD"] = "AND"
                hm["AO"] = "AGO"
                hm["AI"] = "AIA"
                hm["AQ"] = "ATA"
                hm["AG"] = "ATG"
                hm["AR"] = "ARG"
                hm["AM"] = "ARM"
                hm["AW"] = "ABW"
                hm["AU"] = "AUS"
                hm["AT"] = "AUT"
                hm["AZ"] = "AZE"
                hm["BS"] = "BHS"
                hm["BH"] = "BHR"
                hm["BD"] = "BGD"
                hm["BB"] = "BRB"
                hm["BY"] = "BLR"
                hm["BE"] = "BEL"
                hm["BZ"] = "BLZ"
                hm["BJ"] = "BEN"
                hm["BM"] = "BMU"
                hm["BT"] = "BTN"
                hm["BO"] = "BOL"
                hm["BA"] = "BIH"
                hm["BW"] = "BWA"
                hm["BV"] = "BVT"
                hm["BR"] = "BRA"
                hm["IO"] = "IOT"
                hm["VG"] = "VGB"
                hm["BN"] = "BRN"
                hm["BG"] = "BGR"
                hm["BF"] = "BFA"
                hm["BI"] = "BDI"
                hm["KH"] = "KHM"
                hm["CM"] = "CMR"
                hm["CA"] = "CAN"
                hm["CV"] = "CPV"
                hm["KY"] = "CYM"
                hm["CF"] = "CAF"
                hm["TD"] = "TCD"
                hm["CL"] = "CHL"
                hm["CN"] = "CHN"
                hm["CX"] = "CXR"
                hm["CC"] = "CCK"
                hm["CO"] = "COL"
                hm["KM"] = "COM"
                hm["CD"] = "COD"
                hm["CG"] = "COG"
                hm["CK"] = "COK"
                hm["CR"] = "CRI"
                hm["CI"] = "CIV"
                hm["CU"] = "CUB"
                hm["CY"] = "CYP"
                hm["CZ"] = "CZE"
                hm["DK"] = "DNK"
                hm["DJ"] = "DJI"
                hm["DM"] = "DMA"
                hm["DO"] = "DOM"
                hm["EC"] = "ECU"
                hm["EG"] = "EGY"
                hm["SV"] = "SLV"
                hm["GQ"] = "GNQ"
                hm["ER"] = "ERI"
                hm["EE"] = "EST"
                hm["ET"] = "ETH"
                hm["FO"] = "FRO"
                hm["FK"] = "FLK"
                hm["FJ"] = "FJI"
                hm["FI"] = "FIN"
                hm["FR"] = "FRA"
                hm["GF"] = "GUF"
                hm["PF"] = "PYF"
                hm["TF"] = "ATF"
                hm["GA"] = "GAB"
                hm["GM"] = "GMB"
                hm["GE"] = "GEO"
                hm["DE"] = "DEU"
                hm["GH"] = "GHA"
                hm["GI"] = "GIB"
                hm["GR"] = "GRC"
                hm["GL"] = "GRL"
                hm["GD"] = "GRD"
                hm["GP"] = "GLP"
                hm["GU"] = "GUM"
                hm["GT"] = "GTM"
                hm["GN"] = "GIN"
                hm["GW"] = "GNB"
                hm["GY"] = "GUY"
                hm["HT"] = "HTI"
                hm["HM"] = "HMD"
                hm["VA"] = "VAT"
                hm["HN"] = "HND"
                hm["HK"] = "HKG"
                hm["HR"] = "HRV"
                hm["HU"] = "HUN"
                hm["IS"] = "ISL"
                hm["IN"] = "IND"
                hm["ID"] = "IDN"
                hm["IR"] = "IRN"
                hm["IQ"] = "IRQ"
                hm["IE"] = "IRL"
                hm["IL"] = "ISR"
                hm["IT"] = "ITA"
                hm["JM"] = "JAM"
                hm["JP"] = "JPN"
                hm["JO"] = "JOR"
                hm["KZ"] = "KAZ"
                hm["KE"] = "KEN"
                hm["KI"] = "KIR"
                hm["KP"] = "PRK"
                hm["KR"] = "KOR"
                hm["KW"] = "KWT"
                hm["KG"] = "KGZ"
                hm["LA"] = "LAO"
                hm["LV"] = "LVA"
                hm["LB"] = "LBN"
                hm["LS"] = "LSO"
                hm["LR"] = "LBR"
                hm["LY"] = "LBY"
                hm["LI"] = "LIE"
                hm["LT"] = "LTU"
                hm["LU"] = "LUX"
                hm["MO"] = "MAC"
                hm["MK"] = "MKD"
                hm["MG"] = "MDG"
                hm["MW"] = "MWI"
                hm["MY"] = "MYS"
                hm["MV"] = "MDV"
                hm["ML"] = "MLI"
                hm["MT"] = "MLT"
                hm["MH"] = "MHL"
                hm["MQ"] = "MTQ"
                hm["MR"] = "MRT"
                hm["MU"] = "MUS"
                hm["YT"] = "MYT"
                hm["MX"] = "MEX"
                hm["FM"] = "FSM"
                hm["MD"] = "MDA"
                hm["MC"] = "MCO"
                hm["MN"] = "MNG"
                hm["MS"] = "MSR"
                hm["MA"] = "MAR"
                hm["MZ"] = "MOZ"
                hm["MM"] = "MMR"
                hm["NA"] = "NAM"
                hm["NR"] = "NRU"
                hm["NP"] = "NPL"
                hm["AN"] = "ANT"
                hm["NL"] = "NLD"
                hm["NC"] = "NCL"
                hm["NZ"] = "NZL"
                hm["NI"] = "NIC"
                hm["NE"] = "NER"
                hm["NG"] = "NGA"
                hm["NU"] = "NIU"
                hm["NF"] = "NFK"
                hm["MP"] = "MNP"
                hm["NO"] = "NOR"
                hm["OM"] = "OMN"
                hm["PK"] = "PAK"
                hm["PW"] = "PLW"
                hm["PS"] = "PSE"
                hm["PA"] = "PAN"
                hm["PG"] = "PNG"
                hm["PY"] = "PRY"
                hm["PE"] = "PER"
                hm["PH"] = "PHL"
                hm["PN"] = "PCN"
                hm["PL"] = "POL"
                hm["PT"] = "PRT"
                hm["PR"] = "PRI"
                hm["QA"] = "QAT"
                hm["RE"] = "REU"
                hm["RO"] = "ROU"
                hm["RU"] = "RUS"
                hm["RW"] = "RWA"
                hm["SH"] = "SHN"
                hm["KN"] = "KNA"
                hm["LC"] = "LCA"
                hm["PM"] = "SPM"
                hm["VC"] = "VCT"
                hm["WS"] = "WSM"
                hm["SM"] = "SMR"
                hm["ST"] = "STP"
                hm["SA"] = "SAU"
                hm["SN"] = "SEN"
                hm["CS"] = "SCG"
                hm["SC"] = "SYC"
                hm["SL"] = "SLE"
                hm["SG"] = "SGP"
                hm["SK"] = "SVK"
                hm["SI"] = "SVN"
                hm["SB"] = "SLB"
                hm["SO"] = "SOM"
                hm["ZA"] = "ZAF"
                hm["GS"] = "SGS"
                hm["ES"] = "ESP"
                hm["LK"] = "LKA"
                hm["SD"] = "SDN"
                hm["SR"] = "SUR"
                hm["SJ"] = "SJM"
                hm["SZ"] = "SWZ"
                hm["SE"] = "SWE"
                hm["CH"] = "CHE"
                hm["SY"] = "SYR"
                hm["TW"] = "TWN"
                hm["TJ"] = "TJK"
                hm["TZ"] = "TZA"
                hm["TH"] = "THA"
                hm["TL"] = "TLS"
                hm["TG"] = "TGO"
                hm["TK"] = "TKL"
                hm["TO"] = "TON"
                hm["TT"] = "TTO"
                hm["TN"] = "TUN"
                hm["TR"] = "TUR"
                hm["TM"] = "TKM"
                hm["TC"] = "TCA"
                hm["TV"] = "TUV"
                hm["VI"] = "VIR"
                hm["UG"] = "UGA"
                hm["UA"] = "UKR"
                hm["AE"] = "ARE"
                hm["GB"] = "GBR"
                hm["UM"] = "UMI"
                hm["US"] = "USA"
                hm["UY"] = "URY"
                hm["UZ"] = "UZB"
                hm["VU"] = "VUT"
                hm["VE"] = "VEN"
                hm["VN"] = "VNM"
                hm["WF"] = "WLF"
                hm["EH"] = "ESH"
                hm["YE"] = "YEM"
                hm["ZM"] = "ZMB"
                hm["ZW"] = "ZWE"
            }
        }

        countryCodeMap?.let {
            val iso3 = it[ret]
            // Example: a locale country of "JP" returns "JPN". A country missing from the table,
            // or one whose value is blank, keeps the two-letter code as read.
            if (iso3 != null && iso3.isNotBlank()) {
                ret = iso3
            }
        }
        return ret
    }

    @JvmStatic
    fun getLocalLanguage(context: Context?): String {
        return context?.resources?.configuration?.locale?.language ?: ""
    }

    @JvmStatic
    fun getPreferencesAdvertisingId(context: Context?): String {
        // Missing preferences give "". The stored "idfa" value is the Base64 text written by
        // GetAdvertisingIdTask, and a null decode result also becomes "".
        val pref = GlossomAdsPreferencesUtil.getSharedPreferences(context, "GlossomAdsLibrary") ?: return ""
        var advertisingId = pref.getString("idfa", "") ?: ""
        advertisingId = GlossomAdsUtils.decode64(advertisingId) ?: ""
        return advertisingId
    }

    // //////////////////////////////////////////////////
    //
    // UserAgent
    //
    // //////////////////////////////////////////////////
    @JvmStatic
    fun loadUserAgent(context: Context?, function: ((String) -> Unit)? = null) {
        context ?: return
        // Empty when nothing was stored yet, which triggers the WebView fetch below.
        var userAgent = GlossomAdsPreferencesUtil.getString(context, "GlossomAdsLibrary", "userAgent", "")

        // A cached agent is handed to the callback at once, on the caller's thread. Otherwise the
        // callback runs later on the main handler, and never if mainThreadHandler is null.
        if (userAgent.isBlank()) {
            // ユーザーエージェント取得（WebView作るのでMainThreadからしか呼び出し不可）
            AdfurikunSdk.mainThreadHandler?.post(
                Runnable {
                    var webView: WebView? = null
                    try {
                        webView = WebView(context)
                        val settings = webView.settings
                        // Writes the captured variable, so finally passes the fetched agent. If
                        // WebView creation throws, finally passes the blank value read from
                        // preferences.
                        userAgent = settings.userAgentString
                        GlossomAdsPreferencesUtil.setString(context, "GlossomAdsLibrary", "userAgent", userAgent)
                    } catch (e: Exception) {
                        LogUtil.e("adfurikun", "WebView will use instead of User-Agent.")
                    } finally {
                        // finally both destroys the temporary WebView and invokes the callback,
                        // whether or not the fetch succeeded.
                        webView?.destroy()
                        function?.invoke(userAgent)
                    }
                }
            )
        } else {
            function?.invoke(userAgent)
        }
    }

    /**
     * Chooses between the stored advertising ID and a fresh background fetch, using cacheDuration
     * in milliseconds against the time saved with the last successful fetch.
     */
    fun getAdvertisingInfo(cacheDuration: Int, callback: AdvertisingInfoCallback?) {
        adIdCacheDuration = cacheDuration

        // appContext may be null. Null preferences leave lastTime at -1, which always forces a
        // fresh fetch.
        val pref = GlossomAdsPreferencesUtil.getSharedPreferences(AdfurikunSdk.appContext, "GlossomAdsLibrary")

        var isGetAdvertising = true
        val nowTime = Date().time
        var lastTime: Long = -1
        if (pref != null) {
            lastTime = pref.getLong("idfa_time", -1)
        }

        // Example: with a duration of 60000 and idfa_time 1000000, a call at 1030000 sees an age
        // of 30000 and uses the cache, while a call at 1070000 sees 70000 and fetches. A stored
        // time later than now gives a negative age, which a positive duration also treats as
        // fresh.
        if (lastTime != -1L && adIdCacheDuration > nowTime - lastTime) {
            isGetAdvertising = false
        }

        if (isGetAdvertising) {
            // Runs on the shared thread pool, so overlapping calls can start several fetches.
            // nowTime, taken before the fetch, becomes the stored idfa_time.
            GetAdvertisingIdTask(nowTime, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            var isLimit = false
            if (null != pref) {
                isLimit = pref.getBoolean("idfa_limit", false)
            }

            val advertisingId: String?
            if (isLimit) {
                callback?.finishAdvertisingInfo("", isLimit)
            } else {
                var id = ""
                if (null != pref) {
                    id = pref.getString("idfa", "") ?: ""
                }

                advertisingId = if (id.isNotBlank()) {
                    GlossomAdsUtils.decode64(id)
                } else {
                    id
                }
                callback?.finishAdvertisingInfo(advertisingId, isLimit)
            }
        }
    }

    /**
     * On a fresh fetch advertisingId is null if the ID could not be read, and the limit flag is
     * then false.
     */
    interface AdvertisingInfoCallback {
        fun finishAdvertisingInfo(advertisingId: String?, isLimitAdTracking: Boolean)
    }

    /**
     * doInBackground fills mAdvertisingId and mLimitAdTracking off the main thread, and
     * onPostExecute reads them afterwards on the main thread, as AsyncTask orders these two calls.
     * nowTime is the request time from getAdvertisingInfo.
     */
    class GetAdvertisingIdTask(var nowTime: Long, var callback: AdvertisingInfoCallback?) : AsyncTask<Void, Void, Void?>() {
        var mAdvertisingId: String? = null
        var mLimitAdTracking: Boolean = false

        override fun doInBackground(vararg params: Void): Void? {
            val context = AdfurikunSdk.appContext
            if (null != context) {
                try {
                    // This call blocks on Play services and must not run on the main thread, which
                    // is why it lives in doInBackground.
                    val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    if (null != idInfo) {
                        this.mAdvertisingId = idInfo.id
                        // 広告IDの取得制限
                        this.mLimitAdTracking = idInfo.isLimitAdTrackingEnabled
                    }
                } catch (nf: NoClassDefFoundError) {
                    // NoClassDefFoundError is caught when the Play services ads-identifier classes
                    // are absent at runtime. The fields then stay null and false.
                    LogUtil.e("adfurikun", "Google Play Services SDK not installed!")

                } catch (e: Exception) {
                    LogUtil.e("adfurikun", "Advertising Id not available!")
                }
            }

            // The Void result carries nothing; the outcome travels through the two fields.
            return null
        }

        override fun onPostExecute(result: Void?) {
            val advertisingId = this.mAdvertisingId
            // Only a non-blank ID is persisted. A failed fetch leaves the previous ID, flag and
            // idfa_time in place, so a later call with a stale time fetches again.
            if (advertisingId != null && advertisingId.isNotBlank()) {
                // UTF-8 bytes are Base64-encoded with NO_WRAP so the stored value has no line
                // breaks. getPreferencesAdvertisingId and getAdvertisingInfo read it back through
                // GlossomAdsUtils.decode64.
                val encoded = String(Base64.encode(advertisingId.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), Charsets.UTF_8)
                GlossomAdsPreferencesUtil.setString(AdfurikunSdk.appContext, "GlossomAdsLibrary", "idfa", encoded)
                GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "idfa_limit", mLimitAdTracking)
                GlossomAdsPreferencesUtil.setLong(AdfurikunSdk.appContext, "GlossomAdsLibrary", "idfa_time", nowTime)
            }
            // The callback always fires, with the raw unencoded ID, or null when nothing was
            // obtained.
            callback?.finishAdvertisingInfo(this.mAdvertisingId, mLimitAdTracking)
        }
    }

    /**
     * Null until the first getISO3 call fills it; it is not rebuilt after that.
     */
    private var countryCodeMap: HashMap<String, String>? = null
}
