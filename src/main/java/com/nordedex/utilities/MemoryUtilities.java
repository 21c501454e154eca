package com.nordedex.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

/**
 * Facts about the memory of the Java virtual machine.
 */
public class MemoryUtilities {

    private MemoryUtilities() {
    }

    /**
     * @return the maximum size of the permanent generation in bytes, or 0 if this VM has none or does not say
     */
    public static long getPermGenSizeBytes() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().contains("Perm Gen")) {
                return Math.max(0, pool.getUsage().getMax());
            }
        }
        return 0;
    }
}
