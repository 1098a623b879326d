/*
 * Declares a contract to show a view with a completion Runnable and a display callback, and to
 * dismiss it later.
 */
package jp.co.oblato.monsterstrike.invitation;

public interface InvitationDispatcher {
    public interface DisplayViewCallback {
    }

    void show(Runnable finish, DisplayViewCallback displayViewCallback);

    void dismiss();

}
