/*
 * Stand-in for the Adfurikun ad SDK: the interstitial ad that a play event is about.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class InterData extends MovieData {
    public String movieName;
}
