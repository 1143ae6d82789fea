package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in for the Kotlin standard library's collection functions, under the minified name the
 * service calls: w sortedWith, q joinToString, v sorted, D toSet.
 */
public final class aj {
    public static List w(Iterable items, Comparator comparator) {
        List list = toList(items);
        list.sort(comparator);
        return list;
    }

    /**
     * Bits of defaultsMask take the default of an argument: 1 separator ", ", 2 prefix "",
     * 4 postfix "", 32 no transform.
     */
    public static String q(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function transform, int defaultsMask) {
        StringBuilder builder = new StringBuilder((defaultsMask & 2) != 0 ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append((defaultsMask & 1) != 0 ? ", " : separator);
            }
            first = false;
            builder.append((defaultsMask & 32) != 0 || transform == null ? String.valueOf(item) : transform.apply(item));
        }
        return builder.append((defaultsMask & 4) != 0 ? "" : postfix).toString();
    }

    public static List v(Iterable items) {
        List list = toList(items);
        Collections.sort(list);
        return list;
    }

    public static Set D(Iterable items) {
        Set set = new LinkedHashSet<>();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }

    private static List toList(Iterable items) {
        List list = new ArrayList<>();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}
