package com.tm.netperform;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CoreMediator;
import app.encoding.ResultUploader;

/**
 * Collection of static helper methods.
 */
public final class ByteUtils {

    /**
     * Hardcoded CRC polynomial.
     */
    private static long                 crcPolynomial     = 0x42F0E1EBA9EA3693L;
    /**
     * Hardcoded CRC seed.
     */
    private static long                 crcSeed           = -1L;
    /**
     * top bit of long
     */
    private static long                 crcTopBit         = Long.MIN_VALUE;
    /**
     * table for speeding up crc calculation
     */
    private static long[]               crcTable          = new long[256];
    /**
     * table for speeding up crc calculation
     */
    private static byte[]               crcBitTable       = new byte[256];

    static {
        // initialize a 256 element table, which contains
        // all shifted combinations of the possible byte values 0-255
        for (int i = 0; i < 256; i++) {
            long fCrc = ((long) i) << (Long.SIZE - 8);
            int fBit = 0;

            int j = 0;

            while (j < 8) {
                fBit = fBit << 1;
                if ((fCrc & crcTopBit) != 0) {
                    fCrc = (fCrc << 1) ^ crcPolynomial;
                    fBit = fBit | 1;
                } else {
                    fCrc = (fCrc << 1);
                }
                j++;
            }
            crcTable[i] = fCrc;
            crcBitTable[i] = (byte) fBit;
        }
    }

    /**
     * Compress the provided byte array with GZIP
     *
     * @param uncompressed An array of bytes to be 'compressed'
     * @return A byte array of the GZIP'ed input data
     */
    public static byte[] gzipCompress(byte[] uncompressed) {
        byte[] gzip_data = null;
        ByteArrayOutputStream out = null;
        GZIPOutputStream gzipOut = null;

        if (uncompressed == null) {
            return null;
        }

        out = new ByteArrayOutputStream(uncompressed.length);
        try {

            gzipOut = new GZIPOutputStream(out);
            gzipOut.write(uncompressed);
            gzipOut.finish();

        } catch (Exception e) {

        } finally {
            gzip_data = out.toByteArray();

            closeQuietly(out);
            closeQuietly(gzipOut);
        }
        return gzip_data;

    }

    /**
     * Uncompress the provided byte array with GZIP
     *
     * @param compressed An array of bytes that has been GZIP'ed.
     * @return A byte array of the uncompressed data, or null on failure
     */

    public static byte[] gzipDecompress(byte[] compressed) {

        if (compressed == null) {
            return null;
        }

        ByteArrayInputStream byteIn = new ByteArrayInputStream(compressed);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(compressed.length * 10);

        BufferedInputStream bufIn = null;
        GZIPInputStream gzipIn = null;
        byte[] uncompress_data = null;

        try {

            bufIn = new BufferedInputStream(byteIn);
            gzipIn = new GZIPInputStream(bufIn);

            int len = 0;
            byte[] buff = new byte[10000];

            while ((len = gzipIn.read(buff)) > 0) {
                byteOut.write(buff, 0, len);
            }
            uncompress_data = byteOut.toByteArray();

        } catch (Exception e) {
            Logger.error("RO.Tools", e, "gzip_uncompress");

        } finally {
            // close
            closeQuietly(byteIn);
            closeQuietly(byteOut);
            closeQuietly(bufIn);
            closeQuietly(gzipIn);
        }
        return uncompress_data;
    }

    /**
     * Wrapper around MessageDigest.
     *
     * @return the encoded SHA-1 digest as bytes, or an empty array on failure
     */
    public static byte[] sha1Bytes(byte[] data) {
        try {
            final MessageDigest sha;
            sha = MessageDigest.getInstance("SHA-1");
            sha.update(data);
            return toHex(sha.digest()).getBytes();
        } catch (final Exception e) {
            return new byte[0];
        }
    }

