/*
 * Connects the Adfurikun interstitial SDK to native Cocos2d-x code. Static methods create one
 * AdfurikunInter per app ID, keep it in the shared interstitials map, and pass load and play
 * requests to the Android UI thread. Each ad gets its own AdfurikunInterDelegate, which holds the
 * app ID. That delegate re-posts every SDK event toward the game thread and then calls the
 * matching native method with the app ID and either the movie name or the error details. The
 * static activity field has to be set before initializeWithAppID, because runOnUi drops tasks
 * while it is null and the ad is built with it.
 */
package jp.tjkapp.adfurikun.interstitial.cocos2dx;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import jp.tjkapp.adfurikunsdk.moviereward.InterData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdfurikunInterstitialActivityBridge {

	/**
	 * Stateful listener for a single interstitial: initializeWithAppID sets appId right after
	 * construction, and every native callback receives it unchanged, so native code can tell ads
	 * apart.
	 */
	public static class AdfurikunInterDelegate implements AdfurikunInterListener
	{
		public String appId;
		@Override
		public final void onPrepareSuccess(final boolean isPrepared){
			AdfurikunInterstitialActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() {
					AdfurikunInterstitialActivityBridge.onPrepareSuccess(appId, isPrepared);
				}
			}); 
		}
		
		@Override
		public final void onPrepareFailure(final AdfurikunMovieError error){
			AdfurikunInterstitialActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() {
					// The error is unpacked inside the posted task, so the native side gets a
					// plain code, a message and the per-network error array rather than the Java
					// object.
					AdfurikunInterstitialActivityBridge.onPrepareFailure(                    
						appId, error.getErrorCode(), error.getMessage(), error.getAdNetworkError());
				}
			});                
		}
		
		@Override
		public final void onStartPlaying(final MovieData movieData){
			// The SDK's MovieData is cast to InterData only to read movieName. The cast runs on
			// the SDK's calling thread, before anything is posted.
			final InterData interData = (InterData)movieData;
			
			AdfurikunInterstitialActivityBridge.runOnGameThread(new Runnable() {
				@Override
				public void run() {
					AdfurikunInterstitialActivityBridge.onStartPlaying(appId, interData.movieName);
				}
			});
		}
		
		@Override
		public final void onFinishedPlaying(final MovieData movieData){
			final InterData interData = (InterData)movieData;
			
			AdfurikunInterstitialActivityBridge.runOnGameThread( new Runnable() {
				@Override
				public void run() {
					AdfurikunInterstitialActivityBridge.onFinishedPlaying(appId, interData.movieName);
				}
			});
		}
		
		@Override
		public final void onFailedPlaying(final MovieData movieData, final AdfurikunMovieError error) {
			final InterData interData = (InterData)movieData;
			
			AdfurikunInterstitialActivityBridge.runOnGameThread( new Runnable() {
				@Override
				public void run() {
					AdfurikunInterstitialActivityBridge.onFailedPlaying(appId, interData.movieName, error.getErrorCode(), error.getMessage(), error.getAdNetworkError());
				}
			});
		}
		
		@Override
		public final void onAdClose(final MovieData movieData) {
			final InterData interData = (InterData)movieData;
			
			AdfurikunInterstitialActivityBridge.runOnGameThread( new Runnable() {
				@Override
				public void run() {
					AdfurikunInterstitialActivityBridge.onAdClose(appId, interData.movieName);
				}
			});
		}

	}
	
	/**
	 * Must hold the running activity before any other call. runOnUi silently drops work while this
	 * is null, and new ads are constructed with it.
	 */
	public static AppActivity activity = null;
	public static int counter = 0;
	/**
	 * Map from app ID string to its AdfurikunInter. Entries are added only inside tasks posted
	 * by initializeWithAppID. isPrepared, setTrackingId and onDestroy read or change the map on
	 * whatever thread calls them.
	 */
	public static final Map<String, AdfurikunInter> interstitials = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * When activity is null the task is discarded without any error or log.
	 */
	public static void runOnUi(Runnable callback) {
		if (activity != null)
			activity.runOnUiThread(callback);
	}

	// Runs on the Cocos2d-x GL thread if available, otherwise falls back to the UI thread
	public static void runOnGameThread(Runnable callback) {
		// Lookups go through reflection, so the bridge links whether the static helper, the
		// activity, or neither provides runOnGLThread. Any reflection or invocation exception
		// moves on to the next option.
		try
		{
			Method method = Cocos2dxHelper.class.getMethod("runOnGLThread", Runnable.class);
			method.invoke(null, callback);
		}catch(Exception e1){
			if (activity != null)
			{
				try
				{
					// Second choice is an instance runOnGLThread found on the activity's concrete
					// class through getClass, so a subclass that defines it is used.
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

	/**
	 * Creates the ad at most once per app ID; a repeat call keeps the existing instance and
	 * listener. The work is posted, so isPrepared called right after this can still return false.
	 * A load or play posted later from the same thread queues behind it and finds the ad.
	 */
	public static void initializeWithAppID(final String appId) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (!interstitials.containsKey(appId)) {
					AdfurikunInter inter = new AdfurikunInter(appId, activity, true);
					final AdfurikunInterDelegate delegate = new AdfurikunInterDelegate();
					delegate.appId = appId;
					inter.setAdfurikunInterListener(delegate);
					interstitials.put(appId, inter);
				}
				AdfurikunSdk.setPlatformInfo("cocos", "2.2.0");
			}
		});
	}
	
	/**
	 * Answers on the caller's thread. An unknown or not-yet-created app ID gives false rather than
	 * an error.
	 */
	public static boolean isPrepared(final String appId) {
		if (interstitials.containsKey(appId)) {
			final AdfurikunInter inter = interstitials.get(appId);
			return inter.isPrepared();
		}
		return false;
	}
	
	/**
	 * An unknown app ID is ignored silently. The lookup itself happens on the UI thread.
	 */
	public static void load(final String appId) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				final AdfurikunInter inter = interstitials.get(appId);
				if (inter != null) {
					inter.load();
				}
			}
		});
	}

	/**
	 * The timeout is passed to the SDK as given.
	 */
	public static void loadWithTimeout(final String appId, final float timeout) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				final AdfurikunInter inter = interstitials.get(appId);
				if (inter != null) {
					inter.loadWithTimeout(timeout);
				}
			}
		});
	}
	
	/**
	 * Destroys and forgets one ad at once on the caller's thread. A later initializeWithAppID for
	 * the same ID builds a fresh instance.
	 */
	public static void onDestroy(final String appId) {
		if (interstitials.containsKey(appId)) {
			final AdfurikunInter inter = interstitials.get(appId);
			inter.onDestroy();
			interstitials.remove(appId);
		}	
	}
	
	/**
	 * Nothing is returned. Start, finish, failure and close are reported only through the
	 * delegate.
	 */
	public static void play(final String appId) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				final AdfurikunInter inter = interstitials.get(appId);
				if (inter != null) {
					inter.play();
				}
			}
		});
	}

	/**
	 * Same as play, but the custom parameter map goes to the SDK unchanged.
	 */
	public static void play(final String appId, final HashMap<String,String> customParam) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				final AdfurikunInter inter = interstitials.get(appId);
				if (inter != null) {
					inter.play(customParam);
				}
			}
		});
	}

	/**
	 * Applied at once and only to an ad that already exists. A call made before the posted
	 * initialization has run is dropped.
	 */
	public static void setTrackingId(final String appId, final HashMap<String, String> adInfoParam) {
		if (interstitials.containsKey(appId)) {
			final AdfurikunInter inter = interstitials.get(appId);
			inter.setTrackingId(adInfoParam);
		}
	}

	// if you call this at Activity then you write lines
	// override the protected void onDestroy() of AppActivity
	// call this onDestroy();
	public static void onDestroy() {
		// Any exception is swallowed, including one thrown by an SDK onDestroy. In that case the
		// remaining ads are skipped and the map is not cleared.
		try
		{
			if (!interstitials.isEmpty()) {
				Set<Map.Entry<String, AdfurikunInter>> set = interstitials.entrySet();
				Iterator<Map.Entry<String, AdfurikunInter>> it = set.iterator();
				while (it.hasNext()) {
					Map.Entry<String, AdfurikunInter> ent = it.next();
					AdfurikunInter inter = ent.getValue();
					inter.onDestroy();
				}
			}
			// Clearing after the loop, rather than removing inside it, keeps the iterator valid.
			interstitials.clear();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Implemented in native code. These are called only from tasks handed to runOnGameThread.
	 */
	public static native void onPrepareSuccess(String appId, boolean isPrepared);
	public static native void onPrepareFailure(String appId, int errorCode, String message, AdNetworkError[] errors);
	public static native void onStartPlaying(String appId, String movieName);
	public static native void onFinishedPlaying(String appId, String movieName);
	public static native void onFailedPlaying(String appId,String movieName,	int errorCode, String message, AdNetworkError[] errors);
	public static native void onAdClose(String appId,String movieName);

}
