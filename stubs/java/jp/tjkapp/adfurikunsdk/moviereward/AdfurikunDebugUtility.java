/*
 * Stand-in for the Adfurikun ad SDK's debug controls. The stand-in has no ad networks, caches,
 * event queue or frequency limits, so it keeps only the settings it is given.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import org.json.JSONException;

import java.util.HashMap;

public class AdfurikunDebugUtility {
    static final HashMap<String, HashMap<String, Integer>> adNetworkInformation = new HashMap<>();
    static String debugCode;

    public static void setAdNetworkInformation(String networkName, HashMap<String, Integer> information) {
        adNetworkInformation.put(networkName, information);
    }

    public static void clearAdNetworkInformation(String networkName) {
        adNetworkInformation.remove(networkName);
    }

    public static void removeAllCaches() {
    }

    public static void setDebugCode(String value) {
        debugCode = value;
    }

    public static void forceSendEvent() {
    }

    public static void resetFrequency() throws JSONException {
    }
}
