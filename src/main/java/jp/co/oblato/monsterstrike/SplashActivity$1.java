package jp.co.oblato.monsterstrike;

import android.content.Intent;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

/**
 * Opens MonsterStrike without the splash intent's extras and fades the splash out.
 */
class SplashActivity$1 implements Runnable {
	public final SplashActivity activity_;

	public SplashActivity$1(SplashActivity activity) {
		activity_ = activity;
	}

	@Override
	public void run() {
		activity_.startActivity(new Intent(activity_, MonsterStrike.class));
		activity_.overridePendingTransition( 0, R.anim.splash_fade_out );
		activity_.finish();
	}
}
