package unnamed;

import java.io.File;

/** Stand-in for Kotlin's File.resolve(name), under the minified name the service calls. */
public final class zu {
    public static File b(File dir, String name) {
        return new File(dir, name);
    }
}
