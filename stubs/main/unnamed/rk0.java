package unnamed;

/** Stand-in for Kotlin's Result.exceptionOrNull, under the minified name the service calls. */
public final class rk0 {
    public static Throwable a(Object outcome) {
        return outcome instanceof ok0 ? ((ok0) outcome).exception : null;
    }
}
