package unnamed;

import com.garlalin.DradaLinService;

import kotlin.jvm.functions.Function0;

/** Makes the service's HealthMonitor on first use. */
public final class EngineFactory implements Function0<HealthMonitor> {
    public final DradaLinService service;
    public final int kind;

    public EngineFactory(DradaLinService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public HealthMonitor invoke() {
        return new HealthMonitor(service);
    }
}
