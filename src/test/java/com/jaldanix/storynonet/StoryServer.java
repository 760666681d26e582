/*
 * Serves every path through one handler that picks the reply by the path's ending, checking .m3u
 * requests against the playlist field that the test sets.
 */
package com.jaldanix.storynonet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * An HTTP server on loopback for the tests: stories (.mp3), a missing one, a page, one that comes
 * slowly, and playlists (.m3u) with the body that the test sets, or missing while it is null.
 */
final class StoryServer {
    static final byte[] STORY = new byte[100000];

    static {
        Arrays.fill(STORY, (byte) 7);
    }

    final HttpServer server;
    /**
     * Written by the test thread and read on the server's thread, hence volatile.
     */
    volatile String playlist;

    StoryServer(int port) throws IOException {
        // If the fixed port is already in use, create throws IOException, so each server must be
        // stopped before the next test binds the port.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String base() {
        return "http://localhost:" + server.getAddress().getPort() + "/stories/";
    }

    void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Read once so that the 404 check and the body use the same value even if the test changes
        // it in the meantime.
        String body = playlist;
        if (path.endsWith("/missing.mp3") || (path.endsWith(".m3u") && body == null)) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.endsWith(".m3u")) {
            send(exchange, "audio/x-mpegurl", body.getBytes());
        } else if (path.endsWith("/page.mp3")) {
            send(exchange, "text/html", "<html></html>".getBytes());
        } else if (path.endsWith("/slow.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body of unknown length: 500 chunks of 1024 bytes, 20 ms
            // apart, take about ten seconds.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        } else {
            send(exchange, "audio/mpeg", STORY);
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The response body is not closed here; the exchange.close call after the branch finishes
        // the reply.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
