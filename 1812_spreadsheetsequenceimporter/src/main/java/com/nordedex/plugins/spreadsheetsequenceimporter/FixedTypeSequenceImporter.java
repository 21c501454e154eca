/*
 * Builds a nucleotide or amino acid sequence document from a row; the type is fixed when the
 * importer is constructed rather than guessed from the residues.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class FixedTypeSequenceImporter extends AbstractSequenceImporter<DefaultSequenceDocument>{
    /**
     * True selects nucleotide documents, and false selects amino acid documents.
     */
    private final boolean nucleotide;

    FixedTypeSequenceImporter(boolean nucleotide) {
        this.nucleotide = nucleotide;
    }

    @Override
    public DefaultSequenceDocument createDocument(RowOfData rowData, ParseContext parseContext) throws DocumentOperationException {
        String anotherNameString = rowData.getSpecialFieldValue(RowOfData.SpecialFieldType.NAME);
        String descriptionString = rowData.getSpecialFieldValue(RowOfData.SpecialFieldType.DESCRIPTION);
        // Only the sequence is trimmed; name and description pass through as read, and the
        // description is parsed only to supply the creation date.
        String sequenceString = rowData.getSpecialFieldValue(RowOfData.SpecialFieldType.SEQUENCE).trim();
        DescriptionParser result = new DescriptionParser(descriptionString);

        return nucleotide ? new DefaultNucleotideSequence(anotherNameString, descriptionString, sequenceString, result.creationDate) :
                new DefaultAminoAcidSequence(anotherNameString, descriptionString, sequenceString, result.creationDate);
    }
}
