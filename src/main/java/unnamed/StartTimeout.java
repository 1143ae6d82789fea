/*
 * When it fires it clears the service's retryTask slot and, if the start has neither finished nor
 * been stopped, marks it retryable, stores an error describing the current stage as a timeout,
 * pushes the update and answers the waiting client.
 */
package unnamed;

import android.os.Messenger;

import com.garlalin.DradaLinService;

import java.util.concurrent.TimeoutException;

/** Ends a start that is still starting after delayMs: the client gets an error and may start again. */
public final class StartTimeout implements Runnable {
    public final DradaLinService service;
    public final long delayMs;
    public final Messenger messenger;
    public final int requestId;

    public StartTimeout(DradaLinService service, long delayMs, Messenger messenger, int requestId) {
        this.service = service;
        this.delayMs = delayMs;
        this.messenger = messenger;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        DradaLinService service = this.service;
        service.retryTask = null;
        if (service.starting && !service.stopped) {
            // retryable lets a following start request be accepted while this one is still
            // starting.
            service.retryable = true;
            service.lastError = Background.describeError(service.stage,
                    new TimeoutException(delayMs / 1000L + " s"), service.config);
            service.requestUpdate();
            // With no messenger no reply is sent; the new error still reaches status readers
            // through requestUpdate.
            if (messenger != null) {
                DradaLinService.replyToClient(service, messenger, requestId, null, service.lastError, 4);
            }
        }
    }
}
