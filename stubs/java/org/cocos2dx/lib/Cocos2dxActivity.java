/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not on this machine).
 * It loads the native library named by the activity's android.app.lib_name meta-data, keeps the
 * activity as the engine context, and answers the window-layout questions Cocos2dxBgfxView asks.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("android.app.lib_name") != null) {
                System.loadLibrary(info.metaData.getString("android.app.lib_name"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** No fold-state listener runs here, so the layout is known from the start. */
    public static boolean isWindowLayoutInfoReceived() {
        return true;
    }

    /** 0: no hinge. */
    public static int getFoldAxis() {
        return 0;
    }

    public static int getFoldAxisForGameFrame() {
        return 0;
    }

    /** {width, height, navigation bar thickness} of the largest window, or null without a window manager. */
    public static int[] getMaximumWindowSizeAndNavigationBarThickness(Context context) {
        WindowManager wm = context.getSystemService(WindowManager.class);
        if (wm == null) return null;
        WindowMetrics metrics = wm.getMaximumWindowMetrics();
        Rect bounds = metrics.getBounds();
        android.graphics.Insets nav = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
        int thickness = Math.max(nav.left + nav.right, nav.top + nav.bottom);
        return new int[] {bounds.width(), bounds.height(), thickness};
    }

    public static Point excludeNavigationBarFromLongSide(Point size, int navigationBarThickness) {
        if (size.x >= size.y) {
            return new Point(size.x - navigationBarThickness, size.y);
        }
        return new Point(size.x, size.y - navigationBarThickness);
    }
}
