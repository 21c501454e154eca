/*
 * Queues documents for saving in two groups: documents registered through replaceDocument, each
 * saved on its own, and documents queued for one batch save. A document is never in both groups,
 * and registration through replaceDocument wins. saveAll splits its progress listener between the
 * groups in proportion to their sizes. It runs the individual saves before the batch save.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocumentAccessor;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Collects {@link AnnotatedPluginDocument}s to be saved, either one at a time
 * or together in a single batch save.
 */
public class DocumentSaveQueue {
    /**
     * Keyed in insertion order, so individual saves run in the order documents were first
     * registered.
     */
    private Map<AnnotatedPluginDocument, PluginDocument> documentsToSave =
            new LinkedHashMap<AnnotatedPluginDocument, PluginDocument>();
    private Set<AnnotatedPluginDocument> batchSaveDocuments = new LinkedHashSet<AnnotatedPluginDocument>();

    public void replaceDocument(AnnotatedPluginDocument originalADoc, PluginDocument newDoc) {
        documentsToSave.put(originalADoc, newDoc);
        // A document replaced after being queued for batch save moves out of the batch.
        batchSaveDocuments.remove(originalADoc);
    }

    public void queueForBatchSave(AnnotatedPluginDocument document) {
        // Keeps a document registered through replaceDocument from also going into the batch.
        if(documentsToSave.containsKey(document)) {
            return;
        }
        batchSaveDocuments.add(document);
    }

    public void saveAll(AnnotatedPluginDocument.ActiveLinkSaveBehaviour behaviour, ProgressListener progressListener) {
        int totalSaves = documentsToSave.size() + batchSaveDocuments.size();
        if(totalSaves == 0) {
            return;
        }
        // For example, 3 individual and 1 batch document give fractions 0.75 and 0.25 of the
        // overall progress.
        final double documentsToSaveFraction = (double)documentsToSave.size()/totalSaves;
        final double batchSaveFraction = (double)batchSaveDocuments.size()/totalSaves;
        List<ProgressListener> subProgressListeners = ProgressListener.createSplitProgress(progressListener,
                new double[]{documentsToSaveFraction, batchSaveFraction});
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(
                subProgressListeners.get(0), documentsToSave.size());
        for(Map.Entry<AnnotatedPluginDocument, PluginDocument> entry : documentsToSave.entrySet()) {
            compositeProgressListener.beginSubtask();
            AnnotatedPluginDocumentAccessor.saveDocument(entry.getKey(), behaviour, true, true,
                    compositeProgressListener);
            // Cancelling during the individual saves returns at once, so the batch save is
            // skipped.
            if(compositeProgressListener.isCanceled()) {
                return;
            }
        }
        ProgressListener batchSaveProgressListener = subProgressListeners.get(1);
        AnnotatedPluginDocumentAccessor.batchSave(batchSaveDocuments, true, true, batchSaveProgressListener);
    }
}
