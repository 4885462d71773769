package rocks.aston.hongguotv.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the local core, the separate program that serves the web UI. A loopback HTTP
 * server that answers the status check of the core built from this commit and serves a plain
 * page; it has none of the real core's catalogue or playback logic.
 */
public final class Core {
    static final String VERSION = "0.2.62-02ff215da8cdfa99f80028b9edcc611be7ef8020";
    private HttpServer server;

    /** Starts listening on a free loopback port and gives that port. */
    public synchronized int start(String instanceId) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 404, "text/plain", "not found");
            } else if ("/api/v1/status".equals(path)) {
                reply(exchange, 200, "application/json", "{\"ok\":true,\"service\":\"hongguo-tv-core\","
                        + "\"instance_id\":" + JSONObject.quote(instanceId)
                        + ",\"version\":\"" + VERSION + "\"}");
            } else if ("/".equals(path)) {
                reply(exchange, 200, "text/html; charset=utf-8", "<!doctype html><html><head>"
                        + "<meta charset=\"utf-8\"><title>红果短剧</title></head><body></body></html>");
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
