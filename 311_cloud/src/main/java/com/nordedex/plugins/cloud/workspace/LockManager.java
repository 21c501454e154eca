/*
 * Turns the lock requests collected in a WorkspaceItemLock into real ReadWriteLock acquisitions,
 * using locks held in a shared LockRegistry. setCurrentLocks must be called before acquireLocks.
 * acquireLocks locks the read keys and then the write keys, each set sorted first, and returns
 * what it got wrapped in HeldLocks. Each acquisition polls in half-second tries so cancellation is
 * noticed, and logs once if the wait passes 30 seconds. If the Cancelable is cancelled, the result
 * holds only the locks taken before that point.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jebl.util.Cancelable;

public class LockManager {

    private final LockRegistry registry;
    /**
     * Set by setCurrentLocks; acquireLocks reads it, so it must be non-null before that call.
     */
    private WorkspaceItemLock currentLocks;
    public LockManager(LockRegistry registry) {
        this.registry = registry;
    }

    public void setCurrentLocks(WorkspaceItemLock currentLocks) {
        this.currentLocks = currentLocks;
    }


    public HeldLocks acquireLocks(Cancelable cancelable) {
        Map<WorkspaceItemLock.LockKey, Lock> lockedRead = lockAll(currentLocks.getReadLocks(), false, cancelable);
        Map<WorkspaceItemLock.LockKey, Lock> lockedWrite = lockAll(currentLocks.getWriteLocks(), true, cancelable);

        // Write entries go in first, then read entries overwrite any equal key, so a key present
        // in both sets maps to its read lock.
        Map<WorkspaceItemLock.LockKey, Lock> heldLocks = new HashMap<>();
        heldLocks.putAll(lockedWrite);
        heldLocks.putAll(lockedRead);

        // Unless cancelled, every requested key should be held, so the map size matches the read
        // plus write key counts.
        assert cancelable.isCanceled() || heldLocks.size() == currentLocks.getWriteLocks().size() + currentLocks.getReadLocks().size();
        return new HeldLocks(heldLocks);
    }

    private Map<WorkspaceItemLock.LockKey, Lock> lockAll(Collection<WorkspaceItemLock.LockKey> itemsToLock, boolean forWrite, Cancelable cancelable) {
        // More than 250 keys logs a warning with the caller's stack trace, but locking still goes
        // ahead.
        if (itemsToLock.size() > 250) {
            Logs.warning("Attempting to lock " + itemsToLock.size() + " consider reducing the number of locks to reduce lock contention.\n"
                                 + StringUtilities.formatStackTrace(new Exception()));
        }
        Map<WorkspaceItemLock.LockKey, Lock> hold = new HashMap<>();

        // keys are locked in a fixed order (item class, then id)
        List<WorkspaceItemLock.LockKey> keys = new ArrayList<>(itemsToLock);
        keys.sort(Comparator.<WorkspaceItemLock.LockKey, WorkspaceItemLock.ItemClass>comparing(k -> k.itemClass).thenComparing(k -> k.itemId));

        for (WorkspaceItemLock.LockKey $item : keys) {
            WorkspaceItemLock.LockKey item = $item;
            ReadWriteLock readWriteLock;
            switch ($item.itemClass) {
                case DOCUMENT:
                    // The id is interned, and the per-document lock is taken from
                    // registry.documentLocks. A fair ReentrantReadWriteLock is created the first
                    // time an id is seen.
                    item = new WorkspaceItemLock.LockKey($item.itemClass, $item.itemId.intern());
                    readWriteLock = registry.documentLocks.computeIfAbsent(item.itemId, id -> new ReentrantReadWriteLock(true));
                    break;
                case DOCUMENTS:
                    // The collection-wide classes each map to a single shared lock in the
                    // registry, and their id is not used.
                    readWriteLock = registry.documentsLock;
                    break;
                case NOTE_TYPES:
                    readWriteLock = registry.noteTypesLock;
                    break;
                case WORKFLOWS:
                    readWriteLock = registry.workflowsLock;
                    break;
                case USERS:
                    readWriteLock = registry.usersLock;
                    break;
                default:
                    assert false : "Unknown item class: " + $item.itemClass;
                    item = new WorkspaceItemLock.LockKey($item.itemClass, $item.itemId.intern());
                    readWriteLock = registry.documentLocks.computeIfAbsent(item.itemId, id -> new ReentrantReadWriteLock(true));
            }

            // Read and write keys use the two views of the same ReadWriteLock, so a write waits
            // until readers of that item have finished.
            Lock lock = forWrite ? readWriteLock.writeLock() : readWriteLock.readLock();
            // A key is recorded only if it was acquired; after a cancellation, later keys fail
            // immediately and are left out.
            if (tryAcquire(item, lock, cancelable)) {
                hold.put(item, lock);
            }
        }

        return hold;
    }

    /**
     * Retries tryLock with a 500 ms timeout until it succeeds or the Cancelable reports cancelled,
     * and an interrupt ends the wait with false. For example, a lock held for 40 s takes about 80
     * tries, logs "so far waiting" once after 31 whole seconds, then logs the acquisition.
     */
    private boolean tryAcquire(WorkspaceItemLock.LockKey item, Lock lock, Cancelable cancelable) {
        Instant start = Instant.now();
        long timer = Logs.start();
        boolean reportedLocked = false;
        boolean acquired = false;
        while(!cancelable.isCanceled()) {
            try {
                if (lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                    acquired = true;
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
            if (!reportedLocked && Duration.between(start, Instant.now()).toSeconds() > 30) {
                reportedLocked = true;
                Logs.duration(timer, 0, "so far waiting for lock : " + item + " it's taking some time. (" + Thread.currentThread().getName() + ")");
            }
        }

        // The closing log is written only if the slow-wait message was logged, so quick
        // acquisitions stay silent.
        if (reportedLocked) {
            if (acquired) {
                Logs.duration(timer, 0, "Lock acquired for: " + item + ". (" + Thread.currentThread().getName() + ")");
            } else {
                Logs.duration(timer, 0, "Lock acquisition cancelled for: " + item + ". (" + Thread.currentThread().getName() + ")");
            }
        }

        return acquired;
    }
}
