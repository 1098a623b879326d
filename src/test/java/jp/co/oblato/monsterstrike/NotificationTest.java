/*
 * Checks LocalNotificationReceiver and LocalNotificationCharacterReceiver against Robolectric's
 * notification manager. A broadcast becomes a notification whose id is the tag, on MonsterStrike's
 * channel, auto-cancelling, with the given title and message. Tapping it opens MonsterStrike with
 * the deep-link type. While MonsterStrike._isActive is true, a "stamina-" alarm posts nothing but
 * an "event-" alarm still posts, with an empty title replaced by the event_notify_start string. A
 * second character notification with the same tag replaces the first.
 */
package jp.co.oblato.monsterstrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	@After
	public void reset() {
		// _isActive is static, so it is reset after each test to keep one test's value out of the
		// next.
		MonsterStrike._isActive = false;
	}

	/**
	 * Every alarm carries the same message and the "quest" deep-link type; only tag, title and
	 * prefix vary.
	 */
	private static Intent alarm(int tag, String title, String prefix) {
		return new Intent().putExtra("tag", tag).putExtra("message", "Stamina is full").putExtra("title", title)
				.putExtra("prefix", prefix).putExtra("deeplink_type", "quest");
	}

	@Test
	public void broadcastPostsNotificationOnTheGameChannel() {
		ActivityController<MonsterStrike> game = Robolectric.buildActivity(MonsterStrike.class).setup();
		// The game is paused before the stamina alarm arrives, so it is not in the resumed state
		// when the broadcast is handled.
		game.pause();
		new LocalNotificationReceiver().onReceive(context, alarm(3, "Title", "stamina-"));

		// The tag 3 passed in the intent is the id the notification is posted under.
		Notification n = notifications.getNotification(3);
		assertEquals(MonsterStrike.FireBase_ChannelId, n.getChannelId());
		// The channel must also exist in the manager, not only be named on the notification.
		assertTrue(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(MonsterStrike.FireBase_ChannelId) != null);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stamina is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R_drawable_notification_icon(), n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// getSavedIntent returns the intent wrapped by the PendingIntent, which is the one a tap
		// would send.
		Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("quest", tap.getStringExtra("deeplink_type"));
		assertEquals(MonsterStrike.class.getName(), tap.getComponent().getClassName());
	}

	private static int R_drawable_notification_icon() {
		return jp.co.oblato.monsterstrikeTW.ThirdPayment.R.drawable.notification_icon;
	}

	@Test
	public void staminaIsSkippedOnlyWhileActiveAndEmptyTitleFallsBack() {
		MonsterStrike._isActive = true;
		new LocalNotificationReceiver().onReceive(context, alarm(4, "", "stamina-"));
		// Nothing was posted for tag 4 while the game counted as active.
		assertEquals(0, notifications.size());

		new LocalNotificationReceiver().onReceive(context, alarm(5, "", "event-"));
		// The empty title of the event alarm with tag 5 falls back to this string resource.
		assertEquals(context.getString(jp.co.oblato.monsterstrikeTW.ThirdPayment.R.string.event_notify_start),
				notifications.getNotification(5).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void characterNotificationReplacesOneWithTheSameTag() {
		new LocalNotificationCharacterReceiver().onReceive(context, alarm(6, "First", null));
		new LocalNotificationCharacterReceiver().onReceive(context, alarm(6, "Second", null));
		// Both broadcasts used tag 6, so the second replaces the first rather than adding one.
		assertEquals(1, notifications.size());
		assertEquals("Second", notifications.getNotification(6).extras.getString(Notification.EXTRA_TITLE));
	}
}
