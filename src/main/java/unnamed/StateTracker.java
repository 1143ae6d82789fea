/*
 * track restarts the clock only when the state changes, so repeated calls with the same state keep
 * the first since.
 */
package unnamed;

/** Remembers since when (elapsed realtime) the current state holds. */
public final class StateTracker {
    private ConnectionState state;
    private long since;

    public synchronized StateSnapshot track(ConnectionState current, long wallMs, long elapsedMs) {
        // The first call with a non-null state always records it, since state starts null.
        if (current != state) {
            state = current;
            since = elapsedMs;
        }
        return new StateSnapshot(state, since);
    }
}
