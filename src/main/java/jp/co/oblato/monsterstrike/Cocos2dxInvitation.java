package jp.co.oblato.monsterstrike;

import android.content.Context;
import android.content.Intent;

/**
 * The invitation picker's link to the game: selections and cancels go to its native side.
 */
public class Cocos2dxInvitation {
	public static boolean isIntentAvailable(final Context context, final Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static void setInvitateSelectedUserData(final String name, final String invdata) {
		new MSAndroidTest().setInvitateSelectedUserData(name, invdata);
	}

	public static void cancelInvitateSelected() {
		new MSAndroidTest().cancelInvitateSelected();
	}
}
