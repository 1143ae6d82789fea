/*
 * Holds what AppSelector.select returns: an allowed list only in the onlySelected mode, and
 * otherwise null with a disallowed list.
 */
package unnamed;

import java.util.List;

/** The apps the tunnel allows (null for all) and those it leaves out. */
public final class AppSelection {
    public final List<String> allowed;
    public final List<String> disallowed;

    public AppSelection(List<String> allowed, List<String> disallowed) {
        this.allowed = allowed;
        this.disallowed = disallowed;
    }
}
