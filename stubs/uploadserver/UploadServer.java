/*
 * Stand-in for the data-collection SDK's upload server (the real one can't be had). A small
 * working HTTP server on 127.0.0.1: it accepts POSTs to any path, checks the X-CLIENT-ID header
 * against the configured client id and X-hmac against the HMAC-SHA256 (hex) of the body under the
 * configured key, answers 200 (or 401 when a check fails), and keeps what it accepted so a run or
 * test can see the upload. Run: UploadServer <port> <clientId> <hmacKey>
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer {
    public final HttpServer server;
    public final String clientId;
    public final String hmacKey;
    /** Bodies of the accepted uploads, with the path each was sent to. */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public volatile int rejected;

    public UploadServer(int port, String clientId, String hmacKey) throws IOException {
        this.clientId = clientId;
        this.hmacKey = hmacKey;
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

    public static String hmacHex(byte[] body, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        try {
            String id = exchange.getRequestHeaders().getFirst("X-CLIENT-ID");
            String hmac = exchange.getRequestHeaders().getFirst("X-hmac");
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else if (!clientId.equals(id) || hmac == null || !hmac.equalsIgnoreCase(hmacHex(body, hmacKey))) {
                code = 401;
            }
        } catch (Exception e) {
            code = 500;
        }
        if (code == 200) {
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(new String(body, StandardCharsets.UTF_8));
            System.out.println("upload to " + exchange.getRequestURI().getPath() + ": " + bodies.get(bodies.size() - 1));
        } else {
            rejected++;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Upload server on " + server.url());
    }
}
