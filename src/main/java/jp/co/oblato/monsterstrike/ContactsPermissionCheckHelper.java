/*
 * Static holder for the registered ContactsDispatcher. getCheckStatus reports 2 while none is
 * registered and otherwise the dispatcher's current check status. contactsPermissionCheckStart
 * calls startCheck only when a dispatcher is registered.
 */
package jp.co.oblato.monsterstrike;

import jp.co.oblato.monsterstrike.contacts.ContactsDispatcher;

public final class ContactsPermissionCheckHelper {
	public static ContactsDispatcher dispatcher;

	public static int getCheckStatus() {
		return dispatcher == null
			? 2
			: dispatcher.getCheckState().value;
   	}

   	public static void contactsPermissionCheckStart() {
   		LogUtil.d("monsterstrike", "contactsPermissionCheckStart");

   		if (dispatcher == null) {
   			return;
		}

   		dispatcher.startCheck();
	}

	public static synchronized void resistDispatcher(ContactsDispatcher dispatcher) {
		ContactsPermissionCheckHelper.dispatcher = dispatcher;
	}
}
