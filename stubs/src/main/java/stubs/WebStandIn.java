// Stand-in for the address lookup, profile and webhook services, on 127.0.0.1; not part of the plugin.
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebStandIn {

    /** Rows of web.txt by their first word, lower case. */
    private static final Map<String, String[]> TABLE = new HashMap<>();

    public static void start() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(WebStandIn.class.getResourceAsStream("/web.txt"), StandardCharsets.UTF_8))) {
            reader.lines().filter(line -> !line.startsWith("#")).map(line -> line.split(" ")).forEach(row -> TABLE.put(row[0].toLowerCase(), row));
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebStandIn::handle);
        server.start();
        System.out.println("Web stand-in: http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String key = path.substring(path.lastIndexOf('/') + 1);
        final String[] row = TABLE.get(key.toLowerCase());
        final JsonObject body = new JsonObject();
        int code = 200;
        if (path.equals("/webhook") && exchange.getRequestMethod().equals("POST")) {
            System.out.println("Webhook: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/v2/")) {
            final JsonObject info = new JsonObject();
            info.addProperty("proxy", row == null || row.length < 3 ? "no" : row[1]);
            if (row != null && row.length > 2) info.addProperty("isocode", row[2]);
            body.addProperty("status", "ok");
            body.add(key, info);
        } else if (path.startsWith("/users/profiles/minecraft/") && row != null && row.length == 2) {
            body.addProperty("id", row[1]);
            body.addProperty("name", row[0]);
        } else {
            code = 404;
            body.addProperty("errorMessage", "Not found: " + path);
        }
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
