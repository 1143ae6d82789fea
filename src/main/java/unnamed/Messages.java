/*
 * Every service text is fetched by key from NativeMessages.messages and cast to String. localize
 * hands its argument back unchanged, as Alerts relies on.
 */
package unnamed;

import android.content.Context;

/** The service's texts, read from NativeMessages by key. */
public final class Messages {
    public static String text(String key) {
        return (String) NativeMessages.messages.get(key);
    }

    /** The native texts exist in one language, so the text is shown as it is. */
    public static String localize(Context context, String text) {
        return text;
    }
}
