package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Thrown by a {@link DatabaseService} when an operation fails. The message is meant for the user; the
 * exception also records whether the failure was caused by a network connection problem.
 */
public class DatabaseServiceException extends Exception {
    private final boolean networkConnectionError;

    /**
     * @param message                a message describing the failure, suitable for showing to the user
     * @param isNetworkConnectionError true if the failure was caused by a network connection problem
     */
    public DatabaseServiceException(String message, boolean isNetworkConnectionError) {
        super(message);
        this.networkConnectionError = isNetworkConnectionError;
    }

    /**
     * @param cause                  the exception that caused this failure
     * @param message                a message describing the failure, suitable for showing to the user
     * @param isNetworkConnectionError true if the failure was caused by a network connection problem
     */
    public DatabaseServiceException(Throwable cause, String message, boolean isNetworkConnectionError) {
        super(message, cause);
        this.networkConnectionError = isNetworkConnectionError;
    }

    /**
     * @return the message describing the failure to the user
     */
    public String getUserMessage() {
        return getMessage();
    }

    /**
     * @return true if the failure was caused by a network connection problem
     */
    public boolean isNetworkConnectionError() {
        return networkConnectionError;
    }
}
