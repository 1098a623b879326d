/*
 * Builds the invitation screen as a Runnable that showView passes to the helper's dispatcher along
 * with a callback. Any earlier frame is emptied and detached, and a new match-parent frame is
 * added over the activity content. The invitation layout is then inflated into that frame,
 * back-key and close listeners receive this builder, and the result starts hidden.
 */
package jp.co.oblato.monsterstrike.invitation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

class InvitationScreenBuilder
implements Runnable
{
	public final MailInvitationHelper	helper;

	public InvitationScreenBuilder(MailInvitationHelper helper)
	{
	    this.helper = helper;
	}
	@Override
	public final void run()
	{
		// 招待画面を構築する。
		Activity activity = helper.monsterStrike;
		// 既にあれば消しておく。
		if (helper.frameLayout != null)
		{
			// The old layout and its children are taken off the content before a new layout is
			// added over it.
			helper.frameLayout.removeAllViews();
			((ViewGroup) helper.frameLayout.getParent()).removeView(helper.frameLayout);
			helper.frameLayout = null;
		}
		// 新規のを作成する。
		if (helper.frameLayout == null)
		{
			ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			helper.frameLayout = new FrameLayout(activity);
			activity.addContentView(helper.frameLayout, layoutparams);
			helper.frameLayout.setPadding(0, 0, 0, 0);
			helper.frameLayout.setFocusable(true);
			helper.frameLayout.setFocusableInTouchMode(true);
		}
		// レイアウトを取る。
		LayoutInflater layoutinflater = activity.getLayoutInflater();
		// inflate with a non-null root attaches the layout to that root and returns the root. So
		// helper.view is the frame itself, not the layout's top view, and the GONE at the end
		// hides the whole frame.
		helper.view = layoutinflater.inflate(R.layout.invitation, helper.frameLayout);
		helper.view.setFocusableInTouchMode(true);
		helper.frameLayout.setOnKeyListener(new InvitationBackKeyListener(this));
		// 閉じるボタン。
		Button button = activity.findViewById(R.id.CloseButton);
		if (button != null)
		{
			button.setOnClickListener(new InvitationCloseListener(this));
		}
        helper.view.setVisibility(View.GONE);
	}
}
