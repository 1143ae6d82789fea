/*
 * Carries a message key such as native.castNoApps, which also serves as the exception's message.
 */
package unnamed;

/** An app selection the tunnel cannot take; key names the text that tells the user. */
public final class AppSelectionException extends Exception {
    public final String key;

    public AppSelectionException(String key) {
        super(key);
        this.key = key;
    }
}
