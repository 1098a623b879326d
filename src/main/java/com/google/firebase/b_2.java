/*
 * Background-state listener for one FirebaseApp: when the flag is false it calls c() on the
 * DefaultHeartBeatController taken from the app's field h; when it is true, no call is made.
 */
package com.google.firebase;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;

public final class b_2 implements FirebaseApp.BackgroundStateChangeListener {
    public final FirebaseApp app;

    public b_2(FirebaseApp firebaseApp) {
        this.app = firebaseApp;
    }

    @Override // com.google.firebase.FirebaseApp.BackgroundStateChangeListener
    public final void onBackgroundStateChanged(boolean background) {
        if (!background) {
            ((DefaultHeartBeatController) this.app.h.get()).c();
        }
    }
}
