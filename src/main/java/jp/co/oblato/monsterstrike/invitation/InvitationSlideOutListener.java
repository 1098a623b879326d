package jp.co.oblato.monsterstrike.invitation;

import android.view.animation.Animation;

/**
 * When the slide-out ends the screen is removed and the dispatcher dismissed.
 */
class InvitationSlideOutListener implements Animation.AnimationListener {
	public final MailInvitationHelper helper;

	public InvitationSlideOutListener(MailInvitationHelper helper) {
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
