/*
 * Fetches sequence documents from a list one index at a time. Each fetched document is stored with
 * its character sequence and annotations, which keeps them referenced until clear. When created
 * with watchMemory, loadDocument first consults a low-memory checker and refuses with an
 * XMLSerializationException stating how many documents were loaded. Failures while fetching are
 * unwrapped or converted so that serialization and I/O causes reach callers as
 * XMLSerializationException.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds references to the sequence documents loaded so far, together with their
 * residues and annotations, and optionally refuses to load more when memory runs low.
 */
class SequenceLoader {

    private final List<LoadedSequence> loaded = new ArrayList<>();
    /**
     * Null when memory is not watched.
     */
    private SystemUtilities.LowMemoryChecker memoryChecker;

    public SequenceLoader(boolean watchMemory) {
        if (watchMemory) {
            this.memoryChecker = new SystemUtilities.LowMemoryChecker();
        } else {
            this.memoryChecker = null;
        }
    }

    private void record(SequenceDocument doc) {
        loaded.add(new LoadedSequence(doc));
    }

    public SequenceDocument loadDocument(
            List<? extends SequenceDocument> docs,
            int index) throws XMLSerializationException
    {
        if (memoryChecker != null && memoryChecker.isLowOnMemory()) {
            // The count covers every recorded load, including repeated loads of the same index.
            throw new XMLSerializationException(
                    "Insufficient free memory to load all sequences. " +
                            "Loaded " + loaded.size() + " of " + docs.size());
        }
        // docs.get may throw a RuntimeException that wraps the real failure. An
        // XMLSerializationException cause is rethrown directly, an IOException cause is wrapped,
        // and anything else propagates unchanged.
        try {
            final SequenceDocument doc = docs.get(index);
            record(doc);
            return doc;
        }
        catch (RuntimeException e) {
            if (e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException) e.getCause();
            }
            if (e.getCause() instanceof IOException) {
                throw new XMLSerializationException(e.getCause());
            }
            throw e;
        }
    }

    private static class LoadedSequence {
        SequenceDocument document;
        SequenceCharSequence charSequence;
        List<SequenceAnnotation> annotations;

        /**
         * The character sequence and annotations are fetched once, at load time, and held with the
         * document.
         */
        private LoadedSequence(SequenceDocument sequence) {
            this.document = sequence;
            this.charSequence = sequence.getCharSequence();
            this.annotations = sequence.getSequenceAnnotations();
        }
    }

    /**
     * Leaves the loaded list and the checker unchanged. clear is what drops the held references.
     */
    public void release() {
        hashCode();
    }

    /**
     * Drops every held reference and gives a watching loader a fresh memory checker.
     */
    public void clear() {
        loaded.clear();
        if (memoryChecker != null) {
            memoryChecker = new SystemUtilities.LowMemoryChecker();
        }
    }
}
