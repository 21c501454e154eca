package com.nordedex.core.repository;

/**
 * All repository classes throw this exception when there's a problem with the
 * repository store.
 */
public class RepositoryException extends Exception {
    /**
     * Use this constructor for a message-only failure.
     */
    public RepositoryException(String s) {
        super(s);
    }

    /**
     * The original exception is kept as the cause.
     */
    public RepositoryException(Exception e) {
        super(e);
    }
}
