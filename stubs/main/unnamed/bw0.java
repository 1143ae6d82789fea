package unnamed;

/** Stand-in for Kotlin's Unit, under the minified name the service uses. */
public final class bw0 {
    public static final bw0 a = new bw0();

    private bw0() {
    }
}
