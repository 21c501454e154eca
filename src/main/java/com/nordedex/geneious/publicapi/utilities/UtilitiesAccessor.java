package com.nordedex.geneious.publicapi.utilities;

/**
 * Gives the rest of the program access to internals of this package that are not part of the public API.
 */
public class UtilitiesAccessor {

    /**
     * Megabytes of free memory below which available memory counts as too low; the same level at which
     * the user is warned about low memory.
     */
    private static final long AVAILABLE_MEMORY_TOO_LOW_THRESHOLD_MB = 50;

    private UtilitiesAccessor() {
    }

    /**
     * Forgets the image files written for icon URLs, so that new ones are written (in the current temp
     * directory) when next needed.
     */
    public static void clearIconUrlCache() {
        IconUtilities.clearIconUrlCache();
    }

    /**
     * @return the architecture of the installed operating system, which on Windows may differ from that of
     * the Java virtual machine (a 32-bit VM on 64-bit Windows).
     */
    public static String getInstalledOSArchitecture() {
        if (SystemUtilities.isWindows()) {
            String wow64Architecture = System.getenv("PROCESSOR_ARCHITEW6432");
            if (wow64Architecture != null) {
                return wow64Architecture;
            }
            String architecture = System.getenv("PROCESSOR_ARCHITECTURE");
            if (architecture != null) {
                return architecture;
            }
        }
        return System.getProperty("os.arch", "unknown");
    }

    /**
     * @return megabytes of free memory to keep in reserve: an operation needing N MB should only go ahead if
     * more than N plus this many MB are available
     */
    public static long getAvailableMemoryTooLowThreshold() {
        return AVAILABLE_MEMORY_TOO_LOW_THRESHOLD_MB;
    }
}
