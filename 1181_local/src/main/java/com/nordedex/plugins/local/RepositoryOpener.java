/*
 * Opens a DirectoryRepository2 over an ExtendedFSDirectory at a file path, rethrowing any
 * IOException from either constructor wrapped in a RepositoryException.
 */
package com.nordedex.plugins.local;

import java.io.File;
import java.io.IOException;

class RepositoryOpener {

    public static DirectoryRepository2 openRepository(String path) throws RepositoryException {
        try {
            ExtendedFSDirectory dir = new ExtendedFSDirectory(new File(path));
            return new DirectoryRepository2(dir);
        } catch (IOException ex) {
            throw new RepositoryException(ex);
        }
    }

}
