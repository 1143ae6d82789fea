/*
 * Runs a VPN service that starts a native engine through Mobile, gives it a duplicated tun
 * descriptor, and answers its Platform callbacks for socket protection and connection owner
 * lookup. onStartCommand or a bound Messenger starts a connection. beginStart sets the state flags
 * and hands the snapshot to a VpnStartTask; launchMobileEngine does the native start, and
 * startWithConfig does restarts. A network callback and a one-second watchdog feed
 * updateUnderlyingNetwork, which keys each network, marks the engine unhealthy while no network is
 * usable, and schedules a deferred restart when the key changes. Volatile flags are written from
 * the main handler, the shared scheduler and two owned pools, and computeStatus reads them to
 * build the ongoing notification; shutdown and onDestroy cancel every task and close the
 * interface.
 */
package dev.dradalin.dradalin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import mobile.Mobile;
import mobile.Platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddressRule;
import unnamed.Alerts;
import unnamed.Checks;
import unnamed.CollectionSizes;
import unnamed.CollectionUtils;
import unnamed.CompletionAdapter;
import unnamed.ConnectionAlert;
import unnamed.ConnectionMonitor;
import unnamed.ConnectionStatus;
import unnamed.DelayedAction;
import unnamed.EmptyLists;
import unnamed.EmptySets;
import unnamed.EngineFactory;
import unnamed.ErrorLog;
import unnamed.Failure;
import unnamed.FileUtils;
import unnamed.FlagFile;
import unnamed.HealthProbe;
import unnamed.HealthProbeTask;
import unnamed.IntRange;
import unnamed.IntRangeIterator;
import unnamed.LazyValue;
import unnamed.LifecycleLock;
import unnamed.MessageCallback;
import unnamed.NetworkChange;
import unnamed.NetworkState;
import unnamed.NetworkWatcher;
import unnamed.NoValue;
import unnamed.NotificationFactory;
import unnamed.NotificationTexts;
import unnamed.PostedAction;
import unnamed.ProbeCache;
import unnamed.ProbeHandle;
import unnamed.ProbeReply;
import unnamed.Ranges;
import unnamed.ReconnectBackoff;
import unnamed.ReplyTask;
import unnamed.Results;
import unnamed.SavedConfig;
import unnamed.ScreenReceiver;
import unnamed.ServiceTask;
import unnamed.SharedExecutors;
import unnamed.StatusBroadcast;
import unnamed.StatusSnapshot;
import unnamed.StatusTracker;
import unnamed.StringUtils;
import unnamed.TextJoin;
import unnamed.Texts;
import unnamed.TimeoutTask;
import unnamed.Transform;
import unnamed.ValuePair;
import unnamed.VpnStartTask;
import unnamed.WantedState;

public final class DradaLinService extends VpnService implements Platform {
    public static final int DEFAULT_VALUE;
    /**
     * Snapshot passed to beginStart. Later reads supply the engine configs, the connection name
     * and number, the reconnect options, the application filter and localProxy; a null snapshot
     * means defaults everywhere.
     */
    public volatile JSONObject config;
    /**
     * Cleared by shutdown. Nearly every network and reconnect path returns early while it is
     * false.
     */
    public volatile boolean active;
    /**
     * Set by beginStart before the start task is queued, so a second onStartCommand in the
     * meantime does not start again.
     */
    public volatile boolean starting;
    /**
     * Set by shutdown and onDestroy and cleared only by beginStart. Most methods treat it as the
     * final guard, and once it is set protectSocket refuses every socket.
     */
    public volatile boolean stopped;
    /**
     * True only after Mobile.start returns. launchMobileEngine clears it before starting, so a
     * failed start leaves it false.
     */
    public volatile boolean running;
    /**
     * Set while startWithConfig runs a restart. A failure clears it; in this class a successful
     * restart leaves it set until handleDisconnect sees the engine running.
     */
    public volatile boolean reconnecting;
    public volatile boolean guard;
    public volatile String stage = Texts.resolve("native.message020");
    /**
     * Incremented on every launch. A pending health probe is reused only while this value and the
     * network generation match the ones it was created with.
     */
    public volatile int engineGeneration;
    /**
     * Three states: null means not yet probed, TRUE means the probe passed, and FALSE means
     * unhealthy. computeStatus reports CONNECTED only for TRUE.
     */
    public volatile Boolean healthy;
    /**
     * True while updateUnderlyingNetwork finds no network with both a handle and DNS servers. It
     * blocks restarts and health probes.
     */
    public volatile boolean waitingForNetwork;
    /**
     * Main-thread timeout posted by scheduleReconnect. At most one is pending, because each new
     * one removes the previous callback.
     */
    public TimeoutTask reconnectTask;
    public ScheduledFuture trafficTask;
    public ScheduledFuture deferredRestartTask;
    public ScheduledFuture watchdogTask;
    /**
     * Cleared by beginStart. onStartCommand reads it so that a test start still counts as the
     * first one when a start is flagged but pending.
     */
    public volatile boolean restartPending;
    public final ReconnectBackoff reconnectBackoff = new ReconnectBackoff();
    public final LifecycleLock lifecycleLock = new LifecycleLock();
    /**
     * Holds the current HealthProbe, and probeHealth locks on this object while it reads or
     * replaces it. Resetting it on launch, disconnect and shutdown keeps a stale probe from being
     * handed out.
     */
    public final ProbeCache connectionCache = new ProbeCache(24, false);
    /**
     * Comma-joined DNS list last passed to Mobile.setDnsServers, and part of the network key. It
     * is null until the first update.
     */
    public String lastDnsServers;
    /**
     * Last network given to setUnderlyingNetworks. Comparing against it skips redundant system
     * calls.
     */
    public Network underlyingNetwork;
    public final NetworkState networkState = new NetworkState();
    public final LinkedHashMap extras = new LinkedHashMap<>();
    /**
     * Tun interface descriptor. launchMobileEngine requires it to be set, and shutdown and
     * onDestroy close it and clear it.
     */
    public ParcelFileDescriptor vpnInterface;
    /**
     * Any non-null value makes computeStatus report PROBLEM until beginStart clears it.
     */
    public volatile String lastError;
    public ScreenReceiver screenReceiver;
    public NetworkWatcher networkCallback;
    public String lastStatusText;
    /**
     * When true it turns off automatic reconnect no matter what the config says; beginStart resets
     * it.
     */
    public boolean reconnectSuppressed;
    public final StatusTracker statusTracker = new StatusTracker(7, false);
    /**
     * Notification refresh task that updateNotification reposts on each second boundary while the
     * screen is interactive.
     */
    public final ServiceTask notificationUpdater = new ServiceTask(this, 7);
    /**
     * Raw JSON text of the latest traffic figures. The literal "null" means none, and
     * getStatusJson wraps the text so that any JSON value parses.
     */
    public volatile String trafficJson = "null";
    public boolean trafficPending = true;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ScheduledExecutorService scheduler = SharedExecutors.scheduler;
    /**
     * Owned by this instance, unlike the shared scheduler. shutdown and onDestroy call shutdownNow
     * on this pool and the next one.
     */
    public final ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(2);
    public final ExecutorService workerPool = Executors.newFixedThreadPool(2);

