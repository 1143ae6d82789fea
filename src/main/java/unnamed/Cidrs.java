/*
 * Parses route networks from text and removes an excluded network from a route. It does this by
 * halving the route until each part lies wholly inside or wholly outside the exclusion.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/** Parsing and cutting of networks for the tunnel's routes. */
public final class Cidrs {
    /** A network written as "address/prefix", an address literal only. */
    public static Cidr parse(String text) {
        // Without a slash, indexOf gives -1 and substring throws; a prefix that is not a number
        // throws NumberFormatException.
        int slash = text.indexOf('/');
        try {
            byte[] bytes = InetAddress.getByName(text.substring(0, slash)).getAddress();
            int prefixLength = Integer.parseInt(text.substring(slash + 1));
            // Rejects prefixes such as /33 on IPv4 or /129 on IPv6.
            if (prefixLength < 0 || prefixLength > bytes.length * 8) {
                throw new IllegalArgumentException(text);
            }
            return new Cidr(bytes, prefixLength);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Adds to out the parts of from that lie outside exclusion. */
    public static void subtract(Cidr from, Cidr exclusion, List out) {
        // from lies wholly inside the exclusion, so nothing of it is kept.
        if (exclusion.contains(from)) {
            return;
        }
        // The two do not overlap at all, so from is kept whole.
        if (!from.contains(exclusion)) {
            out.add(from);
            return;
        }
        byte[] upper = from.bytes.clone();
        upper[from.prefixLength / 8] |= (byte) (0x80 >>> (from.prefixLength % 8));
        subtract(new Cidr(from.bytes, from.prefixLength + 1), exclusion, out);
        subtract(new Cidr(upper, from.prefixLength + 1), exclusion, out);
    }
}
