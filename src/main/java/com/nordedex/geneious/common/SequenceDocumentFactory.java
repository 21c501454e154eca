package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.Date;
import java.util.List;

/**
 * Creates sequence documents of the right kind for their residues.
 */
public final class SequenceDocumentFactory {
    private SequenceDocumentFactory() {
    }

    /**
     * @param isProtein whether the residues are amino acids
     * @param graph     the chromatogram data for a nucleotide sequence, or null if it has none
     * @return an amino acid sequence, a nucleotide sequence with graph, or a plain nucleotide sequence,
     * with the given annotations
     */
    public static DefaultSequenceDocument create(boolean isProtein, String name, CharSequence residues,
                                                 List<SequenceAnnotation> annotations, Date creationDate,
                                                 ExtendedNucleotideGraph graph) {
        DefaultSequenceDocument result;
        if (isProtein) {
            result = new DefaultAminoAcidSequence(name, "", residues, creationDate);
        } else if (graph != null) {
            result = new DefaultNucleotideGraphSequence(name, "", residues, creationDate, graph);
        } else {
            result = new DefaultNucleotideSequence(name, "", residues, creationDate);
        }
        result.setAnnotations(annotations);
        return result;
    }
}
