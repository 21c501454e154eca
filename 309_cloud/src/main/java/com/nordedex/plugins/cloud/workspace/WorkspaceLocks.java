/*
 * Holds the shared locks that a WorkspaceLockAcquirer draws from: four fair read-write locks and a
 * map of per-item locks keyed by string.
 */
package com.nordedex.plugins.cloud.workspace;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WorkspaceLocks {
    /**
     * Weak keys make Guava compare keys by identity.
     */
    final Map<String, ReadWriteLock> itemLocks = new MapMaker().weakKeys().concurrencyLevel(5).makeMap();

    final ReadWriteLock treeLock = new ReentrantReadWriteLock(true);
    final ReadWriteLock contentLock = new ReentrantReadWriteLock(true);
    final ReadWriteLock syncLock = new ReentrantReadWriteLock(true);
    final ReadWriteLock requestLock = new ReentrantReadWriteLock(true);
}
