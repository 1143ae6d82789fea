/*
 * Tests the commands that use the engine without a connection or beside it: test runs a separate
 * engine against a named proxy and ends the short foreground service, resources lists the rule
 * catalogs of a payload, and probe measures latency through the running tunnel. Proxy failures are
 * produced by closing the Harness's local proxy server.
 */
package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobile.Mobile;
import unnamed.Messages;

@RunWith(RobolectricTestRunner.class)
public class EngineCommandsTest {
    @Test
    public void engineTestProbesTheNamedProxyThenEndsTheShortService() throws Exception {
        // The test extra makes this service instance a test-only one from its first start.
        Intent test = new Intent("prepare").putExtra("test", true);
        try (Harness harness = new Harness(test)) {
            DradaLinService service = harness.service;
            // 2048 is FOREGROUND_SERVICE_TYPE_SHORT_SERVICE.
            assertEquals(2048, service.getForegroundServiceType());
            // A test start returns 2, START_NOT_STICKY.
            assertEquals(2, service.onStartCommand(test, 0, 2));
            // With tun false the test engine runs without a tunnel, hence tunFd -1 and its own
            // test-engine directory.
            JSONObject payload = harness.payload(false, harness.proxyServer.getLocalPort()).put("proxy", "main");
            JSONObject result = harness.call("test", payload);
            assertTrue(result.getBoolean("ok"));
            assertTrue(result.getLong("latency") >= 0L);
            assertTrue(Mobile.dir().endsWith("/test-engine"));
            assertEquals(-1L, Mobile.tunFd());
            // The test engine is stopped once its result is in, and no start or retry task is left
            // behind.
            assertNull(Mobile.running());
            assertFalse(service.starting);
            assertNull(service.retryTask);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isForegroundStopped());
            // A real start on the same binding still works after the test service ended itself.
            assertTrue(harness.call("start", harness.payload()).getBoolean("running"));
        }
    }

    @Test
    public void engineTestFailuresReplyTheirReason() throws Exception {
        try (Harness harness = new Harness()) {
            // The port is kept before closing, so the payload still names a port where nothing
            // listens.
            int port = harness.proxyServer.getLocalPort();
            harness.proxyServer.close();
            JSONObject failed = harness.call("test", harness.payload(false, port).put("proxy", "main"));
            assertFalse(failed.getBoolean("ok"));
            assertEquals("probe_failed", failed.getString("reason"));
            String detail = failed.getString("detail");
            assertTrue(detail.startsWith(Messages.text("native.message051") + Messages.text("native.message015")));
            // The head must occur once: several errors are listed after it one per line, not each
            // with the head again.
            assertFalse("distinct errors, one per line: " + detail, detail.contains("\n" + Messages.text("native.message051")));
            // With tun enabled the test request is refused before any probe.
            JSONObject tun = harness.call("test", harness.payload(true, port).put("proxy", "main"));
            assertEquals("engine_test_failed", tun.getString("reason"));
            assertTrue(tun.getString("detail").startsWith(Messages.text("native.message052")));
            // An empty payload fails the same way.
            assertEquals("engine_test_failed", harness.call("test", new JSONObject()).getString("reason"));
            assertNull(Mobile.running());
            assertFalse(harness.service.starting);
        }
    }

    @Test
    public void resourcesNamesTheRulesCatalogs() throws Exception {
        try (Harness harness = new Harness()) {
            JSONObject catalogs = harness.call("resources", harness.payload());
            assertEquals("[\"youtube\"]", catalogs.getJSONArray("geosite").toString());
            assertEquals("[\"ru\"]", catalogs.getJSONArray("geoip").toString());
            // A payload without rules has no catalogs to read and gets an error.
            assertTrue(harness.error("resources", new JSONObject()).startsWith("routing catalogs"));
        }
    }

    @Test
    public void probeMeasuresTheRunningTunnel() throws Exception {
        try (Harness harness = new Harness()) {
            JSONObject target = new JSONObject().put("target", "https://www.example.com/");
            // Before any start there is no tunnel to probe through.
            JSONObject idle = harness.call("probe", target);
            assertFalse(idle.getBoolean("ok"));
            assertEquals("probe_failed", idle.getString("reason"));
            assertTrue(idle.getString("detail").startsWith(Messages.text("native.message022")));
            harness.call("start", harness.payload());
            JSONObject ok = harness.call("probe", target);
            assertTrue(ok.getBoolean("ok"));
            assertTrue(ok.has("latency"));
            // Without a target the probe fails even while running.
            assertEquals("probe_failed", harness.call("probe", new JSONObject()).getString("reason"));
        }
    }
}
