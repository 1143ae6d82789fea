/*
 * Passes its message to service.refreshNotification when run, so that a status text can be queued
 * as a task on whatever runs it.
 */
package unnamed;

import com.garlalin.DradaLinService;

/** Shows a status message in the ongoing notification. */
public final class MessageTask implements Runnable {
    public final DradaLinService service;
    public final String message;

    public MessageTask(DradaLinService service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        service.refreshNotification(message);
    }
}
