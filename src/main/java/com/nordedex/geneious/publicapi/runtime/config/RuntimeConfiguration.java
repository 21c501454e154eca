package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;

/**
 * The runtime configuration state: the persistency in use and the files kept in its directory.
 */
class RuntimeConfiguration {

    static Persistency persistency;

    static File getUserVmArgumentsFile() {
        return new File(persistency.getDirectory(), "user.vmoptions");
    }

    static File getEnvVarsToSetFile() {
        return new File(persistency.getDirectory(), "envVarsToSet.properties");
    }

    static File getEnvVarsToAppendFile() {
        return new File(persistency.getDirectory(), "envVarsToAppend.properties");
    }
}
