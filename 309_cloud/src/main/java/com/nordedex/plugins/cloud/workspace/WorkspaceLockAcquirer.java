/*
 * Acquires the read and write locks listed by a caller-set item lock, mapping each key to a lock
 * held in the shared WorkspaceLocks. setItemLock must be called before acquireLocks. Keys are
 * taken in sorted order, read keys before write keys. Each lock is requested in half-second tries
 * so cancellation is noticed between tries. A cancelled or interrupted acquisition returns only
 * the locks obtained so far, so callers must check cancellation after acquireLocks.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jebl.util.Cancelable;

/**
 * This class handles waiting for, and acquiring, locks given both a controller, and a caller-specified "ItemLock".
 */
public class WorkspaceLockAcquirer {
    private final WorkspaceLocks locks;
    /**
     * Set through setItemLock; acquireLocks uses it directly, so it must be set first.
     */
    private WorkspaceItemLock itemLock;

    public WorkspaceLockAcquirer(WorkspaceLocks locks) {
        this.locks = locks;
    }

    public void setItemLock(WorkspaceItemLock itemLock) {
        this.itemLock = itemLock;
    }

    /**
     * Returns a DocumentLockSet object that will be locked as specified
     * by this class.
     *
     * @param cancellation If the locks cannot be acquired, this method will return. You should check {@code cancellation}
     *                     immediately after this method returns to check whether locks have been successfully acquired.
     * @return A set of items locked as specified by this acquirer.
     */
    public DocumentLockSet acquireLocks(Cancelable cancellation) {
        // All read locks are taken before any write lock.
        final Map<WorkspaceItemLock.ItemLockKey, Lock> readLocks = acquireAll(itemLock.getReadKeys(), false, cancellation);
        final Map<WorkspaceItemLock.ItemLockKey, Lock> writeLocks = acquireAll(itemLock.getWriteKeys(), true, cancellation);

        final Map<WorkspaceItemLock.ItemLockKey, Lock> result = new HashMap<>();
        result.putAll(writeLocks);
        // Read entries are added last, so a key that appears in both sets maps to its read lock.
        result.putAll(readLocks);

        // When not cancelled, every requested key must have been locked; this count assumes no key
        // appears in both the read and write sets.
        assert cancellation.isCanceled() || (result.size() == itemLock.getWriteKeys().size() + itemLock.getReadKeys().size());

        return new DocumentLockSet(result);
    }

    private Map<WorkspaceItemLock.ItemLockKey, Lock> acquireAll(Collection<WorkspaceItemLock.ItemLockKey> keys,
                                                                boolean write,
                                                                Cancelable cancelable) {
        final Map<WorkspaceItemLock.ItemLockKey, Lock> result = new HashMap<>();
        final ArrayList<WorkspaceItemLock.ItemLockKey> sorted = new ArrayList<>(keys);
        // Sorting by type and then id gives every acquirer the same order, so threads locking
        // overlapping sets take shared locks in one sequence and avoid lock-order deadlocks.
        sorted.sort(Comparator.comparing((WorkspaceItemLock.ItemLockKey li) -> li.type).thenComparing(li -> li.id));

        for (WorkspaceItemLock.ItemLockKey key : sorted) {
            final WorkspaceItemLock.ItemLockKey li;
            final ReadWriteLock rwLock;

            switch (key.type) {
                case DOCUMENT:
                    // Each document id gets its own fair lock, created on first use and kept in
                    // the shared map; the id is interned before it is used as the key.
                    li = new WorkspaceItemLock.ItemLockKey(key.type, key.id.intern());
                    rwLock = locks.itemLocks.computeIfAbsent(li.id, k -> new ReentrantReadWriteLock(true));
                    break;
                case DOCUMENTS:
                    // Each of the other listed types maps to one shared lock.
                    li = key;
                    rwLock = locks.treeLock;
                    break;
                case NOTE_TYPES:
                    li = key;
                    rwLock = locks.contentLock;
                    break;
                case WORKFLOWS:
                    li = key;
                    rwLock = locks.syncLock;
                    break;
                case USERS:
                    li = key;
                    rwLock = locks.requestLock;
                    break;

                default:
                    // When assertions are enabled an unknown type fails here; otherwise it falls
                    // back to a per-id lock, as documents do.
                    assert false : "Unknown item class: " + key.type;
                    li = new WorkspaceItemLock.ItemLockKey(key.type, key.id.intern());
                    rwLock = locks.itemLocks.computeIfAbsent(li.id, k -> new ReentrantReadWriteLock(true));
                    break;
            }

            final Lock lock = write ? rwLock.writeLock() : rwLock.readLock();
            // A key that could not be locked is left out of the result instead of failing the
            // whole call.
            if (tryAcquire(li, lock, cancelable)) {
                result.put(li, lock);
            }
        }
        return result;
    }

    private boolean tryAcquire(WorkspaceItemLock.ItemLockKey key, Lock lock, Cancelable cancelable) {
        final Instant start = Instant.now();
        final long logStart = Logs.start();
        boolean report = false;
        boolean isLocked = false;
        while (!cancelable.isCanceled()) {
            try {
                // Each try blocks for up to 500 ms, so cancellation is seen within about half a
                // second.
                if (!lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                    // Logs once per acquisition after the wait passes 30 whole seconds; toSeconds
                    // truncates, so 30.9 s reads as 30 and the first report comes at 31 s or
                    // later.
                    if (!report && Duration.between(start, Instant.now()).toSeconds() > 30) {
                        report = true;
                        Logs.duration(logStart, 0L, "so far waiting for lock : " + key + " it's taking some time. ("
                                + Thread.currentThread().getName() + ")");
                    }
                } else {
                    isLocked = true;
                    break;
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the wait as a failure.
                break;
            }
        }
        // The closing log line is written only if the slow-wait message was, and records whether
        // the lock was finally taken or the wait was abandoned.
        if (report) {
            if (isLocked) {
                Logs.duration(logStart, 0L, "Lock acquired for: " + key + ". (" + Thread.currentThread().getName() + ")");
            } else {
                Logs.duration(logStart, 0L, "Lock acquisition cancelled for: " + key + ". (" + Thread.currentThread().getName() + ")");
            }
        }
        return isLocked;
    }

}
