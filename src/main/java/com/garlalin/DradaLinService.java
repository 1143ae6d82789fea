/*
 * Runs a VPN service that builds a tunnel, hands a duplicate of its descriptor to a native engine
 * through Mobile, and keeps that engine running across network changes. start stores the config
 * and launches VpnStartTask; startEngine and establishTunnel set up the tunnel and engine, while
 * stop and onDestroy tear them down. A network callback plus one-second poll and tick tasks feed
 * onNetworkChanged, which bumps a network generation, marks the engine lost on a real change and
 * schedules a debounced restart. Volatile flags shared between the main handler and the worker
 * pools drive currentState, the notification text and statusJson. Bound clients talk through
 * bindMessenger and get health probe results back through replyToClient.
 */
package com.garlalin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import mobile.Mobile;
import mobile.Platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddressOrder;
import unnamed.Alerts;
import unnamed.AppFilter;
import unnamed.AppSelection;
import unnamed.AppSelectionException;
import unnamed.AppSelector;
import unnamed.Background;
import unnamed.BoundTask;
import unnamed.Cidr;
import unnamed.CleanupTask;
import unnamed.ConnectionState;
import unnamed.ConnectionWanted;
import unnamed.DnsFormat;
import unnamed.ErrorLog;
import unnamed.Errors;
import unnamed.FlagFile;
import unnamed.HealthEvent;
import unnamed.HealthMonitor;
import unnamed.HealthMonitorFactory;
import unnamed.MessageCallback;
import unnamed.MessageTask;
import unnamed.Messages;
import unnamed.NetworkChange;
import unnamed.NetworkState;
import unnamed.NetworkWatcher;
import unnamed.NotificationBuilders;
import unnamed.NotificationText;
import unnamed.PendingQueue;
import unnamed.Probe;
import unnamed.ProbeCleanup;
import unnamed.ProbeHandle;
import unnamed.ProbeReply;
import unnamed.ProbeSlot;
import unnamed.ProbeTask;
import unnamed.ReplyTask;
import unnamed.RetryPolicy;
import unnamed.RoutePlanner;
import unnamed.SavedConnection;
import unnamed.ScreenReceiver;
import unnamed.ServiceTask;
import unnamed.StartTimeout;
import unnamed.StateSnapshot;
import unnamed.StateTracker;
import unnamed.VpnStartTask;

public final class DradaLinService extends VpnService implements Platform {
    public static final int NONE = 0;
    /**
     * Bumped by every startEngine call, so a health probe tagged with an older value no longer
     * matches in probeHealth and a new probe is started instead.
     */
    public volatile int engineGeneration;
    /**
     * The tunnel descriptor owned by this side. The engine only ever gets a detached duplicate, so
     * closing this one does not close the engine's copy.
     */
    public ParcelFileDescriptor tunFd;
    /**
     * Set by start and read from many threads. Null until the first start, which
     * shouldAutoReconnect treats as auto reconnect on and startEngine rejects with an
     * IllegalStateException.
     */
    public volatile JSONObject config;
    public String lastStatus;
    public NetworkWatcher networkCallback;
    public ScheduledFuture tickFuture;
    public ScheduledFuture pollFuture;
    public ScheduledFuture debounceFuture;
    public Network underlyingNetwork;
    /**
     * True while onNetworkChanged sees no usable network (no handle or blank DNS). It blocks
     * connect and probeHealth and makes currentState report PROBLEM.
     */
    public volatile boolean waitingForNetwork;
    /**
     * Three-valued: null means not yet known (after start or startEngine), TRUE or FALSE is the
     * last health verdict. currentState only reports CONNECTED for TRUE.
     */
    public volatile Boolean healthy;
    public ScreenReceiver screenReceiver;
    public String lastDns;
    /**
     * The single pending start timeout on mainHandler. scheduleRetry replaces it, and stop,
     * onDestroy and cancelRetryTask remove it and null the field.
     */
    public StartTimeout retryTask;
    /**
     * Set when lockdown mode conflicts with a bypass list or app selection fails. It makes
     * shouldAutoReconnect return false until the next start clears it.
     */
    public boolean lockdownBlocked;
    public volatile boolean reconnecting;
    public volatile boolean stopped;
    public volatile boolean active;
    public volatile boolean starting;
    public volatile boolean retryable;
    public volatile boolean running;
    public volatile boolean killSwitch;
    public volatile String lastError;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared background executor. It runs the start task, the network poll, the 700 ms debounced
     * restart and the recheck task, and it is never shut down here.
     */
    public final ScheduledExecutorService scheduler = Background.EXECUTOR;
    /**
     * Private pool of two threads used for the one-second tick and for probe tasks. onDestroy
     * shuts it down, but stop does not.
     */
    public final ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(2);
    public final ExecutorService workerPool = Executors.newFixedThreadPool(2);
    public final LinkedHashMap pendingRequests = new LinkedHashMap<>();
    public final StateTracker stateTracker = new StateTracker();
    /**
     * The notification refresh task. refreshNotification removes it and posts it again with a
     * delay aligned to the next whole second of the connection timer.
     */
    public final ServiceTask updateTask = new ServiceTask(this, 11);
    /**
     * Holds at most one in-flight health probe. Clearing it happens on stop, on engine loss and
     * before each engine start.
     */
    public final ProbeSlot probeLock = new ProbeSlot();
    public final NetworkState networkState = new NetworkState();
    public final RetryPolicy retryPolicy = new RetryPolicy();
    /**
     * Upper bound passed to RetryPolicy each time a failure or health result is recorded.
     */
    public final int maxRetries;
    /**
     * Starts at -1000 so that the first throttledRecheck always passes its one-second gate:
     * elapsedRealtime is never negative, so 0 minus -1000 already equals 1000.
     */
    public long lastTickMs;
    public volatile String stage;
    /**
     * Raw JSON text for the traffic value. "null" means none yet. statusJson parses it by wrapping
     * it, so it must stay a valid JSON value.
     */
    public volatile String trafficJson;
    public final PendingQueue pending;
    public boolean trafficStale;
    /**
     * The health monitor is built only on first use, through the factory that receives this
     * service.
     */
    public final Lazy<HealthMonitor> healthMonitorLazy;
    /**
     * Messages from bound clients are handled on the main looper by MessageCallback, so that
     * handling never runs on a binder thread.
     */
    public final Messenger bindMessenger;

