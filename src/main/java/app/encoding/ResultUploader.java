package app.encoding;

import app.concurrent.Executors2;
import app.core.CoreConfig;
import app.core.CoreMediator;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.PayloadEncoder;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uploads the SDK's reports to the message store service the config names (core.lz.01 and
 * core.url.service.store) and reads the server's reply: a JSON object whose "config" entry names
 * the config id the client should run; the reply's date is the server time.
 */
public final class ResultUploader {

    /** Attempts of one upload before it counts as failed. */
    static final int ATTEMPTS = 3;

    /** Connect and read timeout of an upload (ms) unless the submission sets its own. */
    static final int TIMEOUT = 30000;

    private static final List<TransmissionListener> transmissionListeners = new CopyOnWriteArrayList<>();

    private ResultUploader() {
    }

    /** Listeners told of every upload. */
    public static void addTransmissionListener(TransmissionListener listener) {
        transmissionListeners.add(listener);
    }

    /** Sends the submission on the I/O thread. */
    public static void upload(final ResultSubmission submission) {
        Executors2.getIoExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                send(submission);
            }
        });
    }

    private static void send(ResultSubmission submission) {
        CoreConfig config = CoreMediator.getAppSettings();
        Transmission transmission = new Transmission(config.getLz01() + config.getServiceStoreUrl(),
                submission.report.getBytes());
        List<TransmissionListener> listeners = new java.util.ArrayList<>(transmissionListeners);
        if (submission.listener != null) {
            listeners.add(submission.listener);
        }
        for (TransmissionListener listener : listeners) {
            listener.onTransmissionStart(transmission);
        }
        HttpURLConnection connection = null;
        long date = 0;
        for (int attempt = 1; attempt <= ATTEMPTS && !transmission.hasResponse(); attempt++) {
            try {
                connection = post(transmission.getDestination(), transmission.getBody(), 0, submission.timeout);
                int code = connection.getResponseCode();
                if (code / 100 == 2) {
                    String reply = new String(PayloadEncoder.readStream(connection.getInputStream()));
                    date = connection.getDate();
                    transmission.setResponse(reply.trim().isEmpty() ? new JSONObject() : new JSONObject(reply));
                } else {
                    transmission.setErrorMessage("HTTP " + code);
                    InputStream error = connection.getErrorStream();
                    if (error != null) {
                        error.close();
                    }
                    // a refused message is not sent again, a server error is
                    if (code / 100 == 4) {
                        break;
                    }
                }
            } catch (Exception e) {
                transmission.setErrorMessage(String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        if (!transmission.hasResponse()) {
            for (TransmissionListener listener : listeners) {
                listener.onTransmissionFailed(transmission);
            }
            return;
        }
        JSONObject response = transmission.getResponse();
        for (TransmissionListener listener : listeners) {
            if (date > 0) {
                listener.onServerTime(date);
            }
            if (response.has("config")) {
                listener.onConfigReceived(response.optLong("config"));
            }
            listener.onTransmissionResponse(transmission);
        }
    }

    private static HttpURLConnection post(String url, byte[] body, int zipLevel, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (body.length > 0) {
            if (zipLevel > 0) {
                body = ByteUtils.gzipCompress(body);
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /**
     * Fetches a resource (a GET, or a POST of the body when there is one; a zip level above 0 sends
     * the body gzip-compressed).
     */
    public static byte[] load(String url, String body, int zipLevel) throws IOException {
        HttpURLConnection connection = post(url, body.getBytes(), zipLevel, TIMEOUT);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return PayloadEncoder.readStream(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
