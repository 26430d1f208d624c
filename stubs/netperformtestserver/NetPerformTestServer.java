/*
 * Stand-in for the network-monitoring SDK's speed-test servers (the real ones can't be had). A
 * small working HTTP server on 127.0.0.1 that answers what the SDK's speed test and active tests
 * request: the download test files "/testfolder/testvec_<size>.bin" (random bytes of the size the
 * name gives: "100M" MiB, else KiB, e.g. testvec_00512.bin 512 KiB; sent until the client stops
 * reading), the upload scripts "/testfolder/ds3jhgs7*.php" (reads the whole
 * POSTed body, answers its size), and any other path (the HTTP ping's small file, the website
 * test's page, a video file) with a small page. It counts the requests of each kind and the
 * uploaded bytes, with the times its first upload began and its last one ended. A rate (Mbit/s
 * per connection, 0 = as fast as it goes) stands for a link slower than this machine's loopback.
 * Run: NetPerformTestServer <port> [mbitPerSecond]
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
    private static final byte[] PAGE = "<html><head><title>test page</title></head><body>test page</body></html>"
            .getBytes(StandardCharsets.US_ASCII);

    public final HttpServer server;
    public final int mbitPerSecond;
    public final AtomicInteger downloadRequests = new AtomicInteger();
    public final AtomicInteger uploadRequests = new AtomicInteger();
    public final AtomicInteger pageRequests = new AtomicInteger();
    public final AtomicLong uploadedBytes = new AtomicLong();
    public final AtomicLong uploadStartNanos = new AtomicLong();
    public final AtomicLong uploadEndNanos = new AtomicLong();
    private final byte[] chunk = new byte[64 * 1024];

    public NetPerformTestServer(int port, int mbitPerSecond) throws IOException {
        this.mbitPerSecond = mbitPerSecond;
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
            long size = fileSize(exchange.getRequestURI().getPath());
            long start = System.nanoTime();
            for (long sent = 0; sent < size; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
                pace(sent, start);
            }
        } catch (IOException clientStopped) {
            // the client read what it needed
        }
    }

    /** Waits until the bytes moved since the start fit the rate. */
    private void pace(long bytes, long startNanos) {
        if (mbitPerSecond <= 0) {
            return;
        }
        long dueMicros = bytes * 8 / mbitPerSecond;
        long elapsedMicros = (System.nanoTime() - startNanos) / 1000;
        if (dueMicros > elapsedMicros) {
            try {
                Thread.sleep((dueMicros - elapsedMicros) / 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The size the file's name gives: "testvec_100M.bin" 100 MiB, "testvec_25600.bin" 25600 KiB. */
    static long fileSize(String path) {
        String name = path.substring(path.indexOf("testvec_") + 8).replace(".bin", "");
        return name.endsWith("M") ? Long.parseLong(name.substring(0, name.length() - 1)) << 20
                : Long.parseLong(name) << 10;
    }

    private void upload(HttpExchange exchange) throws IOException {
        uploadRequests.incrementAndGet();
        long size = 0;
        byte[] buffer = new byte[64 * 1024];
        long start = System.nanoTime();
        uploadStartNanos.compareAndSet(0, start);
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                size += n;
                uploadedBytes.addAndGet(n);
                pace(size, start);
            }
        } catch (IOException clientStopped) {
            // the client sent what it needed
        }
        uploadEndNanos.accumulateAndGet(System.nanoTime(), Math::max);
        byte[] answer = String.valueOf(size).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    public static void main(String[] args) throws IOException {
        NetPerformTestServer server = new NetPerformTestServer(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("network SDK test server at " + server.url());
    }
}
