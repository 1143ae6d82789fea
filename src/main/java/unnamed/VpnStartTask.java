/*
 * Runs one background job for the VPN service and reports back to a client Messenger under the
 * caller's request id. The job is picked by kind. Starting the tunnel builds the VPN interface
 * from the JSON payload, routes local subnets, saves the payload and starts the engine, or waits
 * for a network instead. Along the way it reads and sets flags held on the service object, such as
 * stopped, starting, active, tunFd, killSwitch and lastError. The other kinds call the engine
 * library for resources or a latency probe, or run a throwaway test engine that is stopped in all
 * cases. Replies are sent with code 8 for a result and code 4 for an error.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.garlalin.DradaLinService;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

import mobile.Mobile;

import org.json.JSONObject;

public final class VpnStartTask implements Runnable {
    /**
     * Chooses the switch branch in run: 0, 1 and 2 have their own cases, and every other value
     * runs the engine test.
     */
    public final int kind;
    /**
     * The client to answer. The start branch and the engine test accept null and skip the reply.
     * The resource and probe branches pass it to replyToClient unchecked.
     */
    public final Messenger messenger;
    public final JSONObject payload;
    public final int requestId;
    public final DradaLinService service;

    public VpnStartTask(DradaLinService service, JSONObject payload, Messenger messenger, int requestId, int kind) {
        this.kind = kind;
        this.service = service;
        this.payload = payload;
        this.messenger = messenger;
        this.requestId = requestId;
    }

    /**
     * Takes the same five fields as the other constructor, with the messenger and request id
     * placed before the payload. The two overloads differ only in parameter order.
     */
    public VpnStartTask(DradaLinService service, Messenger messenger, int requestId, JSONObject payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.messenger = messenger;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The branches catch their own failures, so only throwables raised outside their try
        // blocks reach this catch, such as a JSONException from building a failure reply. They are
        // rethrown as they are.
        try {
            // kind: 0 starts the tunnel, 1 loads routing catalogs, 2 probes the tunnel, otherwise tests the engine
            switch (this.kind) {
                case 0: {
                    DradaLinService service = this.service;
                    JSONObject payload = this.payload;
                    Messenger messenger = this.messenger;
                    int requestId = this.requestId;
                    try {
                        // The first stop check runs before any DNS or builder work. Like every
                        // throw in this branch, it ends in the catch below, which records
                        // lastError and replies with code 4.
                        if (service.stopped) {
                            throw new IllegalStateException(Messages.text("native.message032").toString());
                        }
                        service.updateDns(service.findBestNetwork());
                        VpnService.Builder builder = service.new Builder().setSession("GarlaLin").setMtu(1400).addAddress("198.18.0.1", 30).addAddress("fdfe:dcba:9876::1", 126).addDnsServer("198.18.0.2").setMetered(false);
                        String applicationMode = payload.optString("applicationMode", "rules");
                        List<String> bypassApplications = DradaLinService.optStringList(payload, "bypassApplications");
                        // A non-empty bypass list is refused while lockdown is on. That path sets
                        // lockdownBlocked and throws the castLockdown message.
                        if (bypassApplications.isEmpty() || !service.isLockdownEnabled()) {
                            AppSelection selection;
                            try {
                                List<String> applications = DradaLinService.optStringList(payload, "applications");
                                String packageName = service.getPackageName();
                                // The selection uses the service's own package name, the mode and
                                // both application lists. A selection failure is turned into an
                                // IllegalArgumentException whose text comes from the exception's
                                // key.
                                selection = AppSelector.select(applicationMode, applications, bypassApplications, packageName, new AppFilter(service));
                            } catch (AppSelectionException e) {
                                // This flag is set for a failed selection as well, not only for
                                // the lockdown refusal further down.
                                service.lockdownBlocked = true;
                                throw new IllegalArgumentException(Messages.text(e.key));
                            }
                            // A null allowed list means no addAllowedApplication call is made. The
                            // disallowed list is iterated without a null check. VpnService.Builder
                            // refuses to mix the two kinds, so a selection that fills both throws
                            // into the catch below.
                            Iterable iterable = selection.allowed;
                            if (iterable != null) {
                                Iterator it = iterable.iterator();
                                while (it.hasNext()) {
                                    builder.addAllowedApplication((String) it.next());
                                }
                            }
                            Iterator disallowedIterator = selection.disallowed.iterator();
                            while (disallowedIterator.hasNext()) {
                                builder.addDisallowedApplication((String) disallowedIterator.next());
                            }
                            // Routes are gathered from every network whose capabilities show it is
                            // not a VPN, so the tunnel does not learn routes from itself or from
                            // other VPNs.
                            ConnectivityManager connectivityManager = service.getSystemService(ConnectivityManager.class);
                            ArrayList internetNetworks = new ArrayList();
                            Network[] allNetworks = connectivityManager.getAllNetworks();
                            for (Network network : allNetworks) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                // Only networks that are not VPNs contribute routes. Networks
                                // that return no capabilities are skipped.
                                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                                    internetNetworks.add(network);
                                }
                            }
                            ArrayList allRoutes = new ArrayList();
                            Iterator networkIterator = internetNetworks.iterator();
                            while (networkIterator.hasNext()) {
                                LinkProperties linkProperties = connectivityManager.getLinkProperties((Network) networkIterator.next());
                                // A network whose LinkProperties are null, for example one that
                                // has just gone away, adds no routes.
                                List routes = linkProperties != null ? linkProperties.getRoutes() : null;
                                if (routes == null) {
                                    routes = CollectionsKt.emptyList();
                                }
                                CollectionsKt.addAll(allRoutes, routes);
                            }
                            ArrayList localRoutes = new ArrayList();
                            Iterator routeIterator = allRoutes.iterator();
                            while (true) {
                                if (!routeIterator.hasNext()) {
                                    break;
                                }
                                Object next = routeIterator.next();
                                RouteInfo routeInfo = (RouteInfo) next;
                                if (!routeInfo.isDefaultRoute()) {
                                    InetAddress gateway = routeInfo.getGateway();
                                    if ((gateway == null || gateway.isAnyLocalAddress()) && routeInfo.getDestination().getPrefixLength() > 0) {
                                        localRoutes.add(next);
                                    }
                                }
                            }
                            ArrayList destinations = new ArrayList(CollectionsKt.collectionSizeOrDefault(localRoutes, 10));
                            Iterator localRouteIterator = localRoutes.iterator();
                            while (localRouteIterator.hasNext()) {
                                destinations.add(((RouteInfo) localRouteIterator.next()).getDestination().toString());
                            }
                            // RoutePlanner turns the local subnet strings and the bypassLan flag
                            // into the prefixes the tunnel captures. bypassLan defaults to true
                            // when absent. Each returned Cidr becomes one addRoute call.
                            Iterator prefixIterator = RoutePlanner.buildRoutes(destinations, payload.optBoolean("bypassLan", true)).iterator();
                            while (prefixIterator.hasNext()) {
                                Cidr prefix = (Cidr) prefixIterator.next();
                                builder.addRoute(prefix.address(), prefix.prefixLength);
                            }
                            // VpnService.Builder.establish returns null when the app is not
                            // prepared or its VPN permission was revoked. That case throws
                            // message033 further down.
                            ParcelFileDescriptor establish = builder.establish();
                            if (establish != null) {
                                // The descriptor and the active flag are set before the later
                                // steps. This is why a failure after this point reaches the catch
                                // with active true, which lets the reconnect path apply.
                                service.tunFd = establish;
                                service.active = true;
                                // The kill switch defaults to on. The catch block reads it to choose
                                // between posting task 3 and only sending a status message.
                                service.killSwitch = payload.optBoolean("killSwitch", true);
                                String config = payload.toString();
                                // The payload is saved before the second stop check, so a stop at
                                // this point still leaves the saved config behind. A stop that ran
                                // while the tunnel was established cleared active and tunFd before
                                // they were set: they are cleared again and the tunnel closed.
                                SavedConnection.save(service, config);
                                if (service.stopped) {
                                    service.active = false;
                                    service.tunFd = null;
                                    establish.close();
                                    throw new IllegalStateException(Messages.text("native.message032").toString());
                                }
                                File filesDir = service.getFilesDir();
                                // The connection-wanted flag file is written only after the second
                                // stop check has passed.
                                new FlagFile(FilesKt.resolve(filesDir, "connection-wanted")).write(true);
                                // The network watch is registered first and the current network is
                                // evaluated straight away. waitingForNetwork is read immediately
                                // after that.
                                service.registerNetworkWatch();
                                service.onNetworkChanged();
                                // Without a usable network the engine is not started. The attempt
                                // counts as a retry failure at the current elapsed time, limited
                                // by maxRetries, and service task 0 is posted. The client still
                                // gets a success-coded status reply.
                                if (service.waitingForNetwork) {
                                    service.starting = false;
                                    service.retryPolicy.recordFailure(false, SystemClock.elapsedRealtime(), service.maxRetries);
                                    service.mainHandler.post(new ServiceTask(service, 0));
                                    service.setStage(Messages.text("native.message048"));
                                    if (messenger != null) {
                                        DradaLinService.replyToClient(service, messenger, requestId, service.statusJson(), null, 8);
                                        return;
                                    }
                                    return;
                                }
                                service.setStage(Messages.text("native.message034"));
                                service.startEngine(false);
                                service.setStage(Messages.text("native.message035"));
                                // A stop during engine start throws here while active is still
                                // true. Because stopped is set, the catch skips its reconnect
                                // branch and falls through to the kill-switch branches.
                                if (service.stopped) {
                                    throw new IllegalStateException(Messages.text("native.message032").toString());
                                }
                                File restoreFilesDir = service.getFilesDir();
                                // A successful start removes any saved background-restore error,
                                // clears lastError and posts service task 1.
                                new AtomicFile(FilesKt.resolve(restoreFilesDir, "background-restore-error")).delete();
                                service.starting = false;
                                service.lastError = null;
                                service.mainHandler.post(new ServiceTask(service, 1));
                                service.setStage(Messages.text("native.message036"));
                                DradaLinService.postMessage(service, Messages.text("native.message037"));
                                if (messenger != null) {
                                    DradaLinService.replyToClient(service, messenger, requestId, service.statusJson(), null, 8);
                                    return;
                                }
                                return;
                            }
                            throw new IllegalStateException(Messages.text("native.message033").toString());
                        }
                        service.lockdownBlocked = true;
                        throw new IllegalStateException(Messages.text("native.castLockdown").toString());
                    } catch (Throwable th) {
                        // Every failure in the start path clears starting and running, posts
                        // service task 2, and builds lastError with the current stage as a prefix.
                        // That is why setStage runs before each risky step.
                        service.starting = false;
                        service.running = false;
                        service.mainHandler.post(new ServiceTask(service, 2));
                        service.lastError = Background.describeError(service.stage + ". " + Messages.text("native.message026"), th, payload);
                        // Without a messenger there is no client to reply to, so the error is
                        // recorded with ErrorLog instead.
                        if (messenger == null) {
                            ErrorLog.record(service, th);
                        }
                        service.setStage(Messages.text("native.message038"));
                        if (messenger != null) {
                            DradaLinService.replyToClient(service, messenger, requestId, null, service.lastError, 4);
                        }
                        // Reconnecting is chosen only when the tunnel had become active,
                        // auto-reconnect is allowed and no stop was requested. It marks the
                        // service unhealthy and records a retry failure rather than tearing down.
                        if (service.active && service.shouldAutoReconnect() && !service.stopped) {
                            service.healthy = Boolean.FALSE;
                            service.retryPolicy.recordFailure(false, SystemClock.elapsedRealtime(), service.maxRetries);
                            DradaLinService.postMessage(service, Messages.text("native.message044"));
                        } else if (!service.killSwitch) {
                            service.mainHandler.post(new ServiceTask(service, 3));
                        } else {
                            DradaLinService.postMessage(service, Messages.text("native.message039"));
                        }
                    }
                    return;
                }
                case 1: {
                    DradaLinService service = this.service;
                    Messenger messenger = this.messenger;
                    int requestId = this.requestId;
                    JSONObject payload = this.payload;
                    try {
                        // The platform is set to the service here, whereas the engine test passes
                        // null. The engine library's resource output is parsed as JSON and sent
                        // back with code 8.
                        Mobile.setPlatform(service);
                        service.updateDns(service.findBestNetwork());
                        String config = payload.toString();
                        File filesDir = service.getFilesDir();
                        DradaLinService.replyToClient(service, messenger, requestId, new JSONObject(Mobile.resources(config, FilesKt.resolve(filesDir, "engine").getAbsolutePath())), null, 8);
                        return;
                    } catch (Throwable th) {
                        // Failures are described without the payload and replied with error code
                        // 4.
                        DradaLinService.replyToClient(service, messenger, requestId, null, Background.describeError("routing catalogs", th, null), 4);
                        return;
                    }
                }
                case 2: {
                    DradaLinService service = this.service;
                    Messenger messenger = this.messenger;
                    int requestId = this.requestId;
                    JSONObject payload = this.payload;
                    try {
                        // A missing target key throws a JSONException inside the try, so it
                        // produces the same ok false reply as a failed probe.
                        DradaLinService.replyToClient(service, messenger, requestId, new JSONObject().put("ok", true).put("latency", Mobile.probeTunnel(payload.getString("target"))), null, 8);
                        return;
                    } catch (Throwable th) {
                        JSONObject failure = new JSONObject().put("ok", false).put("reason", "probe_failed");
                        // A failed probe still replies with code 8, carrying ok false and a detail
                        // text. The detail is built from service.config rather than from the
                        // payload.
                        DradaLinService.replyToClient(service, messenger, requestId, failure.put("detail", Background.describeError(Messages.text("native.message022"), th, service.config)), null, 8);
                        return;
                    }
                }
                default: {
                    DradaLinService service = this.service;
                    JSONObject payload = this.payload;
                    Messenger messenger = this.messenger;
                    int requestId = this.requestId;
                    // The stage and the client callback task are posted before any engine work, so
                    // they happen even if the test fails at once.
                    service.setStage(Messages.text("native.message051"));
                    service.mainHandler.post(new ClientCallbackTask(service, messenger, requestId));
                    // result stays ok false unless one probe succeeds. Both catch paths add reason
                    // and detail to this same object.
                    JSONObject result = new JSONObject().put("ok", false);
                    try {
                        Mobile.setPlatform(null);
                        service.updateDns(service.findBestNetwork());
                        JSONObject mihomoConfig = new JSONObject(payload.getString("mihomo"));
                        // The test refuses configs with tun.enable set to true, and also fails
                        // when the tun object or the enable key is missing. Either way the error
                        // becomes an engine_test_failed reply.
                        if (!mihomoConfig.getJSONObject("tun").getBoolean("enable")) {
                            String mihomo = mihomoConfig.toString();
                            String xray = payload.optString("xray");
                            File filesDir = service.getFilesDir();
                            Mobile.start(mihomo, xray, FilesKt.resolve(filesDir, "test-engine").getAbsolutePath(), -1L);
                            // Each probe URL is tried in order. The first one that answers
                            // replaces result and leaves the loop, and each failure adds one
                            // described error.
                            ArrayList probeErrors = new ArrayList();
                            // the first probe URL that answers ends the test
                            for (String url : Arrays.asList("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204")) {
                                try {
                                    result = new JSONObject().put("ok", true).put("latency", Mobile.probe(payload.getString("proxy"), url));
                                    break;
                                } catch (Throwable probeError) {
                                    probeErrors.add(Background.describeError(Messages.text("native.message051"), probeError, payload));
                                }
                            }
                            // ok is still false only when every probe failed. The LinkedHashSet
                            // drops repeated error texts but keeps their first order, so two
                            // identical failures give a one-line detail. A limit of -1 means no
                            // truncation.
                            if (!result.optBoolean("ok")) {
                                result.put("reason", "probe_failed")
                                        .put("detail", CollectionsKt.joinToString(new LinkedHashSet<>(probeErrors), "\n", "", "", -1, "...", null));
                            }
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } catch (Throwable th) {
                        result.put("reason", "engine_test_failed").put("detail", Background.describeError(Messages.text("native.message052"), th, payload));
                    } finally {
                        // The test engine is stopped and starting is cleared whether the test
                        // passed or failed, even when Mobile.start itself threw.
                        Mobile.stop();
                        service.starting = false;
                    }
                    // Service task 7 is posted and the reply sent after cleanup, with code 8
                    // whatever the result says.
                    service.mainHandler.post(new ServiceTask(service, 7));
                    DradaLinService.replyToClient(service, messenger, requestId, result, null, 8);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the JSON and engine calls without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves unchanged. The
        // RuntimeException return type exists only so callers can write throw at the call site.
        throw (T) thrown;
    }
}
