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
}
