package unnamed;

/** Null checks of the library classes. */
public final class NullChecks {
    public static void throwNull(String message) {
        throw new NullPointerException(message);
    }
}
