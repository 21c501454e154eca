package com.nordedex.iseek.license;

import com.zalravio.License;

/**
 * What is known about a licence from the KeyServer: whether one was found, and whether this
 * computer is waiting in the KeyServer's queue for one.
 */
public class KeyServerLicense {
    private static volatile boolean available;
    private static volatile boolean queuing;
    private static volatile License license;

    private KeyServerLicense() {
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void setAvailable(boolean available) {
        KeyServerLicense.available = available;
    }

    public static boolean isQueuing() {
        return queuing;
    }

    public static void setQueuing(boolean queuing) {
        KeyServerLicense.queuing = queuing;
    }

    /**
     * @return the licence currently held from the KeyServer, or null if none is held
     */
    public static License getLicense() {
        return license;
    }

    /**
     * @param license the licence now held from the KeyServer, or null when none is held
     */
    public static void setLicense(License license) {
        KeyServerLicense.license = license;
    }
}
