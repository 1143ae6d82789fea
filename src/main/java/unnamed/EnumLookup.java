/*
 * Looks up a CodedValue by its numeric code with a linear scan; a code that no entry has yields
 * null.
 */
package unnamed;

import java.util.Iterator;

public abstract class EnumLookup {
    public static CodedValue findByValue(int value) {
        Iterator it = CodedValue.entries.iterator();
        while (it.hasNext()) {
            CodedValue next = (CodedValue) it.next();
            if (next.code == value) {
                return next;
            }
        }
        return null;
    }
}
