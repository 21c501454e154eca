package com.nordedex.geneious.common.usage.logging;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock held while the usage log files are read, changed or deleted.
 */
public final class UsageLogLock {
    private static final Lock lock = new ReentrantLock();

    private UsageLogLock() {
    }

    public static Lock getLock() {
        return lock;
    }
}
