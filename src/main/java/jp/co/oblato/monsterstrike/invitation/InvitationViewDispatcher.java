package jp.co.oblato.monsterstrike.invitation;

import android.app.Activity;

/**
 * Builds the invitation screen on the UI thread and keeps whether it is shown.
 */
public class InvitationViewDispatcher implements InvitationDispatcher {
    public final Activity activity;
    public DisplayViewCallback callback = null;
    public volatile boolean shown = false;

    public InvitationViewDispatcher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void show(Runnable finish, DisplayViewCallback displayViewCallback) {
        callback = displayViewCallback;
        shown = true;
        activity.runOnUiThread(finish);
    }

    @Override
    public void dismiss() {
        shown = false;
    }
}
