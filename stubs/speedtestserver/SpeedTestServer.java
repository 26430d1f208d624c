/*
 * Stand-in for the data-collection SDK's speed-test servers (the real ones can't be had). A small
 * working HTTP server on 127.0.0.1 with the three endpoints the speed test uses: "/latency"
 * answers at once (after an optional delay, to stand for a farther server), "/download" streams
 * random bytes until the client stops reading (at most 64 MiB per request) and "/upload" reads the
 * whole request body and answers with its size. It counts the requests and the uploaded bytes.
 * Run: SpeedTestServer <port> [latencyDelayMs]
 */
package speedtestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedTestServer {
    public static final long MAX_DOWNLOAD = 64L * 1024 * 1024;

    public final HttpServer server;
    public final long latencyDelayMs;
    public final AtomicInteger latencyRequests = new AtomicInteger();
    public final AtomicInteger downloadRequests = new AtomicInteger();
    public final AtomicInteger uploadRequests = new AtomicInteger();
    public final AtomicLong uploadedBytes = new AtomicLong();
    private final byte[] chunk = new byte[64 * 1024];

    public SpeedTestServer(int port, long latencyDelayMs) throws IOException {
        this.latencyDelayMs = latencyDelayMs;
        new Random().nextBytes(chunk);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/latency", this::latency);
        server.createContext("/download", this::download);
        server.createContext("/upload", this::upload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Base URL of this server, e.g. "http://127.0.0.1:8081". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void latency(HttpExchange exchange) throws IOException {
        latencyRequests.incrementAndGet();
        try {
            Thread.sleep(latencyDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        answer(exchange, "pong");
    }

    void download(HttpExchange exchange) throws IOException {
        downloadRequests.incrementAndGet();
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; sent < MAX_DOWNLOAD; sent += chunk.length) {
                out.write(chunk);
            }
        } catch (IOException clientStopped) {
            // the client read what it needed and closed the connection
        }
        exchange.close();
    }

    void upload(HttpExchange exchange) throws IOException {
        uploadRequests.incrementAndGet();
        long size = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                size += n;
            }
        }
        uploadedBytes.addAndGet(size);
        answer(exchange, String.valueOf(size));
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        SpeedTestServer server = new SpeedTestServer(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("Speed-test server on " + server.url());
    }
}
