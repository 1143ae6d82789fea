package unnamed;

/** Stand-in for Kotlin's Pair of a message key and its text, as NativeMessages builds them. */
public final class NativeMessageEntry {
    public final String key;
    public final String text;

    public NativeMessageEntry(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
