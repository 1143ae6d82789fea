/*
 * Shuts down the Mobile engine; kind 5 also clears the engine's platform, after the stop, by
 * passing null.
 */
package unnamed;

import mobile.Mobile;

/** Stops the engine after a stop (kind 4) or a destroy (kind 5, which also drops the platform). */
public final class CleanupTask implements Runnable {
    public final int kind;

    public CleanupTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        Mobile.stop();
        if (kind == 5) {
            Mobile.setPlatform(null);
        }
    }
}
