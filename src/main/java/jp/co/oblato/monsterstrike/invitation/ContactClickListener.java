/*
 * Reads the tapped row through the list's own adapter as a map of strings, and passes its "name"
 * and "invdata" values to postEntry on the helper that binder holds.
 */
package jp.co.oblato.monsterstrike.invitation;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * A tapped contact becomes the entry handed to the game.
 */
class ContactClickListener implements AdapterView.OnItemClickListener {
	public final ContactListBinder binder;

	public ContactClickListener(ContactListBinder binder) {
		this.binder = binder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		final Map<String, String> row = (Map<String, String>) parent.getItemAtPosition(position);
		binder.helper.postEntry(row.get("name"), row.get("invdata"));
	}
}
