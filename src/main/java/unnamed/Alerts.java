/*
 * Posts high-importance notifications on the "alerts" channel, but only after checking that the
 * user has not turned off notifications or that channel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Connection alerts on the "alerts" channel. */
public final class Alerts {
    /** Notifications are allowed and the alerts channel is not blocked. */
    public static boolean enabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is null until the first show creates it, and a null channel counts as
        // enabled.
        NotificationChannel channel = manager.getNotificationChannel("alerts");
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /** True when the alert was shown. A timeout of 0 keeps it until it is cancelled. */
    public static boolean show(Context context, String title, String text, int id, long timeoutMs) {
        if (!enabled(context)) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating the channel on every show is harmless, because recreating an existing channel
        // keeps the user's settings for it; the channel's name is the localized native.message007
        // text.
        manager.createNotificationChannel(new NotificationChannel("alerts",
                Messages.localize(context, Messages.text("native.message007")), NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = NotificationBuilders.INSTANCE.create(context, "alerts")
                .setContentTitle(title).setContentText(text).setAutoCancel(true);
        // Only a positive timeout is set, so 0 or a negative value leaves the alert until it is
        // tapped (auto-cancel) or cancelled by id.
        if (timeoutMs > 0L) {
            builder.setTimeoutAfter(timeoutMs);
        }
        // Reusing an id replaces the earlier alert instead of adding a second one.
        manager.notify(id, builder.build());
        return true;
    }
}
