/*
 * A stand-in for the analytics collection server, for tries and tests on this machine. It takes
 * the POSTs of the seven paths the library uploads to, keeps each non-empty body (200), refuses an
 * empty one (400) and any other path (404), and prints a line per request. It binds to loopback
 * only. Alone: java stubs/AnalyticsServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsServer {
    public static final List<String> PATHS =
            Arrays.asList("/nw/ne", "/nw/nn", "/nw/nu", "/nw/np", "/ac/rt", "/ap/rt", "/ap/ct");

    private final HttpServer server;
    private final Map<String, List<String>> received = new HashMap<>();

    /**
     * Starts serving on loopback at the port, or on any free one for 0.
     */
    public AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (!PATHS.contains(path)) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (body.isEmpty()) {
            status = 400;
        } else {
            synchronized (this) {
                received.computeIfAbsent(path, key -> new ArrayList<>()).add(body);
            }
            status = 200;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status + " " + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    /**
     * The bodies kept for the path, oldest first.
     */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer server = new AnalyticsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Analytics server stand-in at " + server.getUrl());
    }
}
