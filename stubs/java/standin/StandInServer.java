/*
 * Stand-in for the servers this app talks to (journey planner, map tiles, community reports, push
 * profiles, ticketing and the HTD dataportal), none of which can be had here: one local HTTP server
 * on 127.0.0.1 (the JDK's com.sun.net.httpserver). Each part of the app adds its handlers in its own
 * class (EfaHandlers, TileHandlers, TicketingHandlers, DataportalHandlers), which answer from the
 * small data files in stubs/data. The remote configuration and the documents it names are served here
 * from stubs/data/config (/config/remote, its ${base} replaced by this server's address).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {
    /** The port, unless the system property standin.port names another. */
    public static final int DEFAULT_PORT = 8088;

    private static StandInServer running;

    private final HttpServer server;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        EfaHandlers.register(this);
        TileHandlers.register(this);
        TicketingHandlers.register(this);
        DataportalHandlers.register(this);
        HermesLogHandlers.register(this);
        handle("/config/", this::config);
        server.start();
    }

    /**
     * Starts the server once (per class loader: each Robolectric sandbox has its own) and returns
     * it. When the port is taken, by another sandbox or process, it takes a free one: callers use
     * baseUrl().
     */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                try {
                    running = new StandInServer(Integer.getInteger("standin.port", DEFAULT_PORT));
                } catch (BindException taken) {
                    running = new StandInServer(0);
                }
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
        }
        return running;
    }

    private void config(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/config/".length());
        java.nio.file.Path file = java.nio.file.Paths.get(System.getProperty("user.dir"), "stubs", "data", "config", name);
        if (name.contains("/") || !java.nio.file.Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no " + name);
        } else if (name.equals("remote")) {
            send(exchange, 200, "text/xml", java.nio.file.Files.readString(file).replace("${base}", baseUrl()));
        } else {
            // Last-Modified lets the app show the message of the day once per change
            exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    java.nio.file.Files.getLastModifiedTime(file).toInstant().atZone(java.time.ZoneOffset.UTC)));
            send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : "text/html", java.nio.file.Files.readAllBytes(file));
        }
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    /** The query's and (for a form POST) the body's parameters, decoded; later values win. */
    public static Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String all = query == null ? "" : query;
        if (body != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            all = all.isEmpty() ? body : all + "&" + body;
        }
        for (String pair : all.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
