/*
 * Builds a nucleotide or amino-acid sequence document from a row's name, description and sequence
 * special fields, choosing the kind from the sequence text itself. The creation date comes from
 * parsing the description. Residue validation, field values and annotations are applied afterwards
 * by the inherited importDocument.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.evolution.sequences.SequenceType;

/**
 * Creates a SequenceDocument by validating the residues in row's sequence and setting them as a sequence. The type
 * of the sequence (nucleotide or amino-acid) is determined from the sequence residues.
 *
 */
class DefaultSequenceImporter extends SequenceDocumentImporter<DefaultSequenceDocument> {
    @Override
    public DefaultSequenceDocument buildDocument(RowOfData rowOfData, RowState state) throws DocumentOperationException {
        String name = rowOfData.getSpecialField(RowOfData.SpecialFieldType.NAME);
        String description = rowOfData.getSpecialField(RowOfData.SpecialFieldType.DESCRIPTION);
        // The sequence is trimmed so that leading or trailing whitespace does not become part of
        // the residues.
        String seq = rowOfData.getSpecialField(RowOfData.SpecialFieldType.SEQUENCE).trim();

        ParsedDescription descriptionWrapper = new ParsedDescription(description);

        final SequenceType sequenceType;
        // The import exception is rewrapped because buildDocument may only throw
        // DocumentOperationException.
        try {
            sequenceType = Utilities.a(seq, false);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }

        // Only a NUCLEOTIDE result gives a nucleotide document; any other returned type falls
        // through to amino acid.
        if (sequenceType == SequenceType.NUCLEOTIDE) {
            return new DefaultNucleotideSequence(name, description, seq, descriptionWrapper.creationDate);
        } else {
            return new DefaultAminoAcidSequence(name, description, seq, descriptionWrapper.creationDate);
        }
    }
}
