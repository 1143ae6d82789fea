/*
 * Writes the error and its stack trace at error level, with the tag GarlaLin and the package name
 * as the message.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/** Failures that no client hears of go to the log. */
public final class ErrorLog {
    public static void record(Context context, Throwable error) {
        Log.e("GarlaLin", context.getPackageName(), error);
    }
}
