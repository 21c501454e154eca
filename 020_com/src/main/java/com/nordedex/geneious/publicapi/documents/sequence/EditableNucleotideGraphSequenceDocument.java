package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A writable nucleotide graph sequence document.
 *
 */
public interface EditableNucleotideGraphSequenceDocument extends EditableSequenceDocument, NucleotideGraphSequenceDocument {

    /**
     * Set the sequence data from a newly built nucleotide graph. The graph must contain the same character data as the
     * provided sequence. Note that you must explicitly call fireDocumentChanged after calling this method. Also note
     * that calling this method will cause the sequence to "lock in" these annotations and to calculate visible bounds
     * for each annotation.
     *
     * @param sequence a string containing the new sequence.
     * @param annotations containing the new annotations.
     * @param nucleotideGraph the new graph.
     * @throws IllegalArgumentException if the graph doesn't contain character data equivalent to the provided sequence.
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations,
                                                  NucleotideGraph nucleotideGraph) throws IllegalArgumentException;

}
