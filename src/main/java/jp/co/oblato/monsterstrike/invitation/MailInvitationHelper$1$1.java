package jp.co.oblato.monsterstrike.invitation;

import android.view.KeyEvent;
import android.view.View;

/**
 * The back key closes the invitation screen as the close button does.
 */
class MailInvitationHelper$1$1 implements View.OnKeyListener {
	public final MailInvitationHelper$1 runnable;

	public MailInvitationHelper$1$1(MailInvitationHelper$1 runnable) {
		this.runnable = runnable;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			runnable.helper.hideLayout();
		}
		return true;
	}
}
