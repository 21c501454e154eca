package com.nordedex.utilities;

/**
 * The operating system the program runs on.
 */
public final class ae {
    private ae() {
    }

    /** Operating systems told apart by {@link #a()}. */
    public enum OperatingSystem {
        WINDOWS, MAC_OS_X, SOLARIS, LINUX, OTHER
    }

    /**
     * @return the operating system, from the os.name system property
     */
    public static OperatingSystem a() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OperatingSystem.WINDOWS;
        }
        if (name.startsWith("mac")) {
            return OperatingSystem.MAC_OS_X;
        }
        if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return OperatingSystem.SOLARIS;
        }
        if (name.startsWith("linux")) {
            return OperatingSystem.LINUX;
        }
        return OperatingSystem.OTHER;
    }
}
