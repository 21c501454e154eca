package com.nordedex.utilities;

import ca.weblite.objc.Proxy;

/**
 * Brackets work that may call native macOS code with an autorelease pool; see {@link MacAutoreleasePool}.
 */
public class ObjcProxySupport {

    private ObjcProxySupport() {
    }

    /**
     * @return the pool to pass to {@link #release(Proxy)}, or null when not on macOS
     */
    public static Proxy acquire() {
        return MacAutoreleasePool.create();
    }

    public static void release(Proxy pool) {
        MacAutoreleasePool.release(pool);
    }
}
