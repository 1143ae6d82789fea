/*
 * Each invoke builds a new HealthMonitor with the service as its Context.
 */
package unnamed;

import com.garlalin.DradaLinService;

import kotlin.jvm.functions.Function0;

/** Makes the service's HealthMonitor on first use. */
public final class HealthMonitorFactory implements Function0<HealthMonitor> {
    public final DradaLinService service;

    public HealthMonitorFactory(DradaLinService service) {
        this.service = service;
    }

    @Override
    public HealthMonitor invoke() {
        return new HealthMonitor(service);
    }
}
