package com.nordedex.plugins.sequenceviewer.extraction.callback;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Sequence source that reads from the viewer and remembers only the most recently fetched
 * sequence.
 */
public class CachedSequenceSource extends SequenceSourceBase {

    private final SequenceViewerManager viewer;
    private final int sequenceCount;
    /**
     * -2 starts the cache empty because -1 is a valid index and must not match on the first call.
     */
    private int cachedIndex = -2;
    private SequenceDocument cachedSequence = null;

    public CachedSequenceSource(SequenceViewerManager viewer, int sequenceCount) {
        super(viewer);
        this.viewer = viewer;
        this.sequenceCount = sequenceCount;
    }

    @Override
    public SequenceDocument getSequence(final int i) {
        // Repeated requests for the same index return the same object. The viewer is not asked
        // again, so later viewer edits go unseen.
        if(i == cachedIndex) {
            return cachedSequence;
        }
        // Only one entry is kept, so alternating between two indexes refetches every time.
        cachedSequence = viewer.getSequence(i, true);
        cachedIndex = i;
        return cachedSequence;
    }

    @Override
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
        return null;
    }

    @Override
    public AnnotatedPluginDocument getAnnotatedDocument(int index) {
        // Returns a duplicate from the viewer, so changes to the result are made on the duplicate.
        return viewer.duplicateDocumentAt(index);
    }

    @Override
    public int getSequenceCount() {
        return this.sequenceCount;
    }

    @Override
    public int getViewerSequenceCount() {
        return viewer.getSequenceCount();
    }

    /**
     * Returns true if it is possible to use parent / descendant linking on the source sequences
     * @return true if linking is supported
     */
    @Override
    public boolean isLinkingSupported() throws DocumentOperationException {
        // Linking is allowed only when the viewer is not in direct editing mode.
        return !viewer.editing.isDirect();
    }

    /**
     * Get the single document in the viewer
     * @return  the single document in the viewer or null if there are many or none
     */
    @Override
    public AnnotatedPluginDocument getSingleDocument() {
        // Unlike the alignment source, this checks the sequence count, so it is only non-null when
        // the viewer shows exactly one sequence.
        return viewer.getSequenceCount() == 1 ? viewer.getDocument(0) : null;
    }


    @Override
    public int getFirstIndex() {
        // -1 is the first index here, matching the -1 index that getSequence also accepts.
        return -1;
    }

    @Override
    public int getStrandMode() {
        // -1 means there is no particular reference strand for this source.
        return -1;
    }
}
