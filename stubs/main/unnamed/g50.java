package unnamed;

import java.util.Iterator;

/** Stand-in for Kotlin's IntRange (first..last), under the minified name the service uses. */
public final class g50 implements Iterable<Integer> {
    public final int first;
    public final int last;

    public g50(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new f50(first, last);
    }
}
