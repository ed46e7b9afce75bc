// Stand-in for the native sing-box core: the command server that runs the core's service. It moves
// no packets; it checks and keeps the configuration, writes the core's log lines, and probes an
// outbound by opening a TCP connection to its server, resolving names through the platform's
// LocalDNSTransport as the core does; a selector group's probe fails over between its members.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final LocalDNSTransport dns;
    private final Map<String, String> health = new HashMap<>();
    private final Map<String, Integer> streaks = new HashMap<>();
    private final Map<String, String> selection = new HashMap<>();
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
        streaks.clear();
        selection.clear();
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

    /**
     * True when a TCP connection to the outbound's server opens in time. A selector's probe checks
     * every member: the selection moves to the first other healthy member after failureThreshold
     * failed probes of the selected one, and back to the default after recoveryThreshold good ones.
     * The answer is the health of the member selected after the probe.
     */
    public boolean probeOutbound(String tag, long timeoutMs) throws Exception {
        JSONObject group;
        String current;
        long started;
        List<JSONObject> members = new ArrayList<>();
        synchronized (this) {
            group = outbound(tag);
            current = selected(tag).getString("tag");
            started = generation;
            JSONArray tags = memberTags(group, tag);
            for (int index = 0; index < tags.length(); index++) members.add(outbound(tags.getString(index)));
        }
        long timeout = group.optLong("timeoutMilliseconds", timeoutMs);
        Map<String, Boolean> up = new LinkedHashMap<>();
        for (JSONObject member : members) up.put(member.getString("tag"), reachable(member, timeout));
        synchronized (this) {
            if (config == null || generation != started) return up.get(current);
            for (Map.Entry<String, Boolean> result : up.entrySet()) {
                health.put(result.getKey(), result.getValue() ? "up" : "down");
                // Positive: consecutive good probes; negative: consecutive failed ones.
                int streak = streaks.getOrDefault(result.getKey(), 0);
                streaks.put(result.getKey(), result.getValue() ? Math.max(streak, 0) + 1 : Math.min(streak, 0) - 1);
            }
            if (!isSelector(group)) return up.get(current);
            String primary = group.optString("default", members.get(0).getString("tag"));
            if (!current.equals(primary) && streaks.get(primary) >= group.optInt("recoveryThreshold", 1)) {
                current = primary;
            } else if (streaks.get(current) <= -group.optInt("failureThreshold", 1)) {
                for (Map.Entry<String, Boolean> result : up.entrySet()) {
                    if (result.getValue()) {
                        current = result.getKey();
                        break;
                    }
                }
            }
            selection.put(tag, current);
            return up.get(current);
        }
    }

    private boolean reachable(JSONObject outbound, long timeoutMs) throws Exception {
        InetAddress address = resolve(outbound.getString("server"));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, outbound.getInt("server_port")), (int) timeoutMs);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * The group's state as JSON: the service generation, the selected outbound and each member with
     * the health its last probe found ("unknown" before one).
     */
    public synchronized String failoverStatus(String group) throws Exception {
        JSONObject outbound = outbound(group);
        JSONArray members = memberTags(outbound, group);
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
        if (!isSelector(outbound)) return outbound;
        String choice = selection.getOrDefault(tag, outbound.optString("default"));
        return outbound(choice.isEmpty() ? outbound.getJSONArray("outbounds").getString(0) : choice);
    }

    private static boolean isSelector(JSONObject outbound) {
        return "selector".equals(outbound.optString("type"));
    }

    /** A selector's member tags; any other outbound stands alone. */
    private static JSONArray memberTags(JSONObject outbound, String tag) throws Exception {
        return isSelector(outbound) ? outbound.getJSONArray("outbounds") : new JSONArray().put(tag);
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
