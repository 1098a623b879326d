/*
 * Stand-in for the Adfurikun ad SDK: the ad that a play event is about.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieData {
}
