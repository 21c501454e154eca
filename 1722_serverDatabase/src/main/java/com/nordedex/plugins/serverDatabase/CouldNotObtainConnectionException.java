/*
 * A SQLException that keeps only the message of the exception it is built from, without that
 * exception as its cause.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.SQLException;

public class CouldNotObtainConnectionException extends SQLException {
    CouldNotObtainConnectionException(Exception ex) {
        this(ex.getMessage());
    }

    CouldNotObtainConnectionException(String message) {
        super(message);
    }
}
