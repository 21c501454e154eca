/*
 * Exposes runtime configuration through static methods: the three file getters and the persistency
 * getter and setter pass straight through to static members of RuntimeConfiguration, so a
 * persistency set here is the one getPersistency later returns. The reserved plugin name is a
 * fixed constant. The last two methods build a directory or a new XmlPersistency without touching
 * RuntimeConfiguration.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

/**
 * Static accessors for the runtime configuration.
 */
public class RuntimeConfigurationAccessor {

    /**
     * @return the reservedPluginName
     */
    public static String getReservedPluginName() {
        return "GeneiousCore";
    }

    /**
     * @return the userVmArgumentsFile
     */
    public static File getUserVmArgumentsFile() {
        return RuntimeConfiguration.getUserVmArgumentsFile();
    }

    /**
     * @return the envVarsToSetFile
     */
    public static File getEnvVarsToSetFile() {
        return RuntimeConfiguration.getEnvVarsToSetFile();
    }

    /**
     * @return the envVarsToAppendFile
     */
    public static File getEnvVarsToAppendFile() {
        return RuntimeConfiguration.getEnvVarsToAppendFile();
    }

    /**
     * @return the persistency
     */
    public static Persistency getPersistency() {
        return RuntimeConfiguration.persistency;
    }

    /**
     * @param persistency the persistency to set
     */
    public static void setPersistency(Persistency persistency) {
        RuntimeConfiguration.persistency = persistency;
    }
    
    public static File getConfigurationDirectoryAndEnsureItExists(String suggestedName) throws IOException{
        // Any IOException from DefaultLocationForPersistency reaches the caller unchanged.
        return DefaultLocationForPersistency.getDirectoryAndEnsureItExists(suggestedName);
    }
    
    public static Persistency createNewDefaultPersistency(File directory) throws IOException{
        // Returns a fresh XmlPersistency on each call and does not store it, so it becomes the
        // current persistency only once passed to setPersistency.
        return new XmlPersistency(directory);
    }
}
