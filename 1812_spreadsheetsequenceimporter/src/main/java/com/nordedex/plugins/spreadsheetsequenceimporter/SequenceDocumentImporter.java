/*
 * Builds a sequence document from a row, choosing nucleotide or amino acid by guessing the type
 * from the trimmed residues. The shared AbstractSequenceImporter steps then validate the residues
 * and add fields and the annotation.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.evolution.sequences.SequenceType;

class SequenceDocumentImporter extends AbstractSequenceImporter<DefaultSequenceDocument> {
    @Override
    public DefaultSequenceDocument createDocument(RowOfData rowData, ParseContext parseContext) throws DocumentOperationException {
        String anotherNameString = rowData.getSpecialFieldValue(RowOfData.SpecialFieldType.NAME);
        String descriptionString = rowData.getSpecialFieldValue(RowOfData.SpecialFieldType.DESCRIPTION);
        String sequenceString = rowData.getSpecialFieldValue(RowOfData.SpecialFieldType.SEQUENCE).trim();
        DescriptionParser result = new DescriptionParser(descriptionString);

        SequenceType sequenceType;
        try {
            // A failed guess is rethrown as DocumentOperationException, which propagates out of
            // importDocument rather than being recorded as a residue warning.
            sequenceType = Utilities.guessSequenceType(sequenceString, false);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
        DefaultSequenceDocument sequenceDoc;
        // Any guessed type other than NUCLEOTIDE produces an amino acid document, which the later
        // residue check validates against the amino acid alphabet.
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            sequenceDoc = new DefaultNucleotideSequence(anotherNameString, descriptionString, sequenceString, result.creationDate);
        }
        else {
            sequenceDoc = new DefaultAminoAcidSequence(anotherNameString, descriptionString, sequenceString, result.creationDate);
        }
        return sequenceDoc;
    }
}
