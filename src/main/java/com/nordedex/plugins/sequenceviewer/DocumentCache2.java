/*
 * Records each sequence document fetched through it, together with the character sequence and
 * annotation list read when it was added. getDocument fetches by index and records the result, and
 * clear drops every entry.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * For holding a reference to the current documents that the viewer is showing as well as their
 * annotations.
 */
class DocumentCache2 {
    private List<CachedDocument> entries = new ArrayList<CachedDocument>();

    public void add(SequenceDocument sequenceDocument) {
        entries.add(new CachedDocument(sequenceDocument));
    }

    /**
     * Each call appends a new entry, so fetching the same index twice records it twice. For
     * runtime exceptions from the list, an XMLSerializationException cause is rethrown directly,
     * an IOException cause is wrapped in one, and anything else propagates unchanged.
     */
    public SequenceDocument getDocument(List<? extends SequenceDocument> samples, int n) throws XMLSerializationException {
        try {
            SequenceDocument sequenceDocument = samples.get(n);
            add(sequenceDocument);
            return sequenceDocument;
        } catch(RuntimeException e) {
            if(e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException)e.getCause();
            } else if(e.getCause() instanceof IOException) {
                throw new XMLSerializationException(e.getCause());
            } else {
                throw e;
            }
        }
    }

    public void reset() {
        hashCode();
    }

    private static class CachedDocument {
        SequenceDocument document;
        SequenceCharSequence charSequence;
        List<SequenceAnnotation> annotations;

        /**
         * The character sequence and annotations are read once here, so the entry keeps what the
         * document returned at construction.
         */
        private CachedDocument(SequenceDocument document) {
            this.document = document;
            this.charSequence = document.getCharSequence();
            this.annotations = document.getSequenceAnnotations();
        }
    }

    public void clear() {
        entries.clear();
    }
}
