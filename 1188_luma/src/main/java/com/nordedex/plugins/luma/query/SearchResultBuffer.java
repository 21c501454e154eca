package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Buffers search results for a single output document (one per region or one per set).
 * <p>
 * Uses a two-phase strategy: the first document is held in memory. If a second document
 * arrives, results are upgraded to a {@link SequenceListOnDisk.Builder}.
 * A single buffered sequence is turned into a {@link DefaultSequenceListDocument} directly.
 */
class SearchResultBuffer<T extends SequenceDocument> {
    /**
     * This alphabet is only used when the builder is created on disk. A single document never
     * touches it.
     */
    private final SequenceDocument.Alphabet alphabet;
    private T singleDocument;
    private SequenceListOnDisk.Builder<T> builder;

    SearchResultBuffer(SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    void addDocument(T doc) throws IOException {
        // The first document is kept in memory, so a result with one sequence never creates a list
        // on disk.
        if (singleDocument == null && builder == null) {
            singleDocument = doc;
            return;
        }
        try {
            // When the second document arrives, the one held in memory is moved into the builder
            // first, which keeps arrival order. After that, singleDocument is null and stays null.
            if (builder == null) {
                builder = new SequenceListOnDisk.Builder<>(false, alphabet, false);
                builder.addSequence(singleDocument, ProgressListener.EMPTY);
                singleDocument = null;
            }
            builder.addSequence(doc, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new IOException("Failed to write search results to disk: " + e.getMessage(), e);
        }
    }

    boolean isEmpty() {
        return singleDocument == null && builder == null;
    }

    T getSingleDocument() {
        return singleDocument;
    }

    /**
     * This method must not be called while the buffer is empty. In that case it would wrap a list
     * holding a null document.
     */
    DefaultSequenceListDocument toResultDocument() throws IOException {
        if (builder == null) {
            return DefaultSequenceListDocument.forBothSequenceTypes(List.of(singleDocument), ProgressListener.EMPTY);
        }
        try {
            return builder.toSequenceListDocument(ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new IOException("Failed to write search results to disk: " + e.getMessage(), e);
        }
    }
}
