/*
 * Opens a folder on disk as a DirectoryRepository by wrapping the path in an ExtendedFSDirectory,
 * which creates the folder when it is missing. Any IOException from that step is rethrown inside a
 * RepositoryException.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.repository.RepositoryException;

import java.io.File;
import java.io.IOException;

/**
 * This creates a DirectoryRepository pointing to the ExtendedFSDirectory
 */
public class FileSystemDirectoryRepository {
    public static DirectoryRepository openRepository(String dir) throws RepositoryException {
        try {
            ExtendedFSDirectory extendedDirectory = new ExtendedFSDirectory(new File(dir));
            return new DirectoryRepository(extendedDirectory);
        } catch (IOException ioe) {
            throw new RepositoryException(ioe);
        }
    }
}
