/*
 * Posts a local notification when its broadcast arrives. The id comes from the int extra "tag" and
 * the texts from "message" and "title". Tapping it brings MonsterStrike forward as a single-top
 * activity, and the notification then clears itself.
 */
package jp.co.oblato.monsterstrike;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

public class LocalNotificationCharacterReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// A repeated "tag" value replaces the earlier notification with that id instead of adding
		// a second one.
		final int notice_id = intent.getExtras().getInt("tag");
		final String message = intent.getExtras().getString("message");
		final String title = intent.getExtras().getString("title");
		
        //Notificationの生成
		final Intent intentClick = new Intent(context, MonsterStrike.class);
		intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 makes every notification from this receiver share one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes. The tap intent carries no extras, so the shared
        // intent is the same for all of them.
        final PendingIntent action = PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final NotificationCompat.Builder n = new NotificationCompat.Builder(context, MonsterStrike.FireBase_ChannelId);
		n.setContentTitle(title);
		n.setContentText(message);
		n.setTicker(message);
        n.setWhen(System.currentTimeMillis());
		n.setAutoCancel(true);
		n.setSmallIcon(R.drawable.notification_icon);
		n.setDefaults(Notification.DEFAULT_ALL);
		n.setContentIntent(action);
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notice_id,n.build());
		// ロギング
		LogUtil.d("LocalNotification", "LocalNotificationCharacterReceiver: called!");
		LogUtil.d("LocalNotification", String.valueOf(notice_id));
	}
}
