package com.nordedex.activation;

import java.util.Locale;

/**
 * The folder, relative to the installation directory, that holds the licensing tools and libraries
 * for this operating system.
 */
public class OsSpecificDirectory {
    private OsSpecificDirectory() {
    }

    /**
     * @return e.g. "licensing_service/linux64"
     */
    public static String getDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String folder;
        if (os.startsWith("mac")) {
            folder = "mac";
        } else if (os.startsWith("windows")) {
            folder = "win64";
        } else {
            folder = "linux64";
        }
        return "licensing_service/" + folder;
    }

    /**
     * @return the same as {@link #getDirectory()}
     */
    public static String getPath() {
        return getDirectory();
    }
}
