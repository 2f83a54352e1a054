/*
 * Stand-in for the video service the widgets call (popular list, widget config, cover images).
 * It is not the real service: a small loopback HTTP server that answers from the files in a data
 * folder, read anew on every request:
 *   GET /x/v2/show/popular/archive      -> {"code":0,"data":{"list": <popular.json>}}
 *   GET /x/resource/partner/popular/badge -> {"code":0,"data": <badge.json>}
 *   GET /covers/NAME[@size suffix]       -> covers/NAME (the "@..." suffix names the same file)
 * A cover in popular.json that starts with "/" is answered as a full url on this server.
 * Run: java stubs/videoservice/VideoService.java DATA_DIR PORT
 */
package videoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class VideoService {
    public static HttpServer start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/x/v2/show/popular/archive", exchange -> {
            String list = Files.readString(dir.resolve("popular.json"), StandardCharsets.UTF_8)
                    .replaceAll("(\"cover\"\\s*:\\s*\")/", "$1http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
            send(exchange, 200, "{\"code\":0,\"data\":{\"list\":" + list + "}}");
        });
        server.createContext("/x/resource/partner/popular/badge", exchange ->
                send(exchange, 200, "{\"code\":0,\"data\":" + Files.readString(dir.resolve("badge.json"), StandardCharsets.UTF_8) + "}"));
        server.createContext("/covers/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/covers/".length()).split("@")[0];
            Path file = dir.resolve("covers").resolve(Paths.get(name).getFileName());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "not found");
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("video service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
