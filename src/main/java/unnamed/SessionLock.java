package unnamed;

/** The lock each LockedSession holds. */
public final class SessionLock {
}
