package com.garlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ConnectionState;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static Notification ongoing(Harness harness) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(harness.context.getSystemService(NotificationManager.class)).getNotification(11);
    }

    @Test
    public void ongoingNotificationShowsStateTimeAndFoldedName() throws Exception {
        String emoji = "\ud83d\ude00";
        try (Harness harness = new Harness()) {
            JSONObject payload = harness.payload().put("connectionNumber", 3)
                    .put("connectionName", " \u200b Дача\u0007\u00a0\t\t " + emoji.repeat(70) + "  ");
            harness.call("start", payload);
            harness.waitFor(() -> Boolean.TRUE.equals(harness.service.healthy));
            Notification notification = ongoing(harness);
            assertEquals("\u25cf В сети \u00b7 00:00:00", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(ConnectionState.CONNECTED.color(), notification.color);
            assertEquals("#3 \u00b7 Дача \u00a0 " + emoji.repeat(53) + "\u2026", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("#3 \u00b7 Дача \u00a0 " + emoji.repeat(70), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3725));
            assertTrue(ongoing(harness).extras.getString(Notification.EXTRA_TITLE).endsWith(" \u00b7 01:02:05"));

            harness.proxyServer.close();
            harness.call("healthCheck", null);
            notification = ongoing(harness);
            assertEquals("\u26a0 Ошибка \u00b7 00:00:00", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(ConnectionState.PROBLEM.color(), notification.color);

            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            Activity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
            assertFalse(activity.isFinishing());
        }
        for (int number : new int[]{0, 1000000}) {
            try (Harness harness = new Harness()) {
                harness.call("start", harness.payload().put("connectionNumber", number).put("connectionName", ""));
                Notification notification = ongoing(harness);
                assertNull(notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }
}
