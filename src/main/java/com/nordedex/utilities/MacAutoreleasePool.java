package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

/**
 * An Objective-C autorelease pool around work that calls native macOS code from a Java thread, so the
 * objects it autoreleases are freed when the work ends. Does nothing on other platforms.
 */
public class MacAutoreleasePool {

    private MacAutoreleasePool() {
    }

    /**
     * @return a new pool, or null when not on macOS
     */
    public static Proxy create() {
        if (!SystemUtilities.isMac()) {
            return null;
        }
        return Client.getInstance().sendProxy("NSAutoreleasePool", "new");
    }

    /**
     * Frees the pool and the objects in it; null (no pool) is ignored.
     */
    public static void release(Proxy pool) {
        if (pool != null) {
            pool.send("drain");
        }
    }
}
