/*
 * Tracks one connection's health across updates and reads the last alert time from the
 * connection_alert_history preferences to limit how often LOST is raised.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides the connection alerts: LOST when a connection that was healthy stays unhealthy 10 s (at
 * once when immediate), but not within 60 s of the last alert; RESTORED on the first healthy
 * update after LOST.
 */
public final class HealthMonitor {
    private final Context context;
    private boolean wasHealthy;
    private boolean lost;
    /**
     * When the current unhealthy stretch began; null while healthy and before the first unhealthy
     * update.
     */
    private Long unhealthySince;

    public HealthMonitor(Context context) {
        this.context = context;
    }

    public synchronized HealthEvent update(boolean healthy, long now, boolean immediate) {
        if (healthy) {
            wasHealthy = true;
            unhealthySince = null;
            if (lost) {
                lost = false;
                return HealthEvent.RESTORED;
            }
            return null;
        }
        // No alert is raised before the connection has been healthy since the last reset, and no
        // second LOST is raised before a RESTORED.
        if (!wasHealthy || lost) {
            return null;
        }
        if (unhealthySince == null) {
            unhealthySince = now;
        }
        // For example, unhealthy at 1000 and again at 8000 gives null; at 11000 the 10000 ms have
        // passed, so LOST may follow.
        if (!immediate && now - unhealthySince < 10000L) {
            return null;
        }
        SharedPreferences history = context.getSharedPreferences("connection_alert_history", Context.MODE_PRIVATE);
        // This class only reads "last". A LOST inside the 60 s window is dropped, but
        // unhealthySince stays set, so a later update can still raise it once the window has
        // passed.
        if (history.contains("last") && now - history.getLong("last", 0L) < 60000L) {
            return null;
        }
        lost = true;
        return HealthEvent.LOST;
    }

    public synchronized void reset() {
        wasHealthy = false;
        lost = false;
        unhealthySince = null;
    }
}
