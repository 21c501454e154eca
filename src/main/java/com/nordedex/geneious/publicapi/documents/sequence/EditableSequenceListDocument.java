package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence list that can be modified.
 *
 */
public interface EditableSequenceListDocument extends SequenceListDocument {

    /**
     * Reordering the sequence list.
     * Nucleotide sequences and amino acid sequences are separately
     * ordered
     * @param sequenceOrder A mapping of ordered nucleotide sequence index to old one.
     */
    public void reorderNucleotideSequences(final int[] sequenceOrder);
    /**
     * Reordering the sequence list.
     * Nucleotide sequences and amino acid sequences are separately
     * ordered
     * @param sequenceOrder A mapping of ordered amino acid sequence index to old one.
     */
    public void reorderAminoAcidSequences(final int[] sequenceOrder);

    /**
     * Removes the nucleotide sequence at the specified index. Note that this is exposed only be EditableDocumentDocument
     * instances and cannot be undone.
     *
     * @param index the index of the nucleotide sequence to be removed.
     */
    public void removeNucleotideSequence(int index);

    /**
     * Removes the amino acid sequence at the specified index. Note that this is exposed only be EditableDocumentDocument
     * instances and cannot be undone.
     *
     * @param index the index of the amino acid sequence to be removed.
     */
    public void removeAminoAcidSequence(int index);

    /**
     * Add a NucleotideSequenceDocument to this sequence list document.
     * (Note that the given NucleotideSequenceDocument instance must not already belong to
     * another SequenceList instance - to add it while still belonging to another SequenceList instance,
     * create a clone of it first.)
     *
     * @param sequence The NucleotideSequenceDocument to add.
     */
    public void addNucleotideSequence(NucleotideSequenceDocument sequence);

    /**
     * To add an amino acid sequence to this document.
     * (Note that the given AminoAcidSequenceDocument instance must not already belong to
     * another SequenceList instance - to add it while still belonging to another SequenceList instance,
     * create a clone of it first.)
     *
     * @param sequence The amino acid sequence to be added to the document.
     */
    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence);
}
