/*
 * Checks AppsFlyerHelper in four areas: the invite and ID-share links it builds, deep links that
 * open the app, routing of deep-link parameters into MonsterStrike's static fields, and event
 * logging under the "AppsFlyer" tag. Each case reads static results from MonsterStrike and
 * AppsFlyerHelper, after idling the main looper where posted work is involved.
 */
package jp.co.oblato.monsterstrike.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.co.oblato.monsterstrike.MonsterStrike;
import jp.co.oblato.monsterstrike.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	private static void openWith(Intent intent) {
		// Only create runs; AdHelper.startContext is read afterwards, so init gets whatever
		// context the splash's creation left there.
		Robolectric.buildActivity(SplashActivity.class, intent).create();
		AppsFlyerHelper.init(null, "android-id", AdHelper.startContext);
		AppsFlyerHelper.start();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void inviteAndIdShareLinksCarryTheirParameters() {
		// The user comes first and the room second here, yet the asserts below find the room in
		// deep_link_sub2 and the user in deep_link_sub3.
		AppsFlyerHelper.getInviteDynamicLink("user3", "room2", "", "");
		AppsFlyerHelper.getIdShareDynamicLink("", "id123", "", "");
		// The URLs are filled in by posted work, so the looper is idled before they are read.
		ShadowLooper.idleMainLooper();

		Uri invite = Uri.parse(AppsFlyerHelper.getInvitationUrl());
		assertEquals("/invite", invite.getPath());
		assertEquals("invite", invite.getQueryParameter("deep_link_sub1"));
		assertEquals("room2", invite.getQueryParameter("deep_link_sub2"));
		assertEquals("user3", invite.getQueryParameter("deep_link_sub3"));
		assertEquals("game_invites", invite.getQueryParameter("af_channel"));
		Uri idShare = Uri.parse(AppsFlyerHelper.getIdShareUrl());
		assertEquals("/idshare", idShare.getPath());
		assertEquals("id_share", idShare.getQueryParameter("deep_link_sub1"));
		assertEquals("id123", idShare.getQueryParameter("deep_link_sub2"));

		AppsFlyerHelper.resetInvitationUrl();
		// After a reset the URL reads as an empty string, not null.
		assertEquals("", AppsFlyerHelper.getInvitationUrl());
	}

	@Test
	public void linksThatOpenTheAppReachTheGame() {
		// A link with sub1 "invite" gives deepLinkParam "dynamic_link_invite" and type 2, with the
		// user from sub3 and the parameter from sub2.
		openWith(new Intent(Intent.ACTION_VIEW,
				Uri.parse("monsterstrike-app://open?deep_link_sub1=invite&deep_link_sub2=room2&deep_link_sub3=user3")));
		assertEquals("dynamic_link_invite", MonsterStrike.deepLinkParam);
		assertEquals(2, MonsterStrike.deepLinkType);
		assertEquals("user3", MonsterStrike.dynamicLinkInviteUser);
		assertEquals("room2", MonsterStrike.dynamicLinkInviteParam);

		// A link passed as the af_push_link extra is also handled; this value ends as
		// deepLinkParam "gacha_tab" with type 0.
		openWith(new Intent().putExtra("af_push_link", "monsterstrike-app://open?deep_link_value=monsterstrike-app://monsoni"));
		assertEquals("gacha_tab", MonsterStrike.deepLinkParam);
		assertEquals(0, MonsterStrike.deepLinkType);
	}

	@Test
	public void deepLinkParamsAreRoutedByValueThenBySub1() {
		Map<String, String> link = new HashMap<>();
		link.put("deep_link_value", "monsterstrike-app://quest_tab");
		link.put("deep_link_sub1", "invite");
		// An app-scheme deep_link_value wins over sub1 "invite": its host becomes deepLinkParam.
		AppsFlyerHelper.handleDeepLinkParams(link);
		assertEquals("quest_tab", MonsterStrike.deepLinkParam);

		link.put("deep_link_value", "https://example.com/other");
		// A value with another scheme leaves deepLinkParam as it was.
		AppsFlyerHelper.handleDeepLinkParams(link);
		assertEquals("quest_tab", MonsterStrike.deepLinkParam);

		link.put("deep_link_value", "");
		link.put("deep_link_sub2", "");
		link.put("deep_link_sub3", "user3");
		// An empty value with sub1 "invite" and an empty sub2 also leaves deepLinkParam unchanged.
		AppsFlyerHelper.handleDeepLinkParams(link);
		assertEquals("quest_tab", MonsterStrike.deepLinkParam);

		// The invite fields are cleared first, so the last assertion reflects only the id_share
		// call.
		MonsterStrike.setDynamicLinkInvite("", "", "");
		link.put("deep_link_sub1", "id_share");
		link.remove("deep_link_sub2");
		AppsFlyerHelper.handleDeepLinkParams(link);
		assertEquals("id_share", MonsterStrike.deepLinkParam);
		// id_share sets deepLinkParam even with no sub2 and leaves dynamicLinkInviteType empty.
		assertEquals("", MonsterStrike.dynamicLinkInviteType);
	}

	@Test
	public void eventsAreLogged() {
		AppsFlyerHelper.trackPurchaseEvent("orb_5", "TWD", 150.0);
		AppsFlyerHelper.trackLevelAchieved(12);
		String log = ShadowLog.getLogsForTag("AppsFlyer").toString();
		// The log text is passed as the message, so a failure prints what was actually logged.
		assertTrue(log, log.contains("af_purchase") && log.contains("af_content_id=orb_5") && log.contains("af_revenue=150.0"));
		assertTrue(log, log.contains("af_level_achieved") && log.contains("af_level=12"));
	}
}
