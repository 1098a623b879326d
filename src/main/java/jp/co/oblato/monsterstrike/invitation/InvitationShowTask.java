package jp.co.oblato.monsterstrike.invitation;

import android.view.View;

/**
 * Shows the screen once its contact list is in place.
 */
class InvitationShowTask implements Runnable {
	public final MailInvitationHelper helper;

	public InvitationShowTask(MailInvitationHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void run() {
		if (helper.view != null) {
			helper.view.setVisibility(View.VISIBLE);
		}
	}
}
