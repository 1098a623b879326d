/*
 * Stand-in for the Adfurikun ad SDK: the information about a loaded ad handed to the load listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunNativeAdInfo {
}
