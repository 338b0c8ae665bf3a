/*
 * Runs a throwaway HTTP server on the loopback interface for tests. The constructor binds and
 * starts it, serve adds a handler for each path, and url builds addresses on the chosen port.
 */
package com.mivorio.dev698257.app747228;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 answering each path with a fixed status, type and body. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, so url reads the bound port back instead of
        // assuming one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    LocalServer serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // The hit is counted before replying, so a test can assert whether a lookup reached
            // this server at all.
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // Here -1 means no response body, whereas 0 would mean chunked streaming, so an empty
            // array sends a reply with no body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
