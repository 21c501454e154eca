package com.nordedex.utilities;

import java.io.File;

/**
 * Queries about data locations; see {@link DataLocation}.
 */
public class DataLocations {

    private DataLocations() {
    }

    public static File getDataDirectory() {
        return DataLocation.getDataDirectory();
    }

    /**
     * @return the data directory in use
     */
    public static File getCurrentDirectory() {
        return DataLocation.getDataDirectory();
    }

    /**
     * @return true if directory holds the data of this program
     */
    public static boolean isDataLocation(File directory) {
        return DataLocation.isDataDirectory(directory);
    }
}
