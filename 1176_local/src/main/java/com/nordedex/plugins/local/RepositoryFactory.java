package com.nordedex.plugins.local;

import java.io.File;
import java.io.IOException;

/**
 * Utility for making Repositories.
 */

class RepositoryFactory {
    /**
     * Create a new Repository in the repository directory specified.
     * If the directory has not been previously created it will be created.
     * @param localFileRepositoryRoot - the directory in which the repository files are stored
     * @param forReadOnly true to be setup for read only access. null gives the default of read only on systems
     *                    when it would incur a performance hit and read/write otherwise.
     * @return A new Repository object for accessing the Repository at the given directory
     * @throws RepositoryException if the directory can't be opened
     */

    public static Repository createRepository(String localFileRepositoryRoot, Boolean forReadOnly) throws RepositoryException {
        try {
            // The directory is created if missing. Any IOException is wrapped, so callers only see
            // RepositoryException.
            ExtendedFSDirectory directory = new ExtendedFSDirectory(new File(localFileRepositoryRoot));
            return new Repository(directory, forReadOnly);
        }
        catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
