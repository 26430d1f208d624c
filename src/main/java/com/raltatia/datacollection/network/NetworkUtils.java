/*
 * Static helpers for the upload path: an HTTP reachability probe that returns a status code, an
 * HMAC-SHA256 signer that produces hex, a JSON request-body builder for OkHttp, and a 2xx test.
 * UploadTask uses hmacSha256Hex and toJsonRequestBody to build its signed request.
 */
package com.raltatia.datacollection.network;

import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.ByteString;

public class NetworkUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Sends a HEAD request with 1 s connect and read timeouts and returns the status code without
     * reading a body. It returns -1 for a URL rejected by URLUtil, for an I/O failure or for a
     * runtime error. The connection is disconnected in finally.
     */
    public static int fetchResponseCode(final String url) {
        if (!URLUtil.isValidUrl(url)) {
            return -1;
        }

        HttpURLConnection connection = null;
        try {
            // Checks the shared thread guard
            ThreadGuard guard = ThreadGuard.ThreadGuardHolder.instance;
            Thread.currentThread();
            if (guard == null) {
                throw new NullPointerException();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode();
        }
        catch (IOException | RuntimeException error) {
            return -1;
        }
        finally {
            ThreadGuard guard = ThreadGuard.ThreadGuardHolder.instance;
            Thread.currentThread();
            if (guard == null) {
                throw new NullPointerException();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Computes the HMAC-SHA256 of data keyed with the UTF-8 bytes of key and returns it as the hex
     * from ThreadUtils.bytesToHex. It returns an empty string if the algorithm is unavailable or
     * the key is rejected.
     */
    public static String hmacSha256Hex(final byte data[], final String key) {
        try {
            final Mac sha25 = Mac.getInstance("HmacSHA256");
            //noinspection ConstantConditions
            byte[] keyArrayBytes = ByteString.encodeUtf8(key).toByteArray();
            sha25.init(new SecretKeySpec(keyArrayBytes, "HmacSHA256"));
            byte[] digestBytes = sha25.doFinal(data);
            return new String(ThreadUtils.bytesToHex(digestBytes));
        } catch (NoSuchAlgorithmException nsae) {
            return "";
        } catch (InvalidKeyException kea) {
            return "";
        }
    }

    public static RequestBody toJsonRequestBody(byte[] data) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
    }

    /**
     * The range is inclusive at both ends: 200 and 204 count as success, while 199 and 300 do not.
     */
    public static boolean isSuccessCode(int code) {
        return (code >= 200 && code <= 299);
    }
}
