/*
 * Stands in for a client app: it builds and starts DradaLinService under Robolectric, binds its
 * engine Messenger, and exchanges Message requests keyed by arg1, collecting replies on the main
 * looper. Robolectric runs posted work only when the main looper is idled, so await and waitFor
 * poll by idling it every 5 ms for up to 15 s. It also fakes the host's single network through
 * ShadowConnectivityManager and keeps a loopback ServerSocket as the payload's proxy, so closing
 * or reopening it steers probe and health results.
 */
package com.garlalin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import mobile.Mobile;

/** A client of the service, as an app binds it, with the host's network set up around it. */
public final class Harness implements AutoCloseable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final ServiceController<DradaLinService> controller;
    public final DradaLinService service;
    public final Map<Integer, Bundle> replies = new ConcurrentHashMap<>();
    /**
     * The handler copies the data Bundle, since Android recycles a Message once it has been
     * handled.
     */
    public final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        replies.put(message.arg1, new Bundle(message.getData()));
        return true;
    }));
    /**
     * Port 0 takes any free port on loopback; payload() reads the port back from here.
     */
    public ServerSocket proxyServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Messenger engine;
    private int nextId = 1;

    /** Starts the service with intent and binds it, after giving the host one usable network. */
    public Harness(Intent intent) throws IOException {
        // Stops any engine left by an earlier case so it can't show up in this one's
        // Mobile.running().
        Mobile.stop();
        network(100, "192.168.1.5", "9.9.9.9");
        // Flags 0 and startId 1.
        controller = Robolectric.buildService(DradaLinService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // Requests go through the binder returned for the BIND_ENGINE action.
        engine = new Messenger(service.onBind(new Intent("com.garlalin.BIND_ENGINE")));
    }

    public Harness() throws IOException {
        // The default intent is prepare, which starts no saved connection.
        this(new Intent().setAction("prepare"));
    }

    /** Sets network id as the host's only network: INTERNET, NOT_VPN, Wi-Fi, one address and DNS servers. */
    public Network network(int id, String address, String... dns) throws IOException {
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        // Clearing first makes the new network the host's only one.
        connectivity.clearAllNetworks();
        Network network = ShadowNetwork.newInstance(id);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivity.setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        InetAddress local = InetAddress.getByName(address);
        properties.addLinkAddress(new LinkAddress(local, 24));
        properties.addRoute(new RouteInfo(new IpPrefix(local, 24), InetAddress.getByName("0.0.0.0"), "wlan0"));
        InetAddress[] servers = new InetAddress[dns.length];
        for (int i = 0; i < dns.length; i++) {
            servers[i] = InetAddress.getByName(dns[i]);
        }
        properties.setDnsServers(Arrays.asList(servers));
        connectivity.setLinkProperties(network, properties);
        return network;
    }

    /** Opens the proxy server again on its port after it was closed. */
    public void reopenProxyServer() throws IOException {
        ServerSocket server = new ServerSocket();
        // Address reuse lets bind take the old port even while the closed socket may still linger.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyServer.getLocalPort()), 50);
        proxyServer = server;
    }

    /** Tells the registered network callbacks that network changed, as the host does. */
    public void linkChanged(Network network) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Each callback gets the properties the shadow holds for the network now.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(network, connectivity.getLinkProperties(network));
        }
    }

    /** A start payload whose proxy is the local proxy server. */
    public JSONObject payload() throws JSONException {
        return payload(true, proxyServer.getLocalPort());
    }

    /** The start payload with options put over it. */
    public JSONObject payload(JSONObject options) throws JSONException {
        JSONObject payload = payload();
        // Option keys override those of the base payload; the others stay.
        for (java.util.Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            payload.put(key, options.get(key));
        }
        return payload;
    }

    public JSONObject payload(boolean tun, int port) throws JSONException {
        JSONObject mihomo = new JSONObject()
                .put("tun", new JSONObject().put("enable", tun))
                .put("proxies", new JSONArray().put(new JSONObject().put("name", "main").put("type", "vless")
                        .put("server", "127.0.0.1").put("port", port).put("uuid", "a1b2c3d4-secret-uuid")))
                .put("rules", new JSONArray().put("GEOSITE,youtube,main").put("GEOIP,ru,DIRECT").put("MATCH,main"));
        // The engine config travels as a string inside the outer JSON, with bypassLan and
        // killSwitch on by default.
        return new JSONObject().put("mihomo", mihomo.toString()).put("applicationMode", "rules")
                .put("applications", new JSONArray()).put("bypassApplications", new JSONArray())
                .put("bypassLan", true).put("killSwitch", true)
                .put("connectionName", "Home").put("connectionNumber", 3);
    }

    /** Sends a request; returns its id. */
    public int send(String command, Object payload) throws RemoteException {
        Message message = Message.obtain();
        // arg1 carries the request id; the reply comes back with the same arg1 and is stored under
        // it.
        message.arg1 = nextId++;
        message.replyTo = client;
        Bundle data = new Bundle();
        data.putString("command", command);
        // A null payload sends no payload key at all.
        if (payload != null) {
            data.putString("payload", payload.toString());
        }
        message.setData(data);
        engine.send(message);
        return message.arg1;
    }

    /** Runs the main looper until the reply to request id arrives. */
    public Bundle await(int id) throws InterruptedException {
        // The loop itself does not fail on timeout; assertNotNull after it does.
        long end = System.currentTimeMillis() + 15000L;
        while (!replies.containsKey(id) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        Bundle reply = replies.get(id);
        assertNotNull("no reply to request " + id, reply);
        return reply;
    }

    /** Runs the main looper until condition holds. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000L;
        // The condition is checked before each idle, so an already true condition returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
    }

    /** The result of a request, as JSON. */
    public JSONObject call(String command, Object payload) throws Exception {
        Bundle reply = await(send(command, payload));
        String result = reply.getString("result");
        // A reply without result is an error reply, turned into a test failure that carries its
        // text.
        if (result == null) {
            throw new AssertionError("error reply: " + reply.getString("error"));
        }
        return new JSONObject(result);
    }

    /** The error text of a request. */
    public String error(String command, Object payload) throws Exception {
        return await(send(command, payload)).getString("error");
    }

    @Override
    public void close() throws IOException {
        // Destroying and then idling lets teardown work posted to the main looper run before the
        // proxy socket closes and the next case starts.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        proxyServer.close();
    }
}
