/*
 * Builds a sequence document from a row's name, description and sequence fields, with the
 * nucleotide or amino-acid kind fixed by the constructor flag rather than read from the residues.
 * The creation date comes from parsing the description. Residue checks, fields and annotation are
 * applied afterwards by the inherited importDocument.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Creates a DefaultNucleotide or a DefaultAminoAcid depending on the flag given in the
 * constructor.
 */
class FlaggedSequenceImporter extends SequenceDocumentImporter<DefaultSequenceDocument> {
    private final boolean isNucleotide;

    FlaggedSequenceImporter(boolean isNucleotide) {
        this.isNucleotide = isNucleotide;
    }

    @Override
    public DefaultSequenceDocument buildDocument(RowOfData rowOfData, RowState state) throws DocumentOperationException {
        String nameFromField = rowOfData.getSpecialField(RowOfData.SpecialFieldType.NAME);
        String descriptionFromField = rowOfData.getSpecialField(RowOfData.SpecialFieldType.DESCRIPTION);
        String seq = rowOfData.getSpecialField(RowOfData.SpecialFieldType.SEQUENCE).trim();

        ParsedDescription descriptionWrapper = new ParsedDescription(descriptionFromField);

        // No type detection happens here, so residues that do not fit the chosen kind are caught
        // only by the invalid-residue check in importDocument.
        return isNucleotide ?
                new DefaultNucleotideSequence(nameFromField, descriptionFromField, seq, descriptionWrapper.creationDate) :
                new DefaultAminoAcidSequence(nameFromField, descriptionFromField, seq, descriptionWrapper.creationDate);
    }
}
