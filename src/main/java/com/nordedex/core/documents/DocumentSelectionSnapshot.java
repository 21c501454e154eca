package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fixed copy of a document selection, unaffected by later changes to the selection.
 */
public class DocumentSelectionSnapshot {
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

    /**
     * An empty snapshot.
     */
    public DocumentSelectionSnapshot() {
    }

    public DocumentSelectionSnapshot(DocumentSelection selection) {
        for (Object document : selection) {
            documents.add((AnnotatedPluginDocument) document);
        }
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return Collections.unmodifiableList(documents);
    }
}
