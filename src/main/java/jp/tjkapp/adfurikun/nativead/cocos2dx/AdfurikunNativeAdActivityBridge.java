/*
 * Embeds Adfurikun native video ads in a Cocos2d-x activity and reports their events to native
 * code. Each app ID maps to one AdfurikunNativeAd in nativeAds. Every ad view is placed in one
 * shared FrameLayout, adContainer, which sits in the activity's content and is moved through its
 * margins. A typical sequence has four steps. First, initializeWithAppID creates the ad and hides
 * the container. Next, a load call runs, then a frame call sizes the view and attaches it. Last,
 * showAd reveals the container and plays with any parameters saved by loadWithCustomParam. View
 * work is posted to the UI thread, and the listeners post results back through runOnGameThread.
 */
package jp.tjkapp.adfurikun.nativead.cocos2dx;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdfurikunNativeAdActivityBridge {

	/**
	 * The ordinals match the integer codes setFrameGravity expects: 0 left, 1 center, 2 right.
	 */
	public enum HorizontalGravity {
		LEFT,
		CENTER,
		RIGHT
	}
	
	/**
	 * The ordinals match the vertical codes used by setFrameGravity and setFitWidthFrame: 0 top, 1
	 * center, 2 bottom.
	 */
	public enum VerticalGravity {
		TOP,
		CENTER,
		BOTTOM
	}

	/**
	 * Carries no state because the SDK supplies the app ID with each event. Every event is
	 * re-posted toward the game thread before the native call.
	 */
	public static class AdfurikunNativeAdVideoDelegate implements AdfurikunNativeAdVideoListener
	{
		@Override
		public final void onNativeAdViewPlayStart(final String appId)
		{
			AdfurikunNativeAdActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run()
				{
					AdfurikunNativeAdActivityBridge.onNativeAdPlayStart(appId);
				}
			});
		}
		
		@Override
		public final void onNativeAdViewPlayFinish(final String appId, final boolean isCompleteReward)
		{
			AdfurikunNativeAdActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() 
				{
					AdfurikunNativeAdActivityBridge.onNativeAdPlayFinish(appId, isCompleteReward); 
				}
			});
		}

		@Override
		public final void onNativeAdViewPlayFail(final String appId, final AdfurikunMovieError error)
		{
			AdfurikunNativeAdActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() 
				{
					AdfurikunNativeAdActivityBridge.onNativeAdPlayFail(
						appId, 
						error.getErrorCode(), 
						error.getMessage(), 
						error.getAdNetworkError()
					);
				}
			});
		}

		@Override
		public final void onNativeAdViewClicked(final String appId)
		{
			AdfurikunNativeAdActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() 
				{
					AdfurikunNativeAdActivityBridge.onNativeAdClicked(appId);
				}
			});
		}
	}

	public static class AdfurikunNativeAdLoadDelegate implements AdfurikunNativeAdLoadListener
	{
		@Override
		public final void onNativeAdLoadFinish(AdfurikunNativeAdInfo nativeAdInfo, final String appId)
		{
			// The lookup runs on the SDK's callback thread before posting. If the ad has been
			// removed by then, native code receives a load error instead: code 0, the message "ad
			// not found" and no network errors.
			final AdfurikunNativeAd ad = AdfurikunNativeAdActivityBridge.getAd(appId);
			
			AdfurikunNativeAdActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run()
				{
					if(ad != null)
					{
						AdfurikunNativeAdActivityBridge.onNativeAdLoadFinish(appId);
					} else {
						AdfurikunNativeAdActivityBridge.onNativeAdLoadError(
							appId,
							0,
							"ad not found",
							null
						);
					}
				}
			});
		}

		@Override
		public final void onNativeAdLoadError(final AdfurikunMovieError error, final String appId)
		{
			AdfurikunNativeAdActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() 
				{
					AdfurikunNativeAdActivityBridge.onNativeAdLoadError(
						appId,
						error.getErrorCode(), 
						error.getMessage(), 
						error.getAdNetworkError()
					);
				}
			});
		}
	}

	/**
	 * Must be set before initialization. createAd builds both the ad and the container with it,
	 * and runOnUi drops tasks while it is null.
	 */
	public static AppActivity activity = null;
	public static int counter = 0;
	/**
	 * Map from app ID to AdfurikunNativeAd. getAd returns null for an unknown ID, and most
	 * public methods treat that as a silent no-op.
	 */
	public static final Map<String, AdfurikunNativeAd> nativeAds = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds the custom parameter map saved per app ID by loadWithCustomParam. showAd removes the
	 * entry it uses, so a saved map serves one play only.
	 */
	public static final Map<String, HashMap<String, String>> customParams = Collections.synchronizedMap(new HashMap<>());
	/**
	 * One container shared by all ads. It is created on the first createAd and reused afterwards,
	 * and applyFrame places ad views inside it.
	 */
	public static FrameLayout adContainer = null;

	public static void runOnUi(Runnable callback)
	{
		if(activity != null){
			activity.runOnUiThread(callback);
		}
	}

	// Runs on the Cocos2d-x GL thread if available, otherwise falls back to the UI thread
	public static void runOnGameThread(Runnable callback)
	{
		// Same three-step fallback as the interstitial bridge: first the static helper's
		// runOnGLThread, then the activity's, then the UI thread.
		try
		{
			Method method = Cocos2dxHelper.class.getMethod("runOnGLThread", Runnable.class);
			method.invoke(null, callback);
		}catch(Exception e1){
			if (activity != null)
			{
				try
				{
					Method method = activity.getClass().getMethod("runOnGLThread", Runnable.class);
					method.invoke(activity, callback);
				}catch(Exception e2)
				{
					runOnUi(callback);
				}
			}
			else
				runOnUi(callback);	
		}
	}

	public static AdfurikunNativeAd getAd(String appId)
	{
		if(nativeAds.containsKey(appId)){
			return nativeAds.get(appId);
		}
		return null;
	}

	/**
	 * Touches views, so it runs inside the task posted by initializeWithAppID. Any existing ad for
	 * the ID is detached and destroyed first, so a second call replaces the ad, its view and its
	 * listeners.
	 */
	public static void createAd(final String appId, final int pos_x, final int pos_y, final int width, final int height)
	{
		AdfurikunSdk.setPlatformInfo("cocos", "2.2.0");
		
		if(nativeAds.containsKey(appId)){
			final AdfurikunNativeAd ad = nativeAds.get(appId);
			if(ad != null) {
				disableAd(appId);
				ad.onDestroy();
				nativeAds.remove(appId);
			}
		}

		// Width and height go only to the SDK constructor. pos_x and pos_y only set the
		// container's starting margins.
		AdfurikunNativeAd ad = new AdfurikunNativeAd(activity, appId, width, height);
		ad.setAdfurikunNativeAdLoadListener(new AdfurikunNativeAdLoadDelegate());
		ad.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoDelegate());

		nativeAds.put(appId, ad);

		if (adContainer == null) {
			adContainer = new FrameLayout(activity);
		}

		// A new ad's view is only detached here, never added. applyFrame adds it to the container
		// later if it has no parent.
		View nativeAdView = ad.getNativeAdView();
		if (nativeAdView != null) {
			ViewGroup vg = (ViewGroup) nativeAdView.getParent();
				if (vg != null)
					vg.removeView(nativeAdView);
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = pos_x;
		layoutParams.topMargin = pos_y;

		// The container is detached and re-added on every createAd. Its layout params become these
		// margins, and it is appended after the existing content, so it draws on top.
		ViewGroup vg = (ViewGroup) adContainer.getParent();
		if (vg != null)
			vg.removeView(adContainer);

		activity.addContentView(adContainer, layoutParams);

		// Starts hidden; showAd makes it visible.
		setContainerVisible(false);
	}

	/**
	 * Runs on the UI thread and does nothing until createAd has made the container. Width and
	 * height resize only the ad through the SDK. x and y move the whole container by rewriting its
	 * left and top margins. The view is added only when it has no parent, so repeated calls do not
	 * add it twice.
	 */
	public static void applyFrame(final AdfurikunNativeAd nativeAd, final int x, final int y, final int width, final int height)
	{
		if(adContainer == null) {	
			return;
		}

		nativeAd.changeAdSize(width, height);

		View nativeAdView = nativeAd.getNativeAdView();
		if (nativeAdView != null) {
			ViewGroup vg = (ViewGroup) nativeAdView.getParent();
			if (vg == null)
				adContainer.addView(nativeAdView);
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)adContainer.getLayoutParams();
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		// setMargins repeats the two assignments above while keeping the right and bottom margins.
		// setLayoutParams then triggers a new layout.
		layoutParams.setMargins(x, y, layoutParams.rightMargin, layoutParams.bottomMargin);
		adContainer.setLayoutParams(layoutParams);
	}
	
	/**
	 * Size in pixels of the window's decor view. Before the first layout pass both values are 0,
	 * so every frame helper then computes a 0×0 frame at the origin.
	 */
	public static Point getDecorViewSize(final Activity activity)
	{
		Point size = new Point(0, 0);
		View decorView = activity.getWindow().getDecorView();
		size.set(decorView.getWidth(), decorView.getHeight());
		return size;
	}
	
	/**
	 * Hiding uses INVISIBLE, so the container keeps its layout space. Showing also brings it in
	 * front of its siblings.
	 */
	public static void setContainerVisible(final boolean isVisible)
	{
		if(adContainer == null) {
			return;
		}
		
		if(isVisible){
			adContainer.setVisibility(View.VISIBLE);
			adContainer.bringToFront();
		} else {
			adContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Detaches and releases the ad's view but keeps the ad in nativeAds. The whole shared
	 * container is hidden, which also hides any other ad placed in it.
	 */
	public static void disableAd(final String appId)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null && nativeAd.getNativeAdView() != null)
		{
			runOnUi(new Runnable() {
				public void run () {
					if ( adContainer != null ) {
						View nativeAdView = nativeAd.getNativeAdView();
						ViewGroup vg = (ViewGroup) nativeAdView.getParent();
						if (vg != null)
							vg.removeView(nativeAdView);
						nativeAd.releaseNativeAdView();
						setContainerVisible(false);
					}
				}
			});
		}
	}

	/**
	 * Also detaches the view and calls AdfurikunSdk.removeAppId, which onDestroy(String) does not.
	 * removeAppId runs even when no ad exists. Saved custom parameters are left in place.
	 * disableAd posts its view work, so unless this is called on the UI thread, that work runs
	 * after ad.onDestroy.
	 */
	public static void removeAd(final String appId)
	{
		final AdfurikunNativeAd ad = getAd(appId);
		if(ad != null)
		{
			disableAd(appId);
			ad.onDestroy();
			nativeAds.remove(appId);
		}
		AdfurikunSdk.removeAppId(appId);
	}

	/**
	 * x and y become the container's first margins and w and h the ad's size.
	 */
	public static void initializeWithAppID(final String appId, final int x, final int y, final int w, final int h)
	{
		runOnUi( new Runnable(){
			@Override
			public void run()
			{
				createAd(appId, x, y, w, h);
			}
		});
	}

	/**
	 * Saves the parameters only when the map is non-empty; a null or empty map keeps any map saved
	 * earlier for this ID. If the ad does not exist yet, nothing is saved or loaded.
	 */
	public static void loadWithCustomParam(final String appId, final HashMap<String,String> adInfoParam, final float timeout)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null)
		{
			try
			{
				if (adInfoParam != null) {
					if (!adInfoParam.isEmpty())
						customParams.put(appId, adInfoParam);
				}
			}
			catch (Exception e)
			{

			}
			runOnUi( new Runnable(){
				public void run () {
					nativeAd.loadWithTimeout(timeout);
				}
			});
		}
	}

	/**
	 * Creates the ad at size 0×0 at the origin. Its view reaches the container only through a
	 * later frame call.
	 */
	public static void initializeWithAppID(final String appId)
	{
		runOnUi( new Runnable(){
			public void run () {
				createAd(appId, 0, 0, 0, 0);
			}
		});
	}

	/**
	 * The ad is looked up on the caller's thread before posting, so this is ignored if the posted
	 * createAd has not run yet.
	 */
	public static void load(String appId)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null)
		{
			runOnUi( new Runnable(){
				public void run () {
					nativeAd.load();
				}
			});
		}
	}
	
	public static void loadWithTimeout(String appId, final float timeout)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null)
		{
			runOnUi( new Runnable(){
				public void run (){
					nativeAd.loadWithTimeout(timeout);
				}
			});
		}
	}
	
	/**
	 * Works synchronously and drops both the ad and its saved parameters. Unlike removeAd, it
	 * neither detaches the view nor calls AdfurikunSdk.removeAppId.
	 */
	public static void onDestroy(String appId)
	{
		if (nativeAds.containsKey(appId)) {
			final AdfurikunNativeAd nativeAd = nativeAds.get(appId);
			nativeAd.onDestroy();
			nativeAds.remove(appId);
			customParams.remove(appId);
		}
	}

	public static void onDestroy()
	{
		if (!nativeAds.isEmpty()) {
			// iterate over a copy since removeAd removes entries from nativeAds
			for (String appId : new HashSet<String>(nativeAds.keySet())) {
				removeAd(appId);
			}
			// removeAd has already removed every ad entry, but it leaves customParams untouched,
			// so this clear is what empties them.
			nativeAds.clear();
			customParams.clear();
		}
	}
	
	/**
	 * Implemented in native code and called only from tasks handed to runOnGameThread.
	 */
	public static native void onNativeAdLoadFinish(String appId);
	public static native void onNativeAdLoadError(String appId,int errorCode, String message, AdNetworkError[] errors);
	public static native void onNativeAdPlayStart(String appId);
	public static native void onNativeAdPlayFinish(String appId,boolean isComplete);
	public static native void onNativeAdPlayFail(String appId,int errorCode, String message, AdNetworkError[] errors);
	public static native void onNativeAdClicked(String appId);

	/**
	 * Applied at once on the caller's thread, and only if the ad already exists.
	 */
	public static void setTrackingId(final String appId, final HashMap<String, String> adInfoParam)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null){
			nativeAd.setTrackingId(adInfoParam);
		}
	}

	/**
	 * Coordinates are used as pixel values without scaling.
	 */
	public static void setFrame(final String appId, final int x, final int y,
			final int width, final int height)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null) {
			runOnUi(new Runnable() {
				public void run() {
					applyFrame(nativeAd, x, y, width, height);
				}
			});
		}
	}

	/**
	 * Scales the size from reference units to the decor view, then places it by gravity code. Code
	 * 1 centers and 2 aligns to the right or bottom edge; any other value keeps 0. Example: decor
	 * 1080×1920, reference 720×1280, size 720×128 gives w 1080 and h 192. Vertical code 2 then
	 * gives y = 1920 − 192 = 1728.
	 */
	public static void setFrameGravity(final String appId, final float referenceWidth, final float referenceHeight, final float width, final float height,
										  final int horizontalGravity, final int verticalGravity)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null) {
			runOnUi(new Runnable() {
				public void run() {
					int x = 0;
					int y = 0;

					Point point = getDecorViewSize(activity);
					float ratioX = width / referenceWidth;
					float ratioY = height / referenceHeight;
					int w = (int) (point.x * ratioX);
					int h = (int) (point.y * ratioY);

					if(horizontalGravity == 1) {
						x = (int) (point.x * 0.5 - w * 0.5);
					} else if(horizontalGravity == 2) {
						x = point.x - w;
					}

					if(verticalGravity == 1) {
						y = (int) (point.y * 0.5 - h * 0.5);
					} else if(verticalGravity == 2) {
						y = point.y - h;
					}

					applyFrame(nativeAd, x, y, w, h);
				}
			});
		}
	}

	/**
	 * x and width scale with the decor width, while y and height scale with the decor height. y is
	 * the rectangle's top edge measured up from the bottom, so the ad extends downward from it.
	 * Example: reference 720×1280, decor 1080×1920, y 1280 and height 128 give nY 0 and nH 192.
	 */
	public static void setConvertFrame(final String appId, final float referenceWidth, final float referenceHeight, final float x, final float y,
										  final float width, final float height)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null)
		{
			runOnUi(new Runnable(){
				public void run () {
					
					Point Point = getDecorViewSize(activity);
					float ratioX = x / referenceWidth;
					float ratioWidth = width / referenceWidth;
					float ratioHeight = height / referenceHeight;

					// y is measured from the bottom, so flip it to a top margin
					int nX = (int)(Point.x * ratioX);
					int nY = (int)(Point.y * ((referenceHeight - y) / referenceHeight));
					int nW = (int)(Point.x * ratioWidth);
					int nH = (int)(Point.y * ratioHeight);

					applyFrame(nativeAd, nX, nY, nW, nH);
				}
			});
		}
	}

	/**
	 * Always spans the full decor width from x 0, and the height is deviceHeight × ratio /
	 * referenceWidth. Example: decor 1080×1920, ratio 100 and referenceWidth 1000 give height 192.
	 * Code 2 places it at y 1728, and any unlisted code acts like top.
	 */
	public static void setFitWidthFrame(final String appId, final float referenceWidth, final float ratio, final int verticalGravity)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null) {
			runOnUi(new Runnable() {
				public void run() {
					Point point = getDecorViewSize(activity);
					float scaleX = ratio / referenceWidth;
					int deviceWidth = point.x;
					int deviceHeight = point.y;
					int nativeX = 0;
					int nativeY = 0;

					int nativeWidth = deviceWidth;
					int nativeHeight = (int) (deviceHeight * scaleX);

					// vertical gravity
					switch (verticalGravity) {
						case 0:
							nativeY = 0; // Top
							break;
						case 1:
							nativeY = (int) (deviceHeight * 0.5 - nativeHeight * 0.5); // Center
							break;
						case 2:
							nativeY = deviceHeight - nativeHeight; // Bottom
							break;
						default:
							break;
					}
					applyFrame(nativeAd, nativeX, nativeY, nativeWidth, nativeHeight);
				}
			});
		}
	}
	
	/**
	 * The container is shown before play starts. The saved map is removed as it is used, so a
	 * second showAd without a new loadWithCustomParam passes null.
	 */
	public static void showAd(final String appId)
	{
		final AdfurikunNativeAd nativeAd = getAd(appId);
		if(nativeAd != null)
		{
			runOnUi(new Runnable() {
				public void run()
				{
					setContainerVisible(true);
					HashMap<String, String> trackingMap = null;
					try
					{
						if ( customParams.containsKey(appId) ) {
							trackingMap = customParams.remove(appId);
						}
					}
					catch (Exception e)
					{

					}
					nativeAd.play(trackingMap);
				}
			});
		}
	}

}
