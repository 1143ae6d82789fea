/*
 * Defers a call to service.scheduleRetry with 20000L and the client's messenger and request id
 * until whatever thread or executor holds the task runs it.
 */
package unnamed;

import android.os.Messenger;

import com.garlalin.DradaLinService;

/** Bounds an engine test by the same 20 s timeout as a start. */
public final class ClientCallbackTask implements Runnable {
    public final DradaLinService service;
    public final Messenger messenger;
    public final int requestId;

    public ClientCallbackTask(DradaLinService service, Messenger messenger, int requestId) {
        this.service = service;
        this.messenger = messenger;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        service.scheduleRetry(20000L, messenger, requestId);
    }
}