    /**
     * The monitor is built on first use of getEngine.
     */
    public final LazyValue engineLazy = new LazyValue(new EngineFactory(this, 2));

    /**
     * Handles bound-client messages on the main looper, so its callbacks run on the same thread as
     * the notification and reply tasks.
     */
    public final Messenger bindMessenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageCallback(1, this)));

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only the engine-bind action receives this Messenger. Every other intent goes to
        // VpnService, which returns the system VPN binder for its own action.
        return (Checks.areEqual(intent != null ? intent.getAction() : null, "dev.dradalin.BIND_ENGINE"))
                ? bindMessenger.getBinder()
                : super.onBind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The "vpn" channel is created at low importance so that the ongoing notification stays
        // silent. buildNotification posts every notification to this channel.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn", Texts.localize(this, Texts.resolve("native.message026")), NotificationManager.IMPORTANCE_LOW));
        ScreenReceiver receiver = new ScreenReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        // The flag overload exists from API 33. The non-exported flag keeps other apps from
        // sending these actions to the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        screenReceiver = receiver;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart by the system and is handled like a plain
        // start.
        String action = intent != null ? intent.getAction() : null;
        if (Checks.areEqual(action, "stop")) {
            shutdown(false);
            return START_NOT_STICKY;
        }
        final boolean test = intent != null && intent.getBooleanExtra("test", false);
        final boolean wasActive = active;
        final boolean wasStarting = starting;
        // A test start counts as the first one only when nothing is active and no start is
        // running, unless a flagged restart is pending. For example, test=true with starting=true
        // and restartPending=false gives false.
        final boolean firstTest = test && !wasActive && (!wasStarting || restartPending);
        String status = Texts.resolve(this.active ? "native.message028" : "native.message029");
        Notification notification = buildNotification(status);
        // startForeground runs before any other work so that the foreground deadline is met. On
        // API 34+ the first test start uses the short-service type and every other start uses the
        // system-exempted type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(11, notification, firstTest ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE : ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(11, notification);
        }
        action = intent != null ? intent.getAction() : null;
        // The "prepare" action and any call made while already active or starting only refresh the
        // foreground notification. Otherwise the saved wanted flag decides between starting from
        // the stored config and shutting down.
        if (!Checks.areEqual(action, "prepare") && !this.active && !this.starting) {
            if (WantedState.isWanted(this)) {
                try {
                    String raw = SavedConfig.read(this);
                    if (raw != null) {
                        beginStart(new JSONObject(raw), null, 0);
                    } else {
                        shutdown(false);
                    }
                } catch (Throwable throwable) {
                    ErrorLog.log(this, throwable);
                    ScheduledExecutorService scheduler = SharedExecutors.scheduler;
                    lastError = SharedExecutors.describeError(Texts.resolve("native.message030"), throwable, null);
                    shutdown(false);
                }
            } else {
                shutdown(false);
            }
        }
        // A first test start or a stopped service, including one stopped earlier in this same
        // call, is not sticky. The system then does not recreate it with a null intent.
        return (!firstTest && !stopped) ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Resets the engine monitor, the backoff and the error state, and then arms a 20 000 ms
     * timeout task before queueing the start. The start task runs after these fields are set, so
     * readers on other threads see starting=true first.
     */
    public final void beginStart(final JSONObject snapshot, final Messenger messenger, final int id) {
        restartPending = false;
        getEngine().reset();
        reconnectBackoff.reset();
        starting = true;
        stopped = false;
        config = snapshot;
        lastError = null;
        healthy = null;
        reconnectSuppressed = false;
        setStage(Texts.resolve("native.message031"));
        scheduleReconnect(20_000L, messenger, id);
        scheduler.execute(new VpnStartTask(this, snapshot, messenger, id, 0));
    }

    /**
     * Idempotent through stopped. With keepWanted false it also clears the persisted wanted flag,
     * leaves the foreground and stops the service; with true the service stays alive for a later
     * start.
     */
    public final void shutdown(boolean keepWanted) {
        if (stopped) {
            return;
        }
        stopped = true;
        starting = false;
        active = false;
        running = false;
        guard = false;
        // Probe, notification, reconnect and periodic tasks are all dropped before the pools are
        // shut down, so no queued work sees the half-torn state.
        connectionCache.reset();
        mainHandler.removeCallbacks(notificationUpdater);
        getEngine().reset();
        reconnectBackoff.reset();
        reconnecting = false;
        getSystemService(NotificationManager.class).cancel(12);
        if (reconnectTask != null) {
            mainHandler.removeCallbacks(reconnectTask);
        }
        this.reconnectTask = null;
        stage = Texts.resolve("native.message008");
        trafficJson = "null";
        if (trafficTask != null) {
            trafficTask.cancel(true);
        }
        if (watchdogTask != null) {
            watchdogTask.cancel(true);
        }
        if (deferredRestartTask != null) {
            deferredRestartTask.cancel(true);
        }
        scheduledPool.shutdownNow();
        workerPool.shutdownNow();
        // A failure while closing the interface is kept as lastError instead of being thrown, so
        // the rest of the teardown still runs.
        try {
            ParcelFileDescriptor interfaceDescriptor = vpnInterface;
            if (interfaceDescriptor != null) {
                interfaceDescriptor.close();
            }
        } catch (Throwable throwable) {
            ScheduledExecutorService scheduler = SharedExecutors.scheduler;
            lastError = SharedExecutors.describeError(Texts.resolve("native.message053"), throwable, null);
        }
        vpnInterface = null;
        if (!keepWanted) {
            // The flag write is wrapped in a success or failure value. Only a failure is logged,
            // and it does not stop the shutdown.
            Object outcome;
            try {
                File directory = getFilesDir();
                File file = FileUtils.resolve(directory, "connection-wanted");
                new FlagFile(15, file).write(false);
                outcome = NoValue.INSTANCE;
            } catch (Throwable throwable) {
                outcome = new Failure(throwable);
            }
            Throwable failure = Results.exceptionOrNull(outcome);
            if (failure != null) {
                ErrorLog.log(this, failure);
            }
        }
        notifyStateChanged();
        if (!keepWanted) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // Runs after the state-change post that was queued just before it.
        mainHandler.postDelayed(new DelayedAction(4), 50L);
    }

    @Override
    public final void onRevoke() {
        // Called when the VPN permission is revoked. A full shutdown also clears the wanted flag,
        // so a sticky restart does not reconnect.
        shutdown(false);
        super.onRevoke();
    }

    @Override
    public final void onDestroy() {
        // A connection that was fully up and is now being destroyed gives the monitor a final
        // update with the third argument true, and any alert it returns is shown. Errors from this
        // step are reported and never block destruction.
        if (active && !starting && !stopped) {
            try {
                showConnectionAlert(getEngine().update(false, SystemClock.elapsedRealtime(), true));
            } catch (Exception throwable) {
                try {
                    reportError(this, throwable);
                } catch (Throwable ignored) {
                }
            }
        }
        // Repeats the shutdown teardown but leaves the wanted flag unchanged, and also unregisters
        // the network callback and the screen receiver.
        stopped = true;
        connectionCache.reset();
        mainHandler.removeCallbacks(notificationUpdater);
        if (reconnectTask != null) {
            mainHandler.removeCallbacks(reconnectTask);
        }
        this.reconnectTask = null;
        if (trafficTask != null) {
            trafficTask.cancel(true);
        }
        if (watchdogTask != null) {
            watchdogTask.cancel(true);
        }
        if (deferredRestartTask != null) {
            deferredRestartTask.cancel(true);
        }
        scheduledPool.shutdownNow();
        workerPool.shutdownNow();
        try {
            ParcelFileDescriptor interfaceDescriptor = vpnInterface;
            if (interfaceDescriptor != null) {
                interfaceDescriptor.close();
            }
        } catch (Exception ignored) {
        }
        NetworkWatcher callback = networkCallback;
        if (callback != null) {
            try {
                // IllegalArgumentException means the callback was never registered or was already
                // removed, so it is ignored.
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        ScreenReceiver receiver = screenReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        mainHandler.postDelayed(new DelayedAction(5), 50L);
        super.onDestroy();
    }

    public static void clearReconnectTask(DradaLinService service) {
        TimeoutTask task = service.reconnectTask;
        if (task != null) {
            service.mainHandler.removeCallbacks(task);
        }
        service.reconnectTask = null;
    }

    public static final void postRefresh(DradaLinService service) {
        // Posted, so the refresh runs on the main thread whichever thread calls this.
        service.mainHandler.post(new ServiceTask(service, 12));
    }

    public final void setStage(String value) {
        // Stage is written before notifying, so the posted state change reads the new value.
        this.stage = value;
        notifyStateChanged();
    }

    /**
     * Replaces any pending timeout instead of adding a second one. The task receives the same
     * delay, messenger and id that it was posted with.
     */
    public final void scheduleReconnect(long delayMs, Messenger messenger, int id) {
        if (reconnectTask != null) {
            mainHandler.removeCallbacks(reconnectTask);
        }
        TimeoutTask task = new TimeoutTask(this, delayMs, messenger, id);
        mainHandler.postDelayed(task, delayMs);
        this.reconnectTask = task;
    }

    public final void startNetworkMonitoring() {
        // Registers at most once per service; onDestroy is the only place that unregisters.
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        this.networkCallback = new NetworkWatcher(this);
        // Capability 12 is internet and 15 is not-VPN. Requiring both keeps this service's own
        // tunnel out of the callbacks.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(12).addCapability(15).build();
        NetworkWatcher callback = networkCallback;
        manager.registerNetworkCallback(request, callback);
        ServiceTask watchdog = new ServiceTask(this, 6);
        ScheduledExecutorService scheduler = this.scheduler;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Watchdog and traffic polling both start at once and repeat one second after each run
        // finishes, so a slow run never overlaps the next.
        watchdogTask = scheduler.scheduleWithFixedDelay(watchdog, 0L, 1L, timeUnit);
        ServiceTask traffic = new ServiceTask(this, 8);
        trafficTask = scheduledPool.scheduleWithFixedDelay(traffic, 0L, 1L, timeUnit);
    }

    public final Network findBestNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        List<ValuePair> networks = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null) continue;
            // Candidates need the same internet and not-VPN capabilities as the monitoring
            // request.
            if (capabilities.hasCapability(15) && capabilities.hasCapability(12)) {
                networks.add(new ValuePair(network, capabilities));
            }
        }
        // Scores DNS servers, validation, an unmetered link and Wi-Fi or Ethernet; the first highest score wins.
        ValuePair best = null;
        // Examples: a validated, unmetered Wi-Fi with DNS scores 8+4+2+1=15, and a validated
        // cellular network with DNS scores 8+4=12. Because the first candidate is always taken
        // through the null check, a network that scores 0 still wins when it is alone.
        int bestScore = 0;
        for (ValuePair candidate : networks) {
            Network network = (Network) candidate.first;
            NetworkCapabilities capabilities = (NetworkCapabilities) candidate.second;
            LinkProperties properties = manager.getLinkProperties(network);
            Collection dnsServers = properties != null ? properties.getDnsServers() : null;
            int score = (dnsServers != null && !dnsServers.isEmpty() ? 8 : 0)
                    + (capabilities.hasCapability(16) ? 4 : 0) + (capabilities.hasCapability(11) ? 2 : 0)
                    + (capabilities.hasTransport(1) || capabilities.hasTransport(3) ? 1 : 0);
            if (best == null || bestScore < score) {
                best = candidate;
                bestScore = score;
            }
        }
        // Returns null when no network has both capabilities.
        return best != null ? (Network) best.first : null;
    }

    public final void updateUnderlyingNetwork() {
        // Has no effect until the connection is active. The DNS servers are refreshed first
        // because the key below uses lastDnsServers.
        if (stopped || !active) {
            return;
        }
        Network best = findBestNetwork();
        updateDnsServers(best);
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        LinkProperties properties = best != null ? manager.getLinkProperties(best) : null;
        NetworkState state = networkState;
        Long networkHandle = best != null ? best.getNetworkHandle() : null;
        String dnsServers = lastDnsServers;
        if (dnsServers == null) {
            dnsServers = "";
        }
        String routes = "";
        if (properties != null) {
            List<LinkAddress> addresses = properties.getLinkAddresses();
            if (addresses != null) {
                ArrayList values = new ArrayList(CollectionSizes.estimate(addresses));
                for (LinkAddress address : addresses) {
                    values.add(address.toString());
                }
                // Link addresses are sorted before joining, so a reordered address list gives the
                // same key.
                routes = CollectionUtils.joinToString(CollectionUtils.sorted(values), ",", null, null, null, 62);
            }
        }
        // A changed network key after the first evaluation asks for an engine restart.
        boolean seen = state.seen;
        // Trace with the same handle and DNS: the first call gives INITIAL and increments
        // generation, and the next gives UNCHANGED. A DNS change then gives RESTART and sets
        // restartPending. Losing the network gives WAITING and increments generation only once,
        // and the network that follows counts as changed because waiting was set.
        state.seen = true;
        NetworkChange outcome;
        if (networkHandle != null && !StringUtils.isBlank(dnsServers)) {
            String key = networkHandle + "|" + dnsServers + "|" + routes;
            boolean changed = !Checks.areEqual(state.key, key) || state.waiting;
            if (changed) {
                state.generation++;
            }
            if (changed && seen) {
                state.restartPending = true;
            }
            state.key = key;
            state.waiting = false;
            if (!seen) {
                outcome = NetworkChange.INITIAL;
            } else if (changed) {
                outcome = NetworkChange.RESTART;
            } else {
                outcome = NetworkChange.UNCHANGED;
            }
        } else {
            if (!state.waiting) {
                state.generation++;
            }
            state.waiting = true;
            outcome = NetworkChange.WAITING;
        }
        // A key change first marks the engine unhealthy through handleDisconnect; the restart
        // itself is scheduled further down.
        if (outcome == NetworkChange.RESTART) {
            handleDisconnect();
        }
        waitingForNetwork = outcome == NetworkChange.WAITING;
        if (!Checks.areEqual(best, underlyingNetwork)) {
            underlyingNetwork = best;
            // An empty array tells the system that the VPN has no underlying network.
            setUnderlyingNetworks(best != null ? new Network[]{best} : new Network[0]);
        }
        // While waiting, any deferred restart is cancelled without interrupting it. The unhealthy
        // transition, backoff update and status message happen once per outage, because healthy is
        // already FALSE on later watchdog ticks.
        if (waitingForNetwork) {
            if (deferredRestartTask != null) {
                deferredRestartTask.cancel(false);
            }
            if (!Checks.areEqual(healthy, Boolean.FALSE)) {
                healthy = Boolean.FALSE;
                startEngine(false);
                notifyStateChanged();
                sendStatusMessage(this, Texts.resolve("native.message044"));
            }
            return;
        }
        NetworkState current = networkState;
        // A restart is scheduled only when no start, reconnect or earlier deferred restart is in
        // progress. Otherwise restartPending stays set and a later call retries.
        boolean ready = !starting && !reconnecting && (deferredRestartTask == null || deferredRestartTask.isDone());
        if (current.restartPending && !current.waiting && ready) {
            current.restartPending = false;
            // The 700 ms delay lets a burst of network callbacks settle before the engine
            // restarts.
            deferredRestartTask = scheduler.schedule(new ServiceTask(this, 5), 700L, TimeUnit.MILLISECONDS);
        }
    }

    public final void updateDnsServers(Network network) {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        LinkProperties properties = network != null ? manager.getLinkProperties(network) : null;
        List<InetAddress> servers = properties != null ? properties.getDnsServers() : null;
        // Servers are filtered and normalized before joining. The engine is updated only when the
        // joined list differs from the last one sent.
        Iterable filtered = CollectionUtils.filtered(servers != null ? servers : EmptyLists.EMPTY, new AddressRule(3));
        ArrayList normalized = new ArrayList();
        for (Object server : filtered) {
            InetAddress address = (InetAddress) server;
            String host = address.getHostAddress();
            String normalizedHost = host != null ? StringUtils.cleanAddress(host) : null;
            if (normalizedHost != null) {
                normalized.add(normalizedHost);
            }
        }
        String joined = CollectionUtils.joinToString(normalized, ",", null, null, new Transform(4), 30);
        if (!joined.equals(lastDnsServers)) {
            Mobile.setDnsServers(joined);
            lastDnsServers = joined;
        }
    }

    public final Notification buildNotification(String statusName) {
        // Stored so that other callers can rebuild the notification with the same text.
        this.lastStatusText = statusName;
        // Distinct request codes keep the open and stop PendingIntents from replacing each other,
        // and FLAG_IMMUTABLE is required for them on API 31+.
        PendingIntent openIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 2, new Intent(this, DradaLinService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ConnectionStatus status = computeStatus();
        ConcurrentHashMap strings = Texts.cache;
        String statusLabel = Texts.localize(this, Texts.resolve(status.labelKey()));
        // Tracking the status gives the time when the current status began, and the title shows
        // the duration since then.
        StatusSnapshot state = statusTracker.track(status, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        JSONObject source = config;
        int number = source != null ? source.optInt("connectionNumber") : 0;
        JSONObject source2 = config;
        String name = source2 != null ? source2.optString("connectionName") : null;
        // Control characters and whitespace runs become single spaces, then the name is trimmed.
        Pattern pattern = Pattern.compile("[\\p{Cc}\\p{Cf}]");
        String pass1 = pattern.matcher(name != null ? name : "").replaceAll(" ");
        Pattern pattern2 = Pattern.compile("\\s+");
        String pass2 = pattern2.matcher(pass1).replaceAll(" ");
        int index;
        int start = 0;
        int end = pass2.length() - 1;
        boolean matched = false;
        // Manual trim from both ends. For "  ab " start moves to 2 and end to 3, giving "ab"; an
        // all-blank string moves start past end and gives an empty name.
        while (start <= end) {
            index = matched ? end : start;
            boolean blank = Character.isWhitespace(pass2.charAt(index)) || Character.isSpaceChar(pass2.charAt(index));
            if (!matched) {
                if (!blank) {
                    matched = true;
                } else {
                    start++;
                }
            } else if (!blank) {
                break;
            } else {
                end--;
            }
        }
        String trimmed = pass2.subSequence(start, end + 1).toString();
        int[] points = trimmed.codePoints().toArray();
        // Cuts by code points, so a surrogate pair is never split. A 250-code-point name keeps 200
        // in the expanded text and 60 in the collapsed text, each followed by an ellipsis.
        String longName = points.length <= 200 ? trimmed : new String(points, 0, 200).concat("…");
        String shortName = points.length <= 60 ? trimmed : new String(points, 0, 60).concat("…");
        // The number prefix is built from "#", the number and " · ", and only for numbers from 1
        // to 999 999.
        String prefix = (1 <= number && number < 1_000_000) ? TextJoin.surroundInt("#", " · ", number) : "";
        NotificationTexts texts = trimmed.length() == 0
                ? new NotificationTexts(prefix.concat(""), prefix.concat(""))
                : new NotificationTexts(prefix.concat(shortName), prefix.concat(longName));
        Notification.Builder builder = NotificationFactory.INSTANCE.builder(this, "vpn");
        builder = builder.setColor(status.color());
        // Example: 3 725 s since the status began is shown as 01:02:05. The system timestamp is
        // turned off because the title already carries the duration.
        long timeSec = Math.max(0L, SystemClock.elapsedRealtime() - state.since) / 1000L;
        String duration = String.format(Locale.ROOT, "%02d:%02d:%02d", timeSec / 3600L, timeSec / 60L % 60L, timeSec % 60L);
        builder = builder.setContentTitle(state.status.symbol() + " " + statusLabel + " · " + duration)
                .setWhen(0L);
        // A blank text is passed as null so that no empty line is shown.
        builder = builder.setContentText(StringUtils.isBlank(texts.text) ? null : texts.text);
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        String bigText = texts.bigText;
        builder = builder.setStyle(style.bigText(StringUtils.isBlank(bigText) ? null : bigText))
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        return builder.addAction(new Notification.Action.Builder(null, Texts.localize(this, Texts.resolve("native.message027")), stopIntent).build())
                .build();
    }

    /**
     * Checks run in precedence order. Stopped wins, then any error, failed health, wait or
     * reconnect gives PROBLEM. An active connection whose engine is neither running nor starting
     * is also PROBLEM. CONNECTED needs a running engine with healthy TRUE, so an engine with
     * healthy still null reads as DISCONNECTED.
     */
    public final ConnectionStatus computeStatus() {
        boolean wanted = active;
        boolean engine = running;
        Boolean engineHealthy = healthy;
        boolean starting = this.starting;
        boolean reconnecting = this.reconnecting;
        boolean waiting = waitingForNetwork;
        boolean done = stopped;
        boolean error = lastError != null;
        if (done) {
            return ConnectionStatus.DISCONNECTED;
        }
        if (error || Checks.areEqual(engineHealthy, Boolean.FALSE) || waiting || reconnecting) {
            return ConnectionStatus.PROBLEM;
        }
        if (wanted && !engine && !starting) {
            return ConnectionStatus.PROBLEM;
        }
        if (wanted && engine && Checks.areEqual(engineHealthy, Boolean.TRUE) && !starting) {
            return ConnectionStatus.CONNECTED;
        }
        return ConnectionStatus.DISCONNECTED;
    }

    /**
     * Moves the backoff to its next attempt when auto reconnect applies, and resets it otherwise.
     * It then asks the monitor for an alert, and any alert is shown on the main thread. Errors are
     * reported and do not propagate.
     */
    public final void startEngine(boolean restartNetwork) {
        if (!stopped && isAutoReconnectEnabled()) {
            reconnectBackoff.scheduleNext(restartNetwork, SystemClock.elapsedRealtime(), getReconnectDelaySeconds(), true);
        } else {
            reconnectBackoff.reset();
        }
        try {
            if (stopped || !Alerts.isEnabled(this)) {
                getEngine().reset();
                return;
            }
            ConnectionAlert alert = getEngine().update(restartNetwork, SystemClock.elapsedRealtime(), false);
            if (alert != null) {
                mainHandler.post(new PostedAction(23, this, alert));
            }
        } catch (Exception throwable) {
            try {
                reportError(this, throwable);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void showConnectionAlert(ConnectionAlert alert) {
        // The restored alert is passed a timeout of 30 000 ms and the other alert 0. Both use
        // notification id 12, the id that shutdown cancels.
        if (alert == null || stopped || !Alerts.isEnabled(this)) {
            return;
        }
        boolean restored = alert == ConnectionAlert.RESTORED;
        String stage = restored ? "native.message001" : "native.message002";
        String text = restored ? "native.message003" : "native.message004";
        if (Alerts.show(this, Texts.resolve(stage), Texts.resolve(text), 12, restored ? 30_000L : 0L)) {
            // The time of the last shown alert is stored with elapsedRealtime and written
            // synchronously with commit.
            getSharedPreferences("connection_alert_history", MODE_PRIVATE).edit().putLong("last", SystemClock.elapsedRealtime()).commit();
        }
    }

    /**
     * Each launch increments engineGeneration and clears the probe cache, so probes from an
     * earlier engine are not reused. The traffic figures are reset until the new engine reports.
     */
    public final void launchMobileEngine() throws IOException, JSONException {
        connectionCache.reset();
        engineGeneration++;
        trafficJson = "null";
        trafficPending = true;
        JSONObject source = config;
        if (source == null) {
            Object error = Texts.resolve("native.message040");
            throw new IllegalStateException(error.toString());
        }
        // The platform is set before start so that callbacks from the engine reach this service;
        // an engine that is already running is stopped first.
        Mobile.setPlatform(this);
        if (running) {
            Mobile.stop();
        }
        running = false;
        healthy = null;
        ParcelFileDescriptor interfaceDescriptor = vpnInterface;
        // Precondition: vpnInterface is set, or this throws. The descriptor is duplicated and
        // detached, so the engine receives its own fd, and closing vpnInterface later leaves the
        // engine's copy open. A start that fails closes the duplicate.
        int tunFd = ParcelFileDescriptor.dup(interfaceDescriptor.getFileDescriptor()).detachFd();
        // The engine config key is required, and getString throws when it is missing. The second
        // config is optional, and the engine cache goes in an "engine" folder under the files
        // directory.
        try {
            String config = source.getString("mihomo");
            String xrayConfig = source.optString("xray");
            File directory = getFilesDir();
            File cacheDir = FileUtils.resolve(directory, "engine");
            String cachePath = cacheDir.getAbsolutePath();
            Mobile.start(config, xrayConfig, cachePath, tunFd);
        } catch (Exception e) {
            ParcelFileDescriptor.adoptFd(tunFd).close();
            throw e;
        }
        running = true;
        ReconnectBackoff backoff = reconnectBackoff;
        // Backoff state is written under its own monitor because the scheduler and main threads
        // also reach it.
        synchronized (backoff) {
            backoff.engineStarted = true;
        }
        NetworkState state = this.networkState;
        // The new engine already runs on the current network, so a pending network restart is
        // dropped unless the service is still waiting for one.
        if (!state.waiting) {
            state.restartPending = false;
        }
    }

    public final void handleDisconnect() {
        // The probe cache is cleared even when the rest is skipped, so the next probe starts
        // fresh.
        connectionCache.reset();
        if (stopped || !active || starting) {
            return;
        }
        // A disconnect during a restart whose engine is already running ends that restart and arms
        // the next backoff attempt.
        if (reconnecting && running) {
            reconnecting = false;
            if (isAutoReconnectEnabled()) {
                reconnectBackoff.schedule(false, SystemClock.elapsedRealtime(), getReconnectDelaySeconds());
            } else {
                reconnectBackoff.reset();
            }
        }
        healthy = Boolean.FALSE;
        notifyStateChanged();
        sendStatusMessage(this, Texts.resolve("native.message044"));
    }

    public final void startWithConfig(String stageText, boolean force) {
        // Returns unless the connection is active and idle with a usable network and the backoff
        // is due; force skips only the backoff check.
        if (stopped || !active || starting || reconnecting || waitingForNetwork || !(force || reconnectBackoff.isDue())) {
            return;
        }
        reconnecting = true;
        try {
            setStage(stageText);
            sendStatusMessage(this, Texts.resolve("native.message046"));
            // The posted task opens the restart and the finally block posts its closing task on
            // every path, including the early return after a stop.
            mainHandler.post(new ServiceTask(this, 10));
            Network network = findBestNetwork();
            updateDnsServers(network);
            launchMobileEngine();
            if (stopped) {
                return;
            }
            // Defaults mask 6 means no reply messenger and request id 0, with notification left
            // on.
            probeHealth(this, null, 0, 6);
        } catch (Throwable throwable) {
            ScheduledExecutorService scheduler = SharedExecutors.scheduler;
            // A failed restart records the error and ends reconnecting. It then arms the next
            // backoff attempt, or resets the backoff when stopped or when auto reconnect is off.
            lastError = SharedExecutors.describeError(stageText, throwable, config);
            reconnecting = false;
            if (stopped || !isAutoReconnectEnabled()) {
                reconnectBackoff.reset();
            } else {
                reconnectBackoff.schedule(false, SystemClock.elapsedRealtime(), getReconnectDelaySeconds());
            }
            setStage(Texts.resolve("native.message049"));
        } finally {
            mainHandler.post(new ServiceTask(this, 11));
        }
    }

    public static void probeHealth(DradaLinService service, Messenger messenger, int requestId, int defaults) {
        try {
            // Set bits in defaults mark arguments that take their default value.
            boolean notify = (defaults & 1) == 0;
            // Example: defaults 6 gives notify=true, replyTo=null and requestId 0. Defaults 0
            // keeps every passed argument.
            Messenger replyTo = (defaults & 2) != 0 ? null : messenger;
            if ((defaults & 4) != 0) {
                requestId = 0;
            }
            // Base result that every reply starts from; the probe task or the reply fills in the
            // outcome.
            JSONObject result = new JSONObject().put("healthCheck", true).put("ok", false)
                    .put("reason", "probe_cancelled");
            // A probe is started only for a running engine with a usable network. Otherwise a
            // caller with a messenger gets the cancelled result at once.
            if (!service.stopped && service.running && !service.waitingForNetwork) {
                ProbeCache cache = service.connectionCache;
                int generation = service.engineGeneration;
                int networkGeneration = service.networkState.generation;
                ProbeHandle handle;
                // Reuses the pending probe for the same engine and network generation.
                synchronized (cache) {
                    HealthProbe current = (HealthProbe) cache.current;
                    if (current != null && current.engineGeneration == generation
                            && current.networkGeneration == networkGeneration) {
                        // A second call for the same generations gets the same probe with
                        // fresh=false. It only attaches its reply, and a single probe task runs.
                        handle = new ProbeHandle(current, false);
                    } else {
                        cache.reset();
                        HealthProbe created = new HealthProbe(generation, networkGeneration);
                        cache.current = created;
                        handle = new ProbeHandle(created, true);
                    }
                }
                if (replyTo != null) {
                    CompletableFuture future = (CompletableFuture) handle.probe.result;
                    // Each caller that passes a messenger gets its own reply when the shared probe
                    // result completes.
                    future.whenComplete(new CompletionAdapter(new ProbeReply(service, replyTo, requestId, result)));
                }
                if (handle.fresh) {
                    service.scheduledPool.execute(new HealthProbeTask(service, handle, result, notify));
                }
            } else if (replyTo != null) {
                postReply(service, replyTo, requestId, result, null, 8);
            }
        } catch (Throwable throwable) {
            // Checked exceptions from the JSON calls propagate without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    public static void postReply(DradaLinService service, Messenger messenger, int requestId, JSONObject result, String error, int defaults) {
        // Bit 4 drops the payload and bit 8 drops the error, so defaults 8 sends the result
        // without an error message.
        JSONObject payload = (defaults & 4) != 0 ? null : result;
        String message = (defaults & 8) != 0 ? null : error;
        service.mainHandler.post(new ReplyTask(messenger, requestId, service, payload, message));
    }

    /**
     * Reads each element with getString, which can throw JSONException. A missing key or a value
     * that is not an array gives the empty list.
     */
    public static final List readStringList(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        ArrayList list;
        if (array != null) {
            IntRange range = Ranges.until(0, array.length());
            list = new ArrayList<>(CollectionSizes.estimate(range));
            Iterator iterator = range.iterator();
            while (true) {
                IntRangeIterator cursor = (IntRangeIterator) iterator;
                if (!cursor.hasMore) {
                    break;
                }
                list.add(array.getString(cursor.nextInt()));
            }
        } else {
            list = null;
        }
        if (list == null) {
            return EmptyLists.EMPTY;
        }
        return list;
    }

    /**
     * Only posts a task, so it can be called from any thread.
     */
    public final void notifyStateChanged() {
        ServiceTask task = new ServiceTask(this, 13);
        mainHandler.post(task);
    }

    public final void updateNotification(final String statusText) {
        // Any pending tick is removed first, so repeated calls never run two second-by-second
        // loops.
        mainHandler.removeCallbacks(notificationUpdater);
        if (stopped || (!active && !starting)) {
            return;
        }
        try {
            NotificationManager notifications = getSystemService(NotificationManager.class);
            if (notifications.areNotificationsEnabled()) {
                // Uses id 11, the foreground notification's id, so the ongoing notification is
                // replaced in place.
                notifications.notify(11, buildNotification(statusText));
            }
            if (getSystemService(PowerManager.class).isInteractive()) {
                StatusSnapshot state = statusTracker.track(computeStatus(), System.currentTimeMillis(), SystemClock.elapsedRealtime());
                // The delay lines the next refresh up with the next whole second of the displayed
                // duration. Example: 2 350 ms since the status began gives 1000 − 350 = 650 ms.
                // Ticks stop while the screen is not interactive.
                mainHandler.postDelayed(notificationUpdater, 1000L - Math.max(0L, SystemClock.elapsedRealtime() - state.since) % 1000L);
            }
        } catch (Exception throwable) {
            ErrorLog.log(this, throwable);
        }
    }

    @Override
    public final boolean protectSocket(long fd) {
        // Refuses every socket once stopped, and accepts sockets without protecting them while not
        // active. When active, VpnService.protect routes the socket outside the tunnel.
        return !stopped && (!active || protect((int) fd));
    }

    @Override
    public final String packageName(long protocol, String sourceAddress, long sourcePort, String targetAddress, long targetPort) {
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            // Looks up the app that owns the connection by its protocol and both endpoints.
            int uid = manager.getConnectionOwnerUid((int) protocol, new InetSocketAddress(sourceAddress, (int) sourcePort), new InetSocketAddress(targetAddress, (int) targetPort));
            String[] packages = getPackageManager().getPackagesForUid(uid);
            if (packages == null) {
                packages = new String[0];
            }
            JSONObject source = config;
            JSONArray applications = source != null ? source.optJSONArray("applications") : null;
            JSONObject source2 = config;
            Set selected;
            // Only the "onlySelected" application mode builds a selection. Otherwise the set stays
            // empty and the first package for the uid is used.
            if (Checks.areEqual(source2 != null ? source2.optString("applicationMode") : null, "onlySelected") && applications != null) {
                IntRange range = Ranges.until(0, applications.length());
                ArrayList values = new ArrayList<>(CollectionSizes.estimate(range));
                Iterator iterator = range.iterator();
                while (((IntRangeIterator) iterator).hasMore) {
                    values.add(applications.getString(((IntRangeIterator) iterator).nextInt()));
                }
                selected = CollectionUtils.toSet(values);
            } else {
                selected = EmptySets.EMPTY;
            }
            String found = null;
            // A uid can map to several packages, and a selected package wins. Example: packages
            // [a, b] with {b} selected returns b.
            for (String value : packages) {
                if (selected.contains(value)) {
                    found = value;
                    break;
                }
            }
            if (found == null) {
                String first = packages.length != 0 ? packages[0] : null;
                return first != null ? first : "";
            }
            return found;
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static void sendStatusMessage(DradaLinService service, String message) {
        service.mainHandler.post(new StatusBroadcast(service, false, message, 0));
    }

    public final ConnectionMonitor getEngine() {
        return (ConnectionMonitor) engineLazy.getValue();
    }

    public final int getReconnectDelaySeconds() {
        JSONObject source = config;
        // Defaults to 10 and is clamped to 5–60: 3 becomes 5, and 120 becomes 60.
        return Ranges.coerceIn(source != null ? source.optInt("reconnectDelaySeconds", 10) : 10, 5, 60);
    }

    public final boolean isAutoReconnectEnabled() {
        JSONObject source = config;
        // Suppression wins over the config; without a config auto reconnect is on.
        return !reconnectSuppressed && (source == null || source.optBoolean("autoReconnect", true));
    }

    public static final void reportError(final DradaLinService service, Exception throwable) {
        // Errors are ignored after a stop so that a teardown does not show a failure.
        if (service.stopped) {
            return;
        }
        ScheduledExecutorService scheduler = SharedExecutors.scheduler;
        service.lastError = SharedExecutors.describeError(Texts.resolve("native.message042"), throwable, service.config);
        service.healthy = Boolean.FALSE;
        service.notifyStateChanged();
        sendStatusMessage(service, Texts.resolve("native.message045"));
    }

    public final JSONObject getStatusJson() {
        try {
            // Null values such as error, healthy or a missing localProxy remove the key, because
            // org.json put drops a key whose value is null.
            JSONObject status = new JSONObject()
                    .put("active", active)
                    .put("running", running)
                    .put("starting", starting)
                    .put("wanted", WantedState.isWanted(this))
                    .put("guard", guard)
                    .put("stage", stage)
                    .put("error", lastError)
                    .put("pid", android.os.Process.myPid())
                    .put("reconnecting", reconnecting)
                    .put("engineGeneration", engineGeneration)
                    .put("networkGeneration", networkState.generation)
                    .put("autoReconnect", isAutoReconnectEnabled())
                    .put("lockdown", isLockdownEnabled())
                    .put("healthy", healthy)
                    .put("waitingForNetwork", waitingForNetwork);
            Number nextAttempt;
            Long retryInSeconds;
            if (isAutoReconnectEnabled() && (nextAttempt = reconnectBackoff.nextAttemptAt) != null) {
                long remaining = nextAttempt.longValue() - SystemClock.elapsedRealtime();
                // Rounds the time left up to whole seconds. 1 500 ms gives 2, and an overdue
                // attempt gives 0.
                retryInSeconds = (Math.max(0L, remaining) + 999L) / 1000L;
            } else {
                retryInSeconds = null;
            }
            JSONObject source = config;
            return status.put("retryInSeconds", retryInSeconds)
                    .put("localProxy", source != null ? source.optString("localProxy") : null)
                    .put("traffic", new JSONObject(TextJoin.surround("{\"value\":", trafficJson, "}")).opt("value"));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erasure makes this cast unchecked, so the original throwable propagates
        // unchanged; callers write throw only to satisfy flow analysis.
        throw (T) thrown;
    }
}
