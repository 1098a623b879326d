/*
 * Holds the views, handler and dispatcher shared by the invitation classes and runs the
 * contact-picking flow. startPhoneSelect first checks that a mailto: or smsto: send intent can be
 * handled, posting a cancel task if not. Otherwise it reads email or phone rows from the contacts
 * provider into name/invdata maps, posts a ContactListBinder to the handler and runs an
 * InvitationShowTask on the UI thread. monsterStrike, handler and dispatcher are used without null
 * checks.
 */
package jp.co.oblato.monsterstrike.invitation;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.oblato.monsterstrike.Cocos2dxInvitation;
import jp.co.oblato.monsterstrike.LogUtil;
import jp.co.oblato.monsterstrike.MonsterStrike;
import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

public class MailInvitationHelper
{
    public MonsterStrike			monsterStrike;
    public Handler				handler;
	public View					view = null;
	public FrameLayout			frameLayout = null;
	public ListView			listView = null;
	public InvitationDispatcher	dispatcher = null;
    
    /**
     * Both post methods queue a task on the handler rather than running it inline. They differ in
     * which task class receives the name and invdata pair.
     */
    public final void postEntry(String name, String invdata) {
		handler.post(new SelectEntryAndCloseTask(this, name, invdata));
	}
	
	public final void postEntryAlt(String name, String invdata) {
		handler.post(new SelectEntryTask(this, name, invdata));
	}
    
	public final void hideInvitationView() {
		if (view != null && view.getVisibility() != View.GONE) {
		    // 最後に表示を隠してしまう。
		    view.setVisibility(View.GONE);
		    frameLayout.removeView(view);
		}
		// view is cleared even when it was already gone or null, so only the next
		// InvitationScreenBuilder run sets it again.
		view = null;
	}
	
	public final void hideLayout() {
		Cocos2dxInvitation.cancelInvitateSelected();
		// アニメーション終了時のリスナー。
		InvitationSlideOutListener listener = new InvitationSlideOutListener(this);
		if (frameLayout != null) {
			// 画面サイズを取得して画面の下にはみ出すまで動かす。
			int toY = frameLayout.getHeight();
		    Animation moveAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float)toY);
				// アニメーションのパラメータを設定する。
				// アニメーション時間を設定し、固定する。
			moveAnimation.setDuration(500);
			moveAnimation.setFillAfter(false);
			moveAnimation.setFillBefore(true);
			moveAnimation.setAnimationListener(listener);
		    frameLayout.startAnimation(moveAnimation);
		}
	}
    
    public final void showView(InvitationDispatcher.DisplayViewCallback callback) {
    	dispatcher.show(new InvitationScreenBuilder(this), callback);
    }

	/**
	 * 招待先選択画面用に連絡先を読み込む
	 *
	 * @param useMail true ならば Mail アドレスベース false ならば電話番号ベース
	 */
	public final void startPhoneSelect(boolean useMail) {
		Handler localHandler = handler;
		MonsterStrike act = monsterStrike;

		// アプリ側の処理。
		LogUtil.d("MailInvitationHelper", "StartPhoneSelectAtInviteUser call");

		Uri uri = Uri.parse("mailto:");
		if (!useMail) {
			uri = Uri.parse("smsto:");
		}

		if (!Cocos2dxInvitation.isIntentAvailable(act, new Intent(Intent.ACTION_SENDTO, uri))) {
			// このデバイスでは通知方法が使えないので失敗させる。
			localHandler.post(new InvitationCancelTask(this));
			return;
		}

		listView = act.findViewById(R.id.listView1);
		final ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
		// アドレス帳にアクセスして、取得する。
		ContentResolver cr = act.getContentResolver();
		Cursor cur = null;
		try {
			if (useMail) {
				cur = cr.query(Email.CONTENT_URI, null, Data.MIMETYPE + " = ?", new String[]{Email.CONTENT_ITEM_TYPE}, null);
			} else {
				cur = cr.query(Phone.CONTENT_URI, null, Data.MIMETYPE + " = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, null);
			}
			if (cur != null) {
				cur.moveToPosition(-1);
				while (cur.moveToNext()) {
					String data = null;
					// Rows with a null value are skipped and rows with an empty value are not
					// added. A missing display name becomes an empty string instead.
					data = cur.getString(cur.getColumnIndex(Phone.NUMBER));
					String displayName = cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY));
					if (null == data) {
						continue;
					}
					if (displayName == null) {
						displayName = "";
					}
					if (0 < data.length()) {
						// リストへの追加。
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("name", displayName);
						map.put("invdata", data);
						contactList.add(map);
						LogUtil.d("MailInvitationHelper", "name:" + displayName);
						LogUtil.d("MailInvitationHelper", "data1:" + data);
					}
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// The list can be empty when no usable rows were found. The binder then sets an adapter
		// with no rows.
		localHandler.post(new ContactListBinder(this, contactList));
		act.runOnUiThread(new InvitationShowTask(this));
	}
}
