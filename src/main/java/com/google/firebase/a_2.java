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
    public final FirebaseApp a;
    public final Context b;

    public a_2(FirebaseApp firebaseApp, Context context) {
        this.a = firebaseApp;
        this.b = context;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        Object obj = FirebaseApp.k;
        return new DataCollectionConfigStorage(this.b, this.a.d(), (Publisher) this.a.d.a(Publisher.class));
    }
}
