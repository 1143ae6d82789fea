package unnamed;

import java.util.Collection;

/** Stand-in for Kotlin's addAll(iterable), under the minified name the service calls. */
public final class gj {
    public static boolean h(Iterable source, Collection target) {
        boolean changed = false;
        for (Object item : source) {
            changed |= target.add(item);
        }
        return changed;
    }
}
