package unnamed;

import java.util.function.Supplier;

/** Stand-in for Kotlin's synchronized lazy, under the minified name the service uses. */
public final class mt0 {
    private Supplier initializer;
    private Object value;

    public mt0(Supplier initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
