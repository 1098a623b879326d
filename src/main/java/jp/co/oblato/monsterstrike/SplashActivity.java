/*
 * Shows the splash layout, records any notification deep link for MonsterStrike, and after one
 * second hands over to SplashHandOver. The window mode is chosen from the display's aspect ratio
 * before setContentView, because requestWindowFeature must come before the content is set.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.appsflyer.AppsFlyerLib;

import jp.co.oblato.monsterstrike.ad.AdHelper;
import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

public class SplashActivity extends Activity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Any extras on the launch intent are passed to AppsFlyer as push notification data.
		if (this.getIntent().getExtras() != null) {
			AppsFlyerLib.getInstance().sendPushNotificationData(this);
		}

		// startContextをセット.
		AdHelper.setStartContext(this);

		final Display disp = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		final int dpi = this.getResources().getDisplayMetrics().densityDpi;
		final float density = this.getResources().getDisplayMetrics().density;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Tall screens keep the status bar. A 1080x2340 display gives 2.17 and is not fullscreen,
		// while 1080x1620 gives exactly 1.5 and goes fullscreen.
		if(((float)disp.getHeight()/disp.getWidth()) > 1.5) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.setContentView(R.layout.splash_view);

		// Intent経由でDeeplink情報を取得
		final Intent intent = getIntent();
		if (intent != null) {
			final String deepLinkParam = intent.getStringExtra("deeplink_type");
			// Only a non-empty deeplink_type is recorded; notificationId defaults to -1 when
			// absent.
			if (deepLinkParam != null && !deepLinkParam.isEmpty()) {
				MonsterStrike.foregroundDeepLinkParam = deepLinkParam;
				MonsterStrike.foregroundDeepLinkNotificationId = intent.getIntExtra("notificationId", -1);
			}
		}
	}

	public class ResizedVideoView extends VideoView{

		protected ResizedVideoView() {
			super(null);
		}
	}
	@Override
	public final void onStart(){
		super.onStart();

		try {
			// The Handler uses the UI thread's looper, since onStart runs there. If posting
			// throws, MonsterStrike starts at once with the same intent and no animation.
			Handler handler = new Handler();
			handler.postDelayed(new SplashHandOver(this),1000);
		}catch (Exception e){
			final Intent intent = this.getIntent();
			intent.setClass(this, MonsterStrike.class);
			startActivity(intent);
			this.overridePendingTransition( 0, 0 );

			finish();
		}
	}
}
