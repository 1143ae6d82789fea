/*
 * A SessionBase variant that owns one SessionLock, created with each instance.
 */
package unnamed;

public final class LockedSession extends SessionBase {
    public final SessionLock lock = new SessionLock();
}
