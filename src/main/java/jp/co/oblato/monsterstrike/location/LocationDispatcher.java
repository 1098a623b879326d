/*
 * Declares the location service contract: pause, start and stop updates, toggle mock handling, and
 * read coordinates and progress. Both nested enums give each constant a fixed integer value. In
 * State, only ERROR, UNSUPPORTED and DISABLE have negative codes.
 */
package jp.co.oblato.monsterstrike.location;

import java.io.Closeable;

public interface LocationDispatcher extends Closeable {
    void setPaused(boolean paused);

    void startUpdates();

    void stopUpdates();

    void setMockEnabled(boolean enabled);

    LocationDispatcher.CheckState getCheckState();

    double getLatitude();

    double getLongitude();

    LocationDispatcher.State getState();

    enum State {
        NONE(0),
        WAIT(1),
        SUCCESS(2),
        STOP(3),
        USE_MOCK(4),
        CACHE_ONLY(5),
        ERROR(-1),
        UNSUPPORTED(-2),
        DISABLE(-3),
        ;
        public final int value;
        State(int i) {
            value = i;
        }
    }

    enum CheckState {
        NONE(0),
        WAIT(1),
        STOP(2),
        ;
        public final int value;
        CheckState(int i) {
            value = i;
        }
    }
}
