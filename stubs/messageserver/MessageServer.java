/*
 * Stand-in for the network-monitoring SDK's message store server (the real one can't be had). A
 * small working HTTP server on 127.0.0.1: it accepts the SDK's reports POSTed to its message store
 * path (/Services/StoreMessage/), keeps (and prints) each one, and answers as the SDK reads the
 * reply: a JSON object whose "config" entry is the id of the config it serves. While "unavailable"
 * is above zero it answers 503 instead (and counts down), as a busy server does; any other path or
 * method gets 404 or 405. Run: MessageServer <port> [configId]
 */
package messageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageServer {
    public static final String STORE_PATH = "/Services/StoreMessage/";

    public final HttpServer server;
    public final long configId;
    /** The reports it accepted, in order. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** How many of the next requests it answers 503. */
    public volatile int unavailable;
    public volatile int refused;

    public MessageServer(int port, long configId) throws IOException {
        this.configId = configId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL of this server, e.g. "http://127.0.0.1:8080". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code;
        byte[] reply = new byte[0];
        if (!STORE_PATH.equals(exchange.getRequestURI().getPath())) {
            code = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else if (unavailable > 0) {
            unavailable--;
            code = 503;
        } else {
            code = 200;
            String message = new String(body, StandardCharsets.UTF_8);
            messages.add(message);
            System.out.println("message: " + message);
            reply = ("{\"config\":" + configId + "}").getBytes(StandardCharsets.UTF_8);
        }
        if (code != 200) {
            refused++;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        MessageServer server = new MessageServer(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("Message server on " + server.url());
    }
}
