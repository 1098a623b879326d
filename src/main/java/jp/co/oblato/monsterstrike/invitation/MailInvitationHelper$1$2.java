package jp.co.oblato.monsterstrike.invitation;

import android.view.View;

/**
 * The close button cancels the selection and slides the screen away.
 */
class MailInvitationHelper$1$2 implements View.OnClickListener {
	public final MailInvitationHelper$1 runnable;

	public MailInvitationHelper$1$2(MailInvitationHelper$1 runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(View v) {
		runnable.helper.hideLayout();
	}
}
