package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * The interface for a NucleotideGraphSequenceDocument that is editable.
 */
public interface EditableNucleotideGraphSequenceDocument extends NucleotideGraphSequenceDocument, EditableSequenceDocument {

    /**
     * Sets the sequence, annotations and graph. The annotations and graph must be defined versus the new sequence.
     * So generally the graph will need to be created after the sequence string has been edited.
     * <p/>
     * Note that this method should be atomic or maintain consistency in the event of failure.
     * It should also do thorough checks of the data before making any modifications to the sequence document.
     * 
     * @param sequence   The new sequence that the annotations and graph are defined against.
     * @param annotations to be added to the sequence document.
     * @param graph       to be added to the sequence document.
     * @throws IllegalArgumentException if the annotations or graph are not defined within the new sequence.
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) throws IllegalArgumentException;
}
