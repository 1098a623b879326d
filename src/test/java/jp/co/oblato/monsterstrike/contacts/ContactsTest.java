/*
 * Checks ContactsPermissionCheckHelper's status for READ_CONTACTS. It is 1 at once when the
 * permission is already held, and 0 while a request is pending. A denial then gives 2 and a grant
 * gives 1, with each answer delivered through MonsterStrike.onRequestPermissionsResult using
 * ContactsPermissionChecker.REQUEST_CODE.
 */
package jp.co.oblato.monsterstrike.contacts;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import jp.co.oblato.monsterstrike.ContactsPermissionCheckHelper;
import jp.co.oblato.monsterstrike.MonsterStrike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Test
	public void heldPermissionIsOnAtOnce() {
		Robolectric.buildActivity(MonsterStrike.class).setup();
		// The permission is granted before the check starts, so the check finds it held.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ContactsPermissionCheckHelper.contactsPermissionCheckStart();
		assertEquals(1, ContactsPermissionCheckHelper.getCheckStatus());
	}

	@Test
	public void askedPermissionFollowsTheUsersAnswer() {
		MonsterStrike game = Robolectric.buildActivity(MonsterStrike.class).setup().get();
		ContactsPermissionCheckHelper.contactsPermissionCheckStart();
		assertEquals(0, ContactsPermissionCheckHelper.getCheckStatus());
		// The pending request names READ_CONTACTS first.
		assertEquals(Manifest.permission.READ_CONTACTS,
				Shadows.shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

		// Robolectric gives no user answer, so the test calls the result callback itself with the
		// checker's request code.
		game.onRequestPermissionsResult(ContactsPermissionChecker.REQUEST_CODE,
				new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(2, ContactsPermissionCheckHelper.getCheckStatus());

		// A new check after a denial can still end granted when the next answer is a grant.
		ContactsPermissionCheckHelper.contactsPermissionCheckStart();
		game.onRequestPermissionsResult(ContactsPermissionChecker.REQUEST_CODE,
				new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, ContactsPermissionCheckHelper.getCheckStatus());
	}
}
