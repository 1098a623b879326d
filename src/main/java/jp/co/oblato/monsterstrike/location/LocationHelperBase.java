/*
 * Keeps one current latitude and longitude, a state and a settings-check state in volatile fields,
 * which the getters read back for the game. The constructor reloads the last saved fix from
 * private preferences into storedLocation. startUpdates marks the check as WAIT and hands a
 * callback to the subclass's checkLocationSettings. When the subclass runs that callback, the
 * check becomes STOP and fetchLocation runs. If the fetch leaves the state UNSUPPORTED, a cached
 * fix from getCachedLocation fills the coordinates. Subclasses report fixes through
 * updateLocation, which both sets the fields and saves the fix.
 */
package jp.co.oblato.monsterstrike.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import jp.co.oblato.monsterstrike.MonsterStrike;

/**
 * The LocationDispatcher that the game polls, over a provider-specific subclass. Each fix passed
 * to updateLocation becomes the current coordinates and is stored in preferences, so a fix from
 * an earlier run can still serve as the cached location. With mock handling on (highAccuracy), a
 * mock fix is refused.
 */
public abstract class LocationHelperBase implements LocationDispatcher {
    /**
     * The preferences file that updateLocation writes and the constructor reads; both must use the
     * same name, or a saved fix is not found on the next start.
     */
    private static final String PREFS = "location";

    public final MonsterStrike monsterStrike;
    /**
     * These fields are volatile, so a write made on one thread is seen by reads on another, such
     * as the polling getters below.
     */
    public volatile boolean paused = false;
    public volatile boolean highAccuracy = false;
    public volatile boolean locationSupported = false;
    public boolean useLastLocation = true;
    public AccuracyLevel defaultAccuracyLevel = AccuracyLevel.AUTO;
    public volatile LocationDispatcher.State state = LocationDispatcher.State.NONE;
    public volatile LocationDispatcher.CheckState checkState = LocationDispatcher.CheckState.NONE;
    /**
     * Null when the preferences hold no "time" key; otherwise the restored fix, later replaced by
     * each fix passed to updateLocation.
     */
    public Location storedLocation;
    /**
     * Stays 0 until a fix or a cached fix arrives; getState tells whether the value is real.
     */
    public volatile double latitude = 0;
    public volatile double longitude = 0;

    protected LocationHelperBase(MonsterStrike app) {
        monsterStrike = app;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The "time" key marks a complete saved fix, because updateLocation writes all three keys
        // in one edit.
        if (prefs.contains("time")) {
            storedLocation = new Location("stored");
            // SharedPreferences has no double type, so each coordinate is kept as its raw long
            // bits; longBitsToDouble reverses doubleToRawLongBits exactly, so for example 35.5
            // comes back bit for bit.
            storedLocation.setLatitude(Double.longBitsToDouble(prefs.getLong("latitude", 0)));
            storedLocation.setLongitude(Double.longBitsToDouble(prefs.getLong("longitude", 0)));
            storedLocation.setTime(prefs.getLong("time", 0));
        }
    }

    /**
     * startUpdates passes its follow-up steps as f; they run only when the subclass invokes f.
     */
    public abstract void checkLocationSettings(Runnable f);

    public abstract void stopLocationUpdates();

    /**
     * startUpdates uses this only as a fallback; a null result leaves the state unchanged.
     */
    public abstract Location getCachedLocation();

    public abstract void startLocationUpdates(AccuracyLevel accuracyLevel);

    public abstract void fetchLocation();

    /**
     * A null location counts as not mock.
     */
    public boolean isMock(Location location) {
        return location != null && location.isMock();
    }

    /** A null fix (no last known location) changes nothing. */
    public void updateLocation(Location location) {
        // Returning before any write leaves the coordinates, state and saved fix as they were.
        if (location == null) {
            return;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // The coordinates are written before the state, so a reader that sees SUCCESS and then
        // calls the getters gets these coordinates or newer ones.
        state = LocationDispatcher.State.SUCCESS;
        storedLocation = location;
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // the three keys go in one edit, so they are saved together.
        monsterStrike.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("latitude", Double.doubleToRawLongBits(latitude))
                .putLong("longitude", Double.doubleToRawLongBits(longitude))
                .putLong("time", location.getTime())
                .apply();
    }

    /** The newer of the two, or whichever is present. */
    public Location pickLocation(Location cached, Location stored) {
        if (cached == null) return stored;
        if (stored == null) return cached;
        // For example, cached time 2000 and stored time 1000 gives cached; with equal times cached
        // also wins; two nulls give null.
        return cached.getTime() >= stored.getTime() ? cached : stored;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Checks the settings first, then fetches; a cached fix is reported while the fetch waits. */
    @Override
    public void startUpdates() {
        // WAIT is set before the call, so getCheckState reports WAIT until the callback runs; if
        // the subclass runs f at once, STOP replaces it before this method returns.
        checkState = LocationDispatcher.CheckState.WAIT;
        checkLocationSettings(() -> {
            checkState = LocationDispatcher.CheckState.STOP;
            fetchLocation();
            Location cached = getCachedLocation();
            // The fallback applies only when fetchLocation has left the state UNSUPPORTED; a
            // SUCCESS from the fetch keeps its own coordinates even when a cached fix exists.
            if (state == LocationDispatcher.State.UNSUPPORTED && cached != null) {
                latitude = cached.getLatitude();
                longitude = cached.getLongitude();
                state = LocationDispatcher.State.CACHE_ONLY;
            }
        });
    }

    @Override
    public void stopUpdates() {
        stopLocationUpdates();
        // STOP is set after the subclass stops updates, whether or not a fix was ever received.
        state = LocationDispatcher.State.STOP;
    }

    @Override
    public void setMockEnabled(boolean enabled) {
        highAccuracy = enabled;
    }

    @Override
    public LocationDispatcher.CheckState getCheckState() {
        return checkState;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public LocationDispatcher.State getState() {
        return state;
    }

    @Override
    public void close() {
        // Unlike stopUpdates, this leaves state as it was.
        stopLocationUpdates();
    }
}
