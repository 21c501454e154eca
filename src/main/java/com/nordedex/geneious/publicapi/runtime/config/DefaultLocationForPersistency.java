package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

/**
 * The default place for configuration directories: the user's home directory.
 */
class DefaultLocationForPersistency {

    /**
     * @param name the name of the configuration directory
     * @return the directory of that name in the user's home directory, created if it did not exist.
     * @throws IOException if the directory cannot be created
     */
    static File getDirectoryAndEnsureItExists(String name) throws IOException {
        File directory = new File(System.getProperty("user.home"), name);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create directory " + directory.getAbsolutePath());
        }
        return directory;
    }
}