    public DradaLinService() {
        maxRetries = 5;
        lastTickMs = -1000L;
        stage = Messages.text("native.message020");
        trafficJson = "null";
        pending = new PendingQueue();
        trafficStale = true;
        HealthMonitorFactory factory = new HealthMonitorFactory(this);
        healthMonitorLazy = LazyKt.lazy(factory);
        bindMessenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageCallback(this)));
    }

    /**
     * Posts the message through MessageTask on the main thread, so callers on any thread can use
     * it.
     */
    public static void postMessage(DradaLinService service, String message) {
        service.mainHandler.post(new MessageTask(service, message));
    }

    /**
     * Used when the start timeout is no longer needed. Removing the callback first keeps a timeout
     * that has not fired yet from running later.
     */
    public static void cancelRetryTask(DradaLinService service) {
        StartTimeout task = service.retryTask;
        if (task != null) {
            service.mainHandler.removeCallbacks(task);
        }
        service.retryTask = null;
    }

    /**
     * Does nothing once the service is stopped, so late engine failures after stop leave lastError
     * untouched. Otherwise it records the described error, forces healthy to FALSE, refreshes the
     * notification and posts a message.
     */
    public static final void reportEngineError(DradaLinService service, Exception e) {
        if (service.stopped) {
            return;
        }
        service.lastError = Background.describeError(Messages.text("native.message042"), e, service.config);
        service.healthy = Boolean.FALSE;
        service.requestUpdate();
        postMessage(service, Messages.text("native.message045"));
    }

    /**
     * Posts ServiceTask with code 12 on the main thread. The task's work is defined by
     * ServiceTask.
     */
    public static final void postStateRefresh(DradaLinService service) {
        service.mainHandler.post(new ServiceTask(service, 12));
    }

    /**
     * A missing key or a non-array value yields an empty list instead of null, so callers can use
     * the result directly.
     */
    public static final List optStringList(JSONObject object, String key) throws JSONException {
        // optJSONArray returns null both when the key is absent and when the value is not an
        // array, which sends the method down the empty-list branch.
        JSONArray array = object.optJSONArray(key);
        ArrayList list;
        if (array != null) {
            IntRange range = RangesKt.until(0, array.length());
            list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator iterator = range.iterator();
            while (true) {
                IntIterator rangeIterator = (IntIterator) iterator;
                if (!rangeIterator.hasNext()) {
                    break;
                }
                list.add(array.getString(rangeIterator.nextInt()));
            }
        } else {
            list = null;
        }
        if (list == null) {
            return CollectionsKt.emptyList();
        }
        return list;
    }

    /**
     * The flags work as a bit mask. Bit 1 set turns off announce, bit 2 set drops the reply
     * messenger, and bit 4 set forces requestId to 0. For example, connect passes 6, so it gets no
     * reply and a request id of 0, but announce stays on. At most one probe runs per engine and
     * network generation pair.
     */
    public static void probeHealth(DradaLinService service, Messenger messenger, int requestId, int flags) throws JSONException {
        boolean announce = (flags & 1) == 0;
        Probe matching = null;
        Messenger replyTo;
        if ((flags & 2) != 0) {
            replyTo = null;
        } else {
            replyTo = messenger;
        }
        if ((flags & 4) != 0) {
            requestId = 0;
        }
        // The same canned failure body is used when the service cannot probe at all, and it is
        // also passed to the reply and probe tasks as their fallback.
        JSONObject cancelled = new JSONObject().put("healthCheck", true).put("ok", false).put("reason", "probe_cancelled");
        // Probing needs a live engine and a usable network. Otherwise a client that asked for a
        // reply is answered at once with the cancelled body and no error text (flags 8).
        if (!service.stopped && service.running && !service.waitingForNetwork) {
            ProbeSlot slot = service.probeLock;
            int engineGeneration = service.engineGeneration;
            int networkGeneration = service.networkState.generation;
            ProbeHandle handle;
            found: {
                synchronized (slot) {
                    // Reuse a probe that is still running for the same engine and network generation.
                    Probe current = slot.current;
                    if (current != null) {
                        if (current.engineGeneration == engineGeneration && current.networkGeneration == networkGeneration) {
                            matching = current;
                        }
                        if (matching != null) {
                            handle = new ProbeHandle(matching, false);
                            break found;
                        }
                    }
                    // A probe from an older generation is dropped before the new one is installed,
                    // so a probe started before an engine restart or network change cannot answer
                    // for the new state.
                    slot.clear();
                    Probe created = new Probe(engineGeneration, networkGeneration);
                    slot.current = created;
                    handle = new ProbeHandle(created, true);
                }
            }
            // Every caller that wants a reply attaches to the shared future, so concurrent
            // requests for the same generation are all answered by one probe.
            if (replyTo != null) {
                CompletableFuture<JSONObject> result = handle.probe.result;
                ProbeReply reply = new ProbeReply(service, replyTo, requestId, cancelled);
                result.whenComplete(reply);
            }
            // Only the caller that created the probe starts it. A caller that reused a probe
            // returns after attaching its reply.
            if (handle.created) {
                // A 6 second timeout task is posted on the main thread. The cleanup attached to
                // the result future is handed that same timeout task when the probe completes.
                BoundTask timeout = new BoundTask(23, service, handle);
                service.mainHandler.postDelayed(timeout, 6000L);
                CompletableFuture<JSONObject> result = handle.probe.result;
                ProbeCleanup cleanup = new ProbeCleanup(service, timeout);
                result.whenComplete(cleanup);
                service.scheduledPool.execute(new ProbeTask(service, handle, cancelled, announce));
                return;
            }
        } else if (replyTo != null) {
            replyToClient(service, replyTo, requestId, cancelled, null, 8);
        }
    }

    /**
     * Flag bit 4 drops the body and bit 8 drops the error text. For example, flags 8 sends the
     * body with no error. The reply is always sent from the main thread.
     */
    public static void replyToClient(DradaLinService service, Messenger messenger, int requestId, JSONObject reply, String error, int flags) {
        JSONObject body = (flags & 4) != 0 ? null : reply;
        String errorText = (flags & 8) != 0 ? null : error;
        service.mainHandler.post(new ReplyTask(messenger, requestId, service, body, errorText));
    }

    /**
     * Builds a comma-joined list of the network's DNS servers, in AddressOrder order, and pushes
     * it to the engine only when it differs from the last list pushed. This keeps repeated network
     * polls from resending the same servers.
     */
    public final void updateDns(Network network) {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties;
        List<InetAddress> dnsServers;
        // A null network or missing link properties yields no servers.
        if (network != null && (linkProperties = connectivityManager.getLinkProperties(network)) != null) {
            dnsServers = linkProperties.getDnsServers();
        } else {
            dnsServers = null;
        }
        Iterable sorted = CollectionsKt.sortedWith(dnsServers == null ? CollectionsKt.emptyList() : dnsServers, new AddressOrder());
        ArrayList servers = new ArrayList<>();
        for (InetAddress address : (Iterable<InetAddress>) sorted) {
            String hostAddress = address.getHostAddress();
            String server;
            if (hostAddress != null) {
                // Drops an IPv6 scope suffix, so "fe80::1%wlan0" becomes "fe80::1". Addresses
                // without '%' are kept as they are.
                server = StringsKt.substringBefore(hostAddress, '%', hostAddress);
            } else {
                server = null;
            }
            if (server != null) {
                servers.add(server);
            }
        }
        String joined = CollectionsKt.joinToString(servers, ",", "", "", -1, "...", new DnsFormat());
        if (!joined.equals(lastDns)) {
            Mobile.setDnsServers(joined);
            lastDns = joined;
        }
    }

    /**
     * Every stage change also requests a notification and state update.
     */
    public final void setStage(String stage) {
        this.stage = stage;
        requestUpdate();
    }

    /**
     * Replaces any pending timeout, so only one StartTimeout is ever queued on mainHandler. start
     * uses a 20 second delay.
     */
    public final void scheduleRetry(long delayMs, Messenger messenger, int requestId) {
        StartTimeout previous = this.retryTask;
        Handler handler = mainHandler;
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        StartTimeout task = new StartTimeout(this, delayMs, messenger, requestId);
        handler.postDelayed(task, delayMs);
        this.retryTask = task;
    }

    /**
     * Picks the non-VPN, internet-capable network with the highest score, or null if there is
     * none. A single candidate is returned without scoring.
     */
    public final Network findBestNetwork() {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        ArrayList candidates = new ArrayList<>();
        for (Network network : allNetworks) {
            Pair candidate = null;
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // Only non-VPN networks with internet access.
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    capabilities = null;
                }
                if (capabilities != null) {
                    candidate = new Pair(network, capabilities);
                }
            }
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        // Score: DNS servers known (8), validated (4), not metered (2), Wi-Fi or Ethernet (1).
        Iterator iterator = candidates.iterator();
        Object best;
        if (!iterator.hasNext()) {
            best = null;
        } else {
            best = iterator.next();
            if (iterator.hasNext()) {
                Pair first = (Pair) best;
                Network network = (Network) first.getFirst();
                NetworkCapabilities capabilities = (NetworkCapabilities) first.getSecond();
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                Collection dnsServers;
                if (linkProperties != null) {
                    dnsServers = linkProperties.getDnsServers();
                } else {
                    dnsServers = null;
                }
                // Worked example: validated, unmetered Wi-Fi with DNS servers scores 8+4+2+1=15,
                // while validated metered cellular with DNS servers scores 8+4=12. DNS presence
                // outweighs all the other bits combined.
                int bestScore = (dnsServers != null && !dnsServers.isEmpty() ? 8 : 0)
                        + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 4 : 0)
                        + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 2 : 0)
                        + (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 0 : 1);
                do {
                    Object next = iterator.next();
                    Pair pair = (Pair) next;
                    Network nextNetwork = (Network) pair.getFirst();
                    NetworkCapabilities nextCapabilities = (NetworkCapabilities) pair.getSecond();
                    LinkProperties nextLinkProperties = connectivityManager.getLinkProperties(nextNetwork);
                    Collection nextDnsServers;
                    if (nextLinkProperties != null) {
                        nextDnsServers = nextLinkProperties.getDnsServers();
                    } else {
                        nextDnsServers = null;
                    }
                    int score = (nextDnsServers != null && !nextDnsServers.isEmpty() ? 8 : 0)
                            + (nextCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 4 : 0)
                            + (nextCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 2 : 0)
                            + (!nextCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    && !nextCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 0 : 1);
                    // Strictly greater only, so on a tie the network listed earlier by
                    // getAllNetworks wins.
                    if (bestScore < score) {
                        best = next;
                        bestScore = score;
                    }
                } while (iterator.hasNext());
            }
        }
        Pair chosen = (Pair) best;
        if (chosen != null) {
            return (Network) chosen.getFirst();
        }
        return null;
    }

    /**
     * Builds the tunnel interface from the config: fixed MTU and addresses, per-app allow and deny
     * lists, routes planned around directly attached subnets, and the best physical network as the
     * underlying network. It returns the established descriptor or throws, and sets
     * lockdownBlocked on the two configuration conflicts.
     */
    public final ParcelFileDescriptor establishTunnel(JSONObject config) throws PackageManager.NameNotFoundException, JSONException {
        VpnService.Builder builder = new VpnService.Builder().setSession("GarlaLin").setMtu(1400)
                .addAddress("198.18.0.1", 30).addAddress("fdfe:dcba:9876::1", 126).addDnsServer("198.18.0.2");
        VpnService.Builder tunnel = builder.setMetered(false);
        String mode = config.optString("applicationMode", "rules");
        List bypass = optStringList(config, "bypassApplications");
        // A bypass list cannot work under the system's always-on lockdown. This is rejected before
        // any app selection and stops auto reconnect.
        if (!bypass.isEmpty() && isLockdownEnabled()) {
            lockdownBlocked = true;
            throw new IllegalStateException(Messages.text("native.castLockdown").toString());
        }
        AppSelection selection;
        try {
            // "rules" is the default mode when applicationMode is missing. The app's own package
            // name is passed so that the selector can treat it specially.
            List applications = optStringList(config, "applications");
            String packageName = getPackageName();
            selection = AppSelector.select(mode, applications, bypass, packageName, new AppFilter(this));
        } catch (AppSelectionException e) {
            // A selection failure is reported by throwing its text to the caller, and it also
            // blocks auto reconnect.
            lockdownBlocked = true;
            Errors.report(Messages.text(e.key));
            return null;
        }
        Iterable allowed = selection.allowed;
        // A null allowed list adds no allowed apps, so the builder's default of covering all apps
        // applies apart from the disallowed ones.
        if (allowed != null) {
            for (String application : (Iterable<String>) allowed) {
                tunnel.addAllowedApplication(application);
            }
        }
        Iterator disallowed = selection.disallowed.iterator();
        while (disallowed.hasNext()) {
            tunnel.addDisallowedApplication((String) disallowed.next());
        }
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        ArrayList physicalNetworks = new ArrayList<>();
        for (Network network : allNetworks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Only non-VPN networks are used, so the routes of this or any other VPN interface do
            // not feed the local-subnet list.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                physicalNetworks.add(network);
            }
        }
        ArrayList allRoutes = new ArrayList<>();
        for (Object network : physicalNetworks) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties((Network) network);
            List routes;
            if (linkProperties != null) {
                routes = linkProperties.getRoutes();
            } else {
                routes = null;
            }
            if (routes == null) {
                routes = CollectionsKt.emptyList();
            }
            CollectionsKt.addAll(allRoutes, routes);
        }
        // Directly attached subnets: no gateway (or an unspecified one) and a real prefix.
        ArrayList localRoutes = new ArrayList<>();
        for (Object route : allRoutes) {
            RouteInfo info = (RouteInfo) route;
            if (!info.isDefaultRoute()) {
                InetAddress gateway = info.getGateway();
                if (gateway != null && !gateway.isAnyLocalAddress() || info.getDestination().getPrefixLength() <= 0) {
                    continue;
                }
                localRoutes.add(route);
            }
        }
        ArrayList localDestinations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(localRoutes, 10));
        for (Object route : localRoutes) {
            localDestinations.add(((RouteInfo) route).getDestination().toString());
        }
        // The planner gets the local subnets as prefix strings plus the bypassLan flag, which
        // defaults to true. Its Cidr list becomes the tunnel's routes.
        List included = RoutePlanner.buildRoutes(localDestinations, config.optBoolean("bypassLan", true));
        for (Object route : included) {
            Cidr cidr = (Cidr) route;
            tunnel.addRoute(cidr.address(), cidr.prefixLength);
        }
        Network network = findBestNetwork();
        if (network != null) {
            tunnel.setUnderlyingNetworks(new Network[]{network});
        }
        // Checked just before establish so that a stop during setup does not bring up a new
        // interface.
        if (stopped) {
            String message = Messages.text("native.message032");
            throw new IllegalStateException(message.toString());
        }
        // establish returns null when the app is not prepared as a VPN, which is turned into an
        // exception here.
        ParcelFileDescriptor descriptor = tunnel.establish();
        if (descriptor == null) {
            throw new IllegalStateException(Messages.text("native.message033").toString());
        }
        return descriptor;
    }

    public final HealthMonitor healthMonitor() {
        return healthMonitorLazy.getValue();
    }

    /**
     * Auto reconnect is on unless lockdownBlocked is set or the config has autoReconnect set to
     * false. A missing config or a missing key both count as on.
     */
    public final boolean shouldAutoReconnect() {
        if (!lockdownBlocked) {
            JSONObject config = this.config;
            if (config == null || config.optBoolean("autoReconnect", true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the engine is considered lost, either by the network restart path or by
     * throttledRecheck. The probe slot is cleared every time, but the rest is skipped while
     * stopped, inactive or still starting.
     */
    public final void onEngineLost() {
        probeLock.clear();
        if (!stopped && active && !starting) {
            // A reconnect attempt that was in flight has failed: the reconnecting flag is cleared
            // and the failure is counted toward maxRetries, or the policy is reset when auto
            // reconnect is off.
            if (reconnecting && running) {
                reconnecting = false;
                boolean autoReconnect = shouldAutoReconnect();
                RetryPolicy policy = this.retryPolicy;
                if (autoReconnect) {
                    policy.recordFailure(false, SystemClock.elapsedRealtime(), maxRetries);
                } else {
                    policy.reset();
                }
            }
            healthy = Boolean.FALSE;
            requestUpdate();
            postMessage(this, Messages.text("native.message044"));
        }
    }

    /**
     * Builds the ongoing foreground notification. The title shows the state symbol, the localized
     * label and an HH:MM:SS timer since the tracked state began. The text shows an optional "#n ·
     * " prefix and a cleaned, truncated connection name, and a stop action is attached. It also
     * stores status in lastStatus.
     */
    public final Notification buildNotification(String status) {
        lastStatus = status;
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 2,
                new Intent(this, DradaLinService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ConnectionState currentState = currentState();
        String stateText = Messages.localize(this, Messages.text(currentState.labelKey()));
        // Tracking here updates the state tracker as a side effect, so the timer's start moves
        // whenever the state changes.
        StateSnapshot syncedState = stateTracker.track(currentState, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        JSONObject numberSource = config;
        int connectionNumber;
        if (numberSource != null) {
            connectionNumber = numberSource.optInt("connectionNumber");
        } else {
            connectionNumber = 0;
        }
        JSONObject nameSource = config;
        String rawConnectionName;
        if (nameSource != null) {
            rawConnectionName = nameSource.optString("connectionName");
        } else {
            rawConnectionName = null;
        }
        String connectionName = rawConnectionName == null ? "" : rawConnectionName;
        // Control and format characters become spaces, and runs of whitespace collapse to one
        // space. For example, a tab inside "  Home\tServer " ends up as " Home Server " before
        // trimming.
        String normalizedControlName = Pattern.compile("[\\p{Cc}\\p{Cf}]").matcher(connectionName).replaceAll(" ");
        String cleanedConnectionName = Pattern.compile("\\s+").matcher(normalizedControlName).replaceAll(" ");
        // Trim whitespace and space characters from both ends.
        int end = cleanedConnectionName.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            // Walks inward from the start until it finds a non-space character, then from the end.
            // Both Java whitespace and Unicode space characters count, so no-break spaces are
            // trimmed as well.
            char current = cleanedConnectionName.charAt(!startFound ? start : end);
            boolean whitespace = Character.isWhitespace(current) || Character.isSpaceChar(current);
            if (!startFound) {
                if (!whitespace) {
                    startFound = true;
                    continue;
                }
                start++;
                continue;
            }
            if (!whitespace) {
                break;
            }
            end--;
        }
        String trimmedConnectionName = cleanedConnectionName.subSequence(start, end + 1).toString();
        int[] codePointsArray = trimmedConnectionName.codePoints().toArray();
        // Lengths are counted in code points, so a surrogate pair is never split. The expanded
        // text is cut at 200 code points and the collapsed title at 60, each followed by an
        // ellipsis.
        String expandedName = codePointsArray.length <= 200 ? trimmedConnectionName
                : new String(codePointsArray, 0, 200).concat("\u2026");
        String displayTitle = codePointsArray.length <= 60 ? trimmedConnectionName
                : new String(codePointsArray, 0, 60).concat("\u2026");
        String tagPrefixPart;
        // The prefix is shown only for numbers from 1 through 999999. For example, 7 gives "#7 ·
        // ", while 0 (missing) gives no prefix.
        if (1 <= connectionNumber && connectionNumber < 1000000) {
            tagPrefixPart = "#" + connectionNumber + " \u00b7 ";
        } else {
            tagPrefixPart = "";
        }
        NotificationText displayPair;
        // With an empty name both texts are just the prefix. That may itself be empty, and blank
        // texts are later set as null.
        if (trimmedConnectionName.length() == 0) {
            displayPair = new NotificationText(tagPrefixPart, tagPrefixPart);
        } else {
            displayPair = new NotificationText(tagPrefixPart.concat(displayTitle), tagPrefixPart.concat(expandedName));
        }
        Notification.Builder builder = NotificationBuilders.INSTANCE.create(this, "vpn").setColor(currentState.color());
        long elapsed = SystemClock.elapsedRealtime() - syncedState.since;
        // A negative elapsed time is clamped to zero. Worked example: 3725000 ms is 3725 s, which
        // shows as 01:02:05. Hours are not wrapped, so 90000 s shows as 25:00:00.
        long clampedElapsed = elapsed < 0L ? 0L : elapsed;
        long totalSeconds = clampedElapsed / 1000L;
        String formattedTime = String.format(Locale.ROOT, "%02d:%02d:%02d",
                totalSeconds / 3600L, totalSeconds / 60L % 60L, totalSeconds % 60L);
        Notification.Builder titledBuilder = builder
                .setContentTitle(syncedState.state.symbol() + " " + stateText + " \u00b7 " + formattedTime).setWhen(0L);
        String primaryText = displayPair.shortText;
        Notification.Builder textBuilder = titledBuilder.setContentText(StringsKt.isBlank(primaryText) ? null : primaryText);
        Notification.BigTextStyle bodyStyle = new Notification.BigTextStyle();
        String expandedText = displayPair.longText;
        Notification notification = textBuilder.setStyle(bodyStyle.bigText(StringsKt.isBlank(expandedText) ? null : expandedText))
                .setContentIntent(openPendingIntent)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, Messages.localize(this, Messages.text("native.message027")),
                        stopPendingIntent).build()).build();
        return notification;
    }

    /**
     * Reads every flag once into a local first, so the decision is made on one consistent set of
     * values even while other threads write them.
     */
    public final ConnectionState currentState() {
        boolean active = this.active;
        boolean running = this.running;
        Boolean healthy = this.healthy;
        boolean starting = this.starting;
        boolean reconnecting = this.reconnecting;
        boolean waitingForNetwork = this.waitingForNetwork;
        boolean stopped = this.stopped;
        boolean hasError = lastError != null;
        if (stopped) {
            return ConnectionState.DISCONNECTED;
        }
        // Any error, a FALSE health result, waiting for a network or an ongoing reconnect means
        // PROBLEM. Otherwise active but not running (and not starting) is also PROBLEM.
        if (!hasError && !Intrinsics.areEqual(healthy, Boolean.FALSE) && !waitingForNetwork && !reconnecting) {
            if (active && !running && !starting) {
                return ConnectionState.PROBLEM;
            }
            // CONNECTED needs active, running, healthy exactly TRUE and not starting. A null
            // health result, for example right after startEngine, falls through to DISCONNECTED.
            if (active && running && Intrinsics.areEqual(healthy, Boolean.TRUE) && !starting) {
                return ConnectionState.CONNECTED;
            }
            return ConnectionState.DISCONNECTED;
        }
        return ConnectionState.PROBLEM;
    }

    /**
     * Feeds one health result into both the retry policy and the alert monitor. When auto
     * reconnect is off or the service is stopped, the policy is reset instead. When alerts are
     * off, the monitor is reset.
     */
    public final void checkHealth(boolean healthyNow) {
        if (!stopped && shouldAutoReconnect()) {
            retryPolicy.recordHealth(healthyNow, SystemClock.elapsedRealtime(), maxRetries, true);
        } else {
            retryPolicy.reset();
        }
        try {
            if (!stopped && Alerts.enabled(this)) {
                HealthEvent event = healthMonitor().update(healthyNow, SystemClock.elapsedRealtime(), false);
                if (event != null) {
                    // A monitor event, if one is returned, is handled on the main thread through
                    // BoundTask code 24.
                    mainHandler.post(new BoundTask(24, this, event));
                }
            } else {
                healthMonitor().reset();
            }
        } catch (Exception e) {
            try {
                reportEngineError(this, e);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Shows a restore or loss alert only when alerts are enabled and the service is not stopped. A
     * restore alert is given a 30000 ms argument and a loss alert 0.
     */
    public final void showAlert(HealthEvent event) {
        if (event != null && !stopped && Alerts.enabled(this)) {
            boolean restored = event == HealthEvent.RESTORED;
            if (Alerts.show(this, Messages.text(restored ? "native.message001" : "native.message002"),
                    Messages.text(restored ? "native.message003" : "native.message004"), 12, restored ? 30000L : 0L)) {
                // The alert time is saved only when Alerts.show reports that it showed the alert.
                // commit writes synchronously on this thread.
                getSharedPreferences("connection_alert_history", MODE_PRIVATE).edit()
                        .putLong("last", SystemClock.elapsedRealtime()).commit();
            }
        }
    }

    /**
     * Posts a fresh ServiceTask with code 13 each time, so several quick calls each queue their
     * own main-thread update.
     */
    public final void requestUpdate() {
        ServiceTask task = new ServiceTask(this, 13);
        mainHandler.post(task);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only this custom bind action gets the engine messenger. Any other intent goes to the
        // VpnService default binding.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.garlalin.BIND_ENGINE")) {
            return bindMessenger.getBinder();
        }
        return super.onBind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The "vpn" channel uses low importance, so the ongoing status notification does not make
        // a sound.
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("vpn", Messages.localize(this, Messages.text("native.message026")),
                        NotificationManager.IMPORTANCE_LOW));
        ScreenReceiver receiver = new ScreenReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        // From API 33 the receiver is registered as not exported, so only system broadcasts for
        // these actions reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        screenReceiver = receiver;
    }

    @Override
    public final void onDestroy() {
        // If the service dies while it was running, one final unhealthy update is fed to the
        // monitor with its last argument set to true, and any resulting alert is shown before
        // teardown.
        if (active && !starting && !stopped) {
            try {
                showAlert(healthMonitor().update(false, SystemClock.elapsedRealtime(), true));
            } catch (Exception e) {
                try {
                    reportEngineError(this, e);
                } catch (Throwable ignored) {
                }
            }
        }
        // stopped is set before anything is cancelled so that tasks still running see it and stop
        // early. reportEngineError and checkHealth both check it.
        stopped = true;
        probeLock.clear();
        mainHandler.removeCallbacks(updateTask);
        StartTimeout task = this.retryTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        this.retryTask = null;
        Future tick = this.tickFuture;
        if (tick != null) {
            tick.cancel(true);
        }
        Future poll = this.pollFuture;
        if (poll != null) {
            poll.cancel(true);
        }
        Future debounce = this.debounceFuture;
        if (debounce != null) {
            debounce.cancel(true);
        }
        // Unlike stop, destroy shuts both private pools down for good. The shared Background
        // executor is left running.
        scheduledPool.shutdownNow();
        workerPool.shutdownNow();
        try {
            ParcelFileDescriptor descriptor = tunFd;
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception ignored) {
        }
        unregisterNetworkWatch();
        ScreenReceiver receiver = this.screenReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // CleanupTask with code 5 runs 50 ms later on the main handler. stop uses code 4.
        mainHandler.postDelayed(new CleanupTask(5), 50L);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // A revoked VPN permission is handled like a user stop. keepForeground is false, so the
        // connection-wanted flag is cleared and the service stops itself.
        stop(false);
        super.onRevoke();
    }

    /**
     * Test-only runs, stop requests and stopped services are not restarted by the system.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        boolean stopRequested = Intrinsics.areEqual(intent != null ? intent.getAction() : null, "stop");
        if (stopRequested) {
            stop(false);
            return START_NOT_STICKY;
        }
        boolean test = intent != null && intent.getBooleanExtra("test", false);
        boolean active = this.active;
        boolean starting = this.starting;
        boolean retryable = this.retryable;
        // Worked example: with the test extra on a service that is neither active nor starting,
        // testOnly is true. A start that is still running only counts as test-only when it is
        // marked retryable.
        boolean testOnly = test && !active && (!starting || retryable);
        Notification notification = buildNotification(Messages.text(this.active ? "native.message028" : "native.message029"));
        // On API 34 and later the foreground type must be given: a short service for test-only
        // runs, and system exempted otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(11, notification, testOnly ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(11, notification);
        }
        // A "prepare" start only brings the service to the foreground. Any other start of an idle
        // service restores the saved connection when the wanted flag is set, or stops when it is
        // not.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "prepare") && !this.active && !this.starting) {
            if (ConnectionWanted.isSet(this)) {
                try {
                    String saved = SavedConnection.load(this);
                    if (saved != null) {
                        start(new JSONObject(saved), null, 0);
                    } else {
                        stop(false);
                    }
                } catch (Throwable e) {
                    ErrorLog.record(this, e);
                    // A saved config that cannot be loaded or parsed is logged and described in
                    // lastError, and then the service is stopped.
                    lastError = Background.describeError(Messages.text("native.message030"), e, null);
                    stop(false);
                }
            } else {
                stop(false);
            }
        }
        boolean stopped = this.stopped;
        return !testOnly && !stopped ? START_STICKY : START_NOT_STICKY;
    }

    public final void refreshNotification(String status) {
        // Any pending refresh is removed first, so that at most one updateTask is ever queued.
        mainHandler.removeCallbacks(this.updateTask);
        if (!this.stopped && (this.active || this.starting)) {
            try {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager.areNotificationsEnabled()) {
                    notificationManager.notify(11, buildNotification(status));
                }
                // Per-second refreshes continue only while the screen is interactive. When it is
                // off, no further refresh is scheduled from here.
                if (getSystemService(PowerManager.class).isInteractive()) {
                    StateSnapshot snapshot = stateTracker.track(currentState(),
                            System.currentTimeMillis(), SystemClock.elapsedRealtime());
                    long elapsed = SystemClock.elapsedRealtime() - snapshot.since;
                    // Refresh again on the next full second of the connection timer.
                    mainHandler.postDelayed(updateTask, 1000L - (elapsed < 0L ? 0L : elapsed) % 1000L);
                    return;
                }
            } catch (Exception e) {
                ErrorLog.record(this, e);
            }
        }
    }

    @Override
    public final String packageName(long protocol, String sourceAddress, long sourcePort, String targetAddress, long targetPort) {
        try {
            int connectionOwnerUid = getSystemService(ConnectivityManager.class)
                    .getConnectionOwnerUid((int) protocol, new InetSocketAddress(sourceAddress, (int) sourcePort),
                            new InetSocketAddress(targetAddress, (int) targetPort));
            String[] packagesForUid = getPackageManager().getPackagesForUid(connectionOwnerUid);
            if (packagesForUid == null) {
                packagesForUid = new String[0];
            }
            JSONObject applicationsSource = config;
            String fallback = null;
            JSONArray applications;
            if (applicationsSource != null) {
                applications = applicationsSource.optJSONArray("applications");
            } else {
                applications = null;
            }
            JSONObject modeSource = config;
            Set selected;
            if (Intrinsics.areEqual(modeSource != null ? modeSource.optString("applicationMode") : null, "onlySelected") && applications != null) {
                IntRange range = RangesKt.until(0, applications.length());
                ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                Iterator iterator = range.iterator();
                while (iterator.hasNext()) {
                    list.add(applications.getString(((IntIterator) iterator).nextInt()));
                }
                selected = CollectionsKt.toSet(list);
            } else {
                selected = SetsKt.emptySet();
            }
            String match = null;
            for (String candidate : packagesForUid) {
                if (selected.contains(candidate)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                if (packagesForUid.length != 0) {
                    fallback = packagesForUid[0];
                }
                if (fallback == null) {
                    return "";
                }
                return fallback;
            }
            return match;
        } catch (Throwable ignored) {
        }
        return "";
    }

    @Override
    public final boolean protectSocket(long fd) {
        // A stopped service refuses every socket. A service that is not active yet reports success
        // without calling protect. An active service returns the platform protect result.
        return !stopped && (!active || protect((int) fd));
    }

    /**
     * Runs on every network callback and poll. It re-picks the best network, pushes DNS, and
     * compares a key made of the network handle, DNS list and sorted link addresses to decide
     * between an initial, unchanged, restart or waiting state.
     */
    public final void onNetworkChanged() {
        if (!stopped && active) {
            Network network = findBestNetwork();
            updateDns(network);
            String addresses = null;
            LinkProperties linkProperties;
            if (network != null) {
                linkProperties = getSystemService(ConnectivityManager.class).getLinkProperties(network);
            } else {
                linkProperties = null;
            }
            NetworkState state = this.networkState;
            Long handle;
            if (network != null) {
                handle = network.getNetworkHandle();
            } else {
                handle = null;
            }
            String dns = this.lastDns;
            String addressText = "";
            if (dns == null) {
                dns = "";
            }
            if (linkProperties != null) {
                Iterable linkAddresses = linkProperties.getLinkAddresses();
                if (linkAddresses != null) {
                    ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(linkAddresses, 10));
                    for (LinkAddress address : (Iterable<LinkAddress>) linkAddresses) {
                        list.add(address.toString());
                    }
                    // Addresses are sorted so that the key does not change when the platform
                    // reorders them.
                    addresses = CollectionsKt.joinToString(CollectionsKt.sorted(list), ",", "", "", -1, "...", null);
                }
            }
            if (addresses != null) {
                addressText = addresses;
            }
            boolean wasInitialized = state.initialized;
            boolean canSchedule = true;
            state.initialized = true;
            NetworkChange change;
            // No network handle or a blank DNS list counts as waiting. A usable network needs
            // both.
            if (handle != null && !StringsKt.isBlank(dns)) {
                // Worked example: handle 100 with DNS "d" and addresses "a" gives the key
                // "100|d|a". The same key on the next poll is UNCHANGED. A new key, or any key
                // after a waiting phase, bumps the generation and, once initialized, becomes
                // RESTART with restartPending set.
                String key = handle + "|" + dns + "|" + addressText;
                boolean changed = !Intrinsics.areEqual(state.key, key) || state.waiting;
                if (changed) {
                    state.generation++;
                }
                if (changed && wasInitialized) {
                    state.restartPending = true;
                }
                state.key = key;
                state.waiting = false;
                if (!wasInitialized) {
                    change = NetworkChange.INITIAL;
                } else if (changed) {
                    change = NetworkChange.RESTART;
                } else {
                    change = NetworkChange.UNCHANGED;
                }
            } else {
                // The generation is bumped only on entering the waiting state, not on each poll
                // spent waiting, so probes made before the loss stop matching just once.
                if (!state.waiting) {
                    state.generation++;
                }
                state.waiting = true;
                change = NetworkChange.WAITING;
            }
            if (change == NetworkChange.RESTART) {
                onEngineLost();
            }
            waitingForNetwork = change == NetworkChange.WAITING;
            // The system is told about the underlying network only when it actually changes.
            // Losing the network passes an empty array.
            if (!Intrinsics.areEqual(network, underlyingNetwork)) {
                underlyingNetwork = network;
                setUnderlyingNetworks(network != null ? new Network[]{network} : new Network[0]);
            }
            if (waitingForNetwork) {
                // While waiting, a pending debounced restart is cancelled without interrupting it,
                // and health is forced to FALSE. The alert, update and message happen only on the
                // transition, not on every poll.
                Future debounce = this.debounceFuture;
                if (debounce != null) {
                    debounce.cancel(false);
                }
                Boolean current = this.healthy;
                Boolean unhealthy = Boolean.FALSE;
                if (!Intrinsics.areEqual(current, unhealthy)) {
                    this.healthy = unhealthy;
                    checkHealth(false);
                    requestUpdate();
                    postMessage(this, Messages.text("native.message044"));
                    return;
                }
            } else if (shouldAutoReconnect()) {
                NetworkState latest = this.networkState;
                if (!starting && !reconnecting) {
                    Future debounce = this.debounceFuture;
                    if (debounce != null && !debounce.isDone()) {
                        canSchedule = false;
                    }
                } else {
                    canSchedule = false;
                }
                // A restart is scheduled 700 ms later only if one is pending, there is a network,
                // auto reconnect is on, nothing is starting or reconnecting, and no earlier
                // debounce is still waiting. Clearing restartPending here means that several rapid
                // changes lead to one restart.
                if (latest.restartPending && !latest.waiting && canSchedule) {
                    latest.restartPending = false;
                    this.debounceFuture = scheduler.schedule(new ServiceTask(this, 6), 700L, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Does nothing if a watch is already registered. Otherwise it registers for non-VPN internet
     * networks and starts two one-second tasks: the poll on the shared executor and the tick on
     * the private pool, both starting at once.
     */
    public final void registerNetworkWatch() {
        if (this.networkCallback != null) {
            return;
        }
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        this.networkCallback = new NetworkWatcher(this);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        NetworkWatcher callback = this.networkCallback;
        connectivityManager.registerNetworkCallback(request, callback);
        ServiceTask pollTask = new ServiceTask(this, 4);
        pollFuture = scheduler.scheduleWithFixedDelay(pollTask, 0L, 1L, TimeUnit.SECONDS);
        ServiceTask tickTask = new ServiceTask(this, 5);
        tickFuture = scheduledPool.scheduleWithFixedDelay(tickTask, 0L, 1L, TimeUnit.SECONDS);
    }

    /**
     * Unregistering a callback that the system no longer knows throws IllegalArgumentException,
     * which is ignored. The field itself is only cleared by stop.
     */
    private void unregisterNetworkWatch() {
        NetworkWatcher callback = this.networkCallback;
        if (callback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Reconnects the engine in place without rebuilding from start. claimed tells whether the
     * caller already holds the retry policy claim. If not, the claim is taken here, and the method
     * returns when another caller holds it, so two reconnects never overlap.
     */
    public final void connect(String stageText, boolean claimed) {
        if (!stopped && active && !starting && !reconnecting && !waitingForNetwork) {
            if (!claimed) {
                RetryPolicy policy = this.retryPolicy;
                synchronized (policy) {
                    if (policy.claimed) {
                        return;
                    }
                    policy.claimed = true;
                    policy.nextAttemptAt = null;
                }
            }
            reconnecting = true;
            try {
                setStage(stageText);
                postMessage(this, Messages.text("native.message046"));
                // The reconnect flow is: post ServiceTask 8, push DNS for the best network,
                // restart the engine with a new tunnel, then start a health probe with flags 6,
                // which means no reply, request id 0 and announce on.
                mainHandler.post(new ServiceTask(this, 8));
                updateDns(findBestNetwork());
                startEngine(true);
                if (!stopped) {
                    probeHealth(this, null, 0, 6);
                }
            } catch (Throwable e) {
                lastError = Background.describeError(stageText, e, config);
                reconnecting = false;
                // A failed reconnect counts toward maxRetries when auto reconnect still applies.
                // Otherwise the policy is reset.
                if (!stopped && shouldAutoReconnect()) {
                    this.retryPolicy.recordFailure(false, SystemClock.elapsedRealtime(), maxRetries);
                } else {
                    this.retryPolicy.reset();
                }
                setStage(Messages.text("native.message049"));
            } finally {
                // ServiceTask 10 is posted whether the reconnect succeeded or failed.
                mainHandler.post(new ServiceTask(this, 10));
            }
        }
    }

    /**
     * Limits engine-loss rechecks to one per second of elapsed realtime. Each one that passes
     * marks the engine lost and queues ServiceTask 9 on the shared executor.
     */
    public final void throttledRecheck() {
        if (!stopped && active && !starting) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (elapsedRealtime - lastTickMs >= 1000L) {
                lastTickMs = elapsedRealtime;
                onEngineLost();
                scheduler.execute(new ServiceTask(this, 9));
            }
        }
    }

    /**
     * Builds the status snapshot returned to clients. JSON errors, which cannot normally occur
     * here, are rethrown unchecked through sneakyThrow.
     */
    public final JSONObject statusJson() {
        try {
            JSONObject status = new JSONObject().put("active", active).put("running", running).put("starting", starting)
                    .put("wanted", ConnectionWanted.isSet(this)).put("guard", killSwitch).put("stage", stage).put("error", lastError)
                    .put("pid", android.os.Process.myPid()).put("reconnecting", reconnecting).put("engineGeneration", engineGeneration)
                    .put("networkGeneration", networkState.generation).put("autoReconnect", shouldAutoReconnect())
                    .put("lockdown", isLockdownEnabled())
                    .put("healthy", healthy).put("waitingForNetwork", waitingForNetwork);
            boolean autoReconnect = shouldAutoReconnect();
            Number nextAttempt;
            Long retryInSeconds;
            if (autoReconnect && (nextAttempt = retryPolicy.nextAttemptAt) != null) {
                long remaining = nextAttempt.longValue() - SystemClock.elapsedRealtime();
                // Rounded up to whole seconds, and a deadline already passed counts as 0. For
                // example, 1500 ms remaining gives (1500+999)/1000 = 2, and 1 ms gives 1.
                retryInSeconds = ((remaining < 0L ? 0L : remaining) + 999L) / 1000L;
            } else {
                retryInSeconds = null;
            }
            JSONObject withRetry = status.put("retryInSeconds", retryInSeconds);
            JSONObject proxySource = config;
            String localProxy = proxySource != null ? proxySource.optString("localProxy") : null;
            JSONObject result = withRetry.put("localProxy", localProxy)
                    .put("traffic", new JSONObject("{\"value\":" + trafficJson + "}").opt("value"));
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * All state is reset before VpnStartTask is launched. stopped goes back to false so a service
     * that was stopped earlier can start again.
     */
    public final void start(JSONObject config, Messenger messenger, int requestId) {
        retryable = false;
        healthMonitor().reset();
        retryPolicy.reset();
        starting = true;
        stopped = false;
        this.config = config;
        lastError = null;
        healthy = null;
        lockdownBlocked = false;
        setStage(Messages.text("native.message031"));
        // A 20 second start timeout is armed before the start task runs, and the start task is
        // launched last so that it sees the reset state.
        scheduleRetry(20000L, messenger, requestId);
        scheduler.execute(new VpnStartTask(this, config, messenger, requestId, 0));
    }

    /**
     * Replaces any running engine with a new one on the current config. When establish is true it
     * also builds a new tunnel and closes the old descriptor only after the new one exists. It
     * bumps engineGeneration and clears the probe slot first, so older probes are discarded.
     */
    public final void startEngine(boolean establish) throws PackageManager.NameNotFoundException, IOException, JSONException {
        probeLock.clear();
        engineGeneration++;
        trafficJson = "null";
        trafficStale = true;
        JSONObject config = this.config;
        if (config == null) {
            throw new IllegalStateException(Messages.text("native.message040").toString());
        }
        Mobile.setPlatform(this);
        // The previous engine is stopped before the new one starts. running stays false until the
        // new start succeeds.
        if (running) {
            Mobile.stop();
        }
        running = false;
        healthy = null;
        if (establish) {
            // Checked before building, so that a stop that has already happened skips the tunnel
            // setup entirely.
            if (stopped) {
                String message = Messages.text("native.message032");
                throw new IllegalStateException(message.toString());
            }
            ParcelFileDescriptor previous = tunFd;
            tunFd = establishTunnel(config);
            if (previous != null) {
                previous.close();
            }
        }
        // Checked again after establishing because stop can run on another thread while the tunnel
        // is being built. A tunnel stored after stop closed tunFd is closed here.
        if (stopped) {
            ParcelFileDescriptor established = tunFd;
            tunFd = null;
            if (established != null) {
                established.close();
            }
            String message = Messages.text("native.message032");
            throw new IllegalStateException(message.toString());
        }
        ParcelFileDescriptor descriptor = tunFd;
        // The engine gets its own duplicate of the tunnel descriptor, detached so this side never
        // closes it once the engine has it. Closing or replacing tunFd later leaves the engine's
        // copy open; a start that fails closes the duplicate.
        int detachedFd = ParcelFileDescriptor.dup(descriptor.getFileDescriptor()).detachFd();
        try {
            // The "mihomo" entry is required, and getString throws if it is missing. The "xray"
            // entry is optional and defaults to an empty string. The engine works in the "engine"
            // folder under the app files directory.
            String mihomoConfig = config.getString("mihomo");
            String xrayConfig = config.optString("xray");
            File filesDir = getFilesDir();
            Mobile.start(mihomoConfig, xrayConfig, FilesKt.resolve(filesDir, "engine").getAbsolutePath(), detachedFd);
        } catch (Exception e) {
            ParcelFileDescriptor.adoptFd(detachedFd).close();
            throw e;
        }
        running = true;
        RetryPolicy policy = this.retryPolicy;
        // Marked under the policy lock, the same lock that connect uses for its claim.
        synchronized (policy) {
            policy.engineUp = true;
        }
        NetworkState state = this.networkState;
        // A pending network restart is settled by this start, unless the network is still missing.
        if (!state.waiting) {
            state.restartPending = false;
        }
    }

    /**
     * Does nothing after the first call. keepForeground true keeps the foreground notification and
     * the connection-wanted flag, but still tears down the engine, timers, watch and tunnel.
     */
    public final void stop(boolean keepForeground) {
        if (stopped) {
            return;
        }
        // stopped is set first so that startEngine, establishTunnel and probe tasks on other
        // threads see it and abort.
        stopped = true;
        starting = false;
        active = false;
        running = false;
        killSwitch = false;
        probeLock.clear();
        mainHandler.removeCallbacks(updateTask);
        healthMonitor().reset();
        retryPolicy.reset();
        reconnecting = false;
        // Notification id 12 is the one passed to Alerts.show in showAlert, so any alert still
        // shown is removed.
        getSystemService(NotificationManager.class).cancel(12);
        StartTimeout task = this.retryTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        this.retryTask = null;
        stage = Messages.text("native.message008");
        trafficJson = "null";
        Future tick = this.tickFuture;
        if (tick != null) {
            tick.cancel(true);
        }
        Future poll = this.pollFuture;
        if (poll != null) {
            poll.cancel(true);
        }
        Future debounce = this.debounceFuture;
        if (debounce != null) {
            debounce.cancel(true);
        }
        // The pools stay for a later start; onDestroy shuts them down. The network watch is
        // dropped so the next start registers it, the poll and the tick again.
        unregisterNetworkWatch();
        this.networkCallback = null;
        try {
            ParcelFileDescriptor descriptor = tunFd;
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Throwable e) {
            // A close failure does not stop the teardown. It is only recorded as lastError.
            lastError = Background.describeError(Messages.text("native.message053"), e, null);
        }
        tunFd = null;
        if (!keepForeground) {
            try {
                File filesDir = getFilesDir();
                File file = FilesKt.resolve(filesDir, "connection-wanted");
                // Clearing the flag keeps onStartCommand from restoring the saved connection after
                // a user stop.
                new FlagFile(file).write(false);
            } catch (Throwable e) {
                ErrorLog.record(this, e);
            }
        }
        requestUpdate();
        if (!keepForeground) {
            // The foreground notification is removed together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        mainHandler.postDelayed(new CleanupTask(4), 50L);
    }

    /**
     * Lets a checked exception leave a method that does not declare it. The cast is unchecked, so
     * the original Throwable is thrown as it is, and the declared return value is never produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
