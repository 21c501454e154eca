package com.nordedex.utilities;

import java.io.File;

/**
 * Files the application keeps in the user's data directory; see {@link DataLocation}.
 */
public class ApplicationFiles {

    private ApplicationFiles() {
    }

    public static File getDataDirectory() {
        return DataLocation.getDataDirectory();
    }

    /**
     * @return the named file in the data directory; it may not exist
     */
    public static File getFile(String name) {
        return DataLocation.getFile(name);
    }
}
