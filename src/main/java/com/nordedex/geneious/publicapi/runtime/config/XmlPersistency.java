package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

/**
 * The default persistency: configuration files kept in one directory.
 */
public class XmlPersistency implements Persistency {

    private final File directory;

    /**
     * @param directory the directory to keep the configuration in; created if it does not exist yet.
     * @throws IOException if the directory cannot be created
     */
    public XmlPersistency(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create configuration directory " + directory.getAbsolutePath());
        }
        this.directory = directory;
    }

    @Override
    public File getDirectory() {
        return directory;
    }
}
