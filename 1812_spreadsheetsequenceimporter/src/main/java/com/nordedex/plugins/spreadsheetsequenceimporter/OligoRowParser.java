/*
 * Turns each spreadsheet row into a primer or probe document. A row's sequence and optional
 * extension are checked for empty or invalid nucleotides, then joined as extension followed by
 * sequence. The result is passed to an oligo operation looked up by id, which selects the part
 * after the extension. Rows that fail return null and are recorded in an OligoContext, whose
 * report lists empty sequences, validation failures and residue problems after all rows are
 * parsed.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.Pair;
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
import com.nordedex.plugins.primerDesign.OligoValidation;
import com.nordedex.plugins.primerDesign.newprimer.ProblemReporter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class OligoRowParser extends AbstractSequenceImporter {
    /**
     * True builds primers and false builds probes; the value is passed to the operation as
     * primerElseProbeOption.
     */
    private final boolean primerElseProbe;
    private final boolean generateCharacteristics;
    /**
     * Shared by every row: createOligoDocument writes two values into it before each run of the
     * operation.
     */
    private final Options options;
    private final StandardImportOptions.PrimerExtensionImportOptions extensionOptions;

    OligoRowParser(boolean primerElseProbe, boolean generateCharacteristics, Options options, StandardImportOptions.PrimerExtensionImportOptions extensionOptions) {
        this.primerElseProbe = primerElseProbe;
        this.generateCharacteristics = generateCharacteristics;
        this.options = options;
        this.extensionOptions = extensionOptions;
    }

    @Override
    public ParseContext createContext() {
        return new OligoContext();
    }

    public OligoSequenceDocument parseRow(RowOfData rowData, ParseContext parseContext) throws DocumentOperationException {
        OligoContext context = (OligoContext) parseContext;
        String sequence = rowData.getValue(RowOfData.SpecialFieldType.SEQUENCE).trim();
        String extension = rowData.getValue(RowOfData.SpecialFieldType.EXTENSION).trim();
        // When splitting is on, the extension column is ignored and both parts come from the
        // sequence column.
        if (extensionOptions != null && extensionOptions.shouldSplitExtension()) {
            Pair<String, String> split = FieldValueParser.splitName(sequence, extensionOptions.getExtensionSplit());
            sequence = split.getItemA();
            extension = split.getItemB();
        }
        if (sequence.isEmpty()) {
            context.emptyNames.add(rowData.getValue(RowOfData.SpecialFieldType.NAME));
            return null;
        }
        // Both checks run before the combined test, so problems in the sequence and in the
        // extension are each reported for the same row.
        boolean failedSequence = reportInvalidResidues(sequence, SequenceDocument.Alphabet.NUCLEOTIDE, context, null);
        boolean failedExtension = reportInvalidResidues(extension, SequenceDocument.Alphabet.NUCLEOTIDE, context, "Extension");
        if(failedSequence || failedExtension) {
            return null;
        }
        AnnotatedPluginDocument newOligoDocument = createOligoDocument(rowData.getValue(RowOfData.SpecialFieldType.NAME), sequence, extension, primerElseProbe, generateCharacteristics, options, new DescriptionParser(rowData.getValue(RowOfData.SpecialFieldType.DESCRIPTION)));
        String problem = OligoValidation.findProblem(newOligoDocument);
        // A validation problem is recorded but does not stop the row; the document is still
        // returned.
        if (problem != null) {
            context.recordFailure(rowData.getValue(RowOfData.SpecialFieldType.NAME), problem);
        }
        return (OligoSequenceDocument) newOligoDocument.getDocument();
    }

    /**
     * Example: extension "GAATTC" (6 residues) and a 20-residue sequence give a 26-residue
     * document and a selection from 6 to 26, which covers the sequence only. With an empty
     * extension the selection spans the whole sequence. Returns the first document the operation
     * produces.
     */
    static AnnotatedPluginDocument createOligoDocument(String name, String sequence, String extension, boolean primerElseProbe, boolean generateCharacteristics, Options options, DescriptionParser descriptionParser) throws DocumentOperationException {
        if(sequence.isEmpty()) {
            throw new IllegalArgumentException("empty sequence not allowed");
        }
        int extensionLength = extension.length();
        int totalOligoLength = extensionLength + sequence.length();
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, descriptionParser.description, extension + sequence, descriptionParser.creationDate));
        options.setValue("disableGenerateCharacteristicsOption", !generateCharacteristics);
        options.setValue("primerElseProbeOption", primerElseProbe);
        SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), extensionLength, totalOligoLength)});
        return PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation").performOperation(new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, options, selection).get(0);
    }

    private class OligoContext extends InvalidResidueContext {
        private List<String> failedNames = new ArrayList<String>();
        private List<String> emptyNames = new ArrayList<String>();
        /**
         * A set, so each distinct message appears once, in first-seen order, in the joined report.
         */
        private LinkedHashSet<String> errorMessages = new LinkedHashSet<String>();

        void recordFailure(String sequenceName, String errorMessage) {
            failedNames.add(sequenceName);
            errorMessages.add(errorMessage);
        }

        @Override
        public void report() throws DocumentOperationException.Canceled {
            // getRowNumber here is the count of rows already parsed, since RowParser increments it
            // after each row.
            OligoRowParser.this.createPrimerHelper().report(emptyNames, getRowNumber(), "Empty Oligo Sequences", "was empty", "were empty", "emptyOligos");
            String errorMessage = StringUtilities.join("<br/>", errorMessages);
            OligoRowParser.this.createPrimerHelper().report(failedNames, getRowNumber(), errorMessage);
            // Residue problems gathered by reportInvalidResidues are reported by the superclass,
            // after the oligo-specific lists.
            super.report();
        }
    }

    /**
     * Creates a fresh reporter on each call; subclasses can return a different ProblemReporter.
     */
    protected ProblemReporter createPrimerHelper() {
        return new ProblemReporter();
    }

    /**
     * Returns null for rows that were skipped.
     */
    @Override
    public DefaultSequenceDocument createDocument(RowOfData rowData, ParseContext parseContext) throws DocumentOperationException {
        return parseRow(rowData, parseContext);
    }

}
