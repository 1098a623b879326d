/*
 * Posts a local notification from broadcast extras, with two rules on top of the basic flow. While
 * MonsterStrike._isActive is true, a notification whose "prefix" extra is exactly "stamina-" is
 * dropped before anything is built. A "deeplink_type" extra is copied onto the tap intent, so the
 * activity opened by the tap receives it.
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

public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final int notice_id = intent.getExtras().getInt("tag");
		final String message = intent.getExtras().getString("message");
		// getStringExtra gives null for an absent extra, which the checks below rely on.
		final String title = intent.getStringExtra("title");
		final String prefix = intent.getStringExtra("prefix");
		final String deepLinkParam = intent.getStringExtra("deeplink_type");

		LogUtil.d("LocalNotification", "LocalNotificationReceiver.onReceive:" + MonsterStrike._isActive + ":" + prefix);
		// Only stamina notifications are suppressed in the foreground; any other prefix, or none,
		// still posts.
		if (MonsterStrike._isActive) {
			if (prefix != null && prefix.equals("stamina-")) {
				LogUtil.d("LocalNotification", "foreground stamina skip");
				return;
			}
		}

		//Notificationの生成
		final Intent intentClick = new Intent(context, MonsterStrike.class);
		intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (deepLinkParam != null) {
			intentClick.putExtra("deeplink_type", deepLinkParam);
		}
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and a tap delivers that notification's deeplink_type.
        final PendingIntent action = PendingIntent.getActivity(context, notice_id, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final NotificationCompat.Builder n = new NotificationCompat.Builder(context, MonsterStrike.FireBase_ChannelId);
		// A missing or empty title falls back to the event_notify_start string resource.
		if (title == null || title.length() == 0) {
			n.setContentTitle(context.getResources().getString(R.string.event_notify_start));
		}
		else {
			n.setContentTitle(title);
		}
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
		LogUtil.d("LocalNotification", "LocalNotificationReceiver: called!");
		LogUtil.d("LocalNotification", String.valueOf(notice_id));
	}
}
