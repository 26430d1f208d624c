package com.ixvoza.netperform;

/**
 * Thrown by the SDK's public API for a wrong use or a configuration it cannot run with. Unchecked,
 * as the callers throw it without a throws clause.
 */
public class NetPerformException extends RuntimeException {

    public NetPerformException(String message) {
        super(message);
    }
}
