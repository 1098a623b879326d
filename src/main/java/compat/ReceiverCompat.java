package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registration on API 33 and later, where a receiver must say whether other apps may reach it.
 * It is exported, because the store's PURCHASES_UPDATED comes from another app.
 */
public class ReceiverCompat {
	public static void registerReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
		context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
	}
}
