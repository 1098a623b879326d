/*
 * Holds the debug screen's views and row data in public static fields, which DebugOverlayBuilder,
 * DebugListBinder and the listeners fill in and read. After setContext, open queues the overlay
 * build, the list binding and the reveal on the UI thread in that order, so each step sees the
 * views the previous one stored. setTitle fills the title text and sizes it relative to the
 * display height. Native entry points are declared at the end of the class.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

/**
 * Debug-screen state kept in statics shared with the debug screen's builders and listeners. Every
 * method needs context to be an Activity set through setContext.
 */
public class MSAndroidTest
{
	/**
	 * Cast to Activity wherever it is used; setTitle and setWindowSize return early while it is
	 * null.
	 */
	public static Context			context = null;	
	public static WebView	webView = null;
    public static FrameLayout layout = null;
	public static View debugView;
	public static Button closeButton;
	public static TextView titleText;
	public static TextView subtitleText;
	public static ListView listView;
	public static SimpleAdapter adapter;
	/** Rows that listView1 shows, keyed by "name" and "email". */
	public static List<Map<String, String>> listData = new ArrayList<>();
	
	public static MSAndroidTest getInstance()
	{
		return null;
	}
	
	public static void setContext(Context con)
	{
		context = con;
	}

	/**
	 * Builds the overlay and its list on the UI thread, then shows the debug screen.
	 */
	public static void open()
	{
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new DebugOverlayBuilder());
		activity.runOnUiThread(new DebugListBinder());
		// Queued last, because DebugOverlayBuilder leaves debugView hidden; this step shows the
		// screen it has just built.
		activity.runOnUiThread(() -> debugView.setVisibility(View.VISIBLE));
	}
	
	public static void setTitle(final String str)
	{
		if (context == null) return;

		if (titleText != null) titleText = null;
		
		Display disp = ((WindowManager)((Activity)context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Text size is 2% of the display height, for example 38.4 on a 1920 px display.
		// setTextSize reads this float as scaled pixels.
		float textSize = (float)(disp.getHeight() * 0.02);
		LogUtil.d("fontsize", String.valueOf(textSize));
        
		titleText = ((Activity)context).findViewById(R.id.TitleText);
		titleText.setText(str);
		titleText.setTextColor(Color.argb(255, 0, 0, 0));
		titleText.setTextSize(textSize);
        // Top padding is 1.5% of the height, which is 28 px on a 1920 px display.
        int padding_top = (int)(disp.getHeight() * 0.015);
		titleText.setPadding(0,padding_top,0, 0);
	}
	
	public static void setWindowSize()
	{
		if (context == null) return;
	
		if (titleText != null) titleText = null;		
		
		Display disp = ((WindowManager)((Activity)context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(disp.getHeight()/2, disp.getWidth()/2, 0);
		int margin = disp.getHeight()/10;
		params.setMargins(0, margin, 0, 0);

	}

	private native void nativeCalledFromJS(long callbackId, String message);
		
	public native void setJavaPhase(int n);
	public native void setJavaData(String data);
	public native void setInvitateSelectedUserData(String message, String JSON);
	public native void cancelInvitateSelected();

	public class WebViewPluginInterface {}
}
