// Stand-in for the native sing-box core (the gomobile class io.nekohasekai.libbox.Libbox), compiled
// with the app because the native library is served by no registry. It does in Java what can be
// done honestly: configuration checks, the core's log buffer, the working directories, and a
// command server that keeps the configuration and probes outbounds over TCP. What only the native
// core can answer (its statistics, VK TURN sessions) throws, and the app treats that as absent.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    private static final List<String> logs = new ArrayList<>();

    private Libbox() {}

    /** Forces this class to load before a proxy's native call; there is no library to load here. */
    public static void touch() {}

    /** Sets the core's working and temporary directories, creating them when missing. */
    public static void setup(String basePath, String tempPath) throws Exception {
        for (String path : new String[] {basePath, tempPath}) {
            File directory = new File(path);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("setup: cannot create " + path);
        }
    }

    /**
     * Refuses what the core would refuse to start: no outbounds, an outbound without type or tag,
     * a route.final that names no outbound.
     */
    public static void checkConfig(String content) throws Exception {
        JSONObject root = new JSONObject(content);
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("decode config: missing outbounds");
        Set<String> tags = new HashSet<>();
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            if (outbound.optString("type").isEmpty()) throw new Exception("parse outbound[" + index + "]: missing type");
            if (outbound.optString("tag").isEmpty()) throw new Exception("parse outbound[" + index + "]: missing tag");
            tags.add(outbound.getString("tag"));
        }
        JSONObject route = root.optJSONObject("route");
        String finalTag = route == null ? "" : route.optString("final");
        if (!finalTag.isEmpty() && !tags.contains(finalTag)) throw new Exception("route: final outbound not found: " + finalTag);
    }

    public static CommandServer newCommandServer(LocalDNSTransport dns) {
        return new CommandServer(dns);
    }

    /** The core's log lines since the last call, as a JSON array of strings. */
    public static String readAndroidLogs() {
        synchronized (logs) {
            String lines = new JSONArray(logs).toString();
            logs.clear();
            return lines;
        }
    }

    static void log(String line) {
        synchronized (logs) {
            if (logs.size() == 1_000) logs.remove(0);
            logs.add(line);
        }
    }

    public static VKTurnPrototypeStats getVKTurnPrototypeStats(long session) throws Exception {
        throw nativeOnly("VK TURN statistics");
    }

    public static RuntimeStats androidRuntimeStats() throws Exception {
        throw nativeOnly("runtime statistics");
    }

    public static VKTurnPrototypeSession newVKTurnPrototypeSession(String configuration, AndroidNetwork network) throws Exception {
        throw nativeOnly("VK TURN");
    }

    private static Exception nativeOnly(String what) {
        return new UnsupportedOperationException(what + ": only the native core answers this");
    }
}
