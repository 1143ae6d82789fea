/*
 * Reacts to system network callbacks by queuing a ServiceTask of kind 4 on Background.EXECUTOR, so
 * every check runs on that one background thread and not on the callback thread.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.garlalin.DradaLinService;

/** Any change of a usable network makes the service look again, on its background thread. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final DradaLinService service;

    public NetworkWatcher(DradaLinService service) {
        this.service = service;
    }

    /**
     * Every callback queues its own task, so a burst of changes queues several checks that run one
     * after another; which network changed is not passed on.
     */
    private void changed() {
        Background.EXECUTOR.execute(new ServiceTask(service, 4));
    }

    @Override
    public void onAvailable(Network network) {
        changed();
    }

    @Override
    public void onLost(Network network) {
        changed();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        changed();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        changed();
    }
}
