/*
 * Stand-in for the maker's server, for runs and tests on this machine. It serves the remote config
 * that LibraryConfig reads, from a JSON data file (a version and the forbidden registration codes),
 * and answers ActivationHelper's requests as a licence server that always refuses: status
 * "not_found" for any code, and an HTTP 400 with status "error" for a request that lacks
 * android_id or code. It activates nothing.
 *
 * Run: java stubs/server/StandInServer.java [port] [config file], by default 8765 and
 * stubs/config.json; the README says how the app is pointed at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

    public static final String CONFIG_PATH = "/englishsongs/api/config.php";
    public static final String ACTIVATE_PATH = "/englishsongs/api/activate.php";
    public static final Path CONFIG = Path.of("stubs/config.json");

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path config) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONFIG_PATH, exchange -> reply(exchange, 200, Files.readString(config)));
        server.createContext(ACTIVATE_PATH, exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && !kv[1].isEmpty())
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !form.containsKey("android_id") || !form.containsKey("code"))
                reply(exchange, 400, "{\"status\":\"error\"}");
            else
                reply(exchange, 200, "{\"status\":\"not_found\"}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path config = args.length > 1 ? Path.of(args[1]) : CONFIG;
        start(port, config);
        System.out.println("Stand-in server on http://localhost:" + port + CONFIG_PATH + " and " + ACTIVATE_PATH);
    }
}
