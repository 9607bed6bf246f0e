// Stand-in for the release server that Anvil's update check asks: on loopback, it answers
// GET /latest.json with the latest release's version and page address.
package dev.anvil.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReleaseServerStandIn implements AutoCloseable {
    private final HttpServer server;

    /** Starts serving {@code {"version": version, "url": url}} on a free loopback port. */
    public ReleaseServerStandIn(String version, String url) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("version", version);
        json.addProperty("url", url);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to put in the {@code anvil.updateUrl} system property. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/latest.json";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
