/*
 * Starts the measurement library once per process and reports its version and activation state.
 * Activation marks a shared flag and gives the registry a new object built with a Handler. It
 * registers lifecycle callbacks when the context is an Application, passes the context to several
 * utilities, and records whether the process is in the foreground. The flag is set before the rest
 * of that work, so any later call to activate skips all of it.
 */
package com.iab.omid.library.unity3d;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.unity3d.devicevolume.d_2;
import com.iab.omid.library.unity3d.internal.f_2;
import com.iab.omid.library.unity3d.internal.h;
import com.iab.omid.library.unity3d.utils.e;
import com.iab.omid.library.unity3d.utils.g;

/**
 * Utility class for the activation of the OM SDK.
 */
public final class Omid {
    /**
     * Shared across calls; its a field is the activation flag that activate sets and isActive
     * reads.
     */
    public static final b_2 state = new b_2();

    /**
     * Initialize the Open Measurement SDK within the host application context.
     *
     * @param context The host application context.
     */
    public static void activate(Context context) {
        // Every later step uses this application context rather than the context passed in.
        Context applicationContext = context.getApplicationContext();

        g.a(applicationContext, "Application Context cannot be null");

        b_2 currentState = state;
        if (!currentState.a) {
            currentState.a = true;

            h registry = h.c();
            com.iab.omid.library.unity3d.devicevolume.b_2 deviceVolume = registry.b;
            com.iab.omid.library.unity3d.devicevolume.a_2 volumeSource = new com.iab.omid.library.unity3d.devicevolume.a_2();
            // A Handler made with no arguments binds to the calling thread's Looper, so activate
            // must run on a thread that has one, such as the main thread.
            Handler handler = new Handler();
            registry.c = new d_2(handler, applicationContext, volumeSource, registry);

            com.iab.omid.library.unity3d.internal.b_2 lifecycleCallbacks = com.iab.omid.library.unity3d.internal.b_2.g();
            boolean isApplication = applicationContext instanceof Application;
            // Lifecycle callbacks can only be registered on an Application, so other context types
            // skip this step.
            if (isApplication) {
                ((Application) applicationContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }

            com.iab.omid.library.unity3d.utils.a_2.a(applicationContext);
            com.iab.omid.library.unity3d.utils.c.a(applicationContext);
            e.a(applicationContext);

            f_2 contextHolder = f_2.b();
            contextHolder.a = applicationContext.getApplicationContext();

            com.iab.omid.library.unity3d.internal.a_2 appState = com.iab.omid.library.unity3d.internal.a_2.a();
            com.iab.omid.library.unity3d.internal.d_2 stateCallbacks = appState.d;
            // This block has its own flag, so its callbacks are registered and the foreground
            // state is read at most once.
            if (!appState.c_3) {
                if (isApplication) {
                    ((Application) applicationContext).registerActivityLifecycleCallbacks(stateCallbacks);
                }
                stateCallbacks.c_3 = appState;
                stateCallbacks.a = true;
                // Whether the process currently runs in the foreground
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(info);
                // Any importance other than foreground counts as background.
                stateCallbacks.b = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                appState.e = stateCallbacks.b;
                appState.c_3 = true;
            }
        }
    }

    /**
     * Get the current version of the Open Measurement SDK.
     *
     * @return The current version of the Open Measurement SDK.
     */
    public static String getVersion() {
        return "1.4.9-Unity3d";
    }

    /**
     * Identify whether the Open Measurement SDK has been successfully activated within the current
     * application context.
     *
     * @return Whether the Open Measurement SDK has been successfully activated within the current
     * application context.
     */
    public static boolean isActive() {
        return state.a;
    }

    /**
     * Notify Open Measurement SDK of the most recent user interaction within the active tracking
     * session.
     */
    public static void updateLastActivity() {
        g.a();
        com.iab.omid.library.unity3d.internal.a_2.a().b();
    }
}
