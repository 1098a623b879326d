/*
 * Stand-in for the Cocos2d-x engine's accelerometer: keeps the last reading for the game.
 */
package org.cocos2dx.lib;

public class Cocos2dxAccelerometer {
    public static float[] lastValues = new float[3];
    public static long lastTimestamp;

    public static void onSensorChanged(float x, float y, float z, long timestamp) {
        lastValues = new float[] {x, y, z};
        lastTimestamp = timestamp;
    }
}
