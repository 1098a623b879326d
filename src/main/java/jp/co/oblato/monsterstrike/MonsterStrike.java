/*
 * onCreate builds the engine screen, then points the purchase front end, the contacts check, the
 * location and mail invitation helpers and five ad bridges at this activity. Static fields hold
 * the deep link, dynamic link invite and Myphone values that other code sets for the native game
 * to read. onResume and onPause switch _isActive, the game view and the two broadcast receivers
 * together. onDestroy releases the ad bridges, the game view and the location helper.
 */
package jp.co.oblato.monsterstrike;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.tjkapp.adfurikun.appopenad.cocos2dx.AdfurikunAppOpenAdActivityBridge;
import jp.tjkapp.adfurikun.banner.cocos2dx.AdfurikunBannerActivityBridge;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.nativead.cocos2dx.AdfurikunNativeAdActivityBridge;
import jp.tjkapp.adfurikun.rectangle.cocos2dx.AdfurikunRectangleActivityBridge;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxBgfxView;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxRenderer;

import jp.co.oblato.monsterstrike.contacts.ContactsPermissionChecker;
import jp.co.oblato.monsterstrike.invitation.InvitationViewDispatcher;
import jp.co.oblato.monsterstrike.invitation.MailInvitationHelper;
import jp.co.oblato.monsterstrike.location.FusedLocationHelper;
import jp.co.oblato.monsterstrike.location.LocationDispatcher;
import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

/**
 * The game's activity. It hosts the engine view and the app's parts that the native game calls,
 * and keeps the values (deep links, Myphone results) that the game reads back.
 */
public class MonsterStrike extends AppActivity {
	/** True between onResume and onPause. */
	public static boolean _isActive = false;
	/**
	 * Id of the channel that onCreate creates; on API 26 and later, notifications posted under
	 * this id need that channel to exist first.
	 */
	public static final String FireBase_ChannelId = "monsterstrike_notification";

	/** Set by SplashActivity or a notification tap: the deep link and the notification it came from. */
	public static String foregroundDeepLinkParam = null;
	/**
	 * Stays -1 when the launching intent carries no notificationId extra.
	 */
	public static int foregroundDeepLinkNotificationId = -1;

	/** Set by attribution deep links. */
	public static String deepLinkParam = null;
	public static int deepLinkType = 0;
	public static String dynamicLinkInviteUser = "";
	public static String dynamicLinkInviteParam = "";
	public static String dynamicLinkInviteType = "";

	/** Set by the Myphone payment callbacks. */
	public static MyphoneHandler.JniBillItem myphoneBillItem = null;
	public static int myphoneStatus = 0;
	public static int myphoneErrorCode = 0;

	/**
	 * Created in onCreate; the lifecycle methods call it with no null check, so they rely on
	 * onCreate having run.
	 */
	public Cocos2dxBgfxView mGameView = null;

