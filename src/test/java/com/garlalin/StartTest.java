package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobile.Mobile;
import shadows.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startBuildsTunnelAndLaunchesEngine() throws Exception {
        try (Harness harness = new Harness()) {
            JSONObject status = harness.call("start", harness.payload());
            assertTrue(status.toString(), status.getBoolean("active"));
            assertTrue(status.getBoolean("running"));
            ShadowVpnBuilder builder = ShadowVpnBuilder.last;
            System.out.println(builder.addresses + " " + builder.dnsServers + " " + builder.routes + " " + builder.disallowed);
            System.out.println(Mobile.running() + " fd=" + Mobile.tunFd() + " dns=" + Mobile.dnsServers());
            System.out.println(status);
            NotificationManager nm = harness.context.getSystemService(NotificationManager.class);
            System.out.println(shadowOf(nm).getAllNotifications());
            JSONObject health = harness.call("healthCheck", null);
            System.out.println(health);
            System.out.println(harness.call("status", null));
        }
    }
}
