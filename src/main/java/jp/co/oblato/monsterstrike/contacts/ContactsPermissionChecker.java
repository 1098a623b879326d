package jp.co.oblato.monsterstrike.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Checks READ_CONTACTS for the game. A check asks the user only when the permission is not yet
 * held; the activity hands the answer to onRequestPermissionsResult.
 */
public class ContactsPermissionChecker implements ContactsDispatcher {
    public static final int REQUEST_CODE = 1001;
    public final Activity activity;
    public volatile CheckState state = CheckState.OFF;

    public ContactsPermissionChecker(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void startCheck() {
        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            state = CheckState.ON;
            return;
        }
        state = CheckState.CHEKING;
        activity.requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int[] grantResults) {
        state = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ? CheckState.ON : CheckState.OFF;
    }

    @Override
    public CheckState getCheckState() {
        return state;
    }

    /** An unanswered request counts as refused. */
    @Override
    public void stopCheck() {
        if (state == CheckState.CHEKING) {
            state = CheckState.OFF;
        }
    }
}
