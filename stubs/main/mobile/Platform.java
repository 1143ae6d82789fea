package mobile;

/**
 * Stand-in for the callback interface of the app's Go engine (a gomobile library that is not
 * available here). The service implements it; the engine asks it for the package that owns a
 * connection and to protect its sockets from the tunnel.
 */
public interface Platform {
    String packageName(long protocol, String sourceAddress, long sourcePort, String targetAddress, long targetPort);

    boolean protectSocket(long fd);
}
