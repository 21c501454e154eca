/*
 * Counts references to documents keyed by URN and keeps a first-in, first-out queue of folder
 * operations tied to those documents. Each cacheDocument call adds one reference, and
 * uncacheDocuments drops one for each listed document. When a count reaches zero, the entry and
 * its queued operations are removed. pollOperation hands out queued operations in order and skips
 * any whose document is no longer cached. All methods synchronize on the cache, so the map and the
 * queue change together.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class DocumentCache {

    private final Map<URN, CacheEntry> entries = new HashMap<>();
    private final Deque<Pair<URN, FolderContext>> pendingOps = new ArrayDeque<>();


    public synchronized Optional<CacheEntry> getEntry(URN urn) {
        return Optional.ofNullable(entries.get(urn));
    }

    public synchronized void queueOperation(URN urn, FolderContext context) {
        CacheEntry entry = entries.get(urn);
        if (entry == null) {
            return;
        }
        // Operations for documents that are not currently cached are dropped without notice.
        pendingOps.add(new Pair<>(urn, context));
    }

    public synchronized void incrementCount(AnnotatedPluginDocument apd) {
        CacheEntry entry = entries.get(apd.getURN());
        // Precondition: the document must already be cached, because the entry is used without a
        // null check.
        entry.refCount++;
    }

    public synchronized void cacheDocument(AnnotatedPluginDocument apd, UUID uuid) {
        // The first call creates an entry with count zero and then increments it to 1, and a
        // second call raises it to 2; the UUID passed on later calls is ignored.
        entries.computeIfAbsent(new URN(apd.getURN()), u -> new CacheEntry(apd, uuid)).refCount++;
    }

    public synchronized void uncacheDocuments(List<AnnotatedPluginDocument> docs) {
        for (AnnotatedPluginDocument apd : docs) {
            URN urn = apd.getURN();
            CacheEntry entry = entries.get(urn);
            if (entry == null) {
                Logs.warning("Cloud: Attempted to un-cache a document that was not cached previously!");
                continue;
            }
            entry.refCount--;
            // Example: after two cacheDocument calls and two uncache calls, the first takes the
            // count from 2 to 1 and keeps the entry, and the second takes it to 0 and removes it.
            if (entry.refCount <= 0) {
                assert entry.refCount == 0 : "Got an unusually low cache count of " + entry.refCount;
                entries.remove(urn);
                // Queued operations are matched to this entry through the context descriptor's
                // UUID, not through the URN.
                pendingOps.removeIf(pair -> pair.getItemB().descriptor.uuid.equals(entry.uuid));
            }
        }
    }

    public synchronized Optional<FolderContext> pollOperation() {
        while (true) {
            Pair<URN, FolderContext> next = pendingOps.pollFirst();
            if (next == null) {
                return Optional.empty();
            }
            // Skips operations whose document has since been uncached, and keeps polling until it
            // finds a live one or the queue is empty.
            if (entries.containsKey(next.getItemA())) {
                return Optional.of(next.getItemB());
            }
        }
    }


    public static class CacheEntry {
        public final AnnotatedPluginDocument document;
        public final UUID uuid;
        /**
         * Number of cacheDocument calls not yet matched by uncacheDocuments.
         */
        private int refCount;

        private CacheEntry(AnnotatedPluginDocument document, UUID uuid) {
            this.document = document;
            this.uuid = uuid;
            this.refCount = 0;
        }
    }
}
