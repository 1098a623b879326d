/*
 * Function that resolves one of two DataStore files through DataStoreFile.dataStoreFile on the
 * captured context: mode 0 yields the session-configs file, and any other mode yields the
 * session-data file.
 */
package com.google.firebase.sessions;

import android.content.Context;

import androidx.datastore.DataStoreFile;

import kotlin.jvm.functions.Function0;

public final class a_2 implements Function0 {
    public final int mode;
    public final Context context;

    public a_2(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return DataStoreFile.dataStoreFile(this.context, "aqs/sessionConfigsDataStore.data");
            // Every value other than 0, negatives included, selects this file, so an unexpected
            // mode never fails.
            default:
                return DataStoreFile.dataStoreFile(this.context, "aqs/sessionDataStore.data");
        }
    }
}
