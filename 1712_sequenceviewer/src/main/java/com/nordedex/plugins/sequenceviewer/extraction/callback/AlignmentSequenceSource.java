package com.nordedex.plugins.sequenceviewer.extraction.callback;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class AlignmentSequenceSource extends SequenceSourceBase {

    /**
     * Duplicates the base field. Both are set from the same constructor argument.
     */
    private final SequenceViewerManager viewer;
    private final SequenceAlignmentDocument alignment;
    /**
     * The count passed in is returned as given and never checked against the alignment or the
     * viewer.
     */
    private final int sequenceCount;

    public AlignmentSequenceSource(SequenceViewerManager viewer, SequenceAlignmentDocument alignment, int sequenceCount) {
        super(viewer);
        this.viewer = viewer;
        this.alignment = alignment;
        this.sequenceCount = sequenceCount;
    }

    /**
     * Index -1 is fetched from the viewer; other indexes come from the alignment, mapped to the display index
     * unless the viewer is in direct editing mode.
     * @param i the index of the sequence to fetch
     * @return the sequence document for the given index
     * @throws DocumentOperationException if there is a problem getting the sequence
     */
    @Override
    public SequenceDocument getSequence(int i) throws DocumentOperationException {
        // -1 bypasses the alignment and asks the viewer directly, so it is not mapped through the
        // display index.
        if(i == -1) {
            return viewer.getSequenceDocument(-1);
        } else {
            // In direct editing the index is used as is. Otherwise it is a viewer index and must
            // be mapped to the display index before reading the alignment.
            return alignment.getSequence(viewer.editing.isDirect() ? i : viewer.getDisplayIndex(i));
        }
    }

    @Override
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
        // -1 has no referenced sequence. Other indexes use the same direct-or-display mapping as
        // getSequence, so both always refer to the same row.
        return index == -1 ? null : alignment.getReferencedSequence(viewer.editing.isDirect() ? index : viewer.getDisplayIndex(index));
    }

    @Override
    public AnnotatedPluginDocument getAnnotatedDocument(int index) {
        // Alignment rows have no annotated document of their own, so this is always null.
        return null;
    }

    @Override
    public int getSequenceCount() {
        return sequenceCount;
    }

    @Override
    public int getViewerSequenceCount() {
        return viewer.getSequenceCount();
    }

    @Override
    public AnnotatedPluginDocument getSingleDocument() {
        // Counts documents, not sequences. One alignment document with many rows still yields that
        // document.
        return viewer.getDocumentCount() == 1 ? viewer.getDocument(0) : null;
    }

    /**
     * Parent linking is not supported for an alignment.
     */
    @Override
    public boolean isLinkingSupported() {
        // Callers must not call this for an alignment. It always throws, rather than returning
        // false.
        throw new UnsupportedOperationException("Used only by parent-descendant linking which is used on standalone sequences only");
    }

    @Override
    public int getFirstIndex() {
        // The first extraction index is the viewer's display max length, not 0 or -1.
        return viewer.getDisplayMaxLength();
    }

    @Override
    public int getStrandMode() {
        // Reads the viewer's reference sequence, which must be set when this is called.
        return viewer.referenceSequence.getStrandMode();
    }
}
