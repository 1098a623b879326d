package jp.co.oblato.monsterstrike;

import android.view.View;

/**
 * Close button: hides the debug screen and its WebView; the frame stays for the next open.
 */
class DebugCloseListener implements View.OnClickListener {
	public final DebugOverlayBuilder builder;

	public DebugCloseListener(DebugOverlayBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		MSAndroidTest.debugView.setVisibility(View.GONE);
		MSAndroidTest.webView.setVisibility(View.GONE);
	}
}
