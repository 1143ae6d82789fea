package unnamed;

/** The base of a LockedSession. */
public class SessionBase {
}
