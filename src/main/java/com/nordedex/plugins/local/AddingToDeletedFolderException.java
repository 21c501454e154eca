/*
 * Repository exception subtype that only forwards a message, a cause, or both to its parent
 * constructors.
 */
package com.nordedex.plugins.local;

public class AddingToDeletedFolderException extends RepositoryException {
    public AddingToDeletedFolderException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public AddingToDeletedFolderException(String msg) {
        super(msg);
    }

    public AddingToDeletedFolderException(Exception e) {
        super(e);
    }
}
