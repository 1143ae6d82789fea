/*
 * Dispatches three system broadcasts to the service it was built with and ignores every other
 * action.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garlalin.DradaLinService;

/** Screen on or user present restarts the notification refresh; leaving device idle rechecks the connection. */
public final class ScreenReceiver extends BroadcastReceiver {
    public final DradaLinService service;

    public ScreenReceiver(DradaLinService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both screen-on and unlock lead to the same refresh.
        if ("android.intent.action.SCREEN_ON".equals(action) || "android.intent.action.USER_PRESENT".equals(action)) {
            DradaLinService.postStateRefresh(service);
        } else if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equals(action)
                && !context.getSystemService(PowerManager.class).isDeviceIdleMode()) {
            // The idle-mode broadcast comes on entering and on leaving idle; only leaving, with
            // isDeviceIdleMode false, triggers the recheck.
            service.throttledRecheck();
        }
    }
}
