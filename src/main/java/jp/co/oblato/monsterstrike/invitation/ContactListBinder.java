/*
 * Binds collected contacts to the helper's list view as a Runnable that startPhoneSelect posts to
 * the helper's handler. Each row map's "name" and "invdata" values fill the two text views of the
 * inv_list row layout, and item clicks go to a ContactClickListener built from this binder.
 */
package jp.co.oblato.monsterstrike.invitation;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.oblato.monsterstrike.LogUtil;
import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

class ContactListBinder
implements Runnable
{
	public final MailInvitationHelper	helper;
	public final ArrayList<HashMap<String, String>>	contactlist;

	public ContactListBinder(MailInvitationHelper helper, ArrayList<HashMap<String, String>> arraylist)
	{
	    this.helper = helper;
		contactlist = arraylist;
	}

	@Override
	public final void run()
	{
        LogUtil.d("MailInvitationHelper", "invite run");
        // When startPhoneSelect found no listView1 in the activity, nothing is bound and the
        // collected contacts are dropped.
        if (null == helper.listView)
        {
            return;
        }

        // アダプタを設定する。
        SimpleAdapter listadapter = 
        	new SimpleAdapter(
        		helper.monsterStrike, 
        		contactlist, 
        		R.layout.inv_list, 
        		new String[] {
        			"name", "invdata"
        		}, 
        		new int[] {
        			R.id.invText1, R.id.invText2
        		}
        	);
        helper.listView.setAdapter(listadapter);
        helper.listView.setFocusableInTouchMode(true);
        // リストのキャッシュ無効化。
        helper.listView.setScrollingCacheEnabled(false);
        // The listener receives this binder, whose public fields give it both the helper and the
        // same contactlist the adapter shows.
        helper.listView.setOnItemClickListener(new ContactClickListener(this));
	}
}
