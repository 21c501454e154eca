/*
 * An SQLException carrying only a message, given directly or taken from another exception's
 * getMessage.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.SQLException;

class CouldNotObtainConnectionException extends SQLException {
    CouldNotObtainConnectionException(Exception e) {
        this(e.getMessage());
    }

    CouldNotObtainConnectionException(String message) {
        super(message);
    }
}
