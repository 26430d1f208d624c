package com.raltatia.datacollection.exceptions;

/**
 * Thrown when the SDK is used without its client configuration.
 */
public class SdkNotInitialisedException extends Exception {
    public SdkNotInitialisedException(String message) {
        super(message);
    }
}
