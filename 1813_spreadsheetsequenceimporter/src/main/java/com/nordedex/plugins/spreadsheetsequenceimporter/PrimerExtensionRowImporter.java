/*
 * Turns spreadsheet rows into primer or probe oligo documents, each row giving an oligo sequence
 * and an optional extension placed before it. importRow hands each row to importOligo, which reads
 * the sequence and extension fields (or splits the sequence field at a separator), validates both
 * and calls createOligoDocument. createOligoDocument builds a temporary nucleotide document of
 * extension plus oligo and runs the NewOligoOperation on a selection covering only the oligo part.
 * Problems for one import run collect in the ImportProblemCollector that newState creates and are
 * reported together at the end. Each call to createOligoDocument writes its flags into the shared
 * Options object.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.OligoChecker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class PrimerExtensionRowImporter extends BaseRowImporter {
    /**
     * True makes primers and false makes probes; passed on as the primerElseProbeOption value.
     */
    private final boolean primerElseProbe;
    private final boolean generateCharacteristics;
    /**
     * Shared by every row; createOligoDocument overwrites two of its values on each call.
     */
    private final Options options;
    /**
     * May be null, in which case the sequence and extension columns are read separately.
     */
    private final StandardImportOptions.PrimerExtensionImportOptions extensionOptions;

    PrimerExtensionRowImporter(boolean primerElseProbe, boolean generateCharacteristics, Options options, StandardImportOptions.PrimerExtensionImportOptions extensionOptions) {
        this.primerElseProbe = primerElseProbe;
        this.generateCharacteristics = generateCharacteristics;
        this.options = options;
        this.extensionOptions = extensionOptions;
    }

    @Override
    public RowToDocumentMapper.State newState() {
        // importOligo casts its state to this type, so rows must be imported with a state from
        // this method.
        return new ImportProblemCollector();
    }

    /**
     * Returns null for an empty or invalid row; a row that fails OligoChecker is still returned,
     * with its failure recorded.
     */
    public OligoSequenceDocument importOligo(RowOfData row, RowToDocumentMapper.State state) throws DocumentOperationException {
        ImportProblemCollector problemCollector = (ImportProblemCollector)state;

        String oligo = row.getField(RowOfData.SpecialFieldType.SEQUENCE).trim();
        String extension = row.getField(RowOfData.SpecialFieldType.EXTENSION).trim();
        // When splitting, the oligo and extension both come from the sequence column, and the
        // value read from the extension column is discarded.
        if(extensionOptions != null && extensionOptions.isSplitOnSeparator()) {
            Pair<String, String> rightLeftDefinitions = FieldValueParser.splitAtSeparator(oligo, extensionOptions.getSeparator());
            oligo = rightLeftDefinitions.getItemA();
            extension = rightLeftDefinitions.getItemB();
        }
        // Records the row name and skips the row when the oligo is empty after trimming and
        // splitting.
        if (oligo.isEmpty()) {
            problemCollector.emptyNames.add(row.getField(RowOfData.SpecialFieldType.NAME));
            return null;
        }

        // Both sequences are validated before the check, so problems in the oligo and the
        // extension are both recorded for the same row.
        boolean oligoIsBad = validateSequence(oligo, SequenceDocument.Alphabet.NUCLEOTIDE, problemCollector, null);
        boolean extensionIsBad = validateSequence(extension, SequenceDocument.Alphabet.NUCLEOTIDE, problemCollector, "Extension");
        if(oligoIsBad || extensionIsBad) {
            return null;
        }
        AnnotatedPluginDocument oligoDoc = createOligoDocument(row.getField(RowOfData.SpecialFieldType.NAME), oligo, extension, primerElseProbe, generateCharacteristics, options, new OligoDescription(row.getField(RowOfData.SpecialFieldType.DESCRIPTION)));
        String errorMessage = OligoChecker.checkOligo(oligoDoc);
        // The checker's message is kept for the report, but the document is still returned.
        if (errorMessage != null) {
            problemCollector.recordFailure(row.getField(RowOfData.SpecialFieldType.NAME), errorMessage);
        }
        return (OligoSequenceDocument)oligoDoc.getDocument();
    }

    static AnnotatedPluginDocument createOligoDocument(String name, String oligo, String extension, boolean primerElseProbe, boolean generateCharacteristics, Options options, OligoDescription description) throws DocumentOperationException {
        // Callers must reject empty oligos first, as importOligo does, since this throws rather
        // than recording a problem.
        if (oligo.isEmpty()) {
            throw new IllegalArgumentException("empty sequence not allowed");
        }

        // Example: extension "GG" and oligo "ACGT" give the sequence "GGACGT" and a selection from
        // 2 to 6, so only the oligo is selected.
        int extensionLength = extension.length();
        AnnotatedPluginDocument tempDoc = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence(
                        name,
                        description.description,
                        extension + oligo,
                        description.annotations));

        //noinspection BooleanPrimitiveIsWrapped
        options.setValue("disableGenerateCharacteristicsOption", !generateCharacteristics);

        //noinspection BooleanPrimitiveIsWrapped
        options.setValue("primerElseProbeOption", primerElseProbe);

        // select only the oligo part, which follows the extension
        SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[] {new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), extensionLength, extensionLength + oligo.length())});

        DocumentOperation operation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");
        // The operation reads the two option values set above and uses the selection to mark which
        // part is the oligo.
        List<AnnotatedPluginDocument> docs = operation.performOperation(new AnnotatedPluginDocument[] {tempDoc}, ProgressListener.EMPTY, options, selection);
        // Takes the first result, so the operation must return at least one document.
        return docs.get(0);
    }

    /**
     * Holds the problems of one import run, from newState until reportProblems.
     */
    private class ImportProblemCollector extends BaseProblemCollector {
        private List<String> failedNames = new ArrayList<String>();
        private List<String> emptyNames = new ArrayList<String>();
        /**
         * A set, so each distinct checker message appears once, in the order it was first seen.
         */
        private LinkedHashSet<String> failedSequences = new LinkedHashSet<String>();

        void recordFailure(String name, String failedSequence) {
            failedNames.add(name);
            failedSequences.add(failedSequence);
        }

        @Override
        public void reportProblems() throws DocumentOperationException.Canceled {
            createErrorReporter().reportNamedProblems(
                    emptyNames,
                    getReportContext(),
                    "Empty Oligo Sequences",
                    "was empty",
                    "were empty",
                    "emptyOligos");
            // Messages are joined with HTML line breaks into one description shared by all failed
            // names.
            String errorMessageDescription = StringUtilities.join("<br/>", failedSequences);
            createErrorReporter().reportFailures(
                    failedNames,
                    getReportContext(),
                    errorMessageDescription
            );
            // Then reports whatever the base collector gathered, such as validation problems.
            super.reportProblems();
        }
    }

    /**
     * Gives a new reporter on each call, one for the empty-name report and one for the failure
     * report.
     */
    protected com.nordedex.plugins.primerDesign.reporting.ProblemReporter createErrorReporter() {
        return new com.nordedex.plugins.primerDesign.reporting.ProblemReporter();
    }

    @Override
    public DefaultSequenceDocument importRow(RowOfData row, RowToDocumentMapper.State state) throws DocumentOperationException {
        // Delegates so that callers of the base type receive the oligo document, or null for a
        // skipped row.
        return importOligo(row, state);
    }
}
