package unnamed;

import java.util.Collections;
import java.util.Set;

/** Stand-in for Kotlin's EmptySet, under the minified name the service uses. */
public final class sr {
    public static final Set R = Collections.emptySet();
}
