/*
 * These tests drive the VPN service end to end through Harness and check its health checks,
 * reconnect planning, network-change handling, screen and idle broadcasts, and connection alerts.
 * Robolectric holds the main looper paused, so the service's posted and timed work runs only when
 * a test idles it or advances its clock. That lets each test control time exactly. Tests that need
 * a probe to stay pending block the service's probe pool with a latch, then release it so its
 * threads can finish before the harness closes.
 */
package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.PowerManager;

import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobile.Mobile;
import unnamed.ConnectionState;
import unnamed.Messages;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    /** A bound, started and healthy connection. */
    private static Harness connected(JSONObject options) throws Exception {
        // Waits until the service reports healthy, then drains the main looper so that posted
        // follow-up work, such as the ongoing notification update, has run before the caller
        // asserts anything.
        Harness harness = new Harness();
        harness.call("start", harness.payload(options));
        harness.waitFor(() -> Boolean.TRUE.equals(harness.service.healthy));
        shadowOf(Looper.getMainLooper()).idle();
        return harness;
    }

    /** Occupies both threads of the service's probe pool until the latch opens. */
    private static CountDownLatch holdProbePool(DradaLinService service) {
        // One blocking task per pool thread, so any probe submitted afterwards queues behind them.
        // The caller must count the latch down, or both pool threads stay parked.
        CountDownLatch gate = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            service.scheduledPool.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        return gate;
    }

    @Test
    public void healthCheckRepliesOkOrProbeFailedAndSetsTheState() throws Exception {
        try (Harness harness = connected(new JSONObject())) {
            JSONObject ok = harness.call("healthCheck", null);
            assertTrue(ok.getBoolean("healthCheck") && ok.getBoolean("ok") && ok.has("latency"));
            assertEquals(ConnectionState.CONNECTED, harness.service.currentState());
            // With the proxy server closed, the next probe cannot connect. It replies probe_failed
            // and moves the state to PROBLEM.
            harness.proxyServer.close();
            JSONObject failed = harness.call("healthCheck", null);
            assertFalse(failed.getBoolean("ok"));
            assertEquals("probe_failed", failed.getString("reason"));
            assertTrue(failed.getString("detail").startsWith(Messages.text("native.message022") + Messages.text("native.message015")));
            assertEquals(ConnectionState.PROBLEM, harness.service.currentState());
        }
        // A harness that was never started has no engine, so a health check is answered as
        // cancelled rather than probed.
        try (Harness harness = new Harness()) {
            assertEquals("probe_cancelled", harness.call("healthCheck", null).getString("reason"));
        }
    }

    @Test
    public void concurrentChecksShareOneProbeAndASilentProbeTimesOut() throws Exception {
        try (Harness harness = connected(new JSONObject())) {
            AtomicInteger accepted = new AtomicInteger();
            // Counts every connection the proxy server accepts, which tells how many probes
            // actually reached it.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = harness.proxyServer.accept();
                        accepted.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception closed) {
                }
            });
            acceptor.start();
            // Lets connections still in flight from the start settle before taking the baseline
            // count.
            Thread.sleep(200L);
            int before = accepted.get();
            CountDownLatch gate = holdProbePool(harness.service);
            int first = harness.send("healthCheck", null);
            int second = harness.send("healthCheck", null);
            // Both checks must reach the service while the pool is blocked, so that the second
            // finds the first's probe still pending and shares it.
            shadowOf(Looper.getMainLooper()).idle();
            gate.countDown();
            assertTrue(new JSONObject(harness.await(first).getString("result")).getBoolean("ok"));
            assertTrue(new JSONObject(harness.await(second).getString("result")).getBoolean("ok"));
            harness.waitFor(() -> accepted.get() > before);
            // Leaves time for a second probe to show up. Exactly one new connection proves the two
            // checks shared a single probe.
            Thread.sleep(200L);
            assertEquals(before + 1, accepted.get());

            gate = holdProbePool(harness.service);
            int silent = harness.send("healthCheck", null);
            // The probe never runs because the pool is blocked. Advancing the main clock by six
            // seconds lets the service's timeout answer the check as probe_timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals("probe_timeout", new JSONObject(harness.await(silent).getString("result")).getString("reason"));
            gate.countDown();
        }
    }

    @Test
    public void failedProbePlansReconnectThatRestartsTheEngine() throws Exception {
        try (Harness harness = connected(new JSONObject())) {
            harness.proxyServer.close();
            harness.call("healthCheck", null);
            // With auto-reconnect on by default, one failed probe plans a retry one second later.
            assertEquals(1, harness.call("status", null).getInt("retryInSeconds"));
            harness.reopenProxyServer();
            // Advancing that one second fires the planned retry. The engine restarts as generation
            // 2, and once it is healthy the reconnect flag and retryInSeconds are cleared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            harness.waitFor(() -> harness.service.engineGeneration == 2 && Boolean.TRUE.equals(harness.service.healthy));
            harness.waitFor(() -> Messages.text("native.message047").equals(harness.service.lastStatus));
            assertFalse(harness.service.reconnecting);
            assertTrue(harness.call("status", null).isNull("retryInSeconds"));
        }
        // With autoReconnect false, the same failure plans nothing.
        try (Harness harness = connected(new JSONObject().put("autoReconnect", false))) {
            harness.proxyServer.close();
            harness.call("healthCheck", null);
            assertTrue(harness.call("status", null).isNull("retryInSeconds"));
        }
    }

    @Test
    public void networkChangeRestartsOnceAndLossWaits() throws Exception {
        try (Harness harness = connected(new JSONObject())) {
            DradaLinService service = harness.service;
            // A marker value in the DNS servers. If it is still there after the first link change,
            // that change rewrote nothing.
            Mobile.setDnsServers("unchanged");
            harness.linkChanged(harness.network(100, "192.168.1.5", "9.9.9.9"));
            harness.waitFor(() -> service.networkState.generation == 1);
            // Gives a delayed restart time to happen. The engine generation must still be 1 after
            // the first change.
            Thread.sleep(1000L);
            assertEquals("unchanged", Mobile.dnsServers());
            assertEquals(1, service.engineGeneration);

            Network changed = harness.network(100, "192.168.1.5", "2606:4700::1111", "fe80::1%1", "1.1.1.1");
            // Three identical link changes must cause exactly one restart. The extra second of
            // waiting afterwards confirms that no second restart follows.
            for (int i = 0; i < 3; i++) {
                harness.linkChanged(changed);
            }
            harness.waitFor(() -> service.engineGeneration == 2);
            // The expected list puts the IPv4 server first, writes the IPv6 servers in full
            // bracketed form, and drops the zone suffix.
            assertEquals("1.1.1.1,[2606:4700:0:0:0:0:0:1111],[fe80:0:0:0:0:0:0:1]", Mobile.dnsServers());
            Thread.sleep(1000L);
            assertEquals(2, service.engineGeneration);
            harness.waitFor(() -> Boolean.TRUE.equals(service.healthy));

            // With no networks left, the next link change puts the service into waiting for a
            // network.
            shadowOf(harness.context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
            harness.linkChanged(changed);
            harness.waitFor(() -> service.waitingForNetwork);
            int waitingGeneration = service.networkState.generation;
            // A further change while waiting sets its status and marks it unhealthy, but must not
            // bump the network generation.
            harness.linkChanged(changed);
            harness.waitFor(() -> Messages.text("native.message044").equals(service.lastStatus));
            assertEquals(Boolean.FALSE, service.healthy);
            assertEquals(waitingGeneration, service.networkState.generation);

            // A new network ends the wait and restarts the engine as generation 3.
            harness.linkChanged(harness.network(101, "192.168.1.6", "9.9.9.9"));
            harness.waitFor(() -> service.engineGeneration == 3 && !service.waitingForNetwork);
        }
    }

    @Test
    public void screenOnRestartsRefreshAndLeavingIdleRechecksOnceASecond() throws Exception {
        try (Harness harness = connected(new JSONObject())) {
            DradaLinService service = harness.service;
            NotificationManager notifications = harness.context.getSystemService(NotificationManager.class);
            // While the screen is off, five seconds pass without the title timer being refreshed.
            // The screen-on broadcast then brings it up to 00:00:05.
            shadowOf(harness.context.getSystemService(PowerManager.class)).setIsInteractive(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            String stale = shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TITLE);
            harness.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            String fresh = shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TITLE);
            assertFalse(stale, stale.endsWith("00:00:05"));
            assertTrue(fresh, fresh.endsWith("00:00:05"));

            Intent idleChanged = new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            // Blocks the pool so the check stays pending when the idle-mode broadcast arrives.
            // That broadcast must cancel it and mark the service unhealthy.
            CountDownLatch gate = holdProbePool(service);
            int cancelled = harness.send("healthCheck", null);
            shadowOf(Looper.getMainLooper()).idle();
            harness.context.sendBroadcast(idleChanged);
            assertEquals("probe_cancelled", new JSONObject(harness.await(cancelled).getString("result")).getString("reason"));
            assertEquals(Boolean.FALSE, service.healthy);
            int pending = harness.send("healthCheck", null);
            // A second idle change while a check is pending must not answer it early. The check is
            // answered only once the pool is released and the probe succeeds.
            harness.context.sendBroadcast(idleChanged);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads a moment to post a reply, if one were coming, before
            // checking that none did.
            Thread.sleep(100L);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(harness.replies.containsKey(pending));
            gate.countDown();
            assertTrue(new JSONObject(harness.await(pending).getString("result")).getBoolean("ok"));
        }
    }

    @Test
    public void connectionAlertsTellLostAndRestored() throws Exception {
        PostedNotifications alerts = new PostedNotifications();
        // Auto-reconnect is off so that the failure persists. The first failure posts no alert on
        // id 12 until ten unhealthy seconds have passed.
        try (Harness harness = connected(new JSONObject().put("autoReconnect", false))) {
            harness.proxyServer.close();
            harness.call("healthCheck", null);
            assertNull(alerts.get(12));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            harness.call("healthCheck", null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Messages.text("native.message002"), alerts.title(12));
            assertEquals(Messages.text("native.message004"), alerts.text(12));
            // The time of the alert is kept in shared preferences, which is what spaces alerts
            // apart across service instances.
            assertTrue(harness.context.getSharedPreferences("connection_alert_history", 0).contains("last"));
            harness.reopenProxyServer();
            harness.call("healthCheck", null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Messages.text("native.message001"), alerts.title(12));
            assertEquals(Messages.text("native.message003"), alerts.text(12));
            // The restored alert dismisses itself after 30 seconds, and stopping removes it at
            // once.
            assertEquals(30000L, alerts.get(12).getTimeoutAfter());
            harness.call("stop", null);
            assertNull(alerts.get(12));
        }
        try (Harness harness = connected(new JSONObject())) {
            // The 61-second advance moves past the minute that alerts are spaced by since the
            // earlier ones. Destroying a connected service then posts the lost alert.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            harness.controller.destroy();
            assertEquals(Messages.text("native.message002"), alerts.title(12));
        }
    }

    /** The posted notifications. */
    private static final class PostedNotifications {
        /**
         * Reads from the application's NotificationManager rather than a harness, so one instance
         * serves every harness in a test. It returns null when nothing is posted under the id, and
         * title and text then throw.
         */
        Notification get(int id) {
            NotificationManager manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            return shadowOf(manager).getNotification(id);
        }

        String title(int id) {
            return get(id).extras.getString(Notification.EXTRA_TITLE);
        }

        String text(int id) {
            return get(id).extras.getString(Notification.EXTRA_TEXT);
        }
    }
}
