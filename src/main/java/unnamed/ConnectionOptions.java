package unnamed;

/** Options a ConnectionFactory creates a connection with. */
public interface ConnectionOptions {
}
