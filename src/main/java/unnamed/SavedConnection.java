/*
 * Reads and writes connection.json in the app's files directory through AtomicFile, so a save
 * either replaces the old content whole or, on failure, leaves it as it was.
 */
package unnamed;

import android.content.Context;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kotlin.io.FilesKt;

/** The last started connection's payload, kept in connection.json to resume it. */
public final class SavedConnection {
    public static String load(Context context) throws IOException {
        AtomicFile file = new AtomicFile(FilesKt.resolve(context.getFilesDir(), "connection.json"));
        // No saved connection yet gives null rather than an exception.
        if (!file.getBaseFile().exists()) {
            return null;
        }
        return new String(file.readFully(), StandardCharsets.UTF_8);
    }

    public static void save(Context context, String config) throws IOException {
        AtomicFile file = new AtomicFile(FilesKt.resolve(context.getFilesDir(), "connection.json"));
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(config.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (IOException e) {
            // failWrite drops the partial write before the IOException is passed on, keeping the
            // old file.
            file.failWrite(stream);
            throw e;
        }
    }
}
