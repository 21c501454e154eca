package com.nordedex.plugins.sequenceviewer.extraction.callback;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Base for the sources an extraction reads sequences from. Subclasses decide how an index maps to
 * a sequence and what index -1 means.
 */
public abstract class SequenceSourceBase {


    /**
     * Subclasses keep their own copy of the same manager, so this field and theirs always refer to
     * one object.
     */
    private SequenceViewerManager viewer;

    /**
     * The manager is stored as given. Nothing here checks it for null.
     */
    protected SequenceSourceBase(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    public SequenceViewerManager getViewer() {
        return viewer;
    }

    /**
     * Get the sequence for the given index. This may be a copy of the sequence at the given index.
     * @param index the index of the sequence to fetch
     * @return a sequence document
     * @throws DocumentOperationException if there's a problem getting the sequence
     */
    public abstract SequenceDocument getSequence(int index) throws DocumentOperationException;


    /**
     * Get the referenced contig sequence for the given index. Returns null if not a contig
     * @return a referenced contig sequence document
     */
    public abstract SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index);

    /**
     * Get an annotated document for an index.
     * @param index the index of the sequence to fetch
     * @return an annotated sequence document, or null if the source has none
     */
    public abstract AnnotatedPluginDocument getAnnotatedDocument(int index);

    /**
     * Return the number of sequences in the original source
     * @return the original count
     */
    public abstract int getSequenceCount();

    /**
     * The number of sequences in the viewer
     * @return sequence count in the viewer - this may match getSequenceCount()
     */
    public abstract int getViewerSequenceCount();

    /**
     * Get the single document in the viewer
     * @return  the single document in the viewer or null if there are many or none
     */
    public abstract AnnotatedPluginDocument getSingleDocument();

    /**
     * @return true if parent - descendant linking is supported
     */
    public abstract boolean isLinkingSupported() throws DocumentOperationException;

    /**
     * The first index for extractions from this source.
     * @return first index for extraction
     */
    public abstract int getFirstIndex();

    /**
     * The strandMode for the first or reference strand for the sequence source
     * Used for sequences where we need to know which strand should be extracted
     */
    public abstract int getStrandMode();

}
