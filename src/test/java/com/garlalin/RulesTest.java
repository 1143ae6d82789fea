/*
 * These tests exercise the service's rule classes directly: retry timing, health alert spacing,
 * app selection, CIDR subtraction and route planning, and error masking. A few service-level
 * checks run through Harness to confirm that start honours those rules, such as refusals, socket
 * owners and identical routes after a reconnect. The timing tests pass explicit millisecond
 * clocks, so each expected value can be traced by hand.
 */
package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobile.Mobile;
import shadows.ShadowLockdownVpn;
import shadows.ShadowVpnBuilder;
import unnamed.AppSelection;
import unnamed.AppSelectionException;
import unnamed.AppSelector;
import unnamed.Background;
import unnamed.Cidr;
import unnamed.Cidrs;
import unnamed.HealthEvent;
import unnamed.HealthMonitor;
import unnamed.Messages;
import unnamed.RetryPolicy;
import unnamed.RoutePlanner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void retriesComeOneToSixteenSecondsApartAndNoneAfterMaxRetries() {
        RetryPolicy policy = new RetryPolicy();
        long now = 0L;
        // With a limit of five, the delays double from 1000 to 16000 ms. Each planned attempt can
        // be claimed only from its due time, and only once.
        for (long delay : new long[]{1000L, 2000L, 4000L, 8000L, 16000L}) {
            policy.recordFailure(false, now, 5);
            assertEquals(now + delay, (long) policy.nextAttemptAt);
            assertFalse(policy.claimDue(now + delay - 1L));
            now += delay;
            assertTrue(policy.claimDue(now));
            assertFalse(policy.claimDue(now));
        }
        // The sixth failure exceeds the limit of five, so nothing is planned.
        policy.recordFailure(false, now, 5);
        assertNull(policy.nextAttemptAt);
    }

    @Test
    public void probeFailureCountsOnlyWithEngineUpAndNothingPlanned() {
        RetryPolicy policy = new RetryPolicy();
        // The engine is not up, so a failed probe plans nothing.
        policy.recordHealth(false, 0L, 5, true);
        assertNull(policy.nextAttemptAt);
        policy.engineUp = true;
        policy.recordHealth(false, 0L, 5, true);
        assertEquals(1000L, (long) policy.nextAttemptAt);
        // A failure at 500 with an attempt already planned at 1000 leaves that plan unchanged.
        policy.recordHealth(false, 500L, 5, true);
        assertEquals(1000L, (long) policy.nextAttemptAt);
        assertTrue(policy.claimDue(1000L));
        // After the attempt at 1000 is claimed, a failure reported at that same moment plans
        // nothing further.
        policy.recordHealth(false, 1000L, 5, true);
        assertNull(policy.nextAttemptAt);
        // Success clears the claim. The next failure at 2000 plans 3000, starting the backoff
        // again at one second.
        policy.recordHealth(true, 1200L, 5, true);
        assertFalse(policy.claimed);
        policy.recordHealth(false, 2000L, 5, true);
        assertEquals(3000L, (long) policy.nextAttemptAt);
    }

    @Test
    public void healthMonitorAlertsAfterTenUnhealthySecondsAtMostOnceAMinute() {
        HealthMonitor monitor = new HealthMonitor(RuntimeEnvironment.getApplication());
        // Alerts need ten unhealthy seconds: unhealthy from 1000 gives nothing at 10999, LOST at
        // 11000, no repeat at 12000, and RESTORED when health returns at 13000.
        assertNull(monitor.update(false, 0L, true));
        assertNull(monitor.update(true, 0L, false));
        assertNull(monitor.update(false, 1000L, false));
        assertNull(monitor.update(false, 10999L, false));
        assertEquals(HealthEvent.LOST, monitor.update(false, 11000L, false));
        assertNull(monitor.update(false, 12000L, false));
        assertEquals(HealthEvent.RESTORED, monitor.update(true, 13000L, false));
        // Records an alert at 13000. At 72999 the gap is 59999 ms, so nothing is sent. After
        // reset, 73000 gives a gap of 60000 and LOST is returned at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("connection_alert_history", 0).edit()
                .putLong("last", 13000L).commit();
        assertNull(monitor.update(false, 72999L, true));
        monitor.reset();
        monitor.update(true, 73000L, false);
        assertEquals(HealthEvent.LOST, monitor.update(false, 73000L, true));
    }

    @Test
    public void appSelectionAllowsSelectedOrLeavesOutBypassApps() throws Exception {
        List<String> none = Collections.emptyList();
        // In onlySelected mode the own package and the app whose lookup returns null are dropped,
        // and the duplicate collapses, leaving one allowed app.
        AppSelection only = AppSelector.select("onlySelected", Arrays.asList("own", "a", "gone", "a"), none, "own",
                app -> app.equals("gone") ? null : Boolean.TRUE);
        assertEquals(Arrays.asList("a"), only.allowed);
        assertTrue(only.disallowed.isEmpty());
        // In rules mode allowed stays null, while disallowed gets the own package plus the bypass
        // apps that the lookup finds.
        AppSelection rules = AppSelector.select("rules", none, Arrays.asList("b", "gone"), "own",
                app -> app.equals("gone") ? null : Boolean.TRUE);
        assertNull(rules.allowed);
        assertEquals(Arrays.asList("own", "b"), rules.disallowed);
        String[][] refused = {{"onlySelected", "gone", "native.castNoApps"}, {"rules", "shared", "native.castSharedUid"}};
        for (String[] refusal : refused) {
            // If select returns instead of throwing, the AssertionError names the key that was
            // expected. The check only passes when AppSelectionException carries that exact key.
            try {
                AppSelector.select(refusal[0], Arrays.asList(refusal[1]), Arrays.asList(refusal[1]), "own",
                        app -> app.equals("gone") ? null : Boolean.FALSE);
                throw new AssertionError(refusal[2]);
            } catch (AppSelectionException e) {
                assertEquals(refusal[2], e.key);
            }
        }
    }

    @Test
    public void serviceRefusesSharedUidBypassAndBypassUnderLockdown() throws Exception {
        // Installs the package under uid 1000, so asking to bypass it hits the shared-uid refusal.
        CommandsTest.install("org.example.system", 1000);
        try (Harness harness = new Harness()) {
            JSONObject payload = harness.payload().put("bypassApplications", new JSONArray().put("org.example.system"));
            assertTrue(harness.error("start", payload).endsWith(Messages.text("native.castSharedUid")));
        }
        // A static shadow flag, reset in finally so other tests see no lockdown. Under lockdown a
        // bypass list is refused, and the refused start leaves autoReconnect false.
        ShadowLockdownVpn.lockdown = true;
        try (Harness harness = new Harness()) {
            JSONObject payload = harness.payload().put("bypassApplications", new JSONArray().put("org.example.system"));
            assertTrue(harness.error("start", payload).endsWith(Messages.text("native.castLockdown")));
            assertFalse(harness.call("status", null).getBoolean("autoReconnect"));
        } finally {
            ShadowLockdownVpn.lockdown = false;
        }
    }

    @Test
    public void engineCallbacksNameTheOwnerAndProtectSockets() throws Exception {
        CommandsTest.install("org.example.chat", 10060);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        try (Harness harness = new Harness()) {
            harness.call("start", harness.payload().put("applicationMode", "onlySelected")
                    .put("applications", new JSONArray().put("org.example.chat")));
            int owner = harness.context.getSystemService(android.net.ConnectivityManager.class)
                    .getConnectionOwnerUid(6, null, null);
            // Gives the socket owner's uid two packages. With onlySelected, packageName reports
            // the selected one.
            shadowOf(packages).setPackagesForUid(owner, "org.example.shared", "org.example.chat");
            assertEquals("org.example.chat", Mobile.platform().packageName(6, "198.18.0.1", 40000, "1.1.1.1", 443));
            // While running, protectSocket returns whatever the service's protect returns; after
            // stop it returns false.
            assertEquals(harness.service.protect(7), Mobile.platform().protectSocket(7));
            harness.call("stop", null);
            assertFalse(harness.service.protectSocket(7));
        }
        try (Harness harness = new Harness()) {
            // Before any start, protectSocket returns true.
            assertTrue(harness.service.protectSocket(7));
            harness.call("start", harness.payload());
            int owner = harness.context.getSystemService(android.net.ConnectivityManager.class)
                    .getConnectionOwnerUid(6, null, null);
            // With no selection, the uid's first package is reported. A uid with no packages
            // yields an empty string.
            assertEquals("org.example.shared", Mobile.platform().packageName(6, "198.18.0.1", 40000, "1.1.1.1", 443));
            shadowOf(packages).setPackagesForUid(owner);
            assertEquals("", Mobile.platform().packageName(6, "198.18.0.1", 40000, "1.1.1.1", 443));
        }
    }

    /** Whether route overlaps range. */
    private static boolean overlaps(String route, String range) {
        // Subtracts the range from the route. The route misses the range only when the remainder
        // is the route itself, unchanged.
        List<Cidr> rest = new ArrayList<>();
        Cidrs.subtract(Cidrs.parse(route), Cidrs.parse(range), rest);
        return !(rest.size() == 1 && rest.get(0).equals(Cidrs.parse(route)));
    }

    @Test
    public void routesCoverEverythingButTheExcludedRanges() throws Exception {
        List<String> cut = new ArrayList<>();
        // Removing the upper half of a /8 leaves the lower /9 as the only piece.
        Cidrs.subtract(Cidrs.parse("10.0.0.0/8"), Cidrs.parse("10.128.0.0/9"), cut);
        assertEquals("[10.0.0.0/9]", cut.toString());
        try (Harness harness = new Harness()) {
            harness.call("start", harness.payload());
            // Every tunnel route from start must miss each excluded range, and known pieces such
            // as the /126 and the /7 and /3 routes must be present.
            List<String> routes = new ArrayList<>(ShadowVpnBuilder.last.routes);
            for (String excluded : new String[]{"0.0.0.0/8", "127.0.0.0/8", "224.0.0.0/4", "240.0.0.0/4", "::1/128",
                    "ff00::/8", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16", "fe80::/10"}) {
                for (String route : routes) {
                    assertFalse(route + " overlaps " + excluded, overlaps(route, excluded));
                }
            }
            assertTrue(routes.contains("fdfe:dcba:9876:0:0:0:0:0/126"));
            assertTrue(routes.contains("8.0.0.0/7") && routes.contains("2000:0:0:0:0:0:0:0/3"));
            // Forces a failed probe and a planned reconnect. The restarted tunnel must install
            // exactly the same route list.
            harness.proxyServer.close();
            harness.call("healthCheck", null);
            harness.reopenProxyServer();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            harness.waitFor(() -> harness.service.engineGeneration == 2);
            assertEquals("the reconnect's tunnel routes as the start's", routes, ShadowVpnBuilder.last.routes);
        }
        List<String> lan = new ArrayList<>();
        // With the second argument false, the planned routes include blocks that start left out,
        // such as the fc00::/7 block.
        for (Cidr route : RoutePlanner.buildRoutes(Arrays.asList("100.64.0.0/10"), false)) {
            lan.add(route.toString());
        }
        assertTrue(lan.contains("8.0.0.0/5") && lan.contains("64.0.0.0/3") && lan.contains("fc00:0:0:0:0:0:0:0/7"));
    }

    @Test
    public void errorsAreMaskedAfterTheirStage() throws Exception {
        JSONObject config = new JSONObject().put("token", "t0k3n").put("mihomo", new JSONObject()
                .put("proxies", new JSONArray().put(new JSONObject().put("server", "vpn.example.org")
                        .put("password", "hunter2").put("uuid", "abcd-1234").put("private-key", "pk99"))).toString());
        // The config's token and proxy secrets, plus the Bearer value, become the same
        // placeholder. The server host, the link and the address are each replaced by message
        // text, all after the stage name and its separator.
        String text = Background.describeError("Stage", new IllegalStateException(
                "dial vpn.example.org hunter2 abcd-1234 pk99 t0k3n Bearer xyz vless://id@host:443 from 10.1.2.3"), config);
        assertEquals("Stage" + Messages.text("native.message015") + "dial " + Messages.text("native.message019") + " "
                + "[скрыто] [скрыто] [скрыто] [скрыто] Bearer [скрыто] " + Messages.text("native.message017")
                + " from " + Messages.text("native.message019"), text);
        // An exception without a message is described by its simple class name.
        assertEquals("S" + Messages.text("native.message015") + "TimeoutException",
                Background.describeError("S", new TimeoutException(), null));
    }
}
