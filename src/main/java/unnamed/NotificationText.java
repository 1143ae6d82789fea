/*
 * Pairs a short content text with a longer one for the expanded view; both are fixed when the
 * object is built.
 */
package unnamed;

/** The notification's content text and its expanded text. */
public final class NotificationText {
    public final String shortText;
    public final String longText;

    public NotificationText(String shortText, String longText) {
        this.shortText = shortText;
        this.longText = longText;
    }
}
