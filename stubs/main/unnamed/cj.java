package unnamed;

import java.util.Collection;

/** Stand-in for Kotlin's collectionSizeOrDefault(10), under the minified name the service calls. */
public final class cj {
    public static int g(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
