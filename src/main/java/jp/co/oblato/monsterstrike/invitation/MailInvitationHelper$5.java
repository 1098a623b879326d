package jp.co.oblato.monsterstrike.invitation;

import android.view.View;

/**
 * Shows the screen once its contact list is in place.
 */
class MailInvitationHelper$5 implements Runnable {
	public final MailInvitationHelper helper;

	public MailInvitationHelper$5(MailInvitationHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void run() {
		if (helper.view != null) {
			helper.view.setVisibility(View.VISIBLE);
		}
	}
}
