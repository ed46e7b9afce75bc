/*
 * Stand-in, not app code: the subscription server and the update server, which can't be had here.
 * A small HTTPS static server (JDK only) that serves the files of one folder:
 *
 *   java stubs/server/SubscriptionServer.java DIR PORT KEYSTORE.p12 PASSWORD
 *
 * GET /a/b answers DIR/a/b (application/json for .json, application/octet-stream otherwise;
 * 404 when missing). An optional DIR/server.properties says more:
 *   native=/sub.json,/ui.json    paths answered with "X-Subscription-Native: 1"
 *   token=SECRET                 with protected=, the bearer token those paths need
 *   protected=/ui.json           paths refused (401) without "Authorization: Bearer SECRET"
 * Each request is printed as one line (method, path, status).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SubscriptionServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java SubscriptionServer.java DIR PORT KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        Properties settings = new Properties();
        Path settingsFile = root.resolve("server.properties");
        if (Files.isRegularFile(settingsFile)) {
            try (InputStream input = Files.newInputStream(settingsFile)) {
                settings.load(input);
            }
        }
        List<String> nativePaths = list(settings.getProperty("native"));
        List<String> protectedPaths = list(settings.getProperty("protected"));
        String token = settings.getProperty("token", "").trim();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[2])) {
            keys.load(input, args[3].toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[3].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = answer(exchange, root, path, nativePaths.contains(path),
                protectedPaths.contains(path) ? token : "");
            System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        });
        server.start();
        System.out.println("serving " + root + " on https://127.0.0.1:" + args[1] + "/");
    }

    private static int answer(HttpExchange exchange, Path root, String path, boolean nativeFlag, String token) throws IOException {
        try (exchange) {
            if (!token.isEmpty() && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                return send(exchange, 401, "text/plain", "unauthorized".getBytes());
            }
            Path file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file) || file.getFileName().toString().equals("server.properties")) {
                return send(exchange, 404, "text/plain", "not found".getBytes());
            }
            if (nativeFlag) exchange.getResponseHeaders().set("X-Subscription-Native", "1");
            String type = path.endsWith(".json") ? "application/json" : "application/octet-stream";
            return send(exchange, 200, type, Files.readAllBytes(file));
        }
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
        return status;
    }

    private static List<String> list(String value) {
        return value == null ? List.of() : Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
