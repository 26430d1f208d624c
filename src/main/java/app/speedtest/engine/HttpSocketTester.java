package app.speedtest.engine;

import com.tm.speedtest.model.TransferResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP GET over a plain socket, in the stages a network test times one by one: connect (the
 * connection setup time), send the request, read and parse the response header, read the content.
 */
public class HttpSocketTester {

    /** The parsed status line and the content length of a response. */
    public static class Headers {
        int statusCode = 0;
        int contentLength = -1;

        public int getStatusCode() {
            return statusCode;
        }
    }

    private final URL url;
    private final int timeout;
    private Socket socket;
    private InputStream in;
    private String headerText = "";
    private final Headers headers = new Headers();
    private long startTime;
    private long connectTime;
    private long endTime;
    private int byteCount;

    public HttpSocketTester(URL url) {
        this(url, 10000);
    }

    public HttpSocketTester(URL url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void connect() throws IOException {
        int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        startTime = System.currentTimeMillis();
        socket = new Socket();
        socket.connect(new InetSocketAddress(url.getHost(), port), timeout);
        socket.setSoTimeout(timeout);
        connectTime = System.currentTimeMillis();
        in = socket.getInputStream();
    }

    public void sendRequest() throws IOException {
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        String request = "GET " + path + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public void readResponseHeader() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        // The header ends at the first empty line (CR LF CR LF).
        while (matched < 4 && (b = in.read()) != -1) {
            header.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        headerText = header.toString("US-ASCII");
    }

    public void parseResponseHeader() throws IOException {
        String[] lines = headerText.split("\r\n");
        String[] status = lines[0].split(" ");
        if (status.length < 2 || !status[0].startsWith("HTTP/")) {
            throw new IOException("Invalid status line: " + lines[0]);
        }
        headers.statusCode = Integer.parseInt(status[1]);
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) {
                headers.contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
    }

    public void readContent() throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((headers.contentLength < 0 || byteCount < headers.contentLength)
                && (n = in.read(buffer)) != -1) {
            byteCount += n;
        }
        endTime = System.currentTimeMillis();
    }

    public Headers getHeaders() {
        return headers;
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The result of the stages run so far, with the code and text of the stage that failed (code
     * 0 when all passed). Latency is the connection setup time; it stays 0 if no connection was
     * made.
     */
    public TransferResult buildResult(int code, String msg) {
        long latency = connectTime > 0 ? connectTime - startTime : 0;
        TransferResult result = new TransferResult(-1, startTime, latency, endTime > 0 ? endTime : System.currentTimeMillis(), byteCount);
        result.setResultCode(code);
        result.setErrorDetails(msg);
        return result;
    }
}
