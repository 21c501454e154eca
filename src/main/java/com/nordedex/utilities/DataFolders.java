package com.nordedex.utilities;

import java.io.File;

/**
 * Short access to the folder holding the user's data; see {@link DataLocation}.
 */
public class DataFolders {

    private DataFolders() {
    }

    /**
     * @return the data directory in use
     */
    public static File getDataFolder() {
        return DataLocation.getDataDirectory();
    }
}
