package app.speedtest.engine;

import com.tm.speedtest.model.PingResult;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the network test tasks: the address a test URL's host resolves to, and the reading
 * of the system ping's output.
 */
public final class NetTestUtils {

    /** "5 packets transmitted, 5 received, 0% packet loss" */
    private static final Pattern LOSS = Pattern.compile("([\\d.]+)% packet loss");
    /** "rtt min/avg/max/mdev = 0.031/0.045/0.061/0.010 ms" */
    private static final Pattern RTT = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)");
    /** "64 bytes from ...: icmp_seq=1 ttl=64 time=0.045 ms" */
    private static final Pattern REPLY = Pattern.compile("time=([\\d.]+)");

    private NetTestUtils() {
    }

    /** The host's address as text ("host/1.2.3.4"), else its name when it does not resolve. */
    public static String resolveHost(URL url) {
        try {
            return InetAddress.getByName(url.getHost()).toString();
        } catch (Exception e) {
            return url.getHost();
        }
    }

    /**
     * The ping run's result from its output: round-trip times (min, average, the average of the three fastest replies) and loss as ping printed them. An
     * output without the summary (the run failed) keeps the given code, else code 507.
     */
    public static PingResult buildPingResult(String output, String host, int code, String msg) {
        int loss = 100;
        String error = msg == null ? "" : msg;
        if (output != null) {
            Matcher lossMatch = LOSS.matcher(output);
            if (lossMatch.find()) {
                loss = (int) Double.parseDouble(lossMatch.group(1));
            }
            Matcher rtt = RTT.matcher(output);
            if (rtt.find()) {
                List<Double> times = new ArrayList<>();
                Matcher reply = REPLY.matcher(output);
                while (reply.find()) {
                    times.add(Double.parseDouble(reply.group(1)));
                }
                Collections.sort(times);
                double best = 0;
                for (int i = 0; i < Math.min(3, times.size()); i++) {
                    best += times.get(i) / Math.min(3, times.size());
                }
                return new PingResult(host, code, error, Double.parseDouble(rtt.group(1)),
                        Double.parseDouble(rtt.group(2)), best, loss);
            }
        }
        return new PingResult(host, code == 0 ? 507 : code, error, -1, -1, -1, loss);
    }
}
