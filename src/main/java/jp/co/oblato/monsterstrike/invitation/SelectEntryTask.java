package jp.co.oblato.monsterstrike.invitation;

import jp.co.oblato.monsterstrike.Cocos2dxInvitation;

/**
 * Hands the contact to the game and leaves the screen open for another choice.
 */
class SelectEntryTask implements Runnable {
	public final MailInvitationHelper helper;
	public final String name;
	public final String invdata;

	public SelectEntryTask(MailInvitationHelper helper, String name, String invdata) {
		this.helper = helper;
		this.name = name;
		this.invdata = invdata;
	}

	@Override
	public final void run() {
		Cocos2dxInvitation.setInvitateSelectedUserData(name, invdata);
	}
}
