/*
 * Represents a network that is normalized when it is built, so two ways of writing the same
 * network compare and hash alike; Cidrs creates these networks and splits them.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An IPv4 or IPv6 network: address bytes with the host bits cleared, and a prefix length. */
public final class Cidr {
    final byte[] bytes;
    public final int prefixLength;

    public Cidr(byte[] address, int prefixLength) {
        // The array is cloned so that later changes to the caller's array cannot alter the
        // network.
        this.bytes = address.clone();
        this.prefixLength = prefixLength;
        for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
            bytes[bit / 8] &= (byte) ~(0x80 >>> (bit % 8));
        }
    }

    public InetAddress address() {
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether other lies inside this network. */
    boolean contains(Cidr other) {
        return bytes.length == other.bytes.length && prefixLength <= other.prefixLength
                && new Cidr(other.bytes, prefixLength).equals(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Cidr && prefixLength == ((Cidr) other).prefixLength
                && Arrays.equals(bytes, ((Cidr) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes) * 31 + prefixLength;
    }

    @Override
    public String toString() {
        return address().getHostAddress() + "/" + prefixLength;
    }
}
