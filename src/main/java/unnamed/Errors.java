/*
 * Always throws IllegalStateException carrying the text, so report never returns normally.
 */
package unnamed;

/** Reports a failure to the caller that has to show it. */
public final class Errors {
    public static void report(String text) {
        throw new IllegalStateException(text);
    }
}
