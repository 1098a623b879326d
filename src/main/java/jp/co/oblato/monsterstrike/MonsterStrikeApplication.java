package jp.co.oblato.monsterstrike;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that run without an activity.
 */
public class MonsterStrikeApplication extends Application {
	private static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
