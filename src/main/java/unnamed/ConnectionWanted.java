package unnamed;

import android.content.Context;

/** Whether the user wants the connection up, so that a restarted service resumes it. */
public final class ConnectionWanted {
    public static boolean isSet(Context context) {
        return zu.b(context.getFilesDir(), "connection-wanted").exists();
    }
}
