package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the shop's site, which cannot be had here: an HTTP server on 127.0.0.1 at a free
 * port. GET /wp-json/packing-station/v1/app-info answers the plugin's name and an order_feed_url
 * built from the request's own host and port, and that URL serves a plain order-feed page.
 */
public final class SiteStandIn implements AutoCloseable {
    static final String PLUGIN = "Packing Station for WooCommerce";
    private final HttpServer server;

    public SiteStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wp-json/packing-station/v1/app-info", exchange -> {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer(exchange, "application/json", "{\"plugin\":\"" + PLUGIN
                    + "\",\"order_feed_url\":\"" + base + "/packing-station-order-feed/\"}");
        });
        server.createContext("/packing-station-order-feed/", exchange -> answer(exchange, "text/html",
                "<!DOCTYPE html><html><body><h1>Order feed</h1><div id=\"orders\"></div></body></html>"));
        server.start();
    }

    /** The site's base URL, as a user enters it in Settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
