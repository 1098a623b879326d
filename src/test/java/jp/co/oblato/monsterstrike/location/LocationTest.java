/*
 * Drives the game's FusedLocationHelper under Robolectric by feeding fixes straight into its
 * location callback, then reading back its state and coordinates. Each start of the game activity
 * publishes a new helper in MonsterStrike.locationDispatcher. A second start in the same test
 * therefore shows what carries over from the first helper's fix. startAndWait starts updates and
 * polls until the settings check reaches STOP.
 */
package jp.co.oblato.monsterstrike.location;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.android.gms.location.LocationResult;

import java.util.Collections;

import jp.co.oblato.monsterstrike.MonsterStrike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Builds a one-location result whose timestamp lies age milliseconds before now. The mock
	 * argument sets the location's mock flag.
	 */
	private static LocationResult fix(double lat, double lng, long age, boolean mock) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis() - age);
		location.setMock(mock);
		return LocationResult.create(Collections.singletonList(location));
	}

	private static FusedLocationHelper startGame() {
		Robolectric.buildActivity(MonsterStrike.class).setup();
		return (FusedLocationHelper) MonsterStrike.locationDispatcher;
	}

	/** The settings check answers on Play services' own thread, then on the main looper. */
	private static void startAndWait(LocationDispatcher dispatcher) throws InterruptedException {
		dispatcher.startUpdates();
		// Runs up to 100 rounds of 100 ms, about ten seconds in all. Each round runs the main
		// looper's pending tasks so the check's answer can land. The assert below fails if STOP
		// never comes.
		for (int i = 0; i < 100 && dispatcher.getCheckState() != LocationDispatcher.CheckState.STOP; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(LocationDispatcher.CheckState.STOP, dispatcher.getCheckState());
	}

	@Test
	public void fixReachesTheGameAndServesAsCacheWithoutPlayServices() throws Exception {
		FusedLocationHelper helper = startGame();
		helper.locationCallback.onLocationResult(fix(35.68, 139.76, 0, false));
		assertEquals(LocationDispatcher.State.SUCCESS, helper.getState());
		assertEquals(35.68, helper.getLatitude(), 0);

		// The assertions below require the first helper's fix to reach this new helper as
		// CACHE_ONLY, with the same longitude.
		FusedLocationHelper next = startGame();
		startAndWait(next);
		assertEquals(LocationDispatcher.State.CACHE_ONLY, next.getState());
		assertEquals(139.76, next.getLongitude(), 0);
	}

	@Test
	public void withoutPlayServicesAStaleFixIsNotServed() throws Exception {
		FusedLocationHelper helper = startGame();
		// 90,000,000 ms is 25 hours, and with that age the next start must report UNSUPPORTED.
		helper.locationCallback.onLocationResult(fix(35.68, 139.76, 90_000_000L, false));

		FusedLocationHelper next = startGame();
		startAndWait(next);
		assertEquals(LocationDispatcher.State.UNSUPPORTED, next.getState());
	}

	@Test
	public void mockAndPausedFixesAreDropped() {
		FusedLocationHelper helper = startGame();
		helper.setPaused(true);
		helper.locationCallback.onLocationResult(fix(1, 2, 0, false));
		helper.setPaused(false);
		helper.locationCallback.onLocationResult(fix(3, 4, 0, true));
		// Neither the fix sent while paused nor the mock fix sent with mock use off changed the
		// state.
		assertEquals(LocationDispatcher.State.NONE, helper.getState());

		helper.setMockEnabled(true);
		helper.locationCallback.onLocationResult(fix(3, 4, 0, true));
		assertEquals(LocationDispatcher.State.USE_MOCK, helper.getState());
		// With mock use on, the state becomes USE_MOCK, yet the latitude reads 0 rather than the
		// fix's 3.
		assertEquals(0, helper.getLatitude(), 0);
	}
}