    /**
     * Converts supplied bytes to hexadecimal string.
     *
     * @return the hex string, or null if the input is null
     */
    public static String toHex(byte[] in) {
        String result = null;
        if (in != null) {
            final StringBuilder sb = new StringBuilder(in.length * 2);
            for (byte b : in) {
                sb.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4));
                sb.append("0123456789ABCDEF".charAt((b) & 0xf));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Hash with byte array converted to hex string
     */
    private static String crc64Hex(byte[] text) {

        byte byteX;
        int num = text.length;
        int i = 0;
        long fCrc = crcSeed;
        int max = num + i;

        while (i < max) {
            byteX = text[i];

            int bitMax = 8;
            for (int j = 0; j < bitMax; j++) {
                boolean bXMSB, bCrcMSB;

                bXMSB = ((byteX & Byte.MIN_VALUE) != 0);
                byteX = (byte) (byteX << 1);

                bCrcMSB = (fCrc & crcTopBit) != 0;
                fCrc = (fCrc << 1);

                if (bXMSB ^ bCrcMSB) {
                    fCrc = fCrc ^ crcPolynomial;
                }
            }

            i++;
        }

        String hash = String.format("%016x", fCrc);

        return hash;
    }

    /*
     * Creates a byte array from a
     * hex string
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(
                    s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Prefix the checksum (SHA1) of the actual as first 16bytes of the body.
     */
    public static byte[] base64WithChecksum(final String data) {
        final byte[] base64Data = Base64.encode(data.getBytes(), Base64.NO_WRAP);
        byte[] encodedData = null;
        try {
            final String base64String = new String(base64Data) + "01067";

            final byte[] checksum = sha1Bytes(base64String.getBytes());

            // create data structure with checksum + body
            encodedData = new byte[base64Data.length + 16];
            System.arraycopy(checksum, 0, encodedData, 0, 16);
            System.arraycopy(base64Data, 0, encodedData, 16, base64Data.length);
        } catch (final Exception ex) {
        }
        return encodedData;
    }

    /**
     * Prefix specified string with a device identifier.
     *
     * @param input
     * @return prefixed string
     */
    public static String prefixWithDeviceId(final String input) {
        return CoreMediator.getDeviceManufacturer() + "_" + input;
    }

    /**
     * Quick and dirty way to fix escaped json strings.
     */
    public static String unescapeJson(String input) {
        input = input.replace("\\\"", "\"");
        input = input.replace("\"{", "{");
        input = input.replace("}\"", "}");
        return input;

    }

    /**
     * Get string array from json object.
     *
     * @param input
     * @param name
     * @param defaultVal returned if the array is missing
     * @return the string array, or defaultVal
     */
    public static String[] optStringArray(final JSONObject input, final String name,
            final String[] defaultVal) {
        String[] result = defaultVal;
        try {
            if (input != null && input.has(name)) {
                final JSONArray input_arr = input.getJSONArray(name);
                final String[] temp = new String[input_arr.length()];
                for (int i = 0; i < input_arr.length(); i++) {
                    temp[i] = input_arr.getString(i);
                }
                result = temp;
            }
        } catch (final Exception ex) {
            CoreMediator.logException(ex);
        }
        return result;
    }

    /**
     * xorCipher implements a Cipher like process.
     *
     * @param buffer the data, modified in place
     * @param offset the first byte to process
     * @param size the maximum numbers of bytes to process
     * @param passperm perm of the password, used for encrypting.
     */
    public static void xorCipher(byte[] buffer, int offset, int size, long passperm) {
        byte byteX;

        int i = offset;
        int max = Math.min(buffer.length, size + offset);

        long fCrc;
        byte fBit;
        while (i < max) {
            byteX = buffer[i];

            int r = (int) (passperm >> (Long.SIZE - 8)) & 0xFF;
            fCrc = crcTable[r] ^ (passperm << 8);
            passperm = fCrc;

            fBit = crcBitTable[r];

            byteX = (byte) (byteX ^ fBit);

            buffer[i] = byteX;

            i++;
        }
    }

    /**
     * Returns an implementation of {@link org.json.JSONArray}.
     * @param array array of objects
     *
     * @return JSONArray
     */
    public static JSONArray toJsonArray(Object[] array) {
        JSONArray jsonArray = new JSONArray();
        if (array != null) {
            try {
                jsonArray = new JSONArray(Arrays.asList(array));
            } catch (final Exception ex) {
                CoreMediator.logException(ex);
            }
        }

        return jsonArray;
    }

    /**
     * Fetches a resource as a byte array
     *
     * @param resource resource url
     * @return byte array
     */
    public static byte[] fetchBytes(String resource) {
        return fetchBytes(resource, -1);
    }

    /**
     * Fetches a resource as a byte array
     *
     * @param url resource url
     * @param zipLevel passed on to the uploader
     * @return byte array, empty on failure
     */
    public static byte[] fetchBytes(String url, int zipLevel) {
        byte[] buffer;
        try {
            buffer = ResultUploader.load(url, "", zipLevel);
        } catch (Exception ex) {
            CoreMediator.logException(ex);
            buffer = new byte[0];
        }
        return buffer;
    }

    /**
     * Formats the value as date or as hex string.
     */
    public static String toHexString(long val, boolean asDate) {
        String result;
        if (asDate) {
            result = DateFormatter.formatDate(val);
        } else {
            result = Long.toHexString(val);
        }
        return result;
    }

    /**
     *
     * <p>
     * 0 : 0<br/>
     * 1 : 16bit HexString length<br/>
     * 2 : 32bit HexString length<br/>
     * 3 : 64bit HexString length<br/>
     */
    public static byte appendHexLength(Formatter curMsg, long value, byte version) {
        byte result;
        // negative values are treated as the maximum
        long absTs = value;
        if (absTs < 0) {
            absTs = Long.MAX_VALUE;
        }

        // initialise and flag length field
        result = (byte) (version << 2);

        if (absTs <= 0) {
            // no length appended
        } else if (absTs <= 0xFFFFL) {
            result = (byte) (result | 0x01);
            curMsg.format("%04x", absTs);
        } else if (absTs <= 0xFFFFFFFFL) {
            result = (byte) (result | 0x02);
            curMsg.format("%08x", absTs);
        } else {
            result = (byte) (result | 0x03);
            curMsg.format("%016x", absTs);
        }
        return result;
    }

    /**
     * CRC64 of the given string as hex string.
     * Mode 0 reads the string as hex, mode 1 as UTF-8, any other mode uses the default charset.
     */
    public static String crc64Hex(String data, int mode) {
        byte[] text;
        if (mode == 0) {
            text = hexToBytes(data);
        } else if (mode == 1) {
            try {
                text = data.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                text = data.getBytes();
            }
        } else {
            text = data.getBytes();
        }
        return crc64Hex(text);
    }

    public static long crc64(String data) {

        byte byteX;

        byte[] text = hexToBytes(data);
        int num = text.length;
        int i = 0;
        long fCrc = crcSeed;
        int max = num + i;

        while (i < max) {
            byteX = text[i];

            int bitMax = 8;
            for (int j = 0; j < bitMax; j++) {
                boolean bXMSB, bCrcMSB;

                bXMSB = ((byteX & Byte.MIN_VALUE) != 0);
                byteX = (byte) (byteX << 1);

                bCrcMSB = (fCrc & crcTopBit) != 0;
                fCrc = (fCrc << 1);

                if (bXMSB ^ bCrcMSB) {
                    fCrc = fCrc ^ crcPolynomial;
                }
            }

            i++;
        }

        return Long.valueOf(fCrc);
    }

    /**
     * Encrypt or Decrypt the incoming data using the Password
     * @param dataHex The Hex string of the incoming data
     * @param passperm The Password
     * @return The Hex string of the result (can be binary)
     */
    public static String xorHex(String dataHex, long passperm) {
        byte[] buffer = hexToBytes(dataHex);
        xorKeystream(buffer, 0, buffer.length, passperm);
        return toHex(buffer);
    }

    static void xorKeystream(byte[] buffer, int offset, int sizeofBuffer, long passperm) {
        byte byteX;

        int i = offset;
        int max = sizeofBuffer + offset;

        while (i < max) {
            byteX = 0;

            int bitMax = 8;

            for (int j = 0; j < bitMax; j++) {
                boolean bCrcMSB;

                bCrcMSB = (passperm & crcTopBit) != 0;
                passperm = passperm << 1;

                if (bCrcMSB) {
                    passperm = passperm ^ crcPolynomial;
                    byteX = (byte) (byteX << 1);
                    byteX = (byte) (byteX | 0x01);
                } else {
                    byteX = (byte) (byteX << 1);
                }
            }

            int val = buffer[i] ^ byteX;
            buffer[i] = (byte) val;
            i += 1;
        }
    }

    public static void xorInPlace(byte[] buffer, long passperm) {
        if (buffer != null && buffer.length > 0) {
            xorCipher(buffer, 0, buffer.length, passperm);
        }
    }

    public static long coordsKey(double lat, double lon) {
        int latE6 = (int) (lat * 1E6);
        int lonE6 = (int) (lon * 1E6);
        return packIntPair(latE6, lonE6);
    }

    public static void closeQuietly(Closeable streamOrChannel) {
        if (streamOrChannel == null) {
            return;
        }

        try {
            streamOrChannel.close();
        } catch (IOException e) {
            // Ignore this
        }
    }

    public static long packIntPair(int a, int b) {
        long aL = a & 0xFFFFFFFFL;
        return aL | ((long) b << 32);
    }
}
