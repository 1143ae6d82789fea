/*
 * Sets or clears a flag by creating or deleting a single file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/** A flag kept as the presence of a file. */
public final class FlagFile {
    public final File file;

    public FlagFile(File file) {
        this.file = file;
    }

    public void write(boolean on) throws IOException {
        // Writing the state the file already has does nothing; an IOException is thrown only when
        // the needed create or delete fails.
        if (on ? !file.exists() && !file.createNewFile() : file.exists() && !file.delete()) {
            throw new IOException("cannot " + (on ? "create " : "delete ") + file);
        }
    }
}
