/*
 * Sets up native crash handling for one session. It asks the controller's FileStore for the
 * session's file, passes the app's assets and that file's canonical path to the controller's
 * b.a(), and only when that returns true calls c() with the timestamp, session and detail,
 * followed by three calls carrying the static session data. A false result and an IOException both
 * end in the same warning naming the session.
 */
package com.google.firebase.crashlytics.ndk;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.crashlytics.internal.persistence.FileStore;

import java.io.File;
import java.io.IOException;

public final class b_2 implements FirebaseCrashlyticsNdk.SignalHandlerInstaller {
    public final FirebaseCrashlyticsNdk ndk;
    public final String sessionId;
    public final String detail;
    public final long timestamp;
    public final StaticSessionData staticSessionData;

    public b_2(FirebaseCrashlyticsNdk firebaseCrashlyticsNdk, String sessionId, String detail, long timestamp, StaticSessionData staticSessionData) {
        this.ndk = firebaseCrashlyticsNdk;
        this.sessionId = sessionId;
        this.detail = detail;
        this.timestamp = timestamp;
        this.staticSessionData = staticSessionData;
    }

    public final void a() {
        Logger.getLogger().a(3);
        CrashpadController crashpadController = this.ndk.a;
        FileStore fileStore = crashpadController.c;
        File file = fileStore.b(sessionId);
        try {
            // getCanonicalPath can throw IOException; it is logged and then falls through to the
            // failure message at the end.
            String canonicalPath = file.getCanonicalPath();
            if (crashpadController.b.a(crashpadController.a.getAssets(), canonicalPath)) {
                crashpadController.c(timestamp, sessionId, detail);
                // The letters do not line up: d() receives a(), g() receives c(), and e() receives
                // b().
                crashpadController.d(sessionId, staticSessionData.a());
                crashpadController.g(sessionId, staticSessionData.c());
                crashpadController.e(sessionId, staticSessionData.b());
                // This return is the only way to skip the final failure message.
                return;
            }
        } catch (IOException exception) {
            Logger.getLogger().b("Error initializing Crashlytics NDK", exception);
        }
        Logger.getLogger().c("Failed to initialize Crashlytics NDK for session " + sessionId, null);
    }
}
