package ons;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the name-server address lookup of Aliyun's ONS service, which cannot be had here.
 * The ONS client makes a plain HTTP GET of its ONSAddr url and expects status 200 with the name
 * server address as text ("host:port", ';' between several); this service answers every GET with
 * the address it was given. It is not the ONS service: no accounts, no regions, nothing else.
 */
public final class OnsAddressServer {

    private final HttpServer server;

    public OnsAddressServer(int port, String nameServerAddress) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = nameServerAddress.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
