// Part of the shop master stand-in: its HTTP side on loopback. GET /files/<name> serves the files
// folder (the url_prefix of sys.modules); other endpoints are added with route().
package cn.dradeno.master;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

final class HttpStandIn {

    private final HttpServer server;

    HttpStandIn(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    /**
     * Registers the handler for every path that starts with prefix.
     */
    void route(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    void start() {
        server.start();
    }

    static HttpHandler files(final File dir) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!"GET".equals(exchange.getRequestMethod())) {
                        send(exchange, 405, new byte[0]);
                        return;
                    }
                    String path = exchange.getRequestURI().getPath();
                    String name = path.substring(exchange.getHttpContext().getPath().length());
                    File file = new File(dir, name);
                    if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile()) {
                        send(exchange, 404, new byte[0]);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } finally {
                    exchange.close();
                }
            }
        };
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
