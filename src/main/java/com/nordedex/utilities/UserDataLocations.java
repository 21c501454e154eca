package com.nordedex.utilities;

import java.io.File;

/**
 * Files in the user's data directory; see {@link DataLocation}.
 */
public class UserDataLocations {

    private UserDataLocations() {
    }

    /**
     * @return the named file in the data directory; it may not exist
     */
    public static File getFile(String name) {
        return DataLocation.getFile(name);
    }
}
