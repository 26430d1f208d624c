/*
 * Stand-in for the network-monitoring SDK's speed-test servers (the real ones can't be had). A
 * small working HTTP server on 127.0.0.1 that answers what the SDK's speed test and active tests
 * request: the download test files "/testfolder/testvec_*.bin" (random bytes until the client
 * stops reading, at most 256 MiB), the upload scripts "/testfolder/ds3jhgs7*.php" (reads the whole
 * POSTed body, answers its size), and any other path (the HTTP ping's small file, the website
 * test's page, a video file) with a small page. It counts the requests of each kind and the
 * uploaded bytes.
 * Run: NetPerformTestServer <port>
 */
package netperformtestserver;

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

public class NetPerformTestServer {
    public static final long MAX_DOWNLOAD = 256L * 1024 * 1024;
    private static final byte[] PAGE = "<html><head><title>test page</title></head><body>test page</body></html>"
            .getBytes(StandardCharsets.US_ASCII);

    public final HttpServer server;
    public final AtomicInteger downloadRequests = new AtomicInteger();
    public final AtomicInteger uploadRequests = new AtomicInteger();
    public final AtomicInteger pageRequests = new AtomicInteger();
    public final AtomicLong uploadedBytes = new AtomicLong();
    private final byte[] chunk = new byte[64 * 1024];

    public NetPerformTestServer(int port) throws IOException {
        new Random().nextBytes(chunk);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Base URL of this server, e.g. "http://127.0.0.1:8082". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/testfolder/testvec_")) {
                download(exchange);
            } else if (path.startsWith("/testfolder/ds3jhgs7")) {
                upload(exchange);
            } else {
                pageRequests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, PAGE.length);
                exchange.getResponseBody().write(PAGE);
            }
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        downloadRequests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (long sent = 0; sent < MAX_DOWNLOAD; sent += chunk.length) {
                out.write(chunk);
            }
        } catch (IOException clientStopped) {
            // the client read what it needed
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        uploadRequests.incrementAndGet();
        long size = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                size += n;
                uploadedBytes.addAndGet(n);
            }
        } catch (IOException clientStopped) {
            // the client sent what it needed
        }
        byte[] answer = String.valueOf(size).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    public static void main(String[] args) throws IOException {
        NetPerformTestServer server = new NetPerformTestServer(Integer.parseInt(args[0]));
        System.out.println("network SDK test server at " + server.url());
    }
}
