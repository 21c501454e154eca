package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * <p>Extra document functionality which provides undo triggers to UndoableEditableSequenceListDocument</p>
 */
public interface ExtendedEditableSequenceListDocument extends EditableSequenceListDocument {
    /**
     * Removes specified nucleotide sequences from the specified list document, and adds its replacement.
     *
     * @param listPosition The position the sequence is located in the document
     * @param sequence What the original sequence should be replaced with.
     */
    public void replaceNucleotideSequence(int listPosition, NucleotideSequenceDocument sequence);

    /**
     * Removes specified amino acid sequences from the specified list document, and adds its replacement.
     *
     * @param listPosition The position the sequence is located in the document
     * @param sequence What the original sequence should be replaced with.
     */
    public void replaceAminoAcidSequence(int listPosition, AminoAcidSequenceDocument sequence);


}
