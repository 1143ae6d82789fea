package shadows;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the system's side of VpnService.Builder, which Robolectric does not shadow (its
 * address parsing is Android's own): it parses and records what the service asks for, and
 * establish() hands out a descriptor of a temp file in place of a tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established the last tunnel. */
    public static ShadowVpnBuilder last;
    /** Runs once, in the next establish(), before the tunnel is handed out. */
    public static Runnable beforeEstablish;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    public Network[] underlyingNetworks;
    public ParcelFileDescriptor established;

    @RealObject
    private VpnService.Builder real;

    private static String literal(String address, int prefixLength) throws IOException {
        byte[] bytes = InetAddress.getByName(address).getAddress();
        if (prefixLength < 0 || prefixLength > bytes.length * 8) {
            throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        }
        return InetAddress.getByAddress(bytes).getHostAddress() + "/" + prefixLength;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        addresses.add(literal(address, prefixLength));
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        // This resolves host names, where Android parses only numeric addresses and rejects
        // loopback and wildcard ones.
        dnsServers.add(InetAddress.getByName(address).getHostAddress());
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) throws IOException {
        routes.add(literal(address.getHostAddress(), prefixLength));
        return real;
    }

    /**
     * This stub records any name, where Android throws for a missing package or for mixing allowed
     * and disallowed apps.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return real;
    }

    /**
     * This stub always hands out a descriptor, where Android returns null for an unprepared
     * service.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Runnable hook = beforeEstablish;
        beforeEstablish = null;
        if (hook != null) {
            hook.run();
        }
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        last = this;
        return established = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
