/*
 * Holds a process-wide URN-to-document registry whose entries don't keep documents alive, and runs
 * a background thread that prunes entries once their documents are collected. All map access is
 * synchronized on the map itself. notifyPluginChanged copies the live documents while holding that
 * lock and refreshes them only after releasing it.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps weak references to documents that are in memory, looked up by URN.
 */
public class InMemoryDocuments {

    private static class UrnWeakReference extends WeakReference<AnnotatedPluginDocument> {
        /**
         * Stored separately because the referent is already cleared by the time the reference
         * reaches the queue.
         */
        private final URN urn;

        private UrnWeakReference(AnnotatedPluginDocument doc, ReferenceQueue<? super AnnotatedPluginDocument> queue) {
            super(doc, queue);
            this.urn = doc.getURN();
        }
    }

    private static final Map<URN, UrnWeakReference> inMemoryDocuments = new HashMap<URN, UrnWeakReference>();
    private static ReferenceQueue<AnnotatedPluginDocument> referenceQueue = new ReferenceQueue<AnnotatedPluginDocument>();

    static {
        // The thread blocks on the queue for cleared references and stops only when it is
        // interrupted.
        new Thread("InMemoryDocumentsGarbageCollector") {
            public void run() {
                while (true) {
                    UrnWeakReference ref;
                    try {
                        ref = (UrnWeakReference) referenceQueue.remove();
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (inMemoryDocuments) {
                        UrnWeakReference existingReference = inMemoryDocuments.get(ref.urn);
                        // A newer document with the same URN may have replaced this entry, so the
                        // entry is removed only if its own referent is also gone.
                        if (existingReference != null && existingReference.get() == null) {
                            inMemoryDocuments.remove(ref.urn);
                        }
                    }
                }
            }
        }.start();
    }

    public static void addDocumentByURN(AnnotatedPluginDocument apd) {
        URN urn = apd.getURN();
        synchronized (inMemoryDocuments) {
            UrnWeakReference ref = new UrnWeakReference(apd, referenceQueue);
            // Replaces any earlier entry for the URN; the old reference is still enqueued later
            // and is then ignored by the check in the cleaner thread.
            inMemoryDocuments.put(urn, ref);
        }
    }

    public static AnnotatedPluginDocument getDocumentByUrn(URN urn) {
        synchronized (inMemoryDocuments) {
            WeakReference<AnnotatedPluginDocument> weakReference = inMemoryDocuments.get(urn);
            if(weakReference != null) {
                AnnotatedPluginDocument apd = weakReference.get();
                if(apd != null) {
                    assert urn.equals(apd.getURN()) : "getDocumentByURN returned the wrong document!!!";
                    return apd;
                } else {
                    // A stale entry found here is dropped at once rather than left for the cleaner
                    // thread.
                    inMemoryDocuments.remove(urn);
                    Logs.warning("document " + urn + " has been garbage collected");
                }
            }
        }
        return null;
    }

    public static void notifyPluginChanged() {
        List<AnnotatedPluginDocument> tmp = new ArrayList<AnnotatedPluginDocument>();
        synchronized (inMemoryDocuments) {
            for (UrnWeakReference reference : inMemoryDocuments.values()) {
                AnnotatedPluginDocument doc = reference.get();
                if (doc != null) {
                    tmp.add(doc);
                }
            }
        }
        // Refreshing outside the lock means refresh code never runs while the map is locked; each
        // stored document must be an AnnotatedDocumentImplementation, or the cast throws.
        for (AnnotatedPluginDocument document : tmp) {
            ((AnnotatedDocumentImplementation)document).refresh();
        }
    }

    public static void clearAll() {
        synchronized (inMemoryDocuments) {
            inMemoryDocuments.clear();
        }
    }
}
