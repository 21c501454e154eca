/*
 * Opens a DirectoryRepository on a root LocalFileStore for the given path, wrapping any
 * IOException in a RepositoryException.
 */
package com.nordedex.plugins.local;

import java.io.File;
import java.io.IOException;

class LocalFileStoreFactory {

    public static DirectoryRepository openRepository(String dir) throws RepositoryException {
        try {
            return new DirectoryRepository(new LocalFileStore(new File(dir)));
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
