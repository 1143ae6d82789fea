/*
 * An unchanging pair returned by StateTracker.track so callers read the state and its start time
 * together.
 */
package unnamed;

/** A state and the elapsed realtime it began. */
public final class StateSnapshot {
    public final ConnectionState state;
    public final long since;

    public StateSnapshot(ConnectionState state, long since) {
        this.state = state;
        this.since = since;
    }
}
