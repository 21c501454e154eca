package com.nordedex.plugins.serverDatabase;

/**
 * Exception that indicates that Geneious was unable to load the Driver.
 */
public class DriverLoadException extends Exception {

    DriverLoadException(String message) {
        super(message);
    }


    /**
     * Keeps the underlying class-loading error as the cause.
     */
    DriverLoadException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
