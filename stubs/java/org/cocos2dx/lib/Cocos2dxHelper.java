/*
 * Stand-in for the Cocos2d-x engine's helper: runs a task on the game (render) thread of the
 * engine view, as the engine does.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        Cocos2dxBgfxView view = Cocos2dxBgfxView.getInstance();
        if (view == null) throw new IllegalStateException("no engine view");
        view.queueEvent(runnable);
    }
}
