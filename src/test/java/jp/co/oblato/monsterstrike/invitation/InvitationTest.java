/*
 * Checks MailInvitationHelper's contact picker using TestContactsProvider and NativeRecord's text
 * record of native calls. openPicker builds the game and the contacts provider, and can register a
 * mail app for mailto SENDTO. It shows the helper hidden, marks the record's length and opens the
 * picker with startPhoneSelect(true). With a mail app, the picker lists two contacts, and a tap
 * sends the chosen email through setInvitateSelectedUserData and drops the view. Without a mail
 * app, or on close, cancelInvitateSelected is sent instead.
 */
package jp.co.oblato.monsterstrike.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import jp.co.oblato.monsterstrike.MonsterStrike;
import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

import org.cocos2dx.lib.NativeRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
	/** Where the native stand-in's record stood before the step under test. */
	private int mark;

	private String recordedSinceMark() {
		// Only calls made after the mark are returned, so calls from setup cannot satisfy an
		// assertion.
		return NativeRecord.calls().substring(mark);
	}

	private MailInvitationHelper openPicker(boolean withMailApp) {
		MonsterStrike game = Robolectric.buildActivity(MonsterStrike.class).setup().get();
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		if (withMailApp) {
			ResolveInfo mailApp = new ResolveInfo();
			mailApp.activityInfo = new ActivityInfo();
			mailApp.activityInfo.packageName = "mail.app";
			mailApp.activityInfo.name = "mail.app.Compose";
			// The mail app is registered for this exact SENDTO mailto intent, so it is found only
			// when that intent is resolved.
			Shadows.shadowOf(game.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
		}
		MailInvitationHelper helper = MonsterStrike.mailInvitationHelper;
		helper.showView(null);
		ShadowLooper.idleMainLooper();
		// showView(null) leaves the view GONE before the picker opens.
		assertEquals(View.GONE, helper.view.getVisibility());
		// The mark is set here, so the no-mail-app test sees only what startPhoneSelect recorded.
		mark = NativeRecord.calls().length();
		helper.startPhoneSelect(true);
		ShadowLooper.idleMainLooper();
		return helper;
	}

	@Test
	public void pickerListsMailContactsAndHandsTheTappedOneToTheGame() {
		MailInvitationHelper helper = openPicker(true);
		assertEquals(View.VISIBLE, helper.view.getVisibility());
		ListView list = helper.listView;
		assertEquals(2, list.getCount());
		@SuppressWarnings("unchecked")
		Map<String, String> nameless = (Map<String, String>) list.getItemAtPosition(1);
		// The second row's name is an empty string, not null.
		assertEquals("", nameless.get("name"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.invText1)).getText().toString());

		// The mark is moved again, so only the tap's calls are examined.
		mark = NativeRecord.calls().length();
		list.performItemClick(row, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(recordedSinceMark().contains("setInvitateSelectedUserData alice@example.com"));
		assertNull(helper.view);
		// After the tap, the helper's view is null and the dispatcher no longer counts as shown.
		assertFalse(((InvitationViewDispatcher) helper.dispatcher).shown);
	}

	@Test
	public void withoutMailAppTheSelectionIsCancelled() {
		MailInvitationHelper helper = openPicker(false);
		assertTrue(recordedSinceMark().contains("cancelInvitateSelected"));
		assertEquals(View.GONE, helper.view.getVisibility());
	}

	@Test
	public void closeButtonSlidesThePickerAwayAndCancels() {
		MailInvitationHelper helper = openPicker(true);
		mark = NativeRecord.calls().length();
		helper.monsterStrike.findViewById(R.id.CloseButton).performClick();
		// Advancing 1000 ms lets the slide-away finish, after which the cancel is recorded and the
		// view is cleared.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(recordedSinceMark().contains("cancelInvitateSelected"));
		assertNull(helper.view);
		assertFalse(((InvitationViewDispatcher) helper.dispatcher).shown);
	}
}
