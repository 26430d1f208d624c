package com.tm.netperform;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 *  A class for formatting byte sized data to a string representation
 *
 */
public class ByteSizeFormatter {

    private static DecimalFormat decimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat oneDecimalFormat  = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));

    public enum ByteUnit {
        B, KB, MB, GB
    }

    public enum Precision {
        INTEGER, DECIMAL
    }

    /**
     * Formats a byte based amount to the corresponding amount of {@link ByteUnit}
     * @param bytes      bytes to be formatted
     * @param precision  {@link Precision}
     * @return the formatted value followed by the unit name
     */
    public static String formatBytes(double bytes, Precision precision) {
        double unitBytes = Math.abs(bytes);
        ByteUnit unit;

        if (unitBytes < 1024) {
            unitBytes = bytes;
            unit = ByteUnit.B;
        } else if (unitBytes < 1024 * 1024) {
            unitBytes = bytes / 1024;
            unit = ByteUnit.KB;
        } else if (unitBytes < 1024 * 1024 * 1024) {
            unitBytes = bytes / (1024 * 1024);
            unit = ByteUnit.MB;
        } else {
            unitBytes = bytes / (1024 * 1024 * 1024);
            unit = ByteUnit.GB;
        }

        String value;
        if(precision == Precision.DECIMAL){
            value = decimalFormat.format(unitBytes);
        }
        else {

            value = integerFormat.format(unitBytes);
            if(!ByteUnit.B.equals(unit) && unitBytes < 10){
                value = oneDecimalFormat.format(unitBytes);
            }
        }

        return value + " " + unit.name();
    }
}
