package com.nordedex.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

/**
 * Reads the size of the memory pool that holds class data (PermGen in old Java versions,
 * Metaspace since Java 8), for the memory monitor.
 */
public class PeriodicTimer {

    private PeriodicTimer() {
    }

    private static MemoryPoolMXBean classDataPool() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            if (name.contains("Perm Gen") || name.equals("Metaspace")) {
                return pool;
            }
        }
        return null;
    }

    /**
     * @return the most bytes the pool may use; if it has no limit, the bytes it has reserved so far
     */
    public static long getMaxPermGen() {
        MemoryPoolMXBean pool = classDataPool();
        if (pool == null) {
            return 0;
        }
        long max = pool.getUsage().getMax();
        return max >= 0 ? max : pool.getUsage().getCommitted();
    }

    /**
     * @return the bytes the pool uses now
     */
    public static long getUsedPermGen() {
        MemoryPoolMXBean pool = classDataPool();
        return pool == null ? 0 : pool.getUsage().getUsed();
    }
}
