/*
 * Computes the included routes by subtraction: both whole address families start the list, and
 * each excluded range is cut out of every current route in turn, Cidrs.subtract putting what is
 * left into a fresh list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tunnel's routes, for VpnStartTask and DradaLinService.establishTunnel. */
public final class RoutePlanner {
    /**
     * The whole IPv4 and IPv6 space less the fixed ranges, with bypassLan also less the private
     * ranges and the given local destinations, and the tunnel's own fdfe:dcba:9876::/126.
     */
    public static List<Cidr> buildRoutes(List<String> destinations, boolean bypassLan) {
        List<String> excluded = new ArrayList<>(Arrays.asList("0.0.0.0/8", "127.0.0.0/8", "224.0.0.0/4",
                "240.0.0.0/4", "::/128", "::1/128", "ff00::/8"));
        if (bypassLan) {
            excluded.addAll(Arrays.asList("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16",
                    "fc00::/7", "fe80::/10"));
            // Destinations are excluded only with bypassLan and go through Cidrs.parse like the
            // fixed ranges.
            excluded.addAll(destinations);
        }
        // Routing starts from the whole IPv4 and IPv6 space and only shrinks from here.
        List<Cidr> included = new ArrayList<>(Arrays.asList(Cidrs.parse("0.0.0.0/0"), Cidrs.parse("::/0")));
        for (String range : excluded) {
            List<Cidr> remaining = new ArrayList<>();
            for (Cidr route : included) {
                Cidrs.subtract(route, Cidrs.parse(range), remaining);
            }
            // The list is replaced after each range, so later ranges cut the pieces that earlier
            // ones left, whatever their order.
            included = remaining;
        }
        // The tunnel's own IPv6 /126 is added back after the cuts. With bypassLan, fc00::/7 would
        // otherwise remove it from the routes.
        included.add(Cidrs.parse("fdfe:dcba:9876::/126"));
        return included;
    }
}
