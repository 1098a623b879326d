/*
 * Holds one chosen contact. When run, it sends name and invdata to the native side, then removes
 * the invitation view and tells the dispatcher it is dismissed.
 */
package jp.co.oblato.monsterstrike.invitation;

import jp.co.oblato.monsterstrike.Cocos2dxInvitation;

/**
 * Hands the chosen contact to the game and closes the screen.
 */
class SelectEntryAndCloseTask implements Runnable {
	public final MailInvitationHelper helper;
	public final String name;
	public final String invdata;

	public SelectEntryAndCloseTask(MailInvitationHelper helper, String name, String invdata) {
		this.helper = helper;
		this.name = name;
		this.invdata = invdata;
	}

	@Override
	public final void run() {
		// The game gets the selection before the view is removed.
		Cocos2dxInvitation.setInvitateSelectedUserData(name, invdata);
		helper.hideInvitationView();
		helper.dispatcher.dismiss();
	}
}
