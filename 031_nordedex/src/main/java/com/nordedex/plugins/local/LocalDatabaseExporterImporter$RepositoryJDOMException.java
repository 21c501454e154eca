/*
 * Carries a RepositoryException inside a JDOMException, so that it can pass through code that only
 * declares JDOMException and then be unwrapped through getRepositoryException or the public field.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.repository.RepositoryException;

import org.jdom.JDOMException;

public class LocalDatabaseExporterImporter$RepositoryJDOMException extends JDOMException {
    public RepositoryException repositoryException;

    public RepositoryException getRepositoryException() {
        return repositoryException;
    }

    public LocalDatabaseExporterImporter$RepositoryJDOMException(RepositoryException repositoryException) {
        this.repositoryException = repositoryException;
    }
}
