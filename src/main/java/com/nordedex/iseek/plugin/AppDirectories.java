package com.nordedex.iseek.plugin;

import com.nordedex.utilities.DataLocation;

import java.io.File;

/**
 * Where the application keeps its data, and which plugin API versions it supports.
 */
final class AppDirectories {
    private AppDirectories() {
    }

    /**
     * @param minimumApiVersion of the form major.minor
     * @return true if this version of the application provides that API version; false also when
     *         the text is not of that form
     */
    static boolean supportsMinimumApiVersion(String minimumApiVersion) {
        try {
            return LoadPlugins.isMinimumApiVersionSupported(minimumApiVersion);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return true if the major API version of this application is not above the maximum
     */
    static boolean supportsMaximumApiVersion(int maximumApiVersion) {
        return LoadPlugins.isMaximumApiVersionSupported(maximumApiVersion);
    }

    static File getDataDirectory() {
        return DataLocation.getDataDirectory();
    }
}
