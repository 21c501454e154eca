/*
 * Builds a description of the workspace items an operation needs locked, as sets of read keys and
 * write keys, without acquiring anything itself. Each lock method adds keys and returns this, so
 * calls can be chained, and LockManager.acquireLocks consumes the two sets. Because the sets are
 * HashSets of LockKey, asking for the same item twice in the same mode stores it once.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class WorkspaceItemLock {

    public enum ItemClass {
        DOCUMENT,
        DOCUMENTS,
        NOTE_TYPES,
        WORKFLOWS,
        USERS,
        ;
    }

    private final Set<LockKey> writeLocks = new HashSet<>();
    private final Set<LockKey> readLocks = new HashSet<>();

    /**
     * Returns the internal set itself, not a copy.
     */
    public Collection<LockKey> getWriteLocks() {
        return writeLocks;
    }

    public Collection<LockKey> getReadLocks() {
        return readLocks;
    }

    public WorkspaceItemLock lockDocument(AnnotatedPluginDocument document, boolean forWrite) {
        return lockDocument(document.getURN(), forWrite);
    }

    public WorkspaceItemLock lockDocuments(Collection<AnnotatedPluginDocument> document, boolean forWrite) {
        return lockDocumentUrns(document.stream().map(d -> d.getURN()).collect(Collectors.toList()), forWrite);
    }

    public WorkspaceItemLock lockDocument(URN document, boolean forWrite) {
        return lockDocumentUrns(List.of(document), forWrite);
    }

    /**
     * Each URN becomes a DOCUMENT key in the write or read set, keyed by the URN's string form.
     * The same URN can end up in both sets if it is requested both ways.
     */
    public WorkspaceItemLock lockDocumentUrns(Collection<URN> documents, boolean forWrite) {
        if (forWrite) {
            documents.forEach(urn -> writeLocks.add(new LockKey(ItemClass.DOCUMENT, urn.toString())));

            // writing documents also holds a read lock on the document list
            readLocks.add(new LockKey(ItemClass.DOCUMENTS));
        } else {
            documents.forEach(urn -> readLocks.add(new LockKey(ItemClass.DOCUMENT, urn.toString())));
        }
        return this;
    }

    public WorkspaceItemLock lockAllDocuments(boolean forWrite) {
        LockKey lock = new LockKey(ItemClass.DOCUMENTS);
        if (forWrite) {
            writeLocks.add(lock);
        } else {
            readLocks.add(lock);
        }
        return this;
    }

    /**
     * Note types, workflows and users are only ever added as write keys.
     */
    public WorkspaceItemLock lockNoteTypes() {
        this.writeLocks.add(new LockKey(ItemClass.NOTE_TYPES));
        return this;
    }

    public WorkspaceItemLock lockWorkflows() {
        this.writeLocks.add(new LockKey(ItemClass.WORKFLOWS));
        return this;
    }

    public WorkspaceItemLock lockUsers() {
        this.writeLocks.add(new LockKey(ItemClass.USERS));
        return this;
    }

    /**
     * Identifies one lockable item by class and id, and collection-wide classes use the id-less
     * constructor. equals and hashCode use both fields, so keys deduplicate in the sets and
     * LockManager can sort them by class, then id.
     */
    public static class LockKey {
        public final ItemClass itemClass;
        public final String itemId;

        /**
         * All keys built with this constructor for the same class are equal to each other.
         */
        public LockKey(ItemClass itemClass) {
            this.itemClass = itemClass;
            this.itemId = "";
        }

        public LockKey(ItemClass itemClass, String itemId) {
            this.itemClass = itemClass;
            this.itemId = itemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LockKey lockKey = (LockKey) o;
            return itemClass == lockKey.itemClass && Objects.equals(itemId, lockKey.itemId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(itemClass, itemId);
        }

        @Override
        public String toString() {
            // Appears in LockManager's wait logs, for example as DOCUMENT followed by the
            // document's URN.
            return itemClass + " " + itemId;
        }
    }

}
