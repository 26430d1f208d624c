package com.MelviRex.CallTimerProLib.database;

/**
 * The app database could not be opened.
 */
public class DatabaseException extends Exception {

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
