/*
 * Byte constants for CRLF line breaks and the blank-line header terminator.
 */
package com.tm.netperform;

public class LineEndings {

    /** Carriage Return + Line Feed */
    public static final byte[] crlf = { '\r', '\n' };
    public static final byte[] headerEnd = { '\r', '\n', '\r', '\n' };

}
