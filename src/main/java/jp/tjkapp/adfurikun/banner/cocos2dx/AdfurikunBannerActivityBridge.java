/*
 * Connects a Cocos2d-x game's native code to the Adfurikun banner SDK on Android. Static entry
 * points look up a banner by app id in a shared map. They post view work to the activity's UI
 * thread through runOnUi, and that work is dropped while appActivity is null. Every banner shares
 * one FrameLayout that createBanner adds to the activity content; the placement methods turn the
 * caller's coordinates into screen pixels and move that frame through its margins. SDK callbacks
 * come back through the two delegate classes, which hand them to native methods via runOnGlThread.
 * A banner exists only after createBanner has run, usually posted by initializeWithAppID; before
 * that, load, show and placement calls do nothing.
 */
package jp.tjkapp.adfurikun.banner.cocos2dx;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdfurikunBannerActivityBridge {

    /**
     * The host must set this before any call. runOnUi drops work while it is null, and
     * createBanner passes it to the SDK constructor and to addContentView.
     */
    public static AppActivity appActivity = null;
    /**
     * Map from app id to banner. createBanner replaces an entry; removeAd
     * and both onDestroy methods remove entries.
     */
    public static final Map<String, AdfurikunBanner> banners = Collections.synchronizedMap(new HashMap<>());
    /**
     * Param maps saved per app id by loadWithCustomParam and taken out by the next showAd for that
     * id.
     */
    public static final Map<String, HashMap<String, String>> customParams = Collections.synchronizedMap(new HashMap<>());

    /**
     * One frame holds every banner's view. Showing, hiding or moving it affects all banners at
     * once, not only the one named by the call.
     */
    public static FrameLayout bannerFrame = null;
    /**
     * These hold the rectangle last passed to createBanner, in the same units the caller used.
     */
    public static int frameLeft = 0;
    public static int frameTop = 0;
    public static int frameWidth = 0;
    public static int frameHeight = 0;
    public static int frameFlag = 0;

    /**
     * Implemented on the native side. In this class they are only called from the delegates,
     * inside runnables given to runOnGlThread.
     */
    public static native void onBannerLoadFinish(String appId);
    public static native void onBannerLoadError(String appId, int errorCode, String errorMessage, AdNetworkError[] errorArray);
    public static native void onBannerClicked(String appId);
    public static native void onBannerPlayStart(String appId);
    public static native void onBannerPlayFinish(String appId, boolean canceled);
    public static native void onBannerPlayFail(String appId, int errorCode, String errorCodeMessage, AdNetworkError[] errorArray);

    /**
     * Creates the banner with a zero rectangle. The work is posted because createBanner builds and
     * attaches views, which must happen on the UI thread.
     */
    public static void initializeWithAppID(String appId) {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                createBanner(appId, 0, 0, 0, 0);
            }
        });
    }

    /**
     * Runs on the calling thread. It destroys the banner and drops its saved params, but unlike
     * removeAd it neither detaches the view nor removes the app id from AdfurikunSdk. An unknown
     * id does nothing.
     */
    public static void onDestroy(String appId) {
        if (banners.containsKey(appId)) {
            AdfurikunBanner adfurikunBanner = banners.get(appId);
            adfurikunBanner.onDestroy();
            banners.remove(appId);
            AdfurikunBannerActivityBridge.customParams.remove(appId);
        }
    }

    /**
     * Same as the one-argument form, but the rectangle is passed through as pixel margins and the
     * SDK ad size.
     */
    public static void initializeWithAppID(String appId, int left, int top, int width, int height) {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                createBanner(appId, left, top, width, height);
            }
        });
    }

    /**
     * disableAd only posts the view detach, so the banner is destroyed and unmapped before that
     * posted work runs; the runnable keeps its own reference to the banner.
     * AdfurikunSdk.removeAppId runs even when no banner is mapped. A saved param map stays in
     * customParams.
     */
    public static void removeAd(String appId) {
        AdfurikunBanner banner = getBanner(appId);
        if (banner != null) {
            disableAd(appId);
            banner.onDestroy();
            banners.remove(appId);
        }
        AdfurikunSdk.removeAppId(appId);
    }

    public static void onDestroy() {
        if (!banners.isEmpty()) {
            // removeAd() changes the map, so walk over a copy of the keys
            Iterator<String> iterator = new ArrayList<String>(banners.keySet()).iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                removeAd(key);
            }
            // After the loop the map is already empty. The clear also covers entries added while
            // the loop ran, and customParams is cleared here because removeAd leaves it alone.
            banners.clear();
            AdfurikunBannerActivityBridge.customParams.clear();
        }
    }

    /**
     * The lookup happens on the calling thread, so a banner created by a still-pending
     * initializeWithAppID post is not found yet, and the call does nothing.
     */
    public static void load(String appId) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    adfurikunBanner.load();
                }
            });
        }
    }

    /**
     * The timeout is passed to the SDK unchanged; its unit is whatever loadWithTimeout expects.
     */
    public static void loadWithTimeout(String appId, float timeout) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    adfurikunBanner.loadWithTimeout(timeout);
                }
            });
        }
    }

    /**
     * The map is only saved here; the load itself uses just the timeout. The saved params reach
     * the SDK when showAd passes them to play. A null or empty map keeps any map saved earlier.
     */
    public static void loadWithCustomParam(String appId, HashMap<String, String> paramMap, float timeOut) {
        final AdfurikunBanner banner = getBanner(appId);

        if (banner != null) {
            try {
                if (paramMap != null && !paramMap.isEmpty()) {
                    customParams.put(appId, paramMap);
                }
            } catch (Exception e) {
                // ignore
            }
            // timeOut is captured directly, which the compiler allows because it is never
            // reassigned.
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    banner.loadWithTimeout(timeOut);
                }
            });
        }
    }

    /**
     * The frame is made visible and raised first. The saved params are removed as they are read,
     * so they apply to one play only; with none saved, play gets null.
     */
    public static void showAd(String appId) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    setBannerVisible(true);
                    HashMap<String, String> params = null;
                    try {
                        if (customParams.containsKey(appId)) {
                            params = customParams.remove(appId);
                        }
                    } catch (Exception e) {
                        params = null;
                    }
                    adfurikunBanner.play(params);
                }
            });
        }
    }

    /**
     * Unlike the other placement methods, these values are used as raw pixels with no scaling.
     */
    public static void setFrame(String appId, int left, int top, int width, int height) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    placeBanner(adfurikunBanner, left, top, width, height);
                }
            });
        }
    }

    /**
     * The banner always spans the full screen width. Its height is screen width times
     * bannerHeight/parentWidth. Example: parentWidth 640, bannerHeight 100 and a 1080x1920 screen
     * give a scale of 0.15625 and drawHeight 168. Gravity 1 gives top 960-84=876, gravity 2 gives
     * 1752, and any other value gives 0.
     */
    public static void setFitWidthFrame(String appId, float parentWidth, float bannerHeight, int verticalGravity) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    // The decor view reports 0x0 before its first layout, and that gives a
                    // zero-size banner.
                    Point screenSize = getScreenSize(appActivity);
                    float scaleHeight = bannerHeight / parentWidth;
                    int drawWidth = screenSize.x;
                    int drawHeight = (int) (((float) screenSize.x) * scaleHeight);
                    int top = 0;
                    if (verticalGravity == 1) {
                        // VerticalGravity.CENTER
                        top = (int) (((double) screenSize.y) * 0.5d - ((double) drawHeight) * 0.5d);
                    } else if (verticalGravity == 2) {
                        // VerticalGravity.BOTTOM
                        top = screenSize.y - drawHeight;
                    }
                    placeBanner(adfurikunBanner, 0, top, drawWidth, drawHeight);
                }
            });
        }
    }

    /**
     * The gravity ints match the enum ordinals below. Example: parent 640x1136, banner 320x50 and
     * screen 1080x1920 give drawWidth 540 and drawHeight 84 (84.5 truncated). Horizontal gravity 1
     * gives left 270 and 2 gives 540; any other value keeps 0.
     */
    public static void setFrameGravity(String appId, float parentWidth, float parentHeight, float bannerWidth, float bannerHeight, int horizontalGravity, int verticalGravity) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    Point screenSize = getScreenSize(appActivity);

                    float scaleWidth = bannerWidth / parentWidth;
                    float scaleHeight = bannerHeight / parentHeight;

                    int drawWidth = (int) (((float) screenSize.x) * scaleWidth);
                    int drawHeight = (int) (((float) screenSize.y) * scaleHeight);
                    int left = 0;
                    int top = 0;

                    if (horizontalGravity == 1) {
                        // HorizontalGravity.CENTER
                        left = (int) (((double) screenSize.x) * 0.5d - ((double) drawWidth) * 0.5d);
                    } else if (horizontalGravity == 2) {
                        // HorizontalGravity.RIGHT
                        left = screenSize.x - drawWidth;
                    }

                    // Vertical centering works like the horizontal case. With drawHeight 84 on a
                    // 1920 screen, gravity 1 gives top 918 and gravity 2 gives 1836.
                    if (verticalGravity == 1) {
                        // VerticalGravity.CENTER
                        top = (int) (((double) screenSize.y) * 0.5d - ((double) drawHeight) * 0.5d);
                    } else if (verticalGravity == 2) {
                        // VerticalGravity.BOTTOM
                        top = screenSize.y - drawHeight;
                    }
                    placeBanner(adfurikunBanner, left, top, drawWidth, drawHeight);
                }
            });
        }
    }

    /**
     * The null check on the view is made on the calling thread. The detach, release and hide
     * happen later on the UI thread, and only once the shared frame exists. Hiding the frame also
     * hides other banners in it.
     */
    public static void disableAd(String appId) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null && adfurikunBanner.getBannerView() != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    if (bannerFrame != null) {
                        View adView = adfurikunBanner.getBannerView();
                        ViewGroup parentView = (ViewGroup) adView.getParent();
                        if (parentView != null) {
                            parentView.removeView(adView);
                        }
                        adfurikunBanner.releaseBannerView();
                        setBannerVisible(false);
                    }
                }
            });
        }
    }

    /**
     * The caller's coordinates have y growing upward, and bannerTop is the y of the banner's top
     * edge, so the screen top is (parentHeight - bannerTop). Example: parent 640x1136, banner at
     * 160,100 sized 320x50, screen 1080x1920 give left 270, top 1750 (1036/1136*1920 truncated),
     * width 540 and height 84.
     */
    public static void setConvertFrame(String appId, float parentWidth, float parentHeight, float bannerLeft, float bannerTop, float bannerWidth, float bannerHeight) {
        final AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    Point screenSize = getScreenSize(appActivity);

                    float width = bannerWidth / parentWidth;
                    float height = bannerHeight / parentHeight;
                    float left = bannerLeft / parentWidth;
                    float top = (parentHeight - bannerTop) / parentHeight;

                    int drawWidth = (int) (width * ((float) screenSize.x));
                    int drawHeight = (int) (height * ((float) screenSize.y));
                    int drawLeft = (int) (left * ((float) screenSize.x));
                    int drawTop = (int) (top * ((float) screenSize.y));

                    placeBanner(adfurikunBanner, drawLeft, drawTop, drawWidth, drawHeight);
                }
            });
        }
    }

    /**
     * Called directly on the calling thread, not posted; an unknown id does nothing.
     */
    public static void setTrackingId(String appId, HashMap<String, String> tagParam) {
        AdfurikunBanner adfurikunBanner = getBanner(appId);
        if (adfurikunBanner != null) {
            adfurikunBanner.setTrackingId(tagParam);
            return;
        }
    }

    /**
     * Work is silently lost when appActivity is null, and each caller returns without knowing
     * whether it was posted.
     */
    public static void runOnUi(Runnable runnable) {
        if (appActivity != null) {
            appActivity.runOnUiThread(runnable);
        }
    }

    /**
     * INVISIBLE keeps the frame in layout. bringToFront raises it above siblings added to the
     * content view after it.
     */
    public static void setBannerVisible(boolean isVisible) {
        if (bannerFrame != null) {
            if (isVisible) {
                bannerFrame.setVisibility(View.VISIBLE);
                bannerFrame.bringToFront();
            } else {
                bannerFrame.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Must run on the UI thread; both initializeWithAppID forms post it there. Each call
     * re-registers the platform info, replaces any banner for the same id, and re-adds the shared
     * frame with new margins. It leaves the frame hidden until showAd.
     */
    public static void createBanner(String appId, int left, int top, int width, int height) {
        AdfurikunSdk.setPlatformInfo("cocos", "2.2.0");

        // Detaching and destroying the earlier banner keeps one live banner per app id, because
        // the map only holds the newest.
        if (banners.containsKey(appId)) {
            AdfurikunBanner oldBanner = banners.get(appId);
            if (oldBanner != null) {
                disableAd(appId);
                oldBanner.onDestroy();
                banners.remove(appId);
            }
        }

        AdfurikunBanner adfurikunBanner = new AdfurikunBanner(appActivity, appId, width, height);

        adfurikunBanner.setAdfurikunBannerLoadListener(new AdfurikunBannerLoadDelegate());
        adfurikunBanner.setAdfurikunBannerVideoListener(new AdfurikunBannerVideoDelegate());

        banners.put(appId, adfurikunBanner);

        if (bannerFrame == null) {
            bannerFrame = new FrameLayout(appActivity);
        }

        // An Android view can have only one parent. Detaching here lets placeBanner add the view
        // to the frame later, since it checks for a null parent first.
        View adView = adfurikunBanner.getBannerView();
        if (adView != null) {
            ViewGroup parentView = (ViewGroup) adView.getParent();
            if (parentView != null) {
                parentView.removeView(adView);
            }
        }
        // The frame takes its size from its children and its position from the margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;
        params.topMargin = top;

        // The frame is removed first because adding a view that still has a parent throws. Views
        // of earlier banners stay in the frame.
        ViewGroup parent = (ViewGroup) bannerFrame.getParent();
        if (parent != null) {
            parent.removeView(bannerFrame);
        }

        appActivity.addContentView(bannerFrame, params);
        setBannerVisible(false);

        frameLeft = left;
        frameTop = top;
        frameWidth = width;
        frameHeight = height;

    }

    /**
     * Returns the decor view's size in pixels, which is 0x0 until the window has been laid out.
     */
    public static Point getScreenSize(Activity activity) {
        Point point = new Point(0, 0);
        View rootView = activity.getWindow().getDecorView();
        point.set(rootView.getWidth(), rootView.getHeight());
        return point;
    }

    /**
     * The frame's layout params come from the addContentView call in createBanner, so that call
     * must have run first. The ad view is attached only when unparented, so repeated calls don't
     * add it twice.
     */
    public static void placeBanner(AdfurikunBanner banner, int left, int top, int width, int height) {
        if (bannerFrame != null) {
            banner.changeAdSize(width, height);
            View adView = banner.getBannerView();
            if (adView != null) {
                if (adView.getParent() == null) {
                    bannerFrame.addView(adView);
                }
            }
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) bannerFrame.getLayoutParams();
            lParams.leftMargin = left;
            lParams.topMargin = top;
            // Sets left and top again while keeping the current right and bottom margins.
            lParams.setMargins(left, top, lParams.rightMargin, lParams.bottomMargin);
            // Setting the params again is what makes the new margins take effect in the next
            // layout pass.
            bannerFrame.setLayoutParams(lParams);
        }
    }

    // Tries Cocos2dxHelper, then the activity, and falls back to the UI thread.
    public static void runOnGlThread(final Runnable runnable) {
        // Reflection lets this work whether runOnGLThread is a static on Cocos2dxHelper (invoked
        // with a null receiver) or a method on the activity. If both fail, native callbacks run on
        // the UI thread, or not at all when appActivity is null.
        boolean isSuccess = false;
        try {
            Method method = Cocos2dxHelper.class.getMethod("runOnGLThread", Runnable.class);
            method.invoke(null, runnable);
            isSuccess = true;
        } catch (Exception e) {
            if (appActivity != null) {
                try {
                    appActivity.getClass().getMethod("runOnGLThread", Runnable.class).invoke(appActivity, runnable);
                    isSuccess = true;
                } catch (Exception e2) {
                    isSuccess = false;
                }
            }
        }
        if (!isSuccess) {
            runOnUi(runnable);
        }
    }

    /**
     * Returns null for an unknown id; every caller checks for null before use.
     */
    public static AdfurikunBanner getBanner(String appId) {
        if (banners.containsKey(appId)) {
            return banners.get(appId);
        }
        return null;
    }

    /**
     * The gravity methods take plain ints that match these ordinals: 0, 1 and 2.
     */
    public enum HorizontalGravity {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum VerticalGravity {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * createBanner gives each banner its own instance. The SDK passes the app id back with each
     * event, and the native callbacks are keyed by that id.
     */
    public static class AdfurikunBannerLoadDelegate implements AdfurikunBannerLoadListener {

        public AdfurikunBannerLoadDelegate() {
        }

        @Override
        public final void onBannerLoadFinish(AdfurikunBannerAdInfo adInfo, final String appId) {
            final AdfurikunBanner adfurikunBanner = AdfurikunBannerActivityBridge.getBanner(appId);
            // Posted so the native side handles the event on the game thread rather than the SDK's
            // calling thread.
            AdfurikunBannerActivityBridge.runOnGlThread(new Runnable() {

                @Override
                public void run() {
                    AdfurikunBannerActivityBridge.onBannerLoadFinish(appId);
                }
            });
        }

        @Override
        public final void onBannerLoadError(AdfurikunMovieError adfurikunMovieError, final String appId) {
            // The error fields are read before posting, so the runnable keeps only plain values
            // and an array. Two network errors give an array of length 2, and an empty list gives
            // a zero-length array.
            final int errorCode = adfurikunMovieError.getErrorCode();
            final String errorCodeMessage = adfurikunMovieError.getErrorCodeMessage();
            final AdNetworkError[] adNetworkErrorArray = adfurikunMovieError.getAdNetworkErrors().toArray(new AdNetworkError[adfurikunMovieError.getAdNetworkErrors().size()]);
            AdfurikunBannerActivityBridge.runOnGlThread(new Runnable() {

                @Override
                public void run() {
                    AdfurikunBannerActivityBridge.onBannerLoadError(appId, errorCode, errorCodeMessage, adNetworkErrorArray);
                }
            });
        }
    }

    /**
     * Forwards the banner video events (play start, finish, fail and click) for one banner to the
     * native side, each through runOnGlThread.
     */
    public static class AdfurikunBannerVideoDelegate implements AdfurikunBannerVideoListener {

        public AdfurikunBannerVideoDelegate() {
        }

        @Override
        public final void onBannerViewPlayStart(final String appId) {
            AdfurikunBannerActivityBridge.runOnGlThread(new Runnable() {

                @Override
                public void run() {
                    onBannerPlayStart(appId);
                }
            });
        }

        @Override
        public final void onBannerViewPlayFinish(final String appId, final boolean canceled) {
            AdfurikunBannerActivityBridge.runOnGlThread(new Runnable() {

                @Override
                public void run() {
                    onBannerPlayFinish(appId, canceled);
                }
            });
        }

        @Override
        public final void onBannerViewPlayFail(final String appId, final AdfurikunMovieError adfurikunMovieError) {
            // The error is turned into code, message and array before posting, in the same way as
            // in the load delegate.
            final int errorCode = adfurikunMovieError.getErrorCode();
            final String errorCodeMessage = adfurikunMovieError.getErrorCodeMessage();
            final AdNetworkError[] adNetworkErrorArray = adfurikunMovieError.getAdNetworkErrors().toArray(new AdNetworkError[adfurikunMovieError.getAdNetworkErrors().size()]);
            AdfurikunBannerActivityBridge.runOnGlThread(new Runnable() {

                @Override
                public void run() {
                    onBannerPlayFail(appId, errorCode, errorCodeMessage, adNetworkErrorArray);
                }
            });
        }

        @Override
        public final void onBannerViewClicked(final String appId) {
            AdfurikunBannerActivityBridge.runOnGlThread(new Runnable() {

                @Override
                public void run() {
                    onBannerClicked(appId);
                }
            });
        }
    }

}
