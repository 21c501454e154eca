package com.nordedex.iseek.databasepanel;

/**
 * A search or retrieval of a database service panel failed.
 */
public class DatabaseServiceModelException extends Exception {
    public DatabaseServiceModelException(String message) {
        super(message);
    }
}
