// Stand-in for the native sing-box core: the command server that runs the core's service. It moves
// no packets; it checks and keeps the configuration, writes the core's log lines, and probes an
// outbound by opening a TCP connection to its server, resolving names through the platform's
// LocalDNSTransport as the core does.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final LocalDNSTransport dns;
    private final Map<String, String> health = new HashMap<>();
    private JSONObject config;
    private long generation;

    CommandServer(LocalDNSTransport dns) {
        this.dns = dns;
    }

    /** Starts the service on the TUN descriptor, or reloads it with a new configuration. */
    public synchronized void startOrReloadService(String content, int tunFd) throws Exception {
        Libbox.checkConfig(content);
        if (tunFd < 0) throw new IOException("start service: invalid tun descriptor");
        config = new JSONObject(content);
        generation++;
        health.clear();
        Libbox.log("INFO sing-box started");
    }

    public synchronized void closeService() {
        if (config == null) return;
        config = null;
        Libbox.log("INFO sing-box closed");
    }

    public void pause() {
        Libbox.log("INFO service paused");
    }

    public void wake() {
        Libbox.log("INFO service woken");
    }

    /** True when a TCP connection to the outbound's server (a selector's selected one) opens in time. */
    public boolean probeOutbound(String tag, long timeoutMs) throws Exception {
        JSONObject outbound;
        synchronized (this) {
            outbound = selected(tag);
        }
        InetAddress address = resolve(outbound.getString("server"));
        boolean up;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, outbound.getInt("server_port")), (int) timeoutMs);
            up = true;
        } catch (IOException error) {
            up = false;
        }
        synchronized (this) {
            if (config != null) health.put(outbound.getString("tag"), up ? "up" : "down");
        }
        return up;
    }

    /**
     * The group's state as JSON: the service generation, the selected outbound and each member with
     * the health its last probe found ("unknown" before one).
     */
    public synchronized String failoverStatus(String group) throws Exception {
        JSONObject outbound = outbound(group);
        JSONArray members = "selector".equals(outbound.optString("type"))
            ? outbound.getJSONArray("outbounds") : new JSONArray().put(group);
        JSONArray list = new JSONArray();
        for (int index = 0; index < members.length(); index++) {
            String tag = members.getString(index);
            String state = health.get(tag);
            list.put(new JSONObject().put("tag", tag).put("health", state == null ? "unknown" : state));
        }
        return new JSONObject().put("generation", generation).put("selected", selected(group).getString("tag"))
            .put("outbounds", list).toString();
    }

    private JSONObject selected(String tag) throws Exception {
        JSONObject outbound = outbound(tag);
        if (!"selector".equals(outbound.optString("type"))) return outbound;
        String choice = outbound.optString("default");
        return outbound(choice.isEmpty() ? outbound.getJSONArray("outbounds").getString(0) : choice);
    }

    private JSONObject outbound(String tag) throws Exception {
        if (config == null) throw new IllegalStateException("service not started");
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); index++) {
            if (tag.equals(outbounds.getJSONObject(index).optString("tag"))) return outbounds.getJSONObject(index);
        }
        throw new IllegalArgumentException("outbound not found: " + tag);
    }

    private InetAddress resolve(String host) throws Exception {
        // A literal address needs no lookup; getByName parses it without DNS.
        if (dns == null || host.matches("[0-9.]+") || host.contains(":")) return InetAddress.getByName(host);
        ExchangeContext query = new ExchangeContext();
        dns.lookup(query, "ip4", host);
        return InetAddress.getByName(query.addresses(host).get(0));
    }
}
