/*
 * Runs once the splash is done: it opens the game activity, swaps the default transition for a
 * splash fade-out and finishes the splash.
 */
package jp.co.oblato.monsterstrike;

import android.content.Intent;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

class SplashHandOver implements Runnable {
	public final SplashActivity activity;

	public SplashHandOver(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startActivity(new Intent(activity, MonsterStrike.class));
		activity.overridePendingTransition( 0, R.anim.splash_fade_out );
		activity.finish();
	}
}
