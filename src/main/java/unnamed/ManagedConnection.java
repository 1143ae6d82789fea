package unnamed;

/** A connection that a ConnectionFactory creates. */
public interface ManagedConnection {
}
