package app.encoding;

import com.tm.netperform.ByteUtils;

/**
 * Hashes that stand for a value in a report (a phone number's last digits), so the value itself is
 * not sent.
 */
public final class MessageEncoder {

    private MessageEncoder() {
    }

    /** The CRC64 of the text's UTF-8 bytes. */
    public static long hashToLong(String text) {
        return Long.parseUnsignedLong(ByteUtils.crc64Hex(text, 1), 16);
    }
}
