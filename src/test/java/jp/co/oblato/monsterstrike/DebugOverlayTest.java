/*
 * Checks the debug overlay in MSAndroidTest. A row added to its static listData before open shows
 * as a single list item. Tapping that row sends the row's name to the native side through
 * setJavaData. The close button then hides both the overlay and the web view.
 */
package jp.co.oblato.monsterstrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.cocos2dx.lib.NativeRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DebugOverlayTest {
	@Test
	public void overlayShowsTitleAndRowsHandsTappedRowToGameAndCloses() {
		MonsterStrike game = Robolectric.buildActivity(MonsterStrike.class).setup().get();
		Map<String, String> row = new HashMap<>();
		row.put("name", "Alice");
		row.put("email", "alice@example.com");
		// The count of 1 asserted below assumes listData holds no other row at this point.
		MSAndroidTest.listData.add(row);

		MSAndroidTest.open();
		// Runs the UI work posted by open before its views are checked.
		ShadowLooper.idleMainLooper();
		MSAndroidTest.setTitle("Debug");
		assertEquals(View.VISIBLE, MSAndroidTest.debugView.getVisibility());
		assertEquals("Debug", MSAndroidTest.titleText.getText().toString());
		assertEquals(1, MSAndroidTest.listView.getCount());

		MSAndroidTest.listView.performItemClick(null, 0, 0);
		// NativeRecord keeps native calls as text; the check looks for the method name followed by
		// the row's name value.
		assertTrue(NativeRecord.calls().contains("setJavaData Alice"));

		MSAndroidTest.closeButton.performClick();
		assertEquals(View.GONE, MSAndroidTest.debugView.getVisibility());
		assertEquals(View.GONE, MSAndroidTest.webView.getVisibility());
	}
}
