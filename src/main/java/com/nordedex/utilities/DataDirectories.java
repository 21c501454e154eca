package com.nordedex.utilities;

import java.io.File;

/**
 * Short access to the data directory in use; see {@link DataLocation}.
 */
public class DataDirectories {

    private DataDirectories() {
    }

    public static File getDataDirectory() {
        return DataLocation.getDataDirectory();
    }
}
