/*
 * Runs on a worker thread. It tries each test URL through Mobile.probeTunnel in turn and builds a
 * JSON body holding the latency or a masked failure detail. It then frees the probe slot and
 * either discards the result as stale or applies it to the service's health state, and only after
 * that completes the probe's future.
 */
package unnamed;

import com.garlalin.DradaLinService;

import java.util.Arrays;

import mobile.Mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Probes the tunnel on the engine test's two URLs, the first that answers counting, and applies the
 * result unless the engine or the network changed, or the service stopped, while it ran.
 */
public final class ProbeTask implements Runnable {
    public final DradaLinService service;
    public final ProbeHandle handle;
    public final JSONObject cancelled;
    public final boolean announce;

    public ProbeTask(DradaLinService service, ProbeHandle handle, JSONObject cancelled, boolean announce) {
        this.service = service;
        this.handle = handle;
        this.cancelled = cancelled;
        this.announce = announce;
    }

    @Override
    public void run() {
        DradaLinService service = this.service;
        Probe probe = handle.probe;
        try {
            JSONObject body = new JSONObject().put("healthCheck", true);
            Throwable failure = null;
            // The second URL is tried only if the first throws; a success stops the loop with its
            // latency stored.
            for (String url : Arrays.asList("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204")) {
                try {
                    body.put("ok", true).put("latency", Mobile.probeTunnel(url));
                    // Clears a failure left by the first URL, so a success on the second still
                    // counts as ok.
                    failure = null;
                    break;
                } catch (Throwable e) {
                    failure = e;
                }
            }
            boolean ok = failure == null;
            if (!ok) {
                // The detail is masked against the running config, so that config's servers and
                // secrets do not reach the client.
                body.put("ok", false).put("reason", "probe_failed")
                        .put("detail", Background.describeError(Messages.text("native.message022"), failure, service.config));
            }
            // The slot is released before the staleness check, so a new probe can start even when
            // this result is thrown away.
            service.probeLock.release(probe);
            // A stop, an engine restart or a network change during the probe makes the result
            // meaningless, so waiting callers get the cancelled body and the health state is left
            // untouched.
            if (service.stopped || probe.engineGeneration != service.engineGeneration
                    || probe.networkGeneration != service.networkState.generation) {
                probe.result.complete(cancelled);
                return;
            }
            service.healthy = ok;
            service.checkHealth(ok);
            if (ok) {
                // reconnecting is read and cleared together, so only the first healthy probe after
                // a reconnect shows native.message047, and the later ones show native.message043
                // when announce is set.
                boolean reconnected = service.reconnecting;
                service.reconnecting = false;
                if (announce) {
                    DradaLinService.postMessage(service, Messages.text(reconnected ? "native.message047" : "native.message043"));
                }
                service.requestUpdate();
            } else {
                // A failed probe passes control to onEngineLost, and the failure body is still
                // completed after that.
                service.onEngineLost();
            }
            // The future is completed last, so callers are answered only once the service has
            // applied the result.
            probe.result.complete(body);
        } catch (JSONException e) {
            // If building the body throws, the future fails, and ProbeReply answers that failure
            // with the cancelled body.
            probe.result.completeExceptionally(e);
        }
    }
}
