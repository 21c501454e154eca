package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the rows of an alignment out as sequences to export.
 */
public final class AlignmentSequenceExtractor {

    private AlignmentSequenceExtractor() {
    }

    /**
     * @param alphabet the kind of sequence the row is written as
     * @return row index of the alignment without gaps, its annotations moved to match
     */
    public static SequenceDocument getUngappedSequence(SequenceAlignmentDocument alignment, SequenceDocument.Alphabet alphabet, int index) {
        SequenceDocument row = alignment.getSequence(index);
        CharSequence residues = SequenceUtilities.removeGaps(row.getCharSequence());
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(
                row.getCharSequence(), new ArrayList<SequenceAnnotation>(row.getSequenceAnnotations()));
        DefaultSequenceDocument sequence = alphabet == SequenceDocument.Alphabet.PROTEIN
                ? new DefaultAminoAcidSequence(row.getName(), row.getDescription(), residues, row.getCreationDate())
                : new DefaultNucleotideSequence(row.getName(), row.getDescription(), residues, row.getCreationDate());
        sequence.setAnnotations(annotations);
        sequence.setCircular(row.isCircular());
        return sequence;
    }

    /** @return the document row index was made from, or null if unknown */
    public static AnnotatedPluginDocument getReferencedDocument(SequenceAlignmentDocument alignment, int index) {
        return alignment.getReferencedDocument(index);
    }
}
