package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for Kotlin's IntProgressionIterator, under the minified name the service uses: T tells
 * whether another number follows.
 */
public final class f50 implements Iterator<Integer> {
    public boolean T;
    private int next;
    private final int last;

    public f50(int first, int last) {
        this.next = first;
        this.last = last;
        this.T = first <= last;
    }

    public int nextInt() {
        if (!T) {
            throw new NoSuchElementException();
        }
        int value = next;
        if (value == last) {
            T = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return T;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
