/*
 * Tracks device location through the Google Play fused location provider, passing each non-mock
 * fix to updateLocation and keeping the newest one as a cache. The constructor builds one
 * LocationCallback that every update request shares, and it starts an asynchronous settings check
 * that sets locationSupported. fetchLocation then sets the state to WAIT and, if useLastLocation
 * is set, reads the last known location. It then either starts updates at defaultAccuracyLevel or
 * sets the state to UNSUPPORTED. Under high accuracy, a mock fix stops updates and sets USE_MOCK;
 * getCachedLocation hands out a fix only while it is at most one day old.
 */
package jp.co.oblato.monsterstrike.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import jp.co.oblato.monsterstrike.LogUtil;
import jp.co.oblato.monsterstrike.MonsterStrike;

public class FusedLocationHelper extends LocationHelperBase {
    /**
     * Most recent non-mock fix written by the callback, which runs on the main looper; it is null
     * until the first such fix arrives.
     */
    public Location cachedLocation = null;
    /**
     * One callback instance shared by every requestLocationUpdates call, so stopLocationUpdates
     * can remove it by the same reference.
     */
    public final LocationCallback locationCallback;
    public final FusedLocationProviderClient fusedClient;

    public FusedLocationHelper(MonsterStrike app) {
        super(app);
        fusedClient = LocationServices.getFusedLocationProviderClient((Context) app);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull final LocationResult locationResult) {
                // While paused, results are dropped entirely, so neither the state nor the cache
                // changes.
                if (!paused) {
                    // A mock fix is never passed to updateLocation or cached. It changes state
                    // only when highAccuracy is set; otherwise it is ignored and updates keep
                    // coming.
                    if (isMock(locationResult.getLastLocation())) {
                        if (highAccuracy) {
                            LogUtil.d("LocationHelper", "is mock");
                            state = LocationDispatcher.State.USE_MOCK;
                            stopLocationUpdates();
                        }
                    } else {
                        // updateLocation runs before the cache is written, so during that call
                        // cachedLocation still holds the previous fix.
                        updateLocation(locationResult.getLastLocation());
                        cachedLocation = locationResult.getLastLocation();
                    }
                }
            }
        };
        // Runs the settings check with no follow-up. locationSupported is set only when the task
        // completes, so a fetchLocation before then sees its prior value.
        checkLocationSettings(null);
    }

    @Override
    public final void checkLocationSettings(final Runnable f) {
        // The probe uses balanced power priority whatever level is later passed to
        // startLocationUpdates.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient((Context) monsterStrike);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Success and failure both run f, so callers get the same continuation either way
                // and read the outcome from locationSupported.
                locationSupported = true;
                if (f != null) {
                    f.run();
                }
            }
        });


        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                locationSupported = false;
                if (f != null) {
                    f.run();
                }
            }
        });
    }

    @Override
    public final void stopLocationUpdates() {
        if (fusedClient == null) {
            return;
        }
        fusedClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public final Location getCachedLocation() {
        // pickLocation chooses between the in-memory fix and storedLocation, and only the chosen
        // fix is checked for age.
        Location location = pickLocation(cachedLocation, storedLocation);
        LogUtil.d("LocationHelper", "cached location" + location);
        if (location != null) {
            long unixtime = System.currentTimeMillis();
            // 24 * 3600 * 1000 is 86,400,000 ms, one day. A fix taken at time T is returned until
            // T + 86,400,000; for example, a fix 90,000,000 ms old yields null.
            if (location.getTime() + (24 * 3600 * 1000) < unixtime) {
                return null;
            }
        }
        return location;
    }

    @Override
    public final void startLocationUpdates(AccuracyLevel accuracyLevel) {
        LocationRequest locationRequest;
        // Each explicit level asks for updates as fast as the provider gives them, with interval
        // and fastest interval both 0, and differs only in priority.
        switch (accuracyLevel) {
            case HIGH:
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(0);
                locationRequest.setFastestInterval(0);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case MIDDLE:
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(0);
                locationRequest.setFastestInterval(0);
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            case LOW:
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(0);
                locationRequest.setFastestInterval(0);
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            // Any other level is mapped to MIDDLE or HIGH according to highAccuracy and re-enters
            // this method. The return skips the request below, so updates are requested once.
            default:
                if (!highAccuracy) {
                    startLocationUpdates(AccuracyLevel.MIDDLE);
                } else {
                    startLocationUpdates(AccuracyLevel.HIGH);
                }

                return;
        }
        // Callbacks are delivered on the main looper, so onLocationResult runs on the UI thread
        // whichever thread called this method.
        fusedClient.requestLocationUpdates(locationRequest,
                locationCallback,
                Looper.getMainLooper());
    }

    @Override
    public final void fetchLocation() {
        LogUtil.d("LocationHelper", "start fetch");
        state = LocationDispatcher.State.WAIT;
        // The last known location is read asynchronously and may reach updateLocation before or
        // after the first live update; live updates are started regardless.
        if (useLastLocation) {
            fusedClient.getLastLocation()
                    .addOnSuccessListener(location -> updateLocation(location));
        }
        // Without support the state moves from WAIT to UNSUPPORTED and no updates are requested.
        if (locationSupported) {
            startLocationUpdates(defaultAccuracyLevel);
        } else {
            state = LocationDispatcher.State.UNSUPPORTED;
        }
    }
}
