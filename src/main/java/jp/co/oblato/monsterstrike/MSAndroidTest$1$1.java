package jp.co.oblato.monsterstrike;

import android.view.View;

/**
 * Close button: hides the debug screen and its WebView; the frame stays for the next open.
 */
class MSAndroidTest$1$1 implements View.OnClickListener {
	public final MSAndroidTest$1 runnable_;

	public MSAndroidTest$1$1(MSAndroidTest$1 runnable) {
		runnable_ = runnable;
	}

	@Override
	public void onClick(View v) {
		MSAndroidTest.debugView.setVisibility(View.GONE);
		MSAndroidTest.webView.setVisibility(View.GONE);
	}
}
