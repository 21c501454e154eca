package com.nordedex.geneious.publicapi.plugin;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Geneious {

    public static String getName() {
        return "Geneious";
    }

    public static String getVersion() {
        return "5.4.2";
    }

    public static String getApiVersion() {
        // For example, major 4 and minor 42 give "4.42".
        return getMajorApiVersion() + "." + getMinorApiVersion();
    }

    public static int getMajorApiVersion() {
        return 4;
    }

    public static int getMinorApiVersion() {
        return 42;
    }

    public static boolean isClient() {
        // Being a client requires both not being a server and the application actually running.
        return !isServer() && TestGeneious.isRunningApplication();
    }

    public static boolean isServer() {
        return server;
    }

    /**
     * Detected once, at class initialisation, by whether the server class is on the classpath; it
     * is not rechecked later.
     */
    private static boolean server = detectServer();

    private static boolean detectServer() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean headless = false;
    /**
     * @return Whether Geneious is in a "headless" state. Geneious could be either a client or server.
     */
    public static boolean isHeadless() {
        // A server always counts as headless, whatever the flag says.
        return headless || isServer();
    }

    private static AtomicBoolean headlessSet = new AtomicBoolean(false);

    /**
     * Sets whether Geneious is running in headless mode.
     * @param headless What state the headless variable should be set at. Calling this method more than once throws an IllegalStateException.
     */
    static void setHeadless(boolean headless) {
        // getAndSet makes the once-only check atomic, so two concurrent callers cannot both pass.
        // A second call throws even if it passes the same value.
        if(headlessSet.getAndSet(true)) {
            throw new IllegalStateException("Headless mode should only be set once");
        }
        Geneious.headless = headless;
    }

    /**
     * The major versions whose document format a document can be saved to or read from, oldest first.
     */
    public enum MajorVersion {
        Version6_0(6, 0),
        Version8_0(8, 0),
        Version9_1(9, 1),
        Version10_1(10, 1),
        Version11_0(11, 0),
        Version11_1(11, 1),
        Version2023_2(2023, 2),
        Version2024_1(2024, 1);

        private final int major;
        private final int minor;

        MajorVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        /**
         * @param version a version string such as "11.0" or "11.0.3"; may be null
         * @return the newest major version not later than the given one, the oldest for earlier
         * versions, or null if the string is null, not a version, or later than every known version
         */
        public static MajorVersion forVersion(String version) {
            if (version == null) {
                return null;
            }
            String[] parts = version.trim().split("[.-]");
            int major, minor;
            try {
                major = Integer.parseInt(parts[0]);
                minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException e) {
                return null;
            }
            MajorVersion[] all = values();
            MajorVersion newest = all[all.length - 1];
            if (major > newest.major || (major == newest.major && minor > newest.minor)) {
                return null;
            }
            MajorVersion result = all[0];
            for (MajorVersion v : all) {
                if (v.major < major || (v.major == major && v.minor <= minor)) {
                    result = v;
                }
            }
            return result;
        }

        /**
         * @return the latest of the given versions, ignoring nulls; null if all are null
         */
        public static MajorVersion max(MajorVersion... versions) {
            MajorVersion result = null;
            for (MajorVersion v : versions) {
                if (v != null && (result == null || v.compareTo(result) > 0)) {
                    result = v;
                }
            }
            return result;
        }

        /**
         * @return the earliest of the given versions, ignoring nulls; null if all are null
         */
        public static MajorVersion min(MajorVersion... versions) {
            MajorVersion result = null;
            for (MajorVersion v : versions) {
                if (v != null && (result == null || v.compareTo(result) < 0)) {
                    result = v;
                }
            }
            return result;
        }

        /**
         * @return the version as "major.minor", e.g. "11.0"
         */
        @Override
        public String toString() {
            return major + "." + minor;
        }
    }

    /**
     * @return the major version of this application, the one documents are saved in by default
     */
    public static MajorVersion getMajorVersion() {
        MajorVersion[] all = MajorVersion.values();
        return all[all.length - 1];
    }
}
