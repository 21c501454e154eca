/*
 * Owns the locks one request acquired, keyed by item. It can release a single document's lock
 * early through unlockDocument and releases the rest on close.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Map;
import java.util.concurrent.locks.Lock;

public class DocumentLockSet implements AutoCloseable {
    private final Map<WorkspaceItemLock.ItemLockKey, Lock> locks;
    
    public DocumentLockSet(Map<WorkspaceItemLock.ItemLockKey, Lock> locks) {
        this.locks = locks;
    }
    
    public void unlockDocument(AnnotatedPluginDocument document) {
        WorkspaceItemLock.ItemLockKey key = new WorkspaceItemLock.ItemLockKey(WorkspaceItemLock.ItemClass.DOCUMENT, 
                document.getURN().toString());
        // The entry is removed before unlocking, so close does not unlock the same lock a second
        // time.
        Lock lock = locks.remove(key);
        if(lock == null) {
            // With assertions off, an unknown document is silently ignored.
            assert false : "Attempted to unlock a lock that wasn't locked";
            return;
        }
        lock.unlock();
    }

    @Override
    public void close() {
        for (Map.Entry<WorkspaceItemLock.ItemLockKey, Lock> entry : locks.entrySet()) {
            entry.getValue().unlock();
        }
    }
}
