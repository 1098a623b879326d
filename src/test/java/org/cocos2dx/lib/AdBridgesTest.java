/*
 * Exercises the Adfurikun banner, rectangle, native, interstitial and app-open bridges from Java
 * and checks which native callbacks reach the game. Before each test, the game is started on a
 * valid surface with rendering under way, and it is finished afterwards. NativeRecord holds each
 * callback as its name, a space and the ad id, and awaitCall polls for such a string. Inline ads
 * appear only after initialization has run, so each test first waits for the bridge to return the
 * ad before loading.
 */
package org.cocos2dx.lib;

import static org.cocos2dx.lib.EngineViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;

import jp.co.oblato.monsterstrike.MonsterStrike;
import jp.tjkapp.adfurikun.appopenad.cocos2dx.AdfurikunAppOpenAdActivityBridge;
import jp.tjkapp.adfurikun.banner.cocos2dx.AdfurikunBannerActivityBridge;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.nativead.cocos2dx.AdfurikunNativeAdActivityBridge;
import jp.tjkapp.adfurikun.rectangle.cocos2dx.AdfurikunRectangleActivityBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The ad bridges as the game's native code calls them; the native callbacks run on the GL thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
public class AdBridgesTest {
	private MonsterStrike game;

	@Before
	public void startGame() throws InterruptedException {
		// Uses a new renderer per test. startOnSurface returns only after a nativeRender call is
		// recorded.
		game = EngineViewTest.startOnSurface(new Cocos2dxRenderer());
	}

	@After
	public void endGame() {
		game.finish();
	}

	private static void awaitCall(String call) throws InterruptedException {
		// The awaited string is matched whole, for example "onBannerLoadFinish banner1".
		await(() -> NativeRecord.calls().contains(call));
	}

