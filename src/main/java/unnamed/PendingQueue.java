package unnamed;

/** The service holds one; nothing uses it yet. */
public final class PendingQueue {
}
