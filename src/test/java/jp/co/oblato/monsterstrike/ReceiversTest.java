/*
 * Checks the receivers MonsterStrike registers. While the game is resumed,
 * BatteryBroadcastReceiver.instance records level and scale from ACTION_BATTERY_CHANGED. Pausing
 * clears both that instance and RewordBroadcastReceiver.receiver. A PURCHASES_UPDATED broadcast
 * shows an alert whose positive button uses the reword_button string.
 */
package jp.co.oblato.monsterstrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Test
	public void gameReceivesBatteryLevelWhileResumedOnly() {
		ActivityController<MonsterStrike> game = Robolectric.buildActivity(MonsterStrike.class).setup();
		// The instance is captured before pause, since pausing sets the static field to null.
		BatteryBroadcastReceiver receiver = BatteryBroadcastReceiver.instance;
		game.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The broadcast is delivered when the main looper runs, so the fields are read only after
		// idling it.
		ShadowLooper.idleMainLooper();
		assertEquals(45, receiver.level);
		assertEquals(100, receiver.scale);

		game.pause();
		assertNull(BatteryBroadcastReceiver.instance);
		assertNull(RewordBroadcastReceiver.receiver);
	}

	@Test
	public void purchasesUpdatedShowsTheDialog() {
		ActivityController<MonsterStrike> game = Robolectric.buildActivity(MonsterStrike.class).setup();
		game.get().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// The dialog is shown by work on the main looper, so it is looked up after idling.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(game.get().getString(jp.co.oblato.monsterstrikeTW.ThirdPayment.R.string.reword_button),
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
