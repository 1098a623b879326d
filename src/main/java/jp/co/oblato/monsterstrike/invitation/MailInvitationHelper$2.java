package jp.co.oblato.monsterstrike.invitation;

import android.view.animation.Animation;

/**
 * When the slide-out ends the screen is removed and the dispatcher dismissed.
 */
class MailInvitationHelper$2 implements Animation.AnimationListener {
	public final MailInvitationHelper helper;

	public MailInvitationHelper$2(MailInvitationHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		helper.hideInvitationView();
		helper.dispatcher.dismiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
