package unnamed;

/** Stand-in for Kotlin's `from until to`, under the minified name the service calls. */
public final class is1 {
    public static g50 b(int from, int until) {
        return new g50(from, until - 1);
    }
}