	/** The parts that the game calls. */
	public static LocationDispatcher locationDispatcher = null;
	public static MailInvitationHelper mailInvitationHelper = null;
	/**
	 * An instance field because this activity's onRequestPermissionsResult routes the contacts
	 * answer back to it.
	 */
	public ContactsPermissionChecker contactsChecker = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Creating a channel whose id already exists does not add a second one, so this can run on
		// every create.
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(FireBase_ChannelId,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

		// The edit text is added first, so the full-size game view added after it is drawn on top
		// of it.
		final FrameLayout frame = new FrameLayout(this);
		final Cocos2dxEditText editText = new Cocos2dxEditText(this);
		frame.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGameView = new Cocos2dxBgfxView(this);
		frame.addView(mGameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Renderer and edit text are attached before setContentView puts the frame on screen.
		mGameView.setCocos2dxRenderer(new Cocos2dxRenderer());
		mGameView.setCocos2dxEditText(editText);
		setContentView(frame);
		MSAndroidTest.setContext(this);

		InAppPurchase.setup(this, this);
		contactsChecker = new ContactsPermissionChecker(this);
		// The same checker object later receives the permission answer in
		// onRequestPermissionsResult.
		ContactsPermissionCheckHelper.resistDispatcher(contactsChecker);
		locationDispatcher = new FusedLocationHelper(this);
		mailInvitationHelper = new MailInvitationHelper();
		// The helper gets this activity, a Handler on the main looper for its UI tasks, and a
		// dispatcher that builds the screen on the UI thread.
		mailInvitationHelper.monsterStrike = this;
		mailInvitationHelper.handler = new Handler(getMainLooper());
		mailInvitationHelper.dispatcher = new InvitationViewDispatcher(this);

		// Each ad bridge keeps a static reference to this activity; onDestroy releases them in the
		// same order.
		AdfurikunAppOpenAdActivityBridge.activity = this;
		AdfurikunBannerActivityBridge.appActivity = this;
		AdfurikunInterstitialActivityBridge.activity = this;
		AdfurikunNativeAdActivityBridge.activity = this;
		AdfurikunRectangleActivityBridge.appActivity = this;

		// The launching intent may carry a notification's deep link; intents that arrive later
		// come through onNewIntent.
		takeDeepLink(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		takeDeepLink(intent);
	}

	/** A notification tap opens this activity directly with deeplink_type, as the splash would hand it on. */
	private static void takeDeepLink(final Intent intent) {
		final String param = intent.getStringExtra("deeplink_type");
		// A missing or empty extra leaves the earlier deep link values as they were, so a plain
		// relaunch does not clear them.
		if (param != null && !param.isEmpty()) {
			foregroundDeepLinkParam = param;
			// Read only together with a non-empty deep link; -1 when the intent lacks the extra.
			foregroundDeepLinkNotificationId = intent.getIntExtra("notificationId", -1);
		}
	}

	public static void setMyphoneBillItem(final MyphoneHandler.JniBillItem item) {
		myphoneBillItem = item;
	}

	public static void setMyphoneStatus(final int status) {
		myphoneStatus = status;
	}

	public static void setMyphoneErrorCode(final int code) {
		myphoneErrorCode = code;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the contacts request code is forwarded; other codes get only the base class
		// handling above.
		if (requestCode == ContactsPermissionChecker.REQUEST_CODE) {
			contactsChecker.onRequestPermissionsResult(grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the game view and receivers start, and cleared in onPause before they stop.
		_isActive = true;
		mGameView.onResume();
		BatteryBroadcastReceiver.start(this);
		RewordBroadcastReceiver.start(this);
	}

	@Override
	protected void onPause() {
		_isActive = false;
		mGameView.onPause();
		BatteryBroadcastReceiver.stop(this);
		RewordBroadcastReceiver.stop(this);
		// super.onPause runs last, after the game view and both receivers have stopped.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AdfurikunAppOpenAdActivityBridge.onDestroy();
		AdfurikunBannerActivityBridge.onDestroy();
		AdfurikunInterstitialActivityBridge.onDestroy();
		AdfurikunNativeAdActivityBridge.onDestroy();
		AdfurikunRectangleActivityBridge.onDestroy();
		mGameView.onDestroy();
		// A failure to close the location helper is only logged, so super.onDestroy still runs.
		try {
			locationDispatcher.close();
		} catch (java.io.IOException e) {
			LogUtil.d("MonsterStrike", e.getMessage());
		}
		super.onDestroy();
	}

	public static void setDeepLinkParams(final String param, final int type) {
		deepLinkParam = param;
		deepLinkType = type;
	}

	public static void setDynamicLinkInvite(final String user, final String param, final String type) {
		dynamicLinkInviteUser = user;
		dynamicLinkInviteParam = param;
		dynamicLinkInviteType = type;
	}

	public static String getAppCustomUrlScheme(final Context context) {
		// Reads from the given context's resources, so any context works, not only this activity.
		return context.getString(R.string.app_custom_url_scheme);
	}
}
