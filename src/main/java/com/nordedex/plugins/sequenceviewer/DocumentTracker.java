/*
 * Records each sequence document that is added directly or fetched through getDocumentAt, together
 * with the char sequence and annotation list it returned at that moment. clearDocuments empties
 * the record.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class DocumentTracker {

    private List<DocumentSnapshot> snapshots = new ArrayList<DocumentSnapshot>();

    /**
     * The char sequence and annotations are read once in the constructor, when the document is
     * recorded.
     */
    private static class DocumentSnapshot {
        SequenceDocument document;
        SequenceCharSequence charSequence;
        List<SequenceAnnotation> annotations;

        private DocumentSnapshot(SequenceDocument document) {
            this.document = document;
            charSequence = document.getCharSequence();
            annotations = document.getSequenceAnnotations();

        }
    }

    public void addDocument(SequenceDocument document) {
        snapshots.add(new DocumentSnapshot(document));
    }

    /**
     * Fetches documents.get(i) and records it. A RuntimeException thrown by the fetch or the
     * recording is unwrapped: an XMLSerializationException cause is rethrown, an IOException cause
     * is wrapped in a new XMLSerializationException, and any other exception, such as an index out
     * of range, is rethrown unchanged.
     */
    public SequenceDocument getDocumentAt(List<? extends SequenceDocument> documents, int i) throws XMLSerializationException {
        SequenceDocument doc;
        try {
            doc = documents.get(i);
            addDocument(doc);
            return doc;
        } catch (RuntimeException dove) { // unwrap checked exceptions carried as causes
            if (dove.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException)dove.getCause();
            } else if (dove.getCause() instanceof IOException) {
                throw new XMLSerializationException(dove.getCause());
            } else {
                throw dove;
            }
        }
    }

    public void touch() {
        this.hashCode();
    }

    public void clearDocuments() {
        snapshots.clear();
    }
}
