package jp.co.oblato.monsterstrike.invitation;

import android.view.View;

/**
 * The close button cancels the selection and slides the screen away.
 */
class InvitationCloseListener implements View.OnClickListener {
	public final InvitationScreenBuilder builder;

	public InvitationCloseListener(InvitationScreenBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.helper.hideLayout();
	}
}
