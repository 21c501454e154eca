package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;

/**
 * An alignment together with trees built from it, whose taxa are the alignment's sequences.
 */
public abstract class PhylogenyDocument extends DefaultAlignmentDocument implements SameTaxaTreesDocument {

    /**
     * For XML deserialization.
     */
    protected PhylogenyDocument() {
    }

    /**
     * @param alignment the alignment the trees were built from; its sequences are copied
     */
    protected PhylogenyDocument(SequenceAlignmentDocument alignment) {
        super(alignment);
    }
}
