/*
 * Connects a Cocos2d-x game to the Adfurikun rectangle ad SDK. Native game code calls the static
 * methods to create, load, position, show and destroy rectangle ads keyed by ad ID, and SDK
 * listener callbacks are passed back through the native methods. All ads share one static
 * FrameLayout container, so moving or hiding it affects every ad at once. appActivity must be
 * assigned before any call, because runOnUiThread silently drops work while it is null. The
 * expected order is initializeWithAppID (creates the ad and a hidden container), then load, then
 * one of the setFrame variants (attaches the view and places the container), then showAd, and
 * finally removeAd or onDestroy.
 */
package jp.tjkapp.adfurikun.rectangle.cocos2dx;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangle;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdfurikunRectangleActivityBridge {

    /**
     * One ad instance per ad ID. createRectangle replaces an existing entry after destroying it,
     * and getRectangle returns null for unknown IDs, which turns most public methods into no-ops.
     */
    public static final Map<String, AdfurikunRectangle> rectangles = Collections.synchronizedMap(new HashMap<>());
    /**
     * Parameters stored by loadWithCustomParam and removed by the next showAd for the same ID, so
     * each stored map reaches play at most once.
     */
    public static final Map<String, HashMap<String, String>> customParams = Collections.synchronizedMap(new HashMap<>());
    /**
     * Created lazily by createRectangle and reused afterwards; its margins set the on-screen
     * position of every ad view it holds.
     */
    public static FrameLayout rectangleContainer = null;
    public static int requestCount;
    /**
     * Used as the Context for new ads and the container, and as the target of runOnUiThread; it is
     * never assigned in this class.
     */
    public static AppActivity appActivity;

    /**
     * Forwards each playback event to the matching native method through postToGLThread, capturing
     * the ad ID in the posted runnable.
     */
    public static class AdfurikunRectangleVideoDelegate implements AdfurikunRectangleVideoListener {

        @Override
        public void onRectangleViewPlayStart(String adId) {
            AdfurikunRectangleActivityBridge.postToGLThread(new Runnable() {
                @Override
                public void run() {
                    onRectanglePlayStart(adId);
                }
            });
        }

        @Override
        public void onRectangleViewPlayFinish(final String adId, final boolean isMidStreamClosed) {
            AdfurikunRectangleActivityBridge.postToGLThread(new Runnable() {
                @Override
                public void run() {
                    onRectanglePlayFinish(adId, isMidStreamClosed);
                }
            });
        }

        @Override
        public void onRectangleViewPlayFail(final String adId, final AdfurikunMovieError error) {
            AdfurikunRectangleActivityBridge.postToGLThread(new Runnable() {
                @Override
                public void run() {
                    //取得したエラーの情報取得
                    String errorMessage = "";
                    // The message defaults to an empty string, and a missing network error list
                    // becomes an empty array, so the native side always receives a non-null array.
                    List<AdNetworkError> list = null;
                    if (error != null) {
                        errorMessage = error.getErrorMessage();
                        list = error.getAdNetworkErrorList();
                    }

                    AdNetworkError[] errors;
                    if (list != null) {
                        errors = list.toArray(new AdNetworkError[0]);
                    } else {
                        errors = new AdNetworkError[0];
                    }

                    int errCd = error != null ? error.getErrorCode() : 0;
                    onRectanglePlayFail(adId, errCd, errorMessage, errors);
                }
            });
        }

        @Override
        public void onRectangleViewClicked(final String adId) {
            AdfurikunRectangleActivityBridge.postToGLThread(new Runnable() {
                @Override
                public void run() {
                    onRectangleClicked(adId);
                }
            });
        }
    }

    /**
     * Load results arrive from the SDK and are passed on to native code.
     */
    public static class AdfurikunRectangleLoadDelegate implements AdfurikunRectangleLoadListener {

        // 広告読み込み完了
        @Override
        public void onRectangleLoadFinish(AdfurikunRectangleAdInfo adInfo, final String adId) {
            // The lookup happens when the callback arrives, not when the runnable runs, so native
            // code is told only about ads still registered at callback time.
            final AdfurikunRectangle rectangle = AdfurikunRectangleActivityBridge.getRectangle(adId);
            AdfurikunRectangleActivityBridge.postToGLThread(new Runnable() {
                @Override
                public void run() {
                    if (rectangle != null) {
                        AdfurikunRectangleActivityBridge.onRectangleLoadFinish(adId);
                    }
                }
            });
        }

        // 広告読み込みエラー
        @Override
        public void onRectangleLoadError(final AdfurikunMovieError error, final String adId) {
            AdfurikunRectangleActivityBridge.postToGLThread(new Runnable() {
                @Override
                public void run() {
                    //取得したエラーの情報取得
                    String errorMessage = "";
                    List<AdNetworkError> list = null;
                    if (error != null) {
                        errorMessage = error.getErrorMessage();
                        list = error.getAdNetworkErrorList();
                    }

                    AdNetworkError[] errors;
                    if (list != null) {
                        errors = list.toArray(new AdNetworkError[0]);
                    } else {
                        errors = new AdNetworkError[0];
                    }

                    int errCd = error != null ? error.getErrorCode() : 0;
                    AdfurikunRectangleActivityBridge.onRectangleLoadError(adId, errCd, errorMessage, errors);
                }
            });
        }
    }

    /**
     * These are implemented on the native side; calling one before its implementation is linked
     * throws UnsatisfiedLinkError.
     */
    public static native void onRectangleClicked(String adId);
    public static native void onRectangleLoadFinish(String adId);
    public static native void onRectangleLoadError(String adId, int errorCode, String msg, AdNetworkError[] adNetworkErrors);
    public static native void onRectanglePlayFinish(String adId, boolean isMidStreamEnd);
    public static native void onRectanglePlayStart(String adId);
    public static native void onRectanglePlayFail(String adId, int errorCode, String msg, AdNetworkError[] adNetworkErrors);

    // region ###### 共通 ######

    public static Point getDecorViewSize(Activity activity) {
        // Returns the decor view's current pixel size; before the first layout pass this is 0x0,
        // which makes every size computed from it zero.
        Point windowSize = new Point(0, 0);
        View decorView = activity.getWindow().getDecorView();
        windowSize.set(decorView.getWidth(), decorView.getHeight());
        return windowSize;
    }

    public static void createRectangle(String adId, int x, int y, int width, int height) {
        // Platform information is set again on each creation, before the ad object is built.
        AdfurikunSdk.setPlatformInfo("cocos", "2.2.0");
        // An existing ad with the same ID is detached, destroyed and dropped first, so
        // re-initializing an ID leaves only the new instance in the map and the container.
        if(rectangles.containsKey(adId)) {
            AdfurikunRectangle rectangle = rectangles.get(adId);
            if (rectangle != null) {
                disableAd(adId);
                rectangle.onDestroy();
                rectangles.remove(adId);
            }
        }

        // Must run on the UI thread with appActivity set; both initializeWithAppID overloads
        // satisfy this.
        AdfurikunRectangle rectangle = new AdfurikunRectangle(appActivity, adId, width, height);
        rectangle.setAdfurikunRectangleLoadListener(new AdfurikunRectangleActivityBridge.AdfurikunRectangleLoadDelegate());
        rectangle.setAdfurikunRectangleVideoListener(new AdfurikunRectangleActivityBridge.AdfurikunRectangleVideoDelegate());
        rectangles.put(adId, rectangle);

        if (rectangleContainer == null) {
            rectangleContainer = new FrameLayout(appActivity);
        }

        // Any parent of the new ad's view is removed first, because Android refuses to add a view
        // that already has a parent, and applyFrame later adds this view to the container.
        View rectangleView = rectangle.getRectangleView();
        if (rectangleView != null) {
            ViewGroup viewGroup = (ViewGroup) rectangleView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rectangleView);
            }
        }

        // The container wraps its content and is placed only by its left and top margins; the
        // width and height arguments size the ad, not the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        // The container is reused across calls, so it is detached from its previous parent before
        // being added to the content view again.
        ViewGroup frameLayout = (ViewGroup) rectangleContainer.getParent();
        if (frameLayout != null) {
            frameLayout.removeView(rectangleContainer);
        }

        appActivity.addContentView(rectangleContainer, layoutParams);

        // It stays hidden until showAd makes it visible.
        setContainerVisible(false);
    }

    /**
     * Tries the static Cocos2dxHelper.runOnGLThread by reflection, then a runOnGLThread method on
     * the activity, and finally falls back to the UI thread. Reflection lets this work with engine
     * builds that provide only one of these methods. If every step fails while appActivity is
     * null, the runnable is dropped.
     */
    public static void postToGLThread(Runnable runnable) {
        try {
            Cocos2dxHelper.class.getMethod("runOnGLThread", Runnable.class).invoke(null, runnable);
        } catch (Exception ex) {
            if (appActivity != null) {
                try {
                    appActivity.getClass().getMethod("runOnGLThread", Runnable.class).invoke(appActivity, runnable);
                } catch (Exception ex2) {
                    runOnUiThread(runnable);
                }
            }
            else {
                runOnUiThread(runnable);
            }
        }
    }

    /**
     * This is a no-op when appActivity is null, and every caller that posts through it inherits
     * that behaviour.
     */
    public static void runOnUiThread(Runnable run) {
        if (appActivity != null) {
            appActivity.runOnUiThread(run);
        }
    }

    /**
     * Detaches and releases the ad's view on the UI thread, then hides the shared container, which
     * also hides any other ads shown in it.
     */
    public static void disableAd(String adId) {
        final AdfurikunRectangle target = getRectangle(adId);
        if (target != null) {
            View rectangleView = target.getRectangleView();
            if (rectangleView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rectangleContainer != null) {
                            // The view is read again on the UI thread because the ad may have
                            // changed it since the check made on the calling thread.
                            View rectangleView = target.getRectangleView();
                            ViewGroup viewGroup = (ViewGroup) rectangleView.getParent();
                            if (viewGroup != null) {
                                viewGroup.removeView(rectangleView);
                            }
                            target.releaseRectangleView();
                            setContainerVisible(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Must run on the UI thread. It resizes the ad, adds the view to the container only if the
     * view has no parent, then moves the whole container through its margins.
     */
    public static void applyFrame(AdfurikunRectangle target, int x, int y, int width, int height) {
        if (rectangleContainer != null) {
            target.changeAdSize(width, height);
            View rectangleView = target.getRectangleView();
            if (rectangleView != null) {
                if (rectangleView.getParent() == null) {
                    rectangleContainer.addView(rectangleView);
                }
            }

            // The cast relies on the container having been added with FrameLayout.LayoutParams in
            // createRectangle.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rectangleContainer.getLayoutParams();
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            // setMargins sets left and top to the same values again while keeping the existing
            // right and bottom margins.
            layoutParams.setMargins(x, y, layoutParams.rightMargin, layoutParams.bottomMargin);
            rectangleContainer.setLayoutParams(layoutParams);
        }
    }

    public static AdfurikunRectangle getRectangle(String adId) {
        if (rectangles.containsKey(adId)) {
            return rectangles.get(adId);
        }

        return null;
    }

    public static void setContainerVisible(boolean visible) {
        if (rectangleContainer == null) { return; }

        if (visible) {
            rectangleContainer.setVisibility(View.VISIBLE);
            // bringToFront raises the container above its sibling views, so the game surface does
            // not cover the ad.
            rectangleContainer.bringToFront();
        }
        else {
            rectangleContainer.setVisibility(View.INVISIBLE);
        }
    }

    // endregion

    // region ###### public static ######

    public static void initializeWithAppID(final String appId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero origin and size are used here; a later setFrame call supplies the real
                // frame.
                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;

                AdfurikunRectangleActivityBridge.createRectangle(appId, x, y, width, height);
            }
        });
    }

    public static void initializeWithAppID(final String appId, final int x, final int y, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdfurikunRectangleActivityBridge.createRectangle(appId, x, y, width, height);
            }
        });
    }

    public static void load(final String adId) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rectangle.load();
                }
            });
        }
    }

    public static void loadWithTimeout(final String adId, final float timeout) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rectangle.loadWithTimeout(timeout);
                }
            });
        }
    }

    /**
     * Parameters are kept only when the map is non-null and non-empty, so an empty map leaves
     * earlier stored parameters in place. The load itself ignores them; showAd passes them to
     * play.
     */
    public static void loadWithCustomParam(final String adId, final HashMap<String, String> hashMap, final float timeout) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            try {
                if (hashMap != null) {
                    if (!hashMap.isEmpty()) {
                        customParams.put(adId, hashMap);
                    }
                }
            } catch (Exception e) {
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rectangle.loadWithTimeout(timeout);
                }
            });
        }
    }

    public static void showAd(String adId) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setContainerVisible(true);
                    // Stays null when nothing was stored for this ID, and null is then passed to
                    // play.
                    HashMap<String, String> playParams = null;

                    try {
                        if (customParams.containsKey(adId)) {
                            playParams = customParams.remove(adId);
                        }
                    } catch (Exception e) { }

                    rectangle.play(playParams);
                }
            });
        }
    }

    public static void setFrame(final String adId, final int x, final int y, final int width, final int height) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdfurikunRectangleActivityBridge.applyFrame(rectangle, x, y, width, height);
                }
            });
        }
    }

    /**
     * Scales the window by the ratios nativeWidth/originWidth and nativeHeight/originHeight, then
     * aligns the result. For example, with a 1080x1920 window, origin 640x1136 and native size
     * 320x284, the ratios are 0.5 and 0.25, giving a size of 540x480. CENTER then gives x = 540 -
     * 270 = 270, and BOTTOM gives y = 1920 - 480 = 1440.
     */
    public static void setFrameGravity(final String adId, final float originWidth, final float originHeight,
                                       final float nativeWidth, final float nativeHeight,
                                       final int horizontalGravity, final int verticalGravity) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Point windowSize = AdfurikunRectangleActivityBridge.getDecorViewSize(appActivity);

                    // 配置座標の決定
                    float factW = nativeWidth / originWidth;
                    float factH = nativeHeight / originHeight;
                    int width = (int)((float)windowSize.x * factW);
                    int height = (int)((float)windowSize.y * factH);
                    int x = 0;
                    int y = 0;

                    // Gravity ints are compared with enum ordinals. LEFT, TOP and any unmatched
                    // value leave the coordinate at 0.
                    if (horizontalGravity == HorizontalGravity.CENTER.ordinal()) { // HORIZONTAL : CENTER
                        x = (int)((float)windowSize.x * 0.5 - (float)width * 0.5);
                    }
                    else if (horizontalGravity == HorizontalGravity.RIGHT.ordinal()) { // HORIZONTAL : RIGHT
                        x = windowSize.x - width;
                    }

                    if (verticalGravity == VerticalGravity.CENTER.ordinal()) { // VERTICAL : CENTER
                        y = (int)((float)windowSize.y * 0.5 - (float)height * 0.5);
                    }
                    else if (verticalGravity == VerticalGravity.BOTTOM.ordinal()) { // VERTICAL : BOTTOM
                        y = windowSize.y - height;
                    }

                    AdfurikunRectangleActivityBridge.applyFrame(rectangle, x, y, width, height);
                }
            });
        }
    }

    /**
     * The width always fills the window. The height is the window width times
     * originHeight/originWidth; for example, origin 320x50 in a 1080x1920 window gives
     * 0.15625 * 1080 = 168, and BOTTOM then places y at 1752.
     */
    public static void setFitWidthFrame(final String adId, final float originWidth, final float originHeight, final int verticalGravity) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Point windowSize = AdfurikunRectangleActivityBridge.getDecorViewSize(appActivity);

                    // 配置座標の決定
                    float factW = originHeight / originWidth;
                    int width = windowSize.x;
                    int height = (int)((float)windowSize.x * factW);
                    int x = 0;
                    int y = 0;

                    if (verticalGravity == VerticalGravity.CENTER.ordinal()) { // VERTICAL : CENTER
                        y = (int)((float)windowSize.y * 0.5 - (float)height * 0.5);
                    }
                    else if (verticalGravity == VerticalGravity.BOTTOM.ordinal()) { // VERTICAL : BOTTOM
                        y = windowSize.y - height;
                    }

                    AdfurikunRectangleActivityBridge.applyFrame(rectangle, x, y, width, height);
                }
            });
        }
    }

    /**
     * Converts game coordinates, where bottom is measured from the lower edge, into top-left pixel
     * margins. For example, with a 1080x1920 window, origin 640x1136, left 160 and bottom 284: x =
     * 1080 * 0.25 = 270 and y = 1920 * (852 / 1136) = 1440.
     */
    public static void setConvertFrame(final String adId, final float originWidth, final float originHeight, final float left, final float bottom, final float nativeWidth, final float nativeHeight) {
        final AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Point windowSize = AdfurikunRectangleActivityBridge.getDecorViewSize(appActivity);
                    float factW = nativeWidth / originWidth;
                    float factH = nativeHeight / originHeight;
                    float fx = (float)windowSize.x * (left / originWidth);
                    float fy = (float)windowSize.y * ((originHeight - bottom) / originHeight);

                    int x = (int) fx;
                    int y = (int) fy;
                    // Sizes are scaled the same way as in setFrameGravity; native size 320x284
                    // with those origins gives 540x480.
                    int width = (int)((float)windowSize.x * factW);
                    int height = (int)((float)windowSize.y * factH);

                    AdfurikunRectangleActivityBridge.applyFrame(rectangle, x, y, width, height);
                }
            });
        }
    }

    /**
     * Destroys the ad and drops both its map entry and its stored parameters. Unlike removeAd, it
     * neither detaches the view nor calls removeAppId.
     */
    public static void onDestroy(String adId) {
        if(rectangles.containsKey(adId)) {
            AdfurikunRectangle rectangle = rectangles.get(adId);
            rectangle.onDestroy();
            rectangles.remove(adId);
            customParams.remove(adId);
        }
    }

    public static void onDestroy() {
        if(!rectangles.isEmpty()) {
            // copy the keys, removeAd modifies the map while iterating
            Set<String> adIdSet = new HashSet<>(rectangles.keySet());
            for (String adId : adIdSet) {
                removeAd(adId);
            }
            // Both maps are cleared after the loop because removeAd does not remove stored
            // parameters.
            rectangles.clear();
            customParams.clear();
        }
    }

    /**
     * disableAd only posts the view detach to the UI thread, while destruction and map removal
     * happen immediately; the posted runnable keeps its own reference to the ad. removeAppId is
     * called even when no ad is registered under the ID.
     */
    public static void removeAd(String adId) {
        AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            disableAd(adId);

            rectangle.onDestroy();
            rectangles.remove(adId);
        }

        AdfurikunSdk.removeAppId(adId);
    }

    /**
     * Unlike most methods here, this calls the ad directly on the caller's thread.
     */
    public static void setTrackingId(final String adId, final HashMap<String, String> params) {
        AdfurikunRectangle rectangle = getRectangle(adId);
        if (rectangle != null) {
            rectangle.setTrackingId(params);
        }
    }

    // endregion

    public enum HorizontalGravity {
        /**
         * Ordinals 0, 1 and 2 are the horizontalGravity values sent by native code, so reordering
         * these constants changes how existing calls are placed.
         */
        LEFT,
        CENTER,
        RIGHT,
    }

    /**
     * Ordinals 0, 1 and 2 are the verticalGravity values used by setFrameGravity and
     * setFitWidthFrame, so the order of these constants must stay as it is.
     */
    public enum VerticalGravity {
        TOP,
        CENTER,
        BOTTOM,
    }
}
