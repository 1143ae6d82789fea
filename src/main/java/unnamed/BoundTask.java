/*
 * Runs one of two deferred actions for the service, chosen by kind: showing an alert, or ending a
 * probe that has not answered in time.
 */
package unnamed;

import com.garlalin.DradaLinService;

import org.json.JSONException;
import org.json.JSONObject;

/** kind 23: a probe's 6 s timeout (target is its ProbeHandle); kind 24: shows an alert (target is the HealthEvent). */
public final class BoundTask implements Runnable {
    public final int kind;
    public final DradaLinService service;
    public final Object target;

    public BoundTask(int kind, DradaLinService service, Object target) {
        this.kind = kind;
        this.service = service;
        this.target = target;
    }

    @Override
    public void run() {
        // Any kind other than 24 is treated as a probe timeout.
        if (kind == 24) {
            service.showAlert((HealthEvent) target);
            return;
        }
        Probe probe = ((ProbeHandle) target).probe;
        try {
            // If the probe has already finished, complete does nothing, so the timeout cannot
            // overwrite a real result.
            probe.result.complete(new JSONObject().put("healthCheck", true).put("ok", false).put("reason", "probe_timeout"));
        } catch (JSONException e) {
            probe.result.completeExceptionally(e);
        }
        // The slot is emptied only if it still holds this probe, so a newer probe stays in place.
        service.probeLock.release(probe);
    }
}
