package com.raltatia.datacollection.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The basic file helpers.
 */
public class FileUtils {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Reads file contents to a String.
     */
    public static String readFile(File file) {
        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = new FileInputStream(file);
            // Any open or read failure yields an empty string, the same result as an empty file.
            sb.append(readStream(fis));
        } catch (SecurityException | FileNotFoundException exc) {
            // File not found or not readable
            sb.setLength(0);
        } catch (IOException ignored) {
            sb.setLength(0);
        } finally {
            StreamUtils.close(fis);
        }
        return sb.toString();
    }

    /**
     * Read contents of a stream.
     */
    public static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader is = new InputStreamReader(in, UTF8);
        BufferedReader reader = new BufferedReader(is);
        // readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes
        // "ab".
        String line = reader.readLine();
        while (line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        return sb.toString();
    }

    public static class FloatFormatter implements Formatter2<Float> {
        /**
         * DecimalFormat follows the default locale and may print a comma decimal separator. format
         * replaces it with a dot.
         */
        public final DecimalFormat formatter = new DecimalFormat("0.000");

        @Override
        public String format(Float speed) {
            String speedStr = String.valueOf(speed);
            try {
                // A null speed makes this throw IllegalArgumentException, so the result stays
                // "null". For example, 1.23456f gives "1.235".
                speedStr = formatter.format(speed);
            } catch (IllegalArgumentException iae) {
            }
            // make sure no comma sneaked
            return speedStr.replaceAll(",", ".");
        }
    }

    public interface Formatter2<T> {
        String format(T t);
    }

    /**
     * Joins the list items with ", ". Uses a formatter to make sure each item was serialized correctly.
     */
    public static <T> String join(List<T> list, Formatter2<T> formatter) {
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        // No separator follows the last item, and an empty list gives "".
        for (int i = 0; i < size; ++i) {
            sb.append(formatter.format(list.get(i)));
            if (i < size - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Truncates toward zero instead of rounding: 1.2349 gives 1.234 and -1.2349 gives -1.234. The
     * int cast saturates, so results cap near ±2147483.647.
     */
    public static float truncateTo3Decimals(float value) {
        // first multiply by 1000 to keep all three important digits
        // then truncate all decimals and divide by 1000.0f to get original precision back
        return (int) (value * 1000f) / 1000f;
    }
}
