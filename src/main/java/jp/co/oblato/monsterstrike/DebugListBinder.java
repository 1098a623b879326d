/*
 * Binds MSAndroidTest.listData to the debug screen's list view through a two-line SimpleAdapter,
 * colors the list and attaches a DebugListClickListener. MSAndroidTest.open queues it on the UI
 * thread after DebugOverlayBuilder has added the inflated debug screen to the activity.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.WindowManager;
import android.widget.SimpleAdapter;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

class DebugListBinder implements Runnable {


	public void run() {

		Display disp = ((WindowManager)((Activity)MSAndroidTest.context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Each row's "name" fills text1 and its "email" fills text2 of the platform two-line item;
		// a row without one of these keys leaves that text view empty.
		MSAndroidTest.adapter = new SimpleAdapter( MSAndroidTest.context,  
				MSAndroidTest.listData,
				android.R.layout.simple_list_item_2,	// layout id
				new String[] {"name", "email"},	// data key配列(dataに記述されていない名前はNG)
				new int[]{ android.R.id.text1, android.R.id.text2}
			);

		MSAndroidTest.listView = ((Activity)MSAndroidTest.context).findViewById(R.id.listView1);
		MSAndroidTest.listView.setAdapter(MSAndroidTest.adapter);
		// Opaque dark red, alpha 255 and red 128, behind the rows.
		MSAndroidTest.listView.setBackgroundColor(Color.argb(255, 128, 0, 0));
		MSAndroidTest.listView.setFocusableInTouchMode(true);
		MSAndroidTest.listView.setScrollingCacheEnabled(false);

		//ListViewにクリックリスナーを登録する
		MSAndroidTest.listView.setOnItemClickListener(new DebugListClickListener());

	
	}
}
