package unnamed;

/** Stand-in for Kotlin's Pair, under the minified name the service uses: R first, S second. */
public final class nf0 {
    public final Object R;
    public final Object S;

    public nf0(Object first, Object second) {
        this.R = first;
        this.S = second;
    }
}
