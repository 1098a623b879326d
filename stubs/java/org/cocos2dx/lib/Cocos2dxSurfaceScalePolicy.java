/*
 * Stand-in for the Cocos2d-x engine's surface scale policy. The scale mode is the value that
 * Cocos2dxBgfxView.setScaleMode stores; mode 0 renders at the view size and mode n > 0 caps the
 * short side at 360 * (n + 1) pixels, keeping the aspect ratio.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Point;

public class Cocos2dxSurfaceScalePolicy {
    

    public static int getCurrentScaleMode(Context context, String tag) {
        if (context == null) return 0;
        return context.getSharedPreferences(Cocos2dxBgfxView.SCALE_MODE, Context.MODE_PRIVATE).getInt(Cocos2dxBgfxView.SCALE_MODE, 0);
    }

    public static Point calculateSurfaceBufferSize(int width, int height, int mode) {
        return calculateDynamicScreenSurfaceBufferSize(width, height, mode);
    }

    public static Point calculateDynamicScreenSurfaceBufferSize(int width, int height, int mode) {
        int shortSide = Math.min(width, height);
        if (mode <= 0 || shortSide <= 360 * (mode + 1)) {
            return new Point(width, height);
        }
        float scale = 360f * (mode + 1) / shortSide;
        return new Point(Math.round(width * scale), Math.round(height * scale));
    }
}
