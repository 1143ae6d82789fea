package unnamed;

import java.util.Collections;
import java.util.List;

/** Stand-in for Kotlin's EmptyList, under the minified name the service uses. */
public final class qr {
    public static final List R = Collections.emptyList();
}
