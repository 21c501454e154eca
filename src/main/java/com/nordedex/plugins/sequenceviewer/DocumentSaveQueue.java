/*
 * Tracks documents to write back in two insertion-ordered groups: documents recorded with a plugin
 * document, and documents only marked unsaved. recordSaved moves a document out of the unsaved
 * group, and addUnsaved ignores documents already recorded, so no document is ever in both groups.
 * saveAll writes the recorded group first through saveDocument with the given strategy, then the
 * unsaved group. Both groups share one progress listener, split into one subtask per document.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocumentAccessor;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentSaveQueue {

    private Map<AnnotatedPluginDocument, PluginDocument> savedDocuments = new LinkedHashMap<AnnotatedPluginDocument, PluginDocument>();
    private Set<AnnotatedPluginDocument> unsavedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();

    public void recordSaved(AnnotatedPluginDocument annotatedDocument, PluginDocument pluginDocument) {
        savedDocuments.put(annotatedDocument, pluginDocument);
        unsavedDocuments.remove(annotatedDocument);
    }

    public void addUnsaved(AnnotatedPluginDocument doc) {
        if (savedDocuments.containsKey(doc)) {
            return;
        }
        unsavedDocuments.add(doc);
    }

    public void saveAll(AnnotatedPluginDocument.ActiveLinkSaveBehaviour strategy, ProgressListener progressListener) {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, savedDocuments.size() + unsavedDocuments.size());
        for (Map.Entry<AnnotatedPluginDocument, PluginDocument> entry : savedDocuments.entrySet()) {
            AnnotatedPluginDocument annotatedPluginDocument = entry.getKey();
            progress.beginSubtask();
            AnnotatedPluginDocumentAccessor.saveDocument(annotatedPluginDocument, strategy, true, true, progress);
            // Cancelling stops after the current document; the remaining documents, including the
            // whole unsaved group, are skipped.
            if (progress.isCanceled()) {
                return;
            }
        }

        for (AnnotatedPluginDocument unsavedDocument : unsavedDocuments) {
            progress.beginSubtask();
            // These are written through save, which receives neither the strategy nor the progress
            // listener.
            AnnotatedPluginDocumentAccessor.save(unsavedDocument, true, true);
            if (progress.isCanceled()) {
                return;
            }
        }
    }

}
