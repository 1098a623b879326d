/*
 * Stand-in for the Cocos2d-x engine's renderer. The game engine is not on this machine, so it
 * keeps what the view hands it (sizes, text, touches, keys, pause state) where the game would read
 * it, and records each event in order in `events`.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Cocos2dxRenderer {
    public final List<String> events = new ArrayList<>();
    public Activity activity;
    public int screenWidth, screenHeight, bufferWidth, bufferHeight;
    public boolean paused;
    private final StringBuilder mText = new StringBuilder();

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setScreenWidthAndHeight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setScreenBufferWidthAndHeight(int width, int height) {
        bufferWidth = width;
        bufferHeight = height;
    }

    public String getContentText() {
        return mText.toString();
    }

    private synchronized void record(String event) {
        events.add(event);
    }

    public void handleKeyDown(int keyCode) {
        record("key " + keyCode);
    }

    public void handleOnPause() {
        paused = true;
        record("pause");
    }

    public void handleOnResume() {
        paused = false;
        record("resume");
    }

    public void handleInsertText(String text) {
        mText.append(text);
        record("insert " + text);
    }

    public void handleDeleteBackward() {
        if (mText.length() > 0) mText.setLength(mText.length() - 1);
        record("delete");
    }

    public void handleActionDown(int id, float x, float y) {
        record("down " + id + " " + x + "," + y);
    }

    public void handleActionUp(int id, float x, float y) {
        record("up " + id + " " + x + "," + y);
    }

    public void handleActionMove(int[] ids, float[] xs, float[] ys) {
        record("move " + Arrays.toString(ids));
    }

    public void handleActionCancel(int[] ids, float[] xs, float[] ys) {
        record("cancel " + Arrays.toString(ids));
    }
}
