/*
 * Robolectric tests of the service's commands through Harness, which binds it as a client app
 * would. A start is checked on the tunnel ShadowVpnBuilder recorded, the saved payload, the wanted
 * marker, the network callback and the engine's arguments in Mobile. Failures, stops, timeouts and
 * resumes are driven by closing the local proxy server, clearing networks or advancing the main
 * looper's clock. Each case opens its own Harness in try-with-resources, so the service is
 * destroyed and the proxy socket closed between cases.
 */
package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobile.Mobile;
import shadows.ShadowVpnBuilder;
import unnamed.Background;
import unnamed.ConnectionWanted;
import unnamed.Messages;
import unnamed.SavedConnection;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Registers a fake installed package with the given uid so the bypass and app lists can
     * resolve it.
     */
    static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startBuildsTunnelSavesAndLaunchesEngine() throws Exception {
        install("org.example.bank", 10050);
        try (Harness harness = new Harness()) {
            // not.installed is listed to check that a missing package is left out of the
            // disallowed list rather than failing the start.
            JSONObject payload = harness.payload().put("bypassApplications", new JSONArray().put("org.example.bank").put("not.installed"));
            JSONObject status = harness.call("start", payload);
            assertTrue(status.getBoolean("active"));
            assertTrue(status.getBoolean("running"));
            assertEquals(Messages.text("native.message036"), status.getString("stage"));
            ShadowVpnBuilder builder = ShadowVpnBuilder.last;
            // An IPv4 /30 and an address inside the IPv6 /126 that RoutePlanner adds back after
            // its cuts.
            assertEquals(Arrays.asList("198.18.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), builder.addresses);
            assertEquals(Arrays.asList("198.18.0.2"), builder.dnsServers);
            // The app's own package is disallowed along with the installed bypass app; the missing
            // one is skipped.
            assertEquals(Arrays.asList("com.garlalin", "org.example.bank"), builder.disallowed);
            assertTrue(builder.routes.contains("1.0.0.0/8"));
            assertEquals(payload.toString(), SavedConnection.load(harness.context));
            assertTrue(ConnectionWanted.isSet(harness.context));
            ConnectivityManager connectivity = harness.context.getSystemService(ConnectivityManager.class);
            assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(harness.service.networkCallback));
            // Comparing toString of both parsed objects checks the engine got the mihomo config's
            // content.
            assertEquals(new JSONObject(payload.getString("mihomo")).toString(), Mobile.running().toString());
            // The engine gets a descriptor of its own, not the service's tunFd number.
            assertTrue(Mobile.tunFd() > 0 && Mobile.tunFd() != harness.service.tunFd.getFd());
            assertTrue(Mobile.dir().endsWith("/engine"));
            // Id 11 is where these tests find the service notification, whose first action is
            // stop.
            assertNotNull(shadowOf(harness.context.getSystemService(NotificationManager.class)).getNotification(11));
        }
    }

    @Test
    public void startWithoutNetworkWaitsWithRetryPlanned() throws Exception {
        try (Harness harness = new Harness()) {
            // With no network at all the start does not fail: it waits, with the first retry
            // planned 1 s out.
            shadowOf(harness.context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
            JSONObject status = harness.call("start", harness.payload());
            assertEquals(Messages.text("native.message048"), status.getString("stage"));
            assertTrue(status.getBoolean("active"));
            assertFalse(status.getBoolean("running"));
            assertTrue(status.getBoolean("waitingForNetwork"));
            assertEquals(1, status.getInt("retryInSeconds"));
            // A null Mobile.running() means the engine was never launched.
            assertNull(Mobile.running());
        }
    }

    /** Starts a payload whose engine config is not JSON; returns the harness with its error reply checked. */
    private static Harness failedStart(JSONObject options) throws Exception {
        Harness harness = new Harness();
        // An engine config that is not JSON makes the start fail and reach its error handling.
        JSONObject payload = harness.payload(options.put("mihomo", "not json"));
        String error = harness.error("start", payload);
        // Only the head of the error is fixed; the rest carries the parser's own text.
        assertTrue(error, error.startsWith(Messages.text("native.message034") + ". " + Messages.text("native.message026")
                + Messages.text("native.message015")));
        // The reply can come before the start's thread finishes, so the case waits for starting to
        // drop and then runs the work it posted to the main looper.
        harness.waitFor(() -> !harness.service.starting);
        shadowOf(Looper.getMainLooper()).idle();
        return harness;
    }

    @Test
    public void failedStartRetriesStopsOrBlocksAsTheCatchDecides() throws Exception {
        // Defaults, with autoReconnect and killSwitch on, keep the service active with a retry 1 s
        // out.
        try (Harness harness = failedStart(new JSONObject())) {
            assertTrue(harness.service.active);
            assertEquals(Messages.text("native.message044"), harness.service.lastStatus);
            assertEquals(1, harness.call("status", null).getInt("retryInSeconds"));
        }
        // With neither reconnect nor kill switch, the failure stops the service.
        try (Harness harness = failedStart(new JSONObject().put("autoReconnect", false).put("killSwitch", false))) {
            assertTrue(harness.service.stopped);
            assertFalse(harness.service.active);
        }
        // The kill switch alone keeps the service active but plans no retry.
        try (Harness harness = failedStart(new JSONObject().put("autoReconnect", false))) {
            assertFalse(harness.service.stopped);
            assertTrue(harness.service.active);
            assertEquals(Messages.text("native.message039"), harness.service.lastStatus);
        }
        // onlySelected with no installed app in its list is refused with its own error.
        try (Harness harness = new Harness()) {
            JSONObject payload = harness.payload().put("applicationMode", "onlySelected")
                    .put("applications", new JSONArray().put("not.installed"));
            assertTrue(harness.error("start", payload).endsWith(Messages.text("native.castNoApps")));
        }
    }

    @Test
    public void stopByCommandActionOrRevokeClearsEverything() throws Exception {
        // way 0 is the stop command, 1 the notification's stop action, 2 a revoke by the system;
        // all three must end in the same state.
        for (int way = 0; way < 3; way++) {
            try (Harness harness = new Harness()) {
                harness.call("start", harness.payload());
                DradaLinService service = harness.service;
                ParcelFileDescriptor tunnel = service.tunFd;
                if (way == 0) {
                    assertFalse(harness.call("stop", null).getBoolean("active"));
                } else if (way == 1) {
                    Notification notification = shadowOf(harness.context.getSystemService(NotificationManager.class)).getNotification(11);
                    Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
                    assertEquals(Messages.text("native.message027"), notification.actions[0].title.toString());
                    // The stop action's onStartCommand returns 2, START_NOT_STICKY.
                    assertEquals(2, service.onStartCommand(stop, 0, 2));
                } else {
                    service.onRevoke();
                }
                assertTrue(service.stopped);
                assertFalse(service.active || service.running || service.starting);
                assertNull(service.tunFd);
                // The closed descriptor is checked through the reference saved before stop, since
                // tunFd is already null.
                assertFalse(tunnel.getFileDescriptor().valid());
                assertFalse(ConnectionWanted.isSet(harness.context));
                assertTrue(shadowOf(service).isForegroundStopped());
                assertTrue(shadowOf(service).isStoppedBySelf());
                // The engine is still running right after stop and gone once the main looper has
                // run 50 ms further, so its shutdown is posted there.
                assertNotNull(Mobile.running());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                assertNull(Mobile.running());
            }
        }
    }

    /** Has stop run on the main thread while the service establishes its next tunnel. */
    private static void stopDuringEstablish(DradaLinService service) {
        // The hook runs on the thread that is establishing the tunnel, while stop runs on the main
        // looper.
        ShadowVpnBuilder.beforeEstablish = () -> {
            CountDownLatch stopped = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                service.stop(false);
                stopped.countDown();
            });
            // stop interrupts a reconnect's thread, as it cancels the poll; establish goes on.
            boolean interrupted = false;
            // The wait repeats through interrupts so establish goes on only after stop has
            // finished; the interrupt flag is then set again so the thread still sees it.
            while (stopped.getCount() > 0) {
                try {
                    stopped.await();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        };
    }

    @Test
    public void stopWhileStartOrReconnectEstablishesClosesTheNewTunnel() throws Exception {
        try (Harness harness = new Harness()) {
            stopDuringEstablish(harness.service);
            // The start's own establish is overtaken by stop, so the start replies an error and
            // the tunnel it just built must be closed.
            assertNotNull(harness.error("start", harness.payload()));
            assertFalse(harness.service.active);
            assertNull(harness.service.tunFd);
            assertFalse(ShadowVpnBuilder.last.established.getFileDescriptor().valid());
        }
        try (Harness harness = new Harness()) {
            harness.call("start", harness.payload());
            // Closing the proxy makes the health check fail, which plans a reconnect 1 s later;
            // advancing the clock by 1 s runs it and reaches the hook during its establish.
            harness.proxyServer.close();
            harness.call("healthCheck", null);
            stopDuringEstablish(harness.service);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            harness.waitFor(() -> Messages.text("native.message049").equals(harness.service.stage));
            assertNull(harness.service.tunFd);
            assertFalse(ShadowVpnBuilder.last.established.getFileDescriptor().valid());
        }
    }

    @Test
    public void startAgainAfterStopOnTheSameBindingProbesTicksAndPolls() throws Exception {
        try (Harness harness = new Harness()) {
            // Start, stop and start again on one binding check that the stop leaves nothing behind
            // that blocks the second start's probe, traffic tick and poll.
            harness.call("start", harness.payload());
            harness.call("stop", null);
            harness.call("start", harness.payload());
            assertTrue(harness.call("healthCheck", null).getBoolean("ok"));
            assertEquals("[\"youtube\"]", harness.call("resources", harness.payload()).getJSONArray("geosite").toString());
            harness.waitFor(() -> !harness.service.trafficStale);
            assertTrue(harness.call("status", null).getJSONObject("traffic").has("rx"));
            harness.proxyServer.close();
            assertFalse(harness.call("healthCheck", null).getBoolean("ok"));
            harness.reopenProxyServer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Generation 3 traces as first start 1, second start 2, and the reconnect after the
            // failed check 3, healthy again once the proxy was reopened.
            harness.waitFor(() -> harness.service.engineGeneration == 3 && Boolean.TRUE.equals(harness.service.healthy));
        }
    }

    @Test
    public void statusShowsTrafficOnceTheTickHasRun() throws Exception {
        try (Harness harness = new Harness()) {
            // Before any start no traffic tick has run, so traffic is null.
            assertTrue(harness.call("status", null).isNull("traffic"));
            harness.call("start", harness.payload());
            harness.waitFor(() -> !harness.service.trafficStale);
            JSONObject traffic = harness.call("status", null).getJSONObject("traffic");
            assertTrue(traffic.has("rx") && traffic.has("tx"));
        }
    }

    @Test
    public void busyUnknownAndMalformedRequestsGetErrors() throws Exception {
        try (Harness harness = new Harness()) {
            harness.call("start", harness.payload());
            // A second start while one runs, a test while running, and an unknown command each get
            // their own fixed error text.
            assertEquals(Messages.text("native.message021"), harness.error("start", harness.payload()));
            assertEquals(Messages.text("native.message023"), harness.error("test", harness.payload()));
            assertEquals(Messages.text("native.message024"), harness.error("reboot", null));
            // An unparseable payload's error is a fixed head followed by the parser's detail,
            // hence the length check.
            String malformed = harness.error("start", "{not json");
            assertTrue(malformed, malformed.startsWith(Messages.text("native.message025") + Messages.text("native.message015")));
            assertTrue(malformed.length() > (Messages.text("native.message025") + Messages.text("native.message015")).length());
        }
    }

    @Test
    public void startStillStartingAfter20sGetsErrorAndCanStartAgain() throws Exception {
        try (Harness harness = new Harness()) {
            CountDownLatch release = new CountDownLatch(1);
            // The start stays starting behind this task until release, so the 20 s StartTimeout
            // fires first.
            Background.EXECUTOR.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
            int first = harness.send("start", harness.payload());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            String error = harness.await(first).getString("error");
            assertTrue(error, error.startsWith(Messages.text("native.message031") + Messages.text("native.message015")));
            assertTrue(harness.service.retryable);
            // The second start is accepted only because the timeout set retryable, and taking it
            // clears retryable again.
            int second = harness.send("start", harness.payload());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(harness.service.starting && !harness.service.retryable);
            release.countDown();
            android.os.Bundle reply = harness.await(second);
            // A reply holds result on success; the error text is shown if it failed.
            assertTrue(String.valueOf(reply.getString("error")), reply.containsKey("result"));
            harness.waitFor(() -> harness.service.running);
        }
    }

    @Test
    public void resumeStartsTheSavedConnectionOnlyWhileWanted() throws Exception {
        try (Harness harness = new Harness()) {
            assertFalse(harness.service.stopped);
            // A prepare intent returns 1, START_STICKY, and starts no connection.
            assertEquals(1, harness.service.onStartCommand(new Intent("prepare"), 0, 2));
            assertFalse(harness.service.starting);
        }
        // The marker file that makes a resume wanted.
        File wanted = new File(RuntimeEnvironment.getApplication().getFilesDir(), "connection-wanted");
        // A plain Intent is a resume: without the marker the service just stops.
        try (Harness harness = new Harness(new Intent())) {
            assertTrue(harness.service.stopped);
        }
        // The marker alone is not enough: with no saved connection the resume stops too.
        assertTrue(wanted.createNewFile());
        try (Harness harness = new Harness(new Intent())) {
            assertTrue(harness.service.stopped);
        }
        // This createNewFile succeeds only because the failed resume removed the marker.
        assertTrue(wanted.createNewFile());
        // A second Harness only supplies a payload with a listening proxy port; it stays open
        // until the end so that port keeps listening.
        Harness saving = new Harness();
        SavedConnection.save(saving.context, saving.payload().toString());
        try (Harness harness = new Harness(new Intent())) {
            harness.waitFor(() -> harness.service.running);
            assertTrue(harness.service.active);
            // A resume has no client, so no reply is sent.
            assertTrue(harness.replies.isEmpty());
            // Another plain intent while running also returns START_STICKY.
            assertEquals(1, harness.service.onStartCommand(new Intent(), 0, 2));
        }
        saving.close();
    }
}
