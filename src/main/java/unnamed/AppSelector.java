/*
 * Turns the user's mode and app lists into an AppSelection, asking filter about each package, and
 * fails with an AppSelectionException keyed to the reason.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Which apps go through the tunnel. */
public final class AppSelector {
    /**
     * onlySelected allows the installed selected apps except this one; other modes allow all and
     * leave out this package and the installed bypass apps, which may not share a uid.
     */
    public static AppSelection select(String mode, List<String> applications, List<String> bypass, String ownPackage,
            Function<String, Boolean> filter) throws AppSelectionException {
        List<String> chosen = new ArrayList<>();
        if ("onlySelected".equals(mode)) {
            for (String application : applications) {
                // Uninstalled apps (filter answers null) and duplicates are dropped, but an app
                // with a shared or system uid (false) is still allowed in this mode.
                if (!application.equals(ownPackage) && !chosen.contains(application) && filter.apply(application) != null) {
                    chosen.add(application);
                }
            }
            // If nothing usable remains, for example when only this app was listed, the tunnel
            // would have no apps, so the selection fails.
            if (chosen.isEmpty()) {
                throw new AppSelectionException("native.castNoApps");
            }
            return new AppSelection(chosen, new ArrayList<>());
        }
        // This package is always left out of the tunnel, and seeding the list with it also skips
        // it if it appears again in bypass.
        chosen.add(ownPackage);
        for (String application : bypass) {
            Boolean usable = filter.apply(application);
            // Uninstalled bypass apps are ignored rather than rejected.
            if (usable == null || chosen.contains(application)) {
                continue;
            }
            // false means a shared or system uid, which stops the whole selection instead of
            // skipping that one app.
            if (!usable) {
                throw new AppSelectionException("native.castSharedUid");
            }
            chosen.add(application);
        }
        return new AppSelection(null, chosen);
    }
}
