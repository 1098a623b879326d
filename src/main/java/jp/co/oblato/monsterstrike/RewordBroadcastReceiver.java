/*
 * Listens for the PURCHASES_UPDATED broadcast while registered and answers it with an alert built
 * from the reword string resources. start and stop manage one shared receiver held in a static
 * field.
 */
package jp.co.oblato.monsterstrike;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import compat.ReceiverCompat;
import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

public class RewordBroadcastReceiver extends BroadcastReceiver
{
	public static RewordBroadcastReceiver receiver = null;

	public static void start(Context context)
	{
		LogUtil.d("GOOGLE_REWORD", "========== RewordBroadcastReceiver start.");

		// The receiver object is reused across starts, but every start registers it again.
		if (receiver == null) {
			receiver = new RewordBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

		// From API 33 onward, registration goes through ReceiverCompat; older versions use the
		// plain Context call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13以降はこちらだと分岐
			ReceiverCompat.registerReceiver(context, receiver, filter);
		} else {
			// Android 12以前
			context.registerReceiver(receiver, filter);
		}
	}

	public static void stop(Context context)
	{
		LogUtil.d("GOOGLE_REWORD", "========== RewordBroadcastReceiver stop.");

		// Clearing the field after unregistering turns a second stop into a no-op.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogUtil.d("GOOGLE_REWORD", "========== RewordBroadcastReceiver onReceive.");

		String action = intent.getAction();
		if (action.equals("com.android.vending.billing.PURCHASES_UPDATED"))
		{
			LogUtil.d("GOOGLE_REWORD", "========== RewordReciever received.");

			String title = context.getText(R.string.reword_title).toString();
			String body = context.getText(R.string.reword_body).toString();
			String button = context.getText(R.string.reword_button).toString();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(body);
			// A null listener means the button only dismisses the dialog.
			alertDialogBuilder.setPositiveButton(button, null);

			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
}