	/** The placeholder that a full-screen ad lays over the game. */
	private View topOfContent() {
		ViewGroup content = game.findViewById(android.R.id.content);
		// Children draw in order, so the one added last is on top.
		return content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void inlineAdsLoadPlayAndReportClicks() throws InterruptedException {
		AdfurikunBannerActivityBridge.initializeWithAppID("banner1", 0, 0, 320, 50);
		// getBanner returns null until the banner created by initializeWithAppID exists.
		await(() -> AdfurikunBannerActivityBridge.getBanner("banner1") != null);
		AdfurikunBannerActivityBridge.load("banner1");
		awaitCall("onBannerLoadFinish banner1");
		AdfurikunBannerActivityBridge.showAd("banner1");
		awaitCall("onBannerPlayStart banner1");
		// The recorded click callback must come from a click on the ad's own view.
		AdfurikunBannerActivityBridge.getBanner("banner1").getBannerView().performClick();
		awaitCall("onBannerClicked banner1");

		AdfurikunRectangleActivityBridge.initializeWithAppID("rect1", 0, 0, 300, 250);
		await(() -> AdfurikunRectangleActivityBridge.getRectangle("rect1") != null);
		AdfurikunRectangleActivityBridge.load("rect1");
		awaitCall("onRectangleLoadFinish rect1");
		AdfurikunRectangleActivityBridge.showAd("rect1");
		awaitCall("onRectanglePlayStart rect1");
		AdfurikunRectangleActivityBridge.getRectangle("rect1").getRectangleView().performClick();
		awaitCall("onRectangleClicked rect1");

		AdfurikunNativeAdActivityBridge.initializeWithAppID("native1", 0, 0, 300, 200);
		await(() -> AdfurikunNativeAdActivityBridge.getAd("native1") != null);
		AdfurikunNativeAdActivityBridge.load("native1");
		awaitCall("onNativeAdLoadFinish native1");
		AdfurikunNativeAdActivityBridge.showAd("native1");
		awaitCall("onNativeAdPlayStart native1");
		AdfurikunNativeAdActivityBridge.getAd("native1").getNativeAdView().performClick();
		awaitCall("onNativeAdClicked native1");
	}

	@Test
	public void fullScreenAdsPlayAndCloseOnTap() throws InterruptedException {
		AdfurikunInterstitialActivityBridge.initializeWithAppID("inter1");
		AdfurikunInterstitialActivityBridge.load("inter1");
		awaitCall("onInterPrepareSuccess inter1");
		AdfurikunInterstitialActivityBridge.play("inter1");
		awaitCall("onInterStartPlaying inter1");
		// One tap on the placeholder must bring both the finished and the close callbacks.
		topOfContent().performClick();
		awaitCall("onInterFinishedPlaying inter1");
		awaitCall("onInterAdClose inter1");

		AdfurikunAppOpenAdActivityBridge.initializeWithAppID("open1");
		AdfurikunAppOpenAdActivityBridge.load("open1", 3);
		awaitCall("onAppOpenPrepareSuccess open1");
		AdfurikunAppOpenAdActivityBridge.play("open1");
		awaitCall("onAppOpenStartPlaying open1");
		// For the app-open ad, only the close callback is awaited after the tap.
		topOfContent().performClick();
		awaitCall("onAppOpenAdClose open1");
	}

	@Test
	public void failuresReachTheGame() throws InterruptedException {
		// An empty app id must make the load fail.
		AdfurikunBannerActivityBridge.initializeWithAppID("", 0, 0, 320, 50);
		await(() -> AdfurikunBannerActivityBridge.getBanner("") != null);
		AdfurikunBannerActivityBridge.load("");
		// The trailing space stands before the empty id.
		awaitCall("onBannerLoadError ");

		AdfurikunInterstitialActivityBridge.initializeWithAppID("inter2");
		// Calling play without a load first must report a playing failure.
		AdfurikunInterstitialActivityBridge.play("inter2");
		awaitCall("onInterFailedPlaying inter2");
	}

	@Test
	public void fitWidthAdsKeepTheirAspect() {
		// This is the window's width after setup. A fit-width frame takes this width and scales
		// the given height by the same ratio.
		int width = game.getWindow().getDecorView().getWidth();
		AdfurikunBannerActivityBridge.initializeWithAppID("banner3");
		AdfurikunBannerActivityBridge.setFitWidthFrame("banner3", 640, 100, 2);
		AdfurikunRectangleActivityBridge.initializeWithAppID("rect3");
		AdfurikunRectangleActivityBridge.setFitWidthFrame("rect3", 300, 250, 2);
		// Runs the posted layout work. This test waits on no native callback.
		ShadowLooper.idleMainLooper();
		// For example, a 540-pixel window gives 540 × 100 / 640 = 84.375, cast to 84. The
		// rectangle gives 540 × 250 / 300 = 450.
		assertEquals((int) (width * (100f / 640f)), AdfurikunBannerActivityBridge.getBanner("banner3").getBannerView().getLayoutParams().height);
		assertEquals((int) (width * (250f / 300f)), AdfurikunRectangleActivityBridge.getRectangle("rect3").getRectangleView().getLayoutParams().height);
	}

	@Test
	public void rectangleFailuresWithNoErrorObjectReachTheGameOnItsThread() throws InterruptedException {
		// A latch holds the GL thread so that callbacks queued behind this task cannot run until
		// countDown.
		CountDownLatch gameThreadBusy = new CountDownLatch(1);
		Cocos2dxHelper.runOnGLThread(() -> {
			try {
				// An interrupt just ends the wait early.
				gameThreadBusy.await();
			} catch (InterruptedException e) {
			}
		});
		// The delegate is called directly with a null error object, and the game must still be
		// told.
		new AdfurikunRectangleActivityBridge.AdfurikunRectangleLoadDelegate().onRectangleLoadError(null, "rect4");
		// The call is not recorded yet, so the bridge has queued it on the blocked GL thread
		// rather than running it here.
		assertFalse(NativeRecord.calls().contains("onRectangleLoadError rect4"));
		gameThreadBusy.countDown();
		awaitCall("onRectangleLoadError rect4");

		// A play failure with a null error must also arrive. The GL thread is free by now, so this
		// step only waits.
		new AdfurikunRectangleActivityBridge.AdfurikunRectangleVideoDelegate().onRectangleViewPlayFail("rect4", null);
		awaitCall("onRectanglePlayFail rect4");
	}
}
