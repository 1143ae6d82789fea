package mobile;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the app's Go engine (a gomobile library that is not available here). It keeps
 * the running config instead of running proxies: a probe opens a TCP connection to the configured
 * proxy server and measures it, where the real engine would fetch the target through that proxy.
 */
public abstract class Mobile {
    private static Platform platform;
    private static String dnsServers;
    private static JSONObject running;
    private static String runningDir;
    private static long runningTunFd;

    public static synchronized void setPlatform(Platform value) {
        platform = value;
    }

    public static synchronized void setDnsServers(String servers) {
        dnsServers = servers;
    }

    public static synchronized void start(String mihomo, String xray, String dir, long tunFd) throws JSONException, IOException {
        JSONObject config = new JSONObject(mihomo);
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        running = config;
        runningDir = dir;
        runningTunFd = tunFd;
    }

    public static synchronized void stop() {
        running = null;
    }

    /** The GEOSITE and GEOIP catalogs that the rules of the payload's mihomo config use. */
    public static String resources(String config, String dir) throws JSONException {
        JSONArray rules = new JSONObject(new JSONObject(config).getString("mihomo")).optJSONArray("rules");
        Set<String> geosite = new LinkedHashSet<>();
        Set<String> geoip = new LinkedHashSet<>();
        for (int i = 0; rules != null && i < rules.length(); i++) {
            String[] parts = rules.getString(i).split(",");
            if (parts.length > 1 && parts[0].trim().equalsIgnoreCase("GEOSITE")) {
                geosite.add(parts[1].trim().toLowerCase());
            } else if (parts.length > 1 && parts[0].trim().equalsIgnoreCase("GEOIP")) {
                geoip.add(parts[1].trim().toLowerCase());
            }
        }
        return new JSONObject().put("geosite", new JSONArray(geosite)).put("geoip", new JSONArray(geoip)).toString();
    }

    /** Milliseconds to reach the first proxy of the running config. */
    public static long probeTunnel(String target) throws Exception {
        JSONArray proxies = runningConfig().optJSONArray("proxies");
        if (proxies == null || proxies.length() == 0) {
            throw new IllegalStateException("no proxies");
        }
        return connect(proxies.getJSONObject(0), target);
    }

    /** Milliseconds to reach the running config's proxy named proxy. */
    public static long probe(String proxy, String url) throws Exception {
        JSONArray proxies = runningConfig().optJSONArray("proxies");
        for (int i = 0; proxies != null && i < proxies.length(); i++) {
            if (proxy.equals(proxies.getJSONObject(i).optString("name"))) {
                return connect(proxies.getJSONObject(i), url);
            }
        }
        throw new IllegalArgumentException("unknown proxy " + proxy);
    }

    /** The config the engine runs, or null; for a host's checks. */
    public static synchronized JSONObject running() {
        return running;
    }

    /** The tunnel descriptor of the running engine, -1 for none; for a host's checks. */
    public static synchronized long tunFd() {
        return runningTunFd;
    }

    public static synchronized String dir() {
        return runningDir;
    }

    public static synchronized String dnsServers() {
        return dnsServers;
    }

    public static synchronized Platform platform() {
        return platform;
    }

    private static synchronized JSONObject runningConfig() {
        if (running == null) {
            throw new IllegalStateException("engine not running");
        }
        return running;
    }

    private static long connect(JSONObject proxy, String target) throws Exception {
        if (new URI(target).getHost() == null) {
            throw new IllegalArgumentException("no host in " + target);
        }
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(proxy.getString("server"), proxy.getInt("port")), 5000);
        }
        return (System.nanoTime() - begin) / 1000000L;
    }
}
