package unnamed;

/** String concatenation as the service calls it. */
public final class StringConcat {
    public static String wrap(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static String wrapNumber(String prefix, String suffix, int number) {
        return prefix + number + suffix;
    }
}
