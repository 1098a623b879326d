/*
 * Deferred provider that builds a new DataCollectionConfigStorage on every get(), from the
 * captured Context, the value of the app's d() and the Publisher looked up by Publisher.class
 * through the app's field d.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;
import com.google.firebase.internal.DataCollectionConfigStorage;

public final class a_2 implements Provider {
    public final FirebaseApp app;
    public final Context context;

    public a_2(FirebaseApp firebaseApp, Context context) {
        this.app = firebaseApp;
        this.context = context;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        return new DataCollectionConfigStorage(this.context, this.app.d(), (Publisher) this.app.d.a(Publisher.class));
    }
}
