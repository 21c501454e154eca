/*
 * A non-reentrant flag lock. acquireWhenFree polls every 100 ms until it can set the flag under
 * the object's monitor, and tryLock sets the flag only if it is clear. unlock clears the flag
 * without checking which thread holds it, so the thread that acquires must release, as
 * FilteringThread does in a finally block.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

public class ExclusiveLock {
    private boolean locked = false;

    private void lock() {
        locked = true;
    }

    private boolean isLocked() {
        return locked;
    }

    public void unlock() {
        locked = false;
    }

    public void acquireWhenFree() {
        while(true) {
            synchronized(this) {
                if(!isLocked()) {
                    lock();
                    break;
                }
            }
            ThreadUtilities.sleep(100L);
        }
    }

    /**
     * @return true if the lock was acquired, false if something else already has it
     */
    public boolean tryLock() {
        synchronized(this) {
            if(isLocked()) {
                return false;
            }
            lock();
        }
        return true;
    }
}
