package unnamed;

/** Stand-in for Kotlin's string functions, under the minified names: l isBlank, r substringBefore('%'). */
public final class lr0 {
    public static boolean l(CharSequence text) {
        return text.toString().isBlank();
    }

    /** A host address without its %zone. */
    public static String r(String address) {
        int zone = address.indexOf('%');
        return zone < 0 ? address : address.substring(0, zone);
    }
}
