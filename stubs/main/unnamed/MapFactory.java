package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Kotlin's mapOf(vararg pairs), as NativeMessages calls it. */
public final class MapFactory {
    public static Map mapOf(NativeMessageEntry[] entries) {
        Map map = new LinkedHashMap<>();
        for (NativeMessageEntry entry : entries) {
            map.put(entry.key, entry.text);
        }
        return Collections.unmodifiableMap(map);
    }
}
