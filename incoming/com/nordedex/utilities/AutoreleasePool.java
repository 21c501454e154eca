package com.nordedex.utilities;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * An Objective-C autorelease pool for a Java thread that calls into macOS frameworks, so that
 * objects those calls autorelease are freed when the pool is released rather than leaking.
 * On other systems there is no pool.
 */
public class AutoreleasePool {

    private AutoreleasePool() {
    }

    /**
     * @return a new pool for the calling thread, or null when not running on macOS
     */
    public static Proxy create() {
        if (!SystemUtilities.isMac()) {
            return null;
        }
        return Client.getInstance().sendProxy("NSAutoreleasePool", "new");
    }

    /**
     * Drains and releases a pool made by {@link #create()}; does nothing for null.
     */
    public static void release(Proxy pool) {
        if (pool != null) {
            pool.send("drain");
        }
    }
}
