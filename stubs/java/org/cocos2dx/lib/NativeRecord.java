/*
 * Part of the native game stand-in (stubs/native): reads back the calls it recorded, one per line.
 */
package org.cocos2dx.lib;

public class NativeRecord {
    public static native String calls();
}
