package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;

/**
 * Where the runtime configuration of Geneious is kept between runs.
 */
public interface Persistency {

    /**
     * @return the directory that holds the configuration files.
     */
    File getDirectory();
}
