/*
 * Pairs the shared probe with created, which is false for a caller that joined a probe that was
 * already running.
 */
package unnamed;

/** A caller's hold on a probe: created is true for the caller that started it. */
public final class ProbeHandle {
    public final Probe probe;
    public final boolean created;

    public ProbeHandle(Probe probe, boolean created) {
        this.probe = probe;
        this.created = created;
    }
}
