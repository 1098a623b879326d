/*
 * Declares a start, poll and stop check contract; each check state is an enum constant carrying a
 * fixed integer code.
 */
package jp.co.oblato.monsterstrike.contacts;

public interface ContactsDispatcher {
    public void startCheck();
    public CheckState getCheckState();
    public void stopCheck();
    public enum CheckState {
        CHEKING(0),
        ON(1),
        OFF(2),
        ;
        public final int value;
        CheckState(int i) {
            value = i;
        }
    }
}
