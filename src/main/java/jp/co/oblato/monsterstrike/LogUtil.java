package jp.co.oblato.monsterstrike;

import android.util.Log;

/**
 * Debug log with the caller's tag.
 */
public class LogUtil {
	public static void d(final String tag, final String message) {
		Log.d(tag, String.valueOf(message));
	}
}
