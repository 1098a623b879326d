/*
 * Stand-in for the Adfurikun ad SDK: the SDK-wide settings that the bridges make.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunSdk {
    static String platformName;
    static String platformVersion;

    public static void setPlatformInfo(String name, String version) {
        platformName = name;
        platformVersion = version;
    }

    public static void removeAppId(String appId) {
        // The stand-in keeps nothing per app id.
    }
}
