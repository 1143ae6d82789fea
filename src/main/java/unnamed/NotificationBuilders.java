/*
 * A single shared instance, so every builder starts on the given channel with the framework lock
 * icon; callers add the title, the text and the flags.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/** Builders for the service's notifications, with a framework small icon. */
public final class NotificationBuilders {
    public static final NotificationBuilders INSTANCE = new NotificationBuilders();

    public Notification.Builder create(Context context, String channel) {
        return new Notification.Builder(context, channel).setSmallIcon(android.R.drawable.ic_lock_lock);
    }
}
