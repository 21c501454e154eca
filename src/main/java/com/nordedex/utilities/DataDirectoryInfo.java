package com.nordedex.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Facts recorded about the data directory in use.
 */
public class DataDirectoryInfo {

    private DataDirectoryInfo() {
    }

    /**
     * @return the program version that created the data directory in use, or null if it was not recorded
     *         (for example when an older version created it)
     */
    public static String getVersionThatCreatedDataDirectoryIfKnown() {
        File file = DataLocation.getFile(DataLocation.CREATED_BY_VERSION_FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        try {
            String version = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            return version.isEmpty() ? null : version;
        } catch (IOException e) {
            return null;
        }
    }
}
