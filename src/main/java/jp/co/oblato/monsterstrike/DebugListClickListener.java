/*
 * Looks up the tapped position in the shared MSAndroidTest.adapter, casts that row to a map of
 * strings, and sends its "name" value to the native side through a new MSAndroidTest.
 */
package jp.co.oblato.monsterstrike;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * A tapped row's name is handed to the game.
 */
class DebugListClickListener implements AdapterView.OnItemClickListener {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		final Map<String, String> row = (Map<String, String>) MSAndroidTest.adapter.getItem(position);
		new MSAndroidTest().setJavaData(row.get("name"));
	}
}
