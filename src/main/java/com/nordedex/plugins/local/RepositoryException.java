/*
 * Checked exception for repository failures, built from a message, a cause, or both.
 */
package com.nordedex.plugins.local;

class RepositoryException extends Exception {

    public RepositoryException(String msg) {
        super(msg);
    }

    public RepositoryException(Exception e) {
        super(e);
    }

    public RepositoryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
