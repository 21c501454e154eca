/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package com.nordedex.plugins.serverDatabase;

class DriverLoadException extends Exception {
    DriverLoadException(String message) {
        super(message);
    }

    DriverLoadException(String message, Throwable e) {
        super(message, e);
    }
}
