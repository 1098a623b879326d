/*
 * Component factory that takes the Context from the container, builds a CrashpadController from a
 * JniNativeApi and a FileStore on that context, and wraps it in FirebaseCrashlyticsNdk with a flag
 * that is true unless the app is detected as a Unity build.
 */
package com.google.firebase.crashlytics.ndk;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.crashlytics.internal.DevelopmentPlatformProvider;
import com.google.firebase.crashlytics.internal.persistence.FileStore;

public final class a_2 implements ComponentFactory {
    @Override // com.google.firebase.components.ComponentFactory
    public final Object a(ComponentContainer componentContainer) {
        Context context = (Context) componentContainer.a(Context.class);
        boolean notUnity = !DevelopmentPlatformProvider.isUnity(context);
        // The new instance is also stored in the static FirebaseCrashlyticsNdk.d, so each call
        // replaces the one stored before.
        return FirebaseCrashlyticsNdk.d = new FirebaseCrashlyticsNdk(new CrashpadController(context, new JniNativeApi(context), new FileStore(context)), notUnity);
    }
}
