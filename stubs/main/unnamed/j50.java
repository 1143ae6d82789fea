package unnamed;

import java.util.Objects;

/** Stand-in for Kotlin's null-safe equality (Intrinsics.areEqual), under the minified name. */
public final class j50 {
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
