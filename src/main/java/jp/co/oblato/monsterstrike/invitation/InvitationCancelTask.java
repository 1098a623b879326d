package jp.co.oblato.monsterstrike.invitation;

import jp.co.oblato.monsterstrike.Cocos2dxInvitation;

/**
 * No app can send by mail or SMS here: the game's selection is cancelled.
 */
class InvitationCancelTask implements Runnable {
	public final MailInvitationHelper helper;

	public InvitationCancelTask(MailInvitationHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void run() {
		Cocos2dxInvitation.cancelInvitateSelected();
	}
}
