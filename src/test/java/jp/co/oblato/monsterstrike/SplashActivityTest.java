/*
 * Checks that SplashActivity copies the deeplink_type and notificationId extras into
 * MonsterStrike's static foreground fields during setup. After one second of looper time, it
 * starts MonsterStrike and finishes itself.
 */
package jp.co.oblato.monsterstrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void extrasReachMonsterStrikeAndItStartsAfterOneSecond() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("deeplink_type", "gacha_tab").putExtra("notificationId", 7);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();

		assertEquals("gacha_tab", MonsterStrike.foregroundDeepLinkParam);
		assertEquals(7, MonsterStrike.foregroundDeepLinkNotificationId);
		// No activity is started right after setup, so the hand-over is delayed, not immediate.
		assertEquals(null, Shadows.shadowOf(splash).getNextStartedActivity());

		// Advancing the main looper clock by 1000 ms runs the delayed start.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent started = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MonsterStrike.class.getName(), started.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
