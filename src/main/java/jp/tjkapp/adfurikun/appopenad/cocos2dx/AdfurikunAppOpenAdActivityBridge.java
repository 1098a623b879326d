/*
 * Bridges a Cocos2d-x game to the Adfurikun app-open ad SDK through static entry points keyed by
 * app ID. initializeWithAppID creates or reuses one AdfurikunAppOpenAd per app ID in adsByAppId,
 * each with its own delegate; load and play look the ad up there. These three methods do their SDK
 * work on the UI thread of the static activity, which must be set first or the calls do nothing.
 * SDK callbacks reach the delegate, which moves them to the game thread through runOnGameThread
 * and reports them through native methods. isPrepared and both onDestroy overloads touch the map
 * directly on the calling thread.
 */
package jp.tjkapp.adfurikun.appopenad.cocos2dx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAdListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdData;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdfurikunAppOpenAdActivityBridge {
    /**
     * Must be assigned before any posting method is called. While it is null, initializeWithAppID,
     * load and play drop their work, and the fallbacks in runOnGameThread do nothing.
     */
    public static AppActivity activity;
    /**
     * Synchronized map from app ID to ad. initializeWithAppID writes it on the UI thread, and
     * onDestroy writes it on the caller's thread.
     */
    public static final Map<String, AdfurikunAppOpenAd> adsByAppId = Collections.synchronizedMap(new HashMap<>());
    public static int counter = 0;
    public AdfurikunAppOpenAdActivityBridge() {
    }

    /**
     * Tries three routes in order: the static Cocos2dxHelper.runOnGLThread by reflection, then a
     * runOnGLThread method on the activity's class, then the activity's UI thread. Any exception,
     * including a missing method, moves on to the next route. If activity is null once reflection
     * fails, the runnable is dropped without error.
     */
    public static void runOnGameThread(final Runnable runnable) {
        try {
            Cocos2dxHelper.class.getMethod(
                "runOnGLThread", Runnable.class
            ).invoke(null, runnable);
        } catch (Exception ex){
            try {
                if (AdfurikunAppOpenAdActivityBridge.activity != null) {
                    AdfurikunAppOpenAdActivityBridge.activity.getClass().getMethod(
                            "runOnGLThread", Runnable.class
                    ).invoke(AdfurikunAppOpenAdActivityBridge.activity, runnable);
                }
            } catch (Exception e){
                if (AdfurikunAppOpenAdActivityBridge.activity != null) {
                    AdfurikunAppOpenAdActivityBridge.activity.runOnUiThread(runnable);
                }
            }
        }
    }

    public static void initializeWithAppID(String appId,String adfurikunDebugInfo) {
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                AdfurikunAppOpenAd ad;
                // A repeat call for the same app ID reuses the existing ad and delegate, but
                // initialize and setPlatformInfo run again on every call.
                if (adsByAppId.containsKey(appId)) {
                    ad = adsByAppId.get(appId);
                } else {
                    ad = new AdfurikunAppOpenAd(appId, AdfurikunAppOpenAdActivityBridge.activity);
                    // The delegate keeps the app ID itself, and that stored value is what it
                    // reports to native code.
                    AdfurikunAppOpenAdDelegate adDelegate = new AdfurikunAppOpenAdDelegate();
                    adDelegate.appId = appId;
                    ad.setAdfurikunAppOpenAdListener(adDelegate);
                    adsByAppId.put(appId, ad);
                }
                ad.initialize(null);
                AdfurikunSdk.setPlatformInfo("cocos", "2.2.0");
            }
        };
        if (AdfurikunAppOpenAdActivityBridge.activity != null) {
            AdfurikunAppOpenAdActivityBridge.activity.runOnUiThread(runnable);
        }
    }

    public static void initializeWithAppID(String appId) {
        initializeWithAppID(appId,null);
    }

    public static boolean isPrepared(String appId) {
        // Runs on the caller's thread. An app ID that was never initialized, or was already
        // destroyed, reports false.
        if (adsByAppId.containsKey(appId)) {
            return adsByAppId.get(appId).isPrepared();
        } else {
            return false;
        }
    }

    public static void load(String appId, float timeout) {
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Seconds are converted before the cast, so 2.7 gives 2700 ms and 0.5 gives 500 ms.
                // Because initializeWithAppID also posts to the UI thread, a load issued after it
                // finds the ad; app IDs not in the map are ignored.
                if (adsByAppId.containsKey(appId)) {
                    adsByAppId.get(appId).load((long) (timeout * 1000L));
                }
            }
        };
        if (AdfurikunAppOpenAdActivityBridge.activity != null) {
            AdfurikunAppOpenAdActivityBridge.activity.runOnUiThread(runnable);
        }
    }

    public static void play(String appId) {
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Plays on the activity as read when the task runs; unknown app IDs are ignored.
                if (adsByAppId.containsKey(appId)) {
                    adsByAppId.get(appId).play(AdfurikunAppOpenAdActivityBridge.activity);
                }
            }
        };
        if (AdfurikunAppOpenAdActivityBridge.activity != null) {
            AdfurikunAppOpenAdActivityBridge.activity.runOnUiThread(runnable);
        }
    }

    /**
     * Destroys and forgets one ad on the calling thread. A later initializeWithAppID for the same
     * ID builds a fresh ad and delegate.
     */
    public static void onDestroy(String appId) {
        if (adsByAppId.containsKey(appId)) {
            adsByAppId.get(appId).destroy();
            adsByAppId.remove(appId);
        }
    }

    /**
     * Destroys every ad, then empties the map. Every exception is swallowed; one thrown by a
     * destroy ends the loop before clear runs, so the map keeps all its entries.
     */
    public static void onDestroy() {
        try {
            if (!adsByAppId.isEmpty()) {
                Iterator<Map.Entry<String, AdfurikunAppOpenAd>> iterator = adsByAppId.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry<String, AdfurikunAppOpenAd> entry = iterator.next();
                    entry.getValue().destroy();
                }
            }
            adsByAppId.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Implemented in native code; the delegate calls these only from tasks passed to
     * runOnGameThread.
     */
    public static native void onPrepareSuccess(String appId);
    public static native void onPrepareFailure(String appId, int resultCode, String message, AdNetworkError[] networkErrors);

    public static native void onStartPlaying(String appId, String adId);
    public static native void onFailedPlaying(String appId, String adId, int resultCode, String message, AdNetworkError[] networkErrors);
    public static native void onAdClose(String appId, String adId);

    public static class AdfurikunAppOpenAdDelegate implements AdfurikunAppOpenAdListener {
        /**
         * Set by initializeWithAppID right after construction. Every callback reports this value,
         * not the ID the SDK passes in.
         */
        public String appId;

        public AdfurikunAppOpenAdDelegate() {
        }

        @Override
        public final void onPrepareSuccess(String appId) {
            // Each callback wraps its data in a local Runnable, so the values the SDK delivered
            // are carried to the game thread.
            class PrepareSuccessTask implements Runnable {
                @Override
                public final void run() {
                    AdfurikunAppOpenAdActivityBridge.onPrepareSuccess(
                            AdfurikunAppOpenAdDelegate.this.appId
                    );
                }
            }

            AdfurikunAppOpenAdActivityBridge.runOnGameThread(new PrepareSuccessTask());
        }

        @Override
        public final void onPrepareFailure(String appId,AdfurikunMovieError adfurikunMovieError) {
            // The error's code, localized message and network errors are read on the game thread
            // when the task runs, not when the SDK reports.
            class PrepareFailureTask implements Runnable {
                AdfurikunMovieError adfurikunMovieError;

                PrepareFailureTask(AdfurikunMovieError e) {
                    this.adfurikunMovieError = e;
                }

                @Override
                public final void run() {
                    AdfurikunAppOpenAdActivityBridge.onPrepareFailure(
                            AdfurikunAppOpenAdDelegate.this.appId,
                            this.adfurikunMovieError.getErrorCode(),
                            this.adfurikunMovieError.getLocalizedMessage(),
                            adfurikunMovieError.getAdNetworkError()
                    );
                }
            }

            AdfurikunAppOpenAdActivityBridge.runOnGameThread(new PrepareFailureTask(adfurikunMovieError));
        }

        @Override
        public final void onStartPlaying(AppOpenAdData appOpenAdData) {
            class StartPlayingTask implements Runnable {
                AppOpenAdData appOpenAdData;

                StartPlayingTask(AppOpenAdData d) {
                    this.appOpenAdData = d;
                }

                @Override
                public final void run() {
                    // Only the ad ID comes from the play data; the app ID comes from this
                    // delegate.
                    AdfurikunAppOpenAdActivityBridge.onStartPlaying(
                            AdfurikunAppOpenAdDelegate.this.appId,
                            this.appOpenAdData.getAdId()
                    );
                }
            }

            runOnGameThread(new StartPlayingTask(appOpenAdData));
        }


        @Override
        public final void onFailedPlaying(AppOpenAdData appOpenAdData,AdfurikunMovieError adfurikunMovieError) {
            class FailedPlayingTask implements Runnable {
                AdfurikunMovieError adfurikunMovieError;
                AppOpenAdData appOpenAdData;

                FailedPlayingTask(AdfurikunMovieError e, AppOpenAdData d) {
                    this.adfurikunMovieError = e;
                    this.appOpenAdData = d;
                }

                @Override
                public final void run() {
                    // appId resolves to the enclosing delegate's field, the same value the other
                    // tasks name explicitly.
                    AdfurikunAppOpenAdActivityBridge.onFailedPlaying(
                            appId,
                            this.appOpenAdData.getAdId(),
                            this.adfurikunMovieError.getErrorCode(),
                            this.adfurikunMovieError.getLocalizedMessage(),
                            this.adfurikunMovieError.getAdNetworkError()
                    );
                }
            }

            runOnGameThread(new FailedPlayingTask(adfurikunMovieError, appOpenAdData));
        }



        @Override
        public final void onAdClose(AppOpenAdData appOpenAdData) {
            class AdCloseTask implements Runnable {
                AppOpenAdData appOpenAdData;

                AdCloseTask(AppOpenAdData d) {
                    this.appOpenAdData = d;
                }

                @Override
                public final void run() {
                    AdfurikunAppOpenAdActivityBridge.onAdClose(
                            appId,
                            this.appOpenAdData.getAdId()
                    );
                }
            }

            runOnGameThread(new AdCloseTask(appOpenAdData));
        }




    }
}
