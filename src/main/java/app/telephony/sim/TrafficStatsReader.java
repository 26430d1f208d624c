/*
 * Reads network interface byte counts from the kernel's per-interface statistics files and from
 * /proc/net/dev. A single interface can be queried by name. All relevant lines can be written into
 * a tagged text dump, or added up into a TrafficCounters as Wi-Fi and mobile totals. Read and
 * parse failures are logged and turned into 0, skipped lines or an error tag, so callers always
 * get a value back.
 */
package app.telephony.sim;

import android.net.TrafficStats;

import app.core.CoreMediator;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Pattern;

public abstract class TrafficStatsReader {

    /**
     * Returns the file's lines joined with the platform line separator and no trailing separator.
     * It returns "" for null, missing or unreadable files; on a read error it returns whatever was
     * read before the error.
     */
    private static String readFileContent(File file) {

        if (file == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (!file.exists() || !file.canRead()) {
            return "";
        }
        FileReader reader = null;
        BufferedReader bufReader = null;
        try {
            reader = new FileReader(file);
            bufReader = new BufferedReader(reader);
            String line;
            boolean first = true;
            while ((line = bufReader.readLine()) != null) {
                if (!first) {
                    out.append(System.getProperty("line.separator"));
                } else {
                    first = false;
                }
                out.append(line);
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
            Logger.error("RO.Device", ex);
        } finally {
            ByteUtils.closeQuietly(reader);
            ByteUtils.closeQuietly(bufReader);
        }
        return out.toString();
    }

    /**
     * 	Returns bytes transmitted by provided network interface
     * 	@param name - network interface name
     * 	@return - bytes transmitted by interface
     */
    public static long getTxBytes(String name) {

        return readTxBytes(name);
    }

    /**
     * 	Returns bytes received  by provided network interface
     * 	@param name - network interface name
     * 	@return - bytes received by interface
     */
    public static long getRxBytes(String name) {

        return readRxBytes(name);
    }


    private static long readTxBytes(String name) {

        // Builds a path such as /sys/class/net/wlan0/statistics/tx_bytes from the interface name.
        File file = new File("/sys/class/net/" + name + "/statistics/tx_bytes");
        return readBytesFromFile(file);
    }

    private static long readRxBytes(String name) {

        File file = new File("/sys/class/net/" + name + "/statistics/rx_bytes");
        return readBytesFromFile(file);
    }

    /**
     * Returns 0 when the file is missing or empty, or when its content does not parse as a single
     * long.
     */
    private static long readBytesFromFile(File file) {

        try {
            if (file.exists()) {
                String bytes = readFileContent(file);
                if (bytes != null && bytes.length() > 0) {
                    return Long.parseLong(bytes);
                }
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
        return 0;
    }

    public static void appendTrafficStats(StringBuilder outline) {

        // The closing brace is appended after the try block, so the dump stays balanced even when
        // reading fails part-way.
        outline.append("tcproc{");
        BufferedReader reader = null;
        String line = null;
        try {
            outline.append("sdkt{");
            // The sdkt tag holds total rx#tx and the sdkm tag holds mobile rx#tx, both taken from
            // the platform traffic counters.
            outline.append(TrafficStats.getTotalRxBytes());
            outline.append("#");
            outline.append(TrafficStats.getTotalTxBytes());
            outline.append("}");
            outline.append("sdkm{");
            outline.append(TrafficStats.getMobileRxBytes());
            outline.append("#");
            outline.append(TrafficStats.getMobileTxBytes());
            outline.append("}");

            reader = new BufferedReader(new FileReader("/proc/net/dev"));
            for (int lineCount = 0; ((line = reader.readLine()) != null); ++lineCount) {
                // The first two lines of /proc/net/dev are column headers; they are copied
                // unchanged under lnp0 and lnp1.
                if (lineCount < 2) {
                    outline.append("lnp");
                    outline.append(lineCount);
                    outline.append("{");
                    outline.append(line);
                    outline.append("}");
                    continue;
                }
                int idx = line.indexOf(":");
                // Lines without a colon, or with the colon first so that no interface name
                // precedes it, are copied unchanged under lne and their line number.
                if (idx <= 0) {
                    outline.append("lne");
                    outline.append(lineCount);
                    outline.append("{");
                    outline.append(line);
                    outline.append("}");
                    continue;
                }
                String iface = line.substring(0, idx).trim();
                String values = line.substring(idx + 1).trim();
                values = values.replaceAll("\\s+", "#");
                outline.append("ln");
                outline.append(lineCount);
                outline.append("{");
                outline.append(values);
                outline.append("#");
                outline.append(iface);
                outline.append("}");
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
            // line still holds the last line read, so the dump records where reading stopped
            // before the exception text.
            if (line != null) {
                outline.append("exl{");
                outline.append(line);
                outline.append("}");
            }
            outline.append("exm{");
            outline.append(ex.toString());
            outline.append("}");
        } finally {
            ByteUtils.closeQuietly(reader);
        }
        outline.append("}");
    }

    public static void collectCounters(TrafficCounters counters) {
        BufferedReader reader = null;
        Pattern lineSplit = Pattern.compile("\\s+");
        try {
            // The counters are reset first, so interfaces missing from the file read as 0. If
            // parsing fails part-way, the totals keep what was added before the failure.
            counters.reset();
            reader = new BufferedReader(new FileReader("/proc/net/dev"));
            String line;
            for (int lineCount = 0; ((line = reader.readLine()) != null); ++lineCount) {
                if (lineCount < 2) {
                    continue;
                }
                int idx = line.indexOf(":");
                if (idx <= 0) {
                    continue;
                }
                String iface = line.substring(0, idx).trim();
                int type = -1;
                // rmnet-prefixed interfaces and pdp0 count as mobile (20); eth0 and names ending
                // in wlan0 count as Wi-Fi (10).
                if (iface.startsWith("rmnet")) {
                    type = 20;
                } else if (iface.contentEquals("eth0") ||
                        iface.endsWith("wlan0")) {
                    type = 10;
                } else if (iface.contentEquals("pdp0")) {
                    type = 20;
                }
                // skip interfaces that are neither Wi-Fi nor mobile
                if (type < 0) {
                    continue;
                }
                String nums = line.substring(idx + 1).trim();
                // Splitting into at most 10 fields is enough, because only field 0 and field 8 are
                // used: in /proc/net/dev the first eight numbers are receive columns and the ninth
                // is transmitted bytes.
                String[] values = lineSplit.split(nums, 10);
                if (values.length < 10) {
                    continue;
                }
                long rxBytes = Long.parseLong(values[0]);
                long txBytes = Long.parseLong(values[8]);
                // Several interfaces of one type are summed: rmnet0 rx 500 and rmnet1 rx 300 give
                // a mobile rx of 800.
                switch (type) {
                    case 10:
                        counters.addWifi(rxBytes, txBytes);
                        break;
                    case 20:
                        counters.addMobile(rxBytes, txBytes);
                        break;
                }
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        } finally {
            ByteUtils.closeQuietly(reader);
        }
    }
}
