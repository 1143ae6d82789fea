/*
 * A completion callback that, once the probe finishes in any way, removes the timeout Runnable
 * from the service's main handler so that the timeout no longer fires.
 */
package unnamed;

import com.garlalin.DradaLinService;

import java.util.function.BiConsumer;

/** Removes a finished probe's timeout. */
public final class ProbeCleanup implements BiConsumer<Object, Throwable> {
    public final DradaLinService service;
    public final Runnable timeout;

    public ProbeCleanup(DradaLinService service, Runnable timeout) {
        this.service = service;
        this.timeout = timeout;
    }

    @Override
    public void accept(Object result, Throwable error) {
        service.mainHandler.removeCallbacks(timeout);
    }
}
