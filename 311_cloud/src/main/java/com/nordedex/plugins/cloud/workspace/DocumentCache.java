/*
 * Keeps one entry per document URN, with a count of its current holders, and queues DocumentSync
 * updates that arrive for cached documents. cacheDocument and retain raise the count. release
 * lowers it; at zero it drops the entry and any queued updates whose applyUpdate uuid matches the
 * entry's uuid. pollPending hands out the queued updates in arrival order. Every public method
 * synchronizes on the cache, so the map, the queue and the counts change together.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/* Reference-counted cache of documents, with a queue of pending sync items for cached documents */
public class DocumentCache {
    private final Map<URN, CachedDocument> documents = new HashMap<>();
    private final Deque<Pair<URN, DocumentSync>> pendingItems = new ArrayDeque<>();

    public synchronized Optional<CachedDocument> find(URN urn) {
        return Optional.ofNullable(documents.get(urn));
    }

    /**
     * Updates for a URN that is not cached are dropped instead of queued.
     */
    public synchronized void addPending(URN urn, DocumentSync dto) {
        if (documents.get(urn) == null) {
            return;
        }
        pendingItems.add(new Pair<>(urn, dto));
    }

    /**
     * Only increments an existing entry. The document must already be cached, because retain never
     * creates an entry.
     */
    public synchronized void retain(AnnotatedPluginDocument document) {
        CachedDocument cd = documents.get(document.getURN());
        cd.refCount += 1;
    }

    public synchronized void cacheDocument(AnnotatedPluginDocument document, UUID uuid) {
        // The first call creates the entry and stores this uuid. Later calls for the same URN keep
        // the original uuid and only add one: two calls leave refCount at 2.
        CachedDocument cd = documents.computeIfAbsent(new URN(document.getURN()), (k) -> new CachedDocument(document, uuid));
        cd.refCount += 1;
    }

    public synchronized void release(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            URN urn = document.getURN();
            CachedDocument cd = this.documents.get(urn);
            if (cd == null) {
                Logs.warning("Cloud: Attempted to un-cache a document that was not cached previously!");
                continue;
            }

            cd.refCount -= 1;

            // A document cached twice needs two releases before its count reaches zero and the
            // entry is removed.
            if (cd.refCount <= 0) {
                assert (cd.refCount == 0) : "Got an unusually low cache count of " + cd.refCount;

                this.documents.remove(urn);
                // Queued updates are purged by uuid, not by URN, so only those tied to this
                // entry's uuid are removed.
                this.pendingItems.removeIf(dto -> {
                    return dto.getItemB().applyUpdate.uuid.equals(cd.uuid);
                });
            }
        }
    }

    public synchronized Optional<DocumentSync> pollPending() {
        Pair<URN, DocumentSync> res;

        // Skips queued items whose URN is no longer cached. An empty queue yields
        // Optional.empty().
        do {
            res = pendingItems.pollFirst();
            if (res == null) {
                return Optional.empty();
            }
        } while(!documents.containsKey(res.getItemA()));

        return Optional.of(res.getItemB());
    }

    public static class CachedDocument {
        public final AnnotatedPluginDocument document;
        public final UUID uuid;
        /**
         * Changed only inside the cache's synchronized methods.
         */
        private int refCount;

        private CachedDocument(AnnotatedPluginDocument document, UUID uuid) {
            this.document = document;
            this.uuid = uuid;
            this.refCount = 0;
        }
    }
}
