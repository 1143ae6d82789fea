/*
 * Holds one probe's result future together with the engine and network generations taken at its
 * start, so ProbeTask can discard a result that no longer applies.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/** One health probe of the tunnel, tied to the engine and network generations it started under. */
public final class Probe {
    public final int engineGeneration;
    public final int networkGeneration;
    /**
     * Whichever comes first completes it: the task, the timeout or a cancel from ProbeSlot.clear;
     * any later completion is ignored.
     */
    public final CompletableFuture<JSONObject> result = new CompletableFuture<>();

    public Probe(int engineGeneration, int networkGeneration) {
        this.engineGeneration = engineGeneration;
        this.networkGeneration = networkGeneration;
    }
}
