/*
 * Reads the wish only from whether a connection-wanted file exists in the app's files directory.
 */
package unnamed;

import android.content.Context;

import kotlin.io.FilesKt;

/** Whether the user wants the connection up, so that a restarted service resumes it. */
public final class ConnectionWanted {
    public static boolean isSet(Context context) {
        return FilesKt.resolve(context.getFilesDir(), "connection-wanted").exists();
    }
}
