package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;

/**
 * Helpers for documents built from alignments.
 */
public final class AlignmentUtilities {
    private AlignmentUtilities() {
    }

    /**
     * Gives a phylogeny built from an alignment the alignment's properties that its sequences don't carry:
     * free end gaps, whether it is a contig, and the contig's reference sequence.
     */
    public static void copyAlignmentProperties(SequenceAlignmentDocument alignment, DefaultPhylogenyDocument phylogeny) {
        phylogeny.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        phylogeny.setContig(alignment.isContig());
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if (referenceIndex >= 0) {
            phylogeny.setContigReferenceSequenceIndex(referenceIndex);
        }
    }
}
