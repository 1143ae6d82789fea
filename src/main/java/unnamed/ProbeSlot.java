/*
 * Lets only one probe run at a time: the slot holds it until the probe's task or timeout releases
 * it, or until clear cancels it.
 */
package unnamed;

/** Holds the probe that is running, if any; the service locks on it. */
public final class ProbeSlot {
    public Probe current;

    /** Cancels the current probe's result, so that its callers are answered, and empties the slot. */
    public synchronized void clear() {
        Probe probe = current;
        current = null;
        if (probe != null) {
            // cancel(false) completes the future with a CancellationException, which runs the
            // completion callbacks with a null result.
            probe.result.cancel(false);
        }
    }

    /** Empties the slot if it still holds probe. */
    public synchronized void release(Probe probe) {
        // The check is by identity, so a late release from an older probe leaves a newer one in
        // the slot.
        if (current == probe) {
            current = null;
        }
    }
}
