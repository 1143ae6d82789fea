package shadows;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for the system's always-on VPN setting, which the host does not have: lockdown is off
 * unless a test turns it on (and off again).
 */
@Implements(VpnService.class)
public class ShadowLockdownVpn extends ShadowVpnService {
    public static boolean lockdown;

    /**
     * One static flag answers for every service, where Android asks the system.
     */
    @Implementation
    protected boolean isLockdownEnabled() {
        return lockdown;
    }
}
