/*
 * Wraps the AppsFlyer SDK behind static methods that the game calls directly. init registers a
 * conversion listener and a unified deep-link subscription, then initialises the SDK with the dev
 * key and the stored context. start later opens the session with that same context, and the track
 * methods log named events with small value maps. Both listeners feed link parameters into
 * handleDeepLinkParams, which routes them to MonsterStrike.setDeepLinkParams or
 * setDynamicLinkInvite. The two share-link builders start an asynchronous request and return at
 * once; the generated URL lands later in a static field that callers poll with the getters and
 * clear with the reset methods.
 */
package jp.co.oblato.monsterstrike.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import jp.co.oblato.monsterstrike.MonsterStrike;
import jp.co.oblato.monsterstrike.MonsterStrikeApplication;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppsFlyerHelper {
    /**
     * Set only by init, and only when AppsFlyer is enabled; start hands this same context to the
     * SDK, so it stays null if init returned early.
     */
    public static Context context = null;

    /**
     * Holds the last invite link delivered by the generator callback; it is empty until a
     * successful response arrives, and again after resetInvitationUrl.
     */
    public static String invitationUrl = "";
    /**
     * Same role as invitationUrl for id-share links; only the id-share response callback writes
     * it.
     */
    public static String idShareUrl = "";

    /**
     * Builds a request for an invite link tagged deep_link_sub1 = invite, carrying the two sub
     * values and forcing deep linking. The generator answers asynchronously, so the returned
     * string is always empty and the link is read later through getInvitationUrl.
     */
    public static String getInviteDynamicLink(String deepLinkSub3, String deepLinkSub2, String affSub2, String affSub3) {
        // The OneLink prefix is stored on the shared SDK instance, so each builder sets its own
        // prefix again before generating; getIdShareDynamicLink writes a different one to the same
        // instance.
        AppsFlyerLib.getInstance().setAppInviteOneLink(EnvProvider.AppsFlyer.getInvitePrifix());

        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(MonsterStrikeApplication.getAppContext());
        linkGenerator.setChannel("game_invites");
        linkGenerator.setCampaign("af_game_invites_2025");
        linkGenerator.addParameter("deep_link_sub1", "invite");
        linkGenerator.addParameter("deep_link_sub2", deepLinkSub2);
        linkGenerator.addParameter("deep_link_sub3", deepLinkSub3);
        linkGenerator.addParameter("af_force_deeplink", "true");
        // af_dp is added only when the Cocos2dx activity context exists; its value is the app's
        // custom scheme followed by "://".
        if (Cocos2dxActivity.getContext() != null) {
            String deepLink = MonsterStrike.getAppCustomUrlScheme(Cocos2dxActivity.getContext()) + "://";
            linkGenerator.addParameter("af_dp", deepLink);
        }

        LinkGenerator.ResponseListener listener = new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String s) {
                // Runs later on the SDK callback and overwrites any earlier link with the new one.
                invitationUrl = s;
            }
            @Override
            public void onResponseError(String s) {
            }
        };

        linkGenerator.generateLink(MonsterStrikeApplication.getAppContext(), listener );
        return "";
    }

    public static String getInvitationUrl() {
        return invitationUrl;
    }

    /**
     * An error response never writes the field, so clearing it before a request lets a caller
     * polling getInvitationUrl tell a fresh link from an earlier one.
     */
    public static void resetInvitationUrl() {
        invitationUrl = "";
    }

    /**
     * Same flow as getInviteDynamicLink, but with the id-share prefix, channel and campaign and
     * deep_link_sub1 = id_share; the link arrives in idShareUrl and the return value is always
     * empty.
     */
    public static String getIdShareDynamicLink(String deepLinkSub3, String deepLinkSub2, String affSub2, String affSub3) {
        AppsFlyerLib.getInstance().setAppInviteOneLink(EnvProvider.AppsFlyer.getIdSharePrefix());

        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(MonsterStrikeApplication.getAppContext());
        linkGenerator.setChannel("game_id_share");
        linkGenerator.setCampaign("af_game_id_share");
        linkGenerator.addParameter("deep_link_sub1", "id_share");
        linkGenerator.addParameter("deep_link_sub2", deepLinkSub2);
        linkGenerator.addParameter("deep_link_sub3", deepLinkSub3);
        linkGenerator.addParameter("af_force_deeplink", "true");
        if (Cocos2dxActivity.getContext() != null) {
            String deepLink = MonsterStrike.getAppCustomUrlScheme(Cocos2dxActivity.getContext()) + "://";
            linkGenerator.addParameter("af_dp", deepLink);
        }

        LinkGenerator.ResponseListener listener = new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String s) {
                idShareUrl = s;
            }

            @Override
            public void onResponseError(String s) {
            }
        };

        linkGenerator.generateLink(MonsterStrikeApplication.getAppContext(), listener);
        return "";
    }

    public static String getIdShareUrl() {
        return idShareUrl;
    }

    public static void resetIdShareUrl() {
        idShareUrl = "";
    }

    /**
     * Returns at once when AppsFlyer is disabled. Otherwise it stores the context, passes any
     * device identifiers, registers the push link path, initialises the SDK and subscribes for
     * deep links. start must come after this so the SDK runs with the stored context.
     */
    public static void init(String imei, String androidId, Context context) {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }

        AppsFlyerHelper.context = context;

        // Each identifier is handed to the SDK only when non-null.
        if( imei != null ) {
            AppsFlyerLib.getInstance().setImeiData(imei);
        }

        if( androidId != null) {
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        }

        // Tells the SDK which key in a push payload holds the deep link.
        AppsFlyerLib.getInstance().addPushNotificationDeepLinkPath( "af_push_link" );

        final AppsFlyerConversionListener conversionDataListener =
                new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataFail(String s) {

                    }

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> map) {
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> conversionData) {
                        // Deep links from attribution go through the same routing as those from
                        // the unified deep-link callback below.
                        AppsFlyerHelper.handleDeepLinkParams(conversionData);
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                    }
                };


        String devKey = EnvProvider.AppsFlyer.getDevKey();
        AppsFlyerLib.getInstance().init( devKey, conversionDataListener, AppsFlyerHelper.context );


        // On FOUND, copies the link's value, the three sub parameters and the host into a map and
        // routes it through handleDeepLinkParams. NOT_FOUND does nothing, and ERROR is logged with
        // the SDK's error.
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                DeepLinkResult.Error dlError = deepLinkResult.getError();
                DeepLink deepLinkObj = deepLinkResult.getDeepLink();

                switch (dlStatus) {
                    case FOUND:
                        // deepLinkResult情報をHashMapに格納
                        Map<String, String> conversionData = new HashMap<>();
                        if (deepLinkObj != null) {
                            // safe turns missing values into empty strings. An absent
                            // deep_link_value therefore reaches handleDeepLinkParams as "", fails
                            // the non-empty check and falls through to the sub1 routing.
                            conversionData.put("deep_link_value",   safe(deepLinkObj.getDeepLinkValue()));
                            conversionData.put("deep_link_sub1",    safe(deepLinkObj.getStringValue("deep_link_sub1")));
                            conversionData.put("deep_link_sub2",   safe(deepLinkObj.getStringValue("deep_link_sub2")));
                            conversionData.put("deep_link_sub3",  safe(deepLinkObj.getStringValue("deep_link_sub3")));
                            conversionData.put("host",    safe(deepLinkObj.getStringValue("host")));

                            handleDeepLinkParams(conversionData);
                        }
                        // デバッグ: 各パラメータを個別確認
                        safe( deepLinkObj.getDeepLinkValue() );
                        safe( deepLinkObj.getStringValue("deep_link_sub1") );
                        safe( deepLinkObj.getStringValue("deep_link_sub2") );
                        safe( deepLinkObj.getStringValue("deep_link_sub3") );
                        break;
                    case NOT_FOUND:
                        break;
                    case ERROR:
                        Log.e("LOG_TAG_APPSFLYER", "Error getting deep link: " + dlError.toString());
                        break;
                }
            }
        });


    }

    /**
     * Maps null to the empty string and returns any other value unchanged; for example, safe(null)
     * gives "" and safe("invite") gives "invite".
     */
    public static String safe(String val) {
        return val != null ? val : "";
    }

    /**
     * Forwards the token only when AppsFlyer is enabled and a GCM project ID is configured; an
     * empty project ID skips the SDK call.
     */
    public static void updateServerUninstallToken(String instanceID) {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }
        if( EnvProvider.AppsFlyer.getGCMProjectID().isEmpty() ) {
            return;
        }
        AppsFlyerLib.getInstance().updateServerUninstallToken(MonsterStrikeApplication.getAppContext(), instanceID);
    }

    /**
     * Starts the SDK with the context from init; any exception thrown by the SDK is caught here
     * and not passed on.
     */
    public static void start() {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }
        try {
            AppsFlyerLib.getInstance().start( context );
        } catch( Exception e ) {
        }
    }

    public static void sendDeepLinkData(@NonNull Activity activity) {
    }

    /**
     * When enabled, later SDK reports carry this game-side user ID.
     */
    public static void setCustomerUserId(String id) {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }

    public static void startTracking() {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }
    }

    /**
     * Logs af_purchase with af_revenue taken from the numeric fprice, a fixed content type of orb
     * and productID as the content id; the price string is sent under af_currency.
     */
    public static void trackPurchaseEvent(String productID, String price, double fprice) {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", fprice);
        eventValue.put("af_content_type", "orb");
        eventValue.put("af_content_id", productID);
        eventValue.put("af_currency", price);
        AppsFlyerLib.getInstance().logEvent(MonsterStrikeApplication.getAppContext(), "af_purchase", eventValue );
    }

    /**
     * Only the level varies; af_score is always sent as 0.
     */
    public static void trackLevelAchieved(int iLevel) {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", iLevel);
        eventValue.put("af_score", 0);
        AppsFlyerLib.getInstance().logEvent(MonsterStrikeApplication.getAppContext(), "af_level_achieved", eventValue );
    }

    /**
     * Logs af_tutorial_completion with one value, the content type tutorial.
     */
    public static void trackTutorialCompletionEvent() {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_type", "tutorial");
        AppsFlyerLib.getInstance().logEvent(MonsterStrikeApplication.getAppContext(), "af_tutorial_completion", eventValue);
    }

    /**
     * Logs af_multi with one value, the content type multiPlay.
     */
    public static void trackMultiPlayEvent() {
        if (!EnvProvider.AppsFlyer.isEnable()) {
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_type", "multiPlay");
        AppsFlyerLib.getInstance().logEvent(MonsterStrikeApplication.getAppContext(), "af_multi", eventValue);
    }

    /**
     * Routes link parameters in priority order: a non-empty deep_link_value is parsed as a URI,
     * and only otherwise does deep_link_sub1 choose between invite and id-share handling. Any
     * exception from parsing or lookups is caught and logged, so it never reaches the SDK
     * callback.
     */
    public static void handleDeepLinkParams(Map<String, String> conversionData) {
        try {
            String deepLinkSub1 = conversionData.get("deep_link_sub1");
            String deepLinkValue = conversionData.get("deep_link_value");

            if ( (deepLinkValue != null) && !deepLinkValue.isEmpty() ) {
                URI uri = new URI(deepLinkValue);
                String scheme = uri.getScheme();
                // Only URIs using the monsterstrike-app scheme set a target; any other scheme is
                // ignored.
                if (scheme.equals("monsterstrike-app")) {
                    String host = uri.getHost();
                    if( "monsoni".equals(host) ) {
                        MonsterStrike.setDeepLinkParams("gacha_tab",0);
                    } else {
                        String auth = uri.getAuthority();
                        MonsterStrike.setDeepLinkParams(auth,0);
                    }
                }

            } else if (deepLinkSub1.equals("invite")) {
                // Invite links act only when both sub2 and sub3 are non-empty. sub3 is passed
                // first and sub2 second, then the dynamic_link_invite target is set with mode 2.
                String deepLinkSub2 = conversionData.get("deep_link_sub2");
                String deepLinkSub3 = conversionData.get("deep_link_sub3");
                if ((!deepLinkSub2.isEmpty()) && (!deepLinkSub3.isEmpty())) {
                    MonsterStrike.setDynamicLinkInvite(deepLinkSub3, deepLinkSub2, "dynamic_link_invite");
                    MonsterStrike.setDeepLinkParams("dynamic_link_invite", 2);
                }
            } else if  ("id_share".equals(deepLinkSub1)) {
                // sub2 is forwarded with an empty first argument only when present. The id_share
                // target with mode 0 is set in every case.
                String deep_link_sub2 = conversionData.get("deep_link_sub2");
                if ((deep_link_sub2 != null) && (!deep_link_sub2.isEmpty()) ) {
                    MonsterStrike.setDynamicLinkInvite("", deep_link_sub2, "id_share");
                }
                MonsterStrike.setDeepLinkParams("id_share", 0);
            }
        } catch (Exception e) {
            // The message of the caught exception is logged under the AppsFlyer tag.
            Log.e("LOG_TAG_APPSFLYER", "AppsFlyer AppOpenAttribution URL parse failed :" + e.getMessage());
        }
    }
}
