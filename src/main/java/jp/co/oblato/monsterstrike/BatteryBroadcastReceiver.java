/*
 * Keeps the latest battery level and scale from ACTION_BATTERY_CHANGED broadcasts in one shared
 * receiver. start creates the static instance if needed and registers it, going through
 * ReceiverCompat on API 33 and later. stop unregisters it and clears the instance. Readers should
 * treat -1 as no broadcast received yet.
 */
package jp.co.oblato.monsterstrike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import compat.ReceiverCompat;

// バッテリー情報BroadcastReceiverクラス
public class BatteryBroadcastReceiver extends BroadcastReceiver
{
	// 現在の残残量(%)
	public int level = -1;
	// 最大バッテリー容量
	public int scale = -1;
	/**
	 * Set by start and cleared by stop; calling stop without a prior start does nothing.
	 */
	public static BatteryBroadcastReceiver instance;

	public static void start( Context context )
	{
		LogUtil.d("Battery", "*********** BatteryReciever start *************");
		if(instance == null)
		{
			instance = new BatteryBroadcastReceiver();
		}
		IntentFilter bat_filter = new IntentFilter();
		bat_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			ReceiverCompat.registerReceiver( context, instance, bat_filter );
		}
		else
		{
			context.registerReceiver(instance, bat_filter);
		}
	}

	public static void stop( Context context )
	{
		LogUtil.d("Battery", "*********** BatteryReciever stop *************");
		if(instance != null)
		{
			context.unregisterReceiver(instance);
			instance = null;
		}
	}

	/**
	 * Missing extras read as 0, so a scale of 0 means the intent carried no scale. Level 45 with
	 * scale 100 stands for 45 percent of full.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// ACTION_BATTERY_CHANGED の Broadcast Action が発行されたら
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// 現在の残量を取得
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// 最大量を取得
			scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			LogUtil.d("Battery", "*********** BatteryReciever receive *************");
			LogUtil.d("Battery", "Level = " + String.valueOf(level));
			LogUtil.d("Battery", "scale = " + String.valueOf(scale));
		}
	}
}
