/*
 * Gives each notification state a message key, an ARGB colour and a one-character symbol, which
 * are read through the accessors.
 */
package unnamed;

/** The state the ongoing notification shows, with its label, colour and symbol. */
public enum ConnectionState {
    /**
     * The colours are 0xAARRGGBB ints with full alpha, the form Android's colour setters take.
     */
    CONNECTED("native.notificationConnected", 0xFF2E7D32, "\u25cf"),
    DISCONNECTED("native.notificationDisconnected", 0xFF757575, "\u25cb"),
    PROBLEM("native.notificationProblem", 0xFFC62828, "\u26a0");

    private final String labelKey;
    private final int color;
    private final String symbol;

    ConnectionState(String labelKey, int color, String symbol) {
        this.labelKey = labelKey;
        this.color = color;
        this.symbol = symbol;
    }

    public String labelKey() {
        return labelKey;
    }

    public int color() {
        return color;
    }

    public String symbol() {
        return symbol;
    }
}
