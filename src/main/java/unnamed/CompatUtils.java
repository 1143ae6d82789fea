package unnamed;

/** String building of the library classes. */
public final class CompatUtils {
    /** Appends number and suffix and returns the whole text. */
    public static String finishString(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }
}
