/*
 * Classifies a package by looking it up in the service's package manager. Its three-way answer
 * fits the filter that AppSelector.select takes to skip, reject or keep an app.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.garlalin.DradaLinService;

import java.util.function.Function;

/** null when the package is not installed, false for a shared or system uid, else true. */
public final class AppFilter implements Function<String, Boolean> {
    public final DradaLinService service;

    public AppFilter(DradaLinService service) {
        this.service = service;
    }

    @Override
    public Boolean apply(String packageName) {
        PackageInfo info;
        try {
            info = service.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return null;
        }
        // A uid below Process.FIRST_APPLICATION_UID belongs to the system, and a missing
        // applicationInfo also counts as unusable.
        return info.sharedUserId == null && info.applicationInfo != null
                && info.applicationInfo.uid >= Process.FIRST_APPLICATION_UID;
    }
}
