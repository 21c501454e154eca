/*
 * Every success() call returns the same shared instance, and a result counts as successful exactly
 * when it holds no exception.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Wraps the result of a retrieve request: either success or the exception it failed with.
 *
 * @see RemoteDocumentRetriever
 */
public class RetrieveResult {

    private static RetrieveResult SUCCESS = new RetrieveResult(null);

    private final DatabaseServiceException exception;

    private RetrieveResult(DatabaseServiceException exception) {
        this.exception = exception;
    }

    /**
     * Rejects null because a null exception would make the result read as a success.
     */
    public static RetrieveResult failure(DatabaseServiceException e) {
        if (e == null) {
            throw new NullPointerException("DatabaseServiceException must not be null");
        }
        return new RetrieveResult(e);
    }

    /**
     * Builds the DatabaseServiceException from the message and its continue flag, so callers need
     * not construct it themselves.
     */
    public static RetrieveResult failure(String message, boolean doContinue) {
        return new RetrieveResult(new DatabaseServiceException(message, doContinue));
    }

    public static RetrieveResult success() {
        return SUCCESS;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public DatabaseServiceException getException() {
        return exception;
    }
}
