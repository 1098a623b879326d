/*
 * Stand-in for the Adfurikun ad SDK: the app open ad that a play event is about.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AppOpenAdData {
    private final String mAdId;

    AppOpenAdData(String adId) {
        mAdId = adId;
    }

    public String getAdId() {
        return mAdId;
    }
}
