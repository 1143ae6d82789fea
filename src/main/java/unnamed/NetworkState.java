/*
 * Holds mutable fields that the service updates on each network check.
 */
package unnamed;

/** What the service last saw of the underlying network; see DradaLinService.onNetworkChanged. */
public final class NetworkState {
    /**
     * volatile because ProbeTask reads it from another thread to spot a network change.
     */
    public volatile int generation;
    public boolean initialized;
    public String key;
    public boolean waiting;
    public boolean restartPending;
}
