/*
 * Builds the debug overlay on the UI thread. It creates a frame layout covering nine tenths of the
 * display, then stacks a freshly inflated debug screen and a new WebView inside it, and wires the
 * close button to DebugCloseListener. Every view is stored in MSAndroidTest's static fields so
 * that DebugListBinder and the listeners can reach it later. The frame layout and the close button
 * are created only on the first run and reused after that. Both the debug screen and the WebView
 * start hidden, and MSAndroidTest.open reveals the debug screen afterwards.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.oblato.monsterstrikeTW.ThirdPayment.R;

class DebugOverlayBuilder implements Runnable {

	public void run() {
		MSAndroidTest.webView = new WebView((Activity) MSAndroidTest.context);
		Display disp = ((WindowManager)((Activity)MSAndroidTest.context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	    // On a 1080x1920 display the frame is 972x1728, because it divides by 10 before
	    // multiplying by 9. Its padding is 108 px on the left and 192 px on top.
	    if(MSAndroidTest.layout == null){
		    // 黒枠部分を作る
	    	MSAndroidTest.layout = new FrameLayout(MSAndroidTest.context);
			((Activity)MSAndroidTest.context).addContentView(MSAndroidTest.layout, 
					new ViewGroup.LayoutParams(disp.getWidth() / 10 * 9, disp.getHeight() / 10 * 9));
	    	MSAndroidTest.layout.setPadding(disp.getWidth() / 10, disp.getHeight() / 10, 0, 0);
	    	MSAndroidTest.layout.setFocusable(true);
	    	MSAndroidTest.layout.setFocusableInTouchMode(true);
       	}
	    
	    // デバッグスクリーンを追加
		final int top_margin = (int)(disp.getHeight() * 0.01);
		MSAndroidTest.debugView = ((Activity)MSAndroidTest.context).getLayoutInflater().inflate(R.layout.debugscreen, null);
		MSAndroidTest.debugView.setPadding(0,top_margin,0, 0);
		MSAndroidTest.debugView.setBackgroundColor(Color.argb(255, 255, 255, 255));
		MSAndroidTest.debugView.setFocusableInTouchMode(true);
        MSAndroidTest.layout.addView(MSAndroidTest.debugView, new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT, 0));
        
		// The lookup goes through the activity, so it only runs once the debug screen has been
		// added above. The height is 8% of the display, 153 px at 1920.
		if (MSAndroidTest.closeButton == null) {
        	int height = (int)(disp.getHeight() * 0.08);
        	MSAndroidTest.closeButton = ((Activity)MSAndroidTest.context).findViewById(R.id.CloseButton);
        	MSAndroidTest.closeButton.setHeight(height);
		}
		// A new listener is set on every run, replacing the previous one, and it receives this
		// builder.
		MSAndroidTest.closeButton.setOnClickListener(new DebugCloseListener(this));

	    MSAndroidTest.webView.setVisibility(View.GONE);
	    MSAndroidTest.webView.setFocusable(true);
	    MSAndroidTest.webView.setFocusableInTouchMode(true);
        MSAndroidTest.debugView.setVisibility(View.GONE);
        MSAndroidTest.layout.addView(MSAndroidTest.webView, new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT, 0));

		MSAndroidTest.webView.setWebChromeClient(new WebChromeClient());
		MSAndroidTest.webView.setWebViewClient(new WebViewClient());

		WebSettings wset = MSAndroidTest.webView.getSettings();
		wset.setSupportZoom(false);
		wset.setPluginState(WebSettings.PluginState.ON);
	}
}
