package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding several alignments.
 */
public interface SequenceAlignmentListDocument extends PluginDocument {

    /**
     * @return the alignments, in order.
     */
    List<SequenceAlignmentDocument> getAlignments();
}
