/*
 * A completion callback that answers one waiting client; several can be attached to the same
 * probe, so every caller that joined receives the shared result.
 */
package unnamed;

import android.os.Messenger;

import com.garlalin.DradaLinService;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/** Replies a probe's result to one client, or the cancelled body when the probe has none. */
public final class ProbeReply implements BiConsumer<JSONObject, Throwable> {
    public final DradaLinService service;
    public final Messenger messenger;
    public final int requestId;
    public final JSONObject cancelled;

    public ProbeReply(DradaLinService service, Messenger messenger, int requestId, JSONObject cancelled) {
        this.service = service;
        this.messenger = messenger;
        this.requestId = requestId;
        this.cancelled = cancelled;
    }

    @Override
    public void accept(JSONObject result, Throwable error) {
        // A cancelled or failed future gives a null result, so the prepared cancelled body is sent
        // instead and the error itself is not passed on.
        JSONObject body = result != null ? result : cancelled;
        DradaLinService.replyToClient(service, messenger, requestId, body, null, 8);
    }
}
