/*
 * Stand-in for the Adfurikun ad SDK: one ad network's error, handed to native code in arrays.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdNetworkError {
}
