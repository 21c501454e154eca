package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Access to the runtime configuration of Geneious: the files holding user VM arguments and environment variables,
 * and the persistency in use.
 */
public class RuntimeConfigurationAccessor {

    /**
     * @return The name of the reserved core plugin.
     */
    public static String getReservedPluginName() {
        // Fixed name, not read from the runtime configuration.
        return "GeneiousCore";
    }

    public static File getUserVmArgumentsFile() {
        return RuntimeConfiguration.getUserVmArgumentsFile();
    }

    public static File getEnvVarsToSetFile() {
        return RuntimeConfiguration.getEnvVarsToSetFile();
    }

    public static File getEnvVarsToAppendFile() {
        return RuntimeConfiguration.getEnvVarsToAppendFile();
    }

    /**
     * @return The persistency currently set, or null if none has been set.
     */
    @Nullable
    public static Persistency getPersistency() {
        // Shared static state: setPersistency changes what every later caller of getPersistency
        // sees.
        return RuntimeConfiguration.persistency;
    }

    public static void setPersistency(Persistency persistency) {
        RuntimeConfiguration.persistency = persistency;
    }

    /**
     * Always creates a new XmlPersistency; it is not installed until passed to setPersistency.
     */
    public static Persistency createNewDefaultPersistency(File persistenceLocation) throws IOException {
        return new XmlPersistency(persistenceLocation);
    }

    /**
     * Returns the configuration directory for the given name, creating it if it does not exist yet.
     *
     * @param location The name of the directory.
     * @return The location sure to exist.
     *
     * @exception java.io.IOException IF something went wrong
     */
    public static File getConfigurationDirectoryAndEnsureItExists(String location) throws IOException {
        return DefaultLocationForPersistency.getDirectoryAndEnsureItExists(location);
    }
}
