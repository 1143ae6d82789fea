/*
 * One Runnable type carries many service jobs: kind picks a branch in run, and each branch reads
 * or changes fields of the shared service, such as retryPolicy, the running and starting flags and
 * the traffic JSON. Start outcomes first cancel any pending retry task, then refresh the
 * notification from lastStatus. The network poll is the only branch that starts a reconnect on the
 * retry schedule.
 */
package unnamed;

import android.app.Service;
import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import com.garlalin.DradaLinService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's own jobs. kind: 0 a start that ended waiting for a network, 1 a start that
 * succeeded, 2 a start that failed, 3 a failure with the kill switch off, 4 the network poll,
 * 5 the traffic tick, 6 the debounced network restart, 7 the end of an engine test, 9 the probe
 * after a recheck; 8, 10, 11, 12 and 13 refresh the notification.
 */
public final class ServiceTask implements Runnable {
    public final DradaLinService service;
    public final int kind;

    public ServiceTask(DradaLinService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        DradaLinService service = this.service;
        try {
            switch (kind) {
                case 0:
                case 2:
                    // A start that waits or fails still drops any earlier retry task before
                    // showing its status.
                    DradaLinService.cancelRetryTask(service);
                    service.refreshNotification(service.lastStatus);
                    return;
                case 1:
                    DradaLinService.cancelRetryTask(service);
                    service.refreshNotification(service.lastStatus);
                    // A successful start is followed by an immediate health probe.
                    DradaLinService.probeHealth(service, null, 0, 6);
                    return;
                case 3:
                    service.stop(false);
                    return;
                case 4:
                    service.onNetworkChanged();
                    // The poll reconnects only when no stop, start, reconnect or network wait is
                    // under way; claimDue comes last, so the && chain claims a due attempt only
                    // when it will actually be used.
                    if (!service.stopped && service.active && !service.starting && !service.reconnecting
                            && !service.waitingForNetwork && service.retryPolicy.claimDue(SystemClock.elapsedRealtime())) {
                        service.connect(Messages.text("native.message041"), true);
                    }
                    return;
                case 5:
                    if (service.running) {
                        // The counters are those of this app's uid.
                        int uid = Process.myUid();
                        service.trafficJson = new JSONObject().put("rx", TrafficStats.getUidRxBytes(uid))
                                .put("tx", TrafficStats.getUidTxBytes(uid)).toString();
                        // Clearing trafficStale marks trafficJson as fresh for status readers.
                        service.trafficStale = false;
                    }
                    return;
                case 6:
                    service.connect(Messages.text("native.message050"), false);
                    return;
                case 7:
                    DradaLinService.cancelRetryTask(service);
                    // The test's service ends itself only if no real connection became active or
                    // started meanwhile.
                    if (!service.active && !service.starting) {
                        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        service.stopSelf();
                    }
                    return;
                case 9:
                    DradaLinService.probeHealth(service, null, 0, 6);
                    return;
                // Kinds 8 and 10 to 13, and any other value, only refresh the notification.
                default:
                    service.refreshNotification(service.lastStatus);
            }
        } catch (JSONException e) {
            // JSONObject.put in the traffic tick declares JSONException; a caught one is logged
            // rather than thrown out of run.
            ErrorLog.record(service, e);
        }
    }
}
