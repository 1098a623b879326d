package jp.co.oblato.monsterstrike.invitation;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * A tapped contact becomes the entry handed to the game.
 */
class MailInvitationHelper$4$1 implements AdapterView.OnItemClickListener {
	public final MailInvitationHelper$4 runnable;

	public MailInvitationHelper$4$1(MailInvitationHelper$4 runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		final Map<String, String> row = (Map<String, String>) parent.getItemAtPosition(position);
		runnable.helper.postEntry(row.get("name"), row.get("invdata"));
	}
}
