package unnamed;

import com.garlalin.DradaLinService;

import java.util.function.Supplier;

/** Makes the service's HealthMonitor on first use. */
public final class EngineFactory implements Supplier<HealthMonitor> {
    public final DradaLinService service;
    public final int kind;

    public EngineFactory(DradaLinService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public HealthMonitor get() {
        return new HealthMonitor(service);
    }
}
