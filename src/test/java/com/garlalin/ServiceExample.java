/*
 * Runs the service once inside its Robolectric host through Harness. It starts a connection, asks
 * for status and a health check, prints each reply and the notification's title and text, then
 * stops. The result is a readable trace of one session rather than a set of assertions.
 */
package com.garlalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A short client of the service in its host: starts it with a prepare intent, binds it, starts a
 * connection whose proxy server is a local socket, and prints each reply and the notification's
 * title. Run it with: mvn -q test -Dtest=ServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
    @Test
    public void run() throws Exception {
        try (Harness client = new Harness()) {
            System.out.println("start       -> " + client.call("start", client.payload()));
            System.out.println("status      -> " + client.call("status", null));
            System.out.println("healthCheck -> " + client.call("healthCheck", null));
            // Id 11 is the ongoing notification that the tests read.
            Notification notification = shadowOf(client.context.getSystemService(NotificationManager.class)).getNotification(11);
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("stop        -> " + client.call("stop", null));
        }
    }
}
