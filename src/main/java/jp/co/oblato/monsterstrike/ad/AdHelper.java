package jp.co.oblato.monsterstrike.ad;

import android.content.Context;

/**
 * Holds the context the app was started from (the splash), for the ad and attribution SDKs.
 */
public class AdHelper {
	public static Context startContext = null;

	public static void setStartContext(final Context context) {
		startContext = context;
	}
}
