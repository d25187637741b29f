// Stands in for the license server: a small HTTP server on 127.0.0.1 that logs the body of each
// license check it receives and always refuses it (HTTP 403).
// Run: java stubs/io/obronor/licenseserver/LicenseServer.java PORT
package io.obronor.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer {

    /** The bodies of the checks received, in order. */
    public final List<String> checks = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Starts the server; port 0 takes a free one. */
    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            checks.add(body);
            System.out.println("License server stand-in: refused " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final LicenseServer server = new LicenseServer(Integer.parseInt(args[0]));
        System.out.println("License server stand-in listening on 127.0.0.1:" + server.port());
    }
}
