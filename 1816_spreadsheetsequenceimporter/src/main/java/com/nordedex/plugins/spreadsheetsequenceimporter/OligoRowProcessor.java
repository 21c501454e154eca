/*
 * Builds primer or probe oligo documents from spreadsheet rows by running the primer design
 * NewOligoOperation on a nucleotide sequence made of the row's extension followed by its sequence.
 * buildDocument delegates to createOligo, which screens the row, calls createOligoDocument, then
 * runs OligoValidator on the result. Problems are not thrown per row; they are collected in an
 * OligoRowState. finish shows them together: names of empty sequences, then names and distinct
 * descriptions of validation failures, then the parent state's own report.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.OligoValidator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class OligoRowProcessor extends SequenceDocumentImporter{
    private final boolean primerElseProbe;
    /**
     * Stored inverted into disableGenerateCharacteristicsOption for every oligo.
     */
    private final boolean generateCharacteristics;
    /**
     * Shared by all rows; createOligoDocument overwrites two of its values on each call.
     */
    private final Options options;

    OligoRowProcessor(boolean primerElseProbe, boolean generateCharacteristics, Options options) {
        this.primerElseProbe = primerElseProbe;
        this.generateCharacteristics = generateCharacteristics;
        this.options = options;
    }

    @Override
    public RowState createState() {
        return new OligoRowState();
    }

    public OligoSequenceDocument createOligo(RowOfData data, RowState rowState) throws DocumentOperationException {
        OligoRowState state = ((OligoRowState)rowState);

        // Trimmed before the empty check, so a cell of only spaces counts as empty.
        String sequence =data.getSpecialField(RowOfData.SpecialFieldType.SEQUENCE).trim();
        String extension = data.getSpecialField(RowOfData.SpecialFieldType.EXTENSION);

        if (sequence.isEmpty()) {
            // Empty rows are only named here and reported in finish; no document is made.
            state.emptySequenceNames.add(data.getSpecialField(RowOfData.SpecialFieldType.NAME));
            return null;
        }

        // Both checks run even if the first reports, so residue problems in sequence and extension
        // are recorded together; a true result from either skips the row.
        boolean fellDown = reportInvalidResidues(sequence, SequenceDocument.Alphabet.NUCLEOTIDE, state, null);
        boolean fellDown1 = reportInvalidResidues(extension, SequenceDocument.Alphabet.NUCLEOTIDE, state, "Extension");
        if (!fellDown && !fellDown1) {
            // SequenceDescription wraps the description cell; createOligoDocument takes its
            // description and creation date from it.
            AnnotatedPluginDocument oligo = createOligoDocument(data.getSpecialField(RowOfData.SpecialFieldType.NAME), sequence, data.getSpecialField(RowOfData.SpecialFieldType.EXTENSION).trim(), primerElseProbe, generateCharacteristics, options, new SequenceDescription(data.getSpecialField(RowOfData.SpecialFieldType.DESCRIPTION)));

            String result = OligoValidator.getValidationError(oligo);
            // A validation error does not drop the oligo: the name and message are recorded and
            // the document is still returned.
            if (result != null) {
                state.addFailure(data.getSpecialField(RowOfData.SpecialFieldType.NAME), result);
            }
            return (OligoSequenceDocument)oligo.getDocument();
        } else {
            return null;
        }
    }


    static AnnotatedPluginDocument createOligoDocument(String name, String sequence, String extension, boolean primerElseProbe, boolean generateCharacteristics, Options options, SequenceDescription description) throws DocumentOperationException {
        if (sequence.isEmpty()) {
            throw new IllegalArgumentException("empty sequence not allowed");
        }
        // Example: extension "GC" and sequence "ATGAA" give residues "GCATGAA" with start 2 and
        // end 7, so the selection covers only the oligo part.
        int start = extension.length();

        int end = start + sequence.length();

        AnnotatedPluginDocument translationDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, description.description, extension + sequence, description.creationDate));

        options.setValue("disableGenerateCharacteristicsOption", !generateCharacteristics);
        options.setValue("primerElseProbeOption", primerElseProbe);
        // select only the oligo sequence, after the extension
        SequenceSelection sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), start, end)});

        // Runs the registered operation on the one new document with that selection and takes its
        // first returned document as the oligo.
        return PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation")
                .performOperation(new AnnotatedPluginDocument[] { translationDocument }, ProgressListener.EMPTY, options, sequenceSelection).get(0);
    }

    /**
     * Called afresh for each report in finish; being protected, it can be overridden to supply
     * another reporter.
     */
    protected com.nordedex.plugins.primerDesign.reporting.ProblemReporter createPrimerDesigner() {
        return new com.nordedex.plugins.primerDesign.reporting.ProblemReporter();
    }

    @Override
    public DefaultSequenceDocument buildDocument(RowOfData data, RowState state) throws DocumentOperationException {
        return createOligo(data, state);
    }

    private class OligoRowState extends InvalidResidueState {
        /**
         * One entry per validation failure, so a name can appear more than once.
         */
        private List<String> namesWithErrors = new ArrayList<String>();
        private List<String> emptySequenceNames = new ArrayList<String>();
        /**
         * Keeps each distinct validation message once, in first-seen order, so many rows failing
         * for one reason give one line.
         */
        private LinkedHashSet<String> errorDescriptions = new LinkedHashSet<String>();

        void addFailure(String name, String description) {
            namesWithErrors.add(name);
            errorDescriptions.add(description);
        }

        @Override
        public void finish() throws DocumentOperationException.Canceled {
            // getRowIndex here equals the number of rows processed, since process advances it
            // after each row.
            OligoRowProcessor.this.createPrimerDesigner().showProblems(emptySequenceNames, getRowIndex(), "Empty Oligo Sequences", "was empty", "were empty", "emptyOligos");
            String errorDescription = StringUtilities.join("<br/>", errorDescriptions);
            OligoRowProcessor.this.createPrimerDesigner().showErrors(namesWithErrors, getRowIndex(), errorDescription);
            // The parent state reports last.
            super.finish();
        }
    }
}
