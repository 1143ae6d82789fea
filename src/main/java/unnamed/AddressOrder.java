/*
 * Orders addresses with IPv4 first: an IPv4 address maps to false, which Boolean.compare ranks
 * before true, and two addresses of one family compare equal.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

/** IPv4 addresses before IPv6 ones. */
public final class AddressOrder implements Comparator<InetAddress> {
    @Override
    public int compare(InetAddress first, InetAddress second) {
        return Boolean.compare(!(first instanceof Inet4Address), !(second instanceof Inet4Address));
    }
}
