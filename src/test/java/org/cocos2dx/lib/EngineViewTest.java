/*
 * Starts the game activity under Robolectric and gives its Cocos2dxBgfxView a renderer and a
 * surface by calling the SurfaceHolder callbacks by hand. The test then checks that native init
 * and render calls, touches and keys come through. Other tests in the package reuse await and
 * startOnSurface.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.oblato.monsterstrike.MonsterStrike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
public class EngineViewTest {
	/**
	 * Runs up to 100 rounds. Each round sleeps 50 ms of real time for other threads, then runs
	 * main-looper tasks due within the next 100 ms of the looper's clock. The assert fails if the
	 * condition is still false after the last round.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the game and binds its view to a surface; returns once frames are rendered. */
	static MonsterStrike startOnSurface(Cocos2dxRenderer renderer) throws InterruptedException {
		MonsterStrike game = Robolectric.buildActivity(MonsterStrike.class).setup().get();
		Cocos2dxBgfxView view = game.mGameView;
		view.setCocos2dxRenderer(renderer);
		// The view is 540 by 960 while the surface is 1080 by 1920, twice as large on each axis.
		view.layout(0, 0, 540, 960);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 1080, 1920);
		await(() -> NativeRecord.calls().contains("nativeRender"));
		return game;
	}

	@Test
	public void gameViewBindsSurfaceRendersAndPassesTouchesAndKeys() throws InterruptedException {
		Cocos2dxRenderer renderer = new Cocos2dxRenderer();
		MonsterStrike game = startOnSurface(renderer);
		Cocos2dxBgfxView view = game.mGameView;
		await(() -> NativeRecord.calls().contains("nativeInitWithSurface"));

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The touch at 100,200 must arrive as 200.0,400.0, scaled by that factor of two, with
		// pointer id 0. Key 4 is KEYCODE_BACK.
		await(() -> renderer.events.toString().contains("down 0 200.0,400.0") && renderer.events.toString().contains("key 4"));
		game.finish();
	}
}
