package jp.co.oblato.monsterstrike.invitation;

import android.view.KeyEvent;
import android.view.View;

/**
 * The back key closes the invitation screen as the close button does.
 */
class InvitationBackKeyListener implements View.OnKeyListener {
	public final InvitationScreenBuilder builder;

	public InvitationBackKeyListener(InvitationScreenBuilder builder) {
		this.builder = builder;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			builder.helper.hideLayout();
		}
		return true;
	}
}
