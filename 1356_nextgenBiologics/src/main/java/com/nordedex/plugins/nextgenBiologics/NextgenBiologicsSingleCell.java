/*
 * Runs an antibody chain pipeline over each selected data set, then pools the results and
 * annotates them into one report document. performOperation splits the inputs by barcode. For each
 * data set, processDocument chains paired-read merging, primer trimming, length filtering,
 * longest-read reduction, optional de novo assembly with consensus, and annotation, then clusters
 * the chains. Clustering goes through collapseAndMapSequences when assembly is on and
 * mapSequencesToChains when it is off, and both rank clusters with ChainRanker. A single
 * RunContext is shared by every step: performOperation resets its per-data-set fields (name,
 * barcode, sequence count, output prefix) before each processDocument call, and its RunStatistics
 * keeps counting across all data sets. collateSequences pools the per-data-set results, and
 * annotateResultDocument adds the report text and QA tables to the final document.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.privateApi.readsnaming.ApplyReadsNamingScheme;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.bg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A document operation that accepts one or more nucleotide sequence documents and always uses
 * NextgenBiologicsSingleCellOptions, whatever the selection.
 */
public class NextgenBiologicsSingleCell extends DocumentOperation {

    public String getUniqueId() {
        return "SingleCellAntibodyAnalysis";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Single Cell Antibody Analysis...", "", StandardIcons.nucleotideList.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return NextgenBiologicsSingleCellOptions.getHelpText();
    }

    /**
     * Requires at least one nucleotide sequence document, with no upper limit, so performOperation
     * can rely on realInputDocuments[0] existing.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public Options getGeneralOptions() {
        return new NextgenBiologicsSingleCellOptions();
    }

    /**
     * Ignores the selected documents and returns a new general options object on each call.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) {
        return getGeneralOptions();
    }

    public void performOperation(final AnnotatedPluginDocument[] realInputDocuments, final ProgressListener progressListener,
                                 final Options _options, final SequenceSelection sequenceSelection, final OperationCallback callback) throws DocumentOperationException {
        if (!TestGeneious.isRunningTest()) {
            Logs.info("Running single cell in branch '" + Utils.v() + "'");
        }
        try {
            // The matching call with false is in the finally block, so it runs however this method
            // exits, including on a thrown exception.
            com.nordedex.geneious.common.privateapi.p.a(true);
            // The context takes its initial name and its database location from the first input
            // only; the intermediate-results folder name is chosen from that document's database.
            RunContext context = new RunContext(realInputDocuments[0], callback, (NextgenBiologicsSingleCellOptions) _options);
            // Three progress slots weighted 95/4/1: all data sets, the main final annotation, and
            // the paired final annotation, which is begun only when paired sequences are kept.
            CompositeProgressListener masterProgress = new CompositeProgressListener(progressListener, 95, 4, 1);
            masterProgress.beginSubtask();
            // Each document in the returned list is handled below as one data set, and its
            // barcode, if any, is read from barcodeField.
            List<AnnotatedPluginDocument> barcodes = NextgenBiologicsRemoveDuplicateUmis.splitByBarcode(Arrays.asList(realInputDocuments));
            CompositeProgressListener barcodeProgress = new CompositeProgressListener(masterProgress, barcodes.size());


            // Two builders are kept: resultsBuilder receives every result sequence, while
            // builderForAnnotatingAsPairs is filled only on the chain-splitting path of
            // collateSequences.
            final SequenceListOnDisk.Builder resultsBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            final SequenceListOnDisk.Builder<?> builderForAnnotatingAsPairs = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            // A LinkedHashSet keeps error messages in first-seen order and collapses identical
            // messages from different data sets into one line.
            Set<String> errorMessages = new LinkedHashSet();
            boolean pairedLightHeavyReadsSplittingRequired = context.options.isPairedChainSplittingRequired();


            long start = Logs.start();
            boolean hasBarcodes = false;
            // documentCount is read by RunContext.getCountField, which picks the per-document
            // percentage field when there is more than one data set.
            context.documentCount = barcodes.size();
            boolean seenBothHeavyAndLightChains = false;
            for (int i = 0; i < barcodes.size(); i++) {
                AnnotatedPluginDocument doc = barcodes.get(i);
                barcodeProgress.beginSubtask(barcodes.size() > 1 ? "Sample " + (i + 1) + " of " + barcodes.size() : "");
                // Within each data set, 90% of progress goes to processDocument and 10% to
                // collating its results.
                CompositeProgressListener dataSubProgress = new CompositeProgressListener(barcodeProgress, 90, 10);
                dataSubProgress.beginSubtask();

                context.documentName = doc.getName();
                // sequenceCount is the denominator for the percentage fields and for the
                // total-percentage significance test in ChainRanker, so it must be set before
                // processDocument runs.
                context.sequenceCount = SequenceUtilities.getNumberOfSequences(doc, SequenceDocument.Alphabet.NUCLEOTIDE);
                context.barcode = (String) doc.getFieldValue(NextgenBiologicsRemoveDuplicateUmis.barcodeField);
                context.baseName = doc.getName();
                // When a barcode is present, a trailing " - <barcode>" is removed from baseName.
                // For example, a document named "Plate1 - A01" with barcode "A01" gives baseName
                // "Plate1"; a name without that suffix is kept unchanged.
                if (context.barcode != null) {
                    hasBarcodes = true;
                    String suffix = " - " + context.barcode;
                    if (context.baseName.endsWith(suffix)) {
                        context.baseName = context.baseName.substring(0, context.baseName.length() - suffix.length());
                    }
                }

                //lets start the processing of the data
                context.outputPrefix = buildOutputPrefix(barcodes.size() > 1, context);
                try {
                    long startDocument = Logs.start();
                    List<SequenceDocument> results = processDocument(context, doc, dataSubProgress);
                    dataSubProgress.beginSubtask();
                    // The loop index i is passed as the identifier that collateSequences writes
                    // onto significant sequences, so sequences from the same data set share an
                    // identifier.
                    boolean seenBothForThisRead = collateSequences(results, resultsBuilder, builderForAnnotatingAsPairs, pairedLightHeavyReadsSplittingRequired, i, dataSubProgress);
                    seenBothHeavyAndLightChains = seenBothForThisRead || seenBothHeavyAndLightChains;
                    Logs.duration(startDocument, 100, "Process data set " + i + ": " + doc.getName());
                } catch (NextgenBiologicsSingleCellNoResultsException ex) {
                    if (barcodes.size() == 1) {
                        throw ex;
                    } else {
                        errorMessages.add(ex.getMessage());
                    }
                }
                // This runs after the try/catch, so a data set that produced no results is still
                // counted in documentsProcessed, and it still moves the snapshot used for the next
                // data set's comparisons.
                context.stats.recordDocumentStats();
            }

            Logs.duration(start, 100, "Process " + barcodes.size() + " data sets");

            // This is reached only when no data set added a single sequence. Collected messages
            // are joined one per line, with a different lead-in for one cause and for several
            // causes.
            if (resultsBuilder.getNumberOfSequences() == 0) {
                if (errorMessages.isEmpty()) {
                    throw new IllegalStateException();

                } else if (errorMessages.size() == 1) {
                    throw new DocumentOperationException("Failed to produce any results on every data set:\n" + StringUtilities.join("\n", errorMessages));
                } else {
                    throw new DocumentOperationException("Failed to produce any results on every data set. Multiple causes:\n" + StringUtilities.join("\n", errorMessages));
                }
            }

            //we need to annotate the sequences
            masterProgress.beginSubtask("Final Annotation");
            // All pooled sequences become one sequence-list document, which is the only input to
            // the main final annotation.
            AnnotatedPluginDocument annottedResults = DocumentUtilities.createAnnotatedPluginDocument(resultsBuilder.toSequenceListDocument(ProgressListener.EMPTY));

            AnnotatedPluginDocument sequencesWithPairs = null;
            // The paired document is built only when the splitting path added sequences and at
            // least one data set had both a heavy and a light chain among its significant
            // sequences.
            boolean keepWithPairs = builderForAnnotatingAsPairs.getNumberOfSequences() > 0 && seenBothHeavyAndLightChains;
            if (keepWithPairs) {
                sequencesWithPairs = DocumentUtilities.createAnnotatedPluginDocument(builderForAnnotatingAsPairs.toSequenceListDocument(ProgressListener.EMPTY));
            }

            // documentName is reset here to describe all inputs, for example "3 documents". This
            // name is used by saveStageDocuments during the final annotation and in the name of
            // the final result.
            if (realInputDocuments.length > 1) {
                context.documentName = realInputDocuments.length + " documents";
            } else {
                context.documentName = realInputDocuments[0].getName();
            }

            // The naming scheme is applied only when it contains non-whitespace text, and it is
            // applied to both documents before annotation, so annotation sees the renamed
            // sequences.
            String prefix = context.options.getNamingScheme();
            if (prefix != null && !prefix.trim().isEmpty()) {
                ApplyReadsNamingScheme.apply(Collections.singletonList(annottedResults), prefix);
                if (sequencesWithPairs != null) {
                    ApplyReadsNamingScheme.apply(Collections.singletonList(sequencesWithPairs), prefix);
                }
            }

            //build a results document
            AnnotatedPluginDocument finalResultsDocument = annotateSequences(Collections.singletonList(annottedResults), masterProgress, context, context.options.isClusteringEnabled()
                    , true, context.options.isIncludeNucleotides(),
                    context.options.isIncludeTranslations(),
                    context.options.isIncludeAllSignificantMatches(),
                    false,
                    NextgenBiologicsAnnotationStage.SingleCellFinalAnnotation).get(0);//only 1

            AnnotatedPluginDocument pairedFinalResultsDocument = null;
            // The paired annotation differs from the main one only in hideClippedRegions=true and
            // its stage, and it uses the last progress slot.
            if (sequencesWithPairs != null) {
                masterProgress.beginSubtask("Final Annotation");
                pairedFinalResultsDocument = annotateSequences(Collections.singletonList(sequencesWithPairs)
                        , masterProgress, context
                        , context.options.isClusteringEnabled()
                        , true,
                        context.options.isIncludeNucleotides(),
                        context.options.isIncludeTranslations(),
                        context.options.isIncludeAllSignificantMatches(),
                        true
                        , NextgenBiologicsAnnotationStage.SingleCellFinalAnnotationOfPairs).get(0);//only 1
            }

            //just some annotations
            annotateResultDocument(finalResultsDocument, context, barcodes.size(), hasBarcodes, pairedFinalResultsDocument);

            // Only the main document is added to the output; the paired annotation contributes
            // only tables, through annotateResultDocument.
            callback.addDocument(finalResultsDocument, false, ProgressListener.EMPTY);
            Logs.duration(start, 100, "Fully Process " + barcodes.size() + " data sets");
        } finally {
            com.nordedex.geneious.common.privateapi.p.a(false);
        }
    }

    /**
     * Names the document and sets its description, report field and QA tables. When a paired
     * document exists, it also merges that document's tables into the main one, then saves. For
     * example, with documentName "3 documents" and clustering on, the name becomes "3 documents
     * Annotated & Clustered".
     */
    private AnnotatedPluginDocument annotateResultDocument(AnnotatedPluginDocument finalResultsDocument,
                                                           RunContext context,
                                                           int dataSetsNum,
                                                           boolean hasBarcodes,
                                                           AnnotatedPluginDocument sequencesWithPairs) throws DocumentOperationException {
        finalResultsDocument.setName(context.documentName + " Annotated" + (context.options.isClusteringEnabled() ? " & Clustered" : ""));
        // The source is described as barcodes when any barcode was seen, as files when there are
        // several unbarcoded data sets, and otherwise as input sequences. For example, one
        // unbarcoded file with 5000 input sequences gives "5,000 sequences".
        String numDataSets = hasBarcodes ? String.format("%,d barcodes", dataSetsNum) :
                (dataSetsNum > 1 ? String.format("%,d files", dataSetsNum) : String.format("%,d sequences",
                        context.stats.inputSequences));
        finalResultsDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, (context.options.isNgsAnnotator() ? "NGS Antibody Annotator: " : "Single Clone Analysis: ") + context.stats.describeChainCounts() + " identified from " + numDataSets);
        finalResultsDocument.setFieldValue(BiologicsFields.reportField, context.stats.buildReport(hasBarcodes));
        // The cast expects the annotator to have returned an AntibodyAnnotatorDocument; any other
        // document type fails here with ClassCastException.
        AntibodyAnnotatorDocument edt = (AntibodyAnnotatorDocument) finalResultsDocument.getDocument();
        List savedTables = new ArrayList();
        // Add processing steps table first
        savedTables.add(context.stats.createProcessingStepsTable(edt.getChainNamesPossiblyPresent()));
        // Then add barcode table if more than 1 analysis is done
        if (dataSetsNum > 1) {
            // The per-barcode or per-file QA table is added only for more than one data set,
            // because a single data set's counts already appear in the processing-steps table.
            savedTables.add(context.stats.createBarcodeSummaryTable(hasBarcodes, edt.getChainNamesPossiblyPresent()));
        }

        edt.addTables(savedTables, true);//clear existing tables

        // The paired document's tables set the final order. Its "Overview#All Sequences" table is
        // replaced by the main document's overview of the same name, followed by a
        // chain-combinations table built from the paired overview. The comparison uses ==, so only
        // the exact object returned by getTable is swapped.
        if (sequencesWithPairs != null) {
            AntibodyAnnotatorDocument pairedEdt = (AntibodyAnnotatorDocument) sequencesWithPairs.getDocument();
            AntibodyAnnotatorDocument edtForFinalResults = (AntibodyAnnotatorDocument) finalResultsDocument.getDocument();
            BiologicsGeneralTableDocument overviewForSingleChains = (BiologicsGeneralTableDocument) pairedEdt.getTable("Overview#All Sequences");
            BiologicsGeneralTableDocument overviewForMergedChains = (BiologicsGeneralTableDocument) edtForFinalResults.getTable("Overview#All Sequences");
            List combinedTables = new ArrayList(savedTables);

            for (SingleTableDocument table : pairedEdt.getTables()) {
                if (table == overviewForSingleChains) {
                    combinedTables.add(overviewForMergedChains);
                    combinedTables.add(createChainCombinationsTable(overviewForSingleChains, "Chain Combinations", "Overview#Chain Combinations"));
                } else {
                    combinedTables.add(table);
                }
            }

            // setTables replaces the list added above, so the QA tables come first and are
            // followed by the paired document's tables in their own order.
            edt.setTables(combinedTables);
        }

        // The analysis type is set before saveDocument so that it is stored with the document.
        edt.setAnalysisType(context.getAnalysisType());
        finalResultsDocument.saveDocument();
        Logs.fine("saved " + finalResultsDocument.getName());
        return finalResultsDocument;
    }

    /**
     * Builds a table with the same rows and column setup as the paired overview. Only the metadata
     * changes: the content type becomes ChainCombinations with the given name and path, while the
     * analysis type and the possible chain names are kept from the original metadata.
     */
    private GeneralTableDocument createChainCombinationsTable(BiologicsGeneralTableDocument overviewForSingleChains, String name, String path) {
        BiologicsTableMetaData originalMetadata = overviewForSingleChains.getBiologicsTableMetaData();
        BiologicsTableMetaData metadata = new BiologicsTableMetaData(
                BiologicsTableMetaData.TableContentType.ChainCombinations,
                originalMetadata.getAnalysisType(),
                name,
                path,
                originalMetadata.getChainNamesPossiblyPresent()
        );

        List<List<Object>> rowData = new ArrayList<>();

        Iterable<? extends Iterable<Object>> originalRows = overviewForSingleChains.d();
        for (Iterable<Object> originalRow : originalRows) {
            // Each row is copied into a new list, so the new table does not share row lists with
            // the overview; the cell objects themselves are shared.
            List<Object> newRow = new ArrayList<>();
            for (Object checkedIcon : originalRow) {
                newRow.add(checkedIcon);
            }
            rowData.add(newRow);

        }

        BiologicsGeneralTableDocument instance = copyTableWithRows(overviewForSingleChains, rowData, metadata);
        instance.a(overviewForSingleChains.j());
        return instance;
    }

    /**
     * Constructs a table document from the given metadata and rows, with every other constructor
     * argument taken from the original table.
     */
    @Nonnull
    private static BiologicsGeneralTableDocument copyTableWithRows(GeneralTableDocument originalTableDocument, List<List<Object>> rowData, BiologicsTableMetaData metadata) {
        return new BiologicsGeneralTableDocument(metadata,
                originalTableDocument.c(),
                originalTableDocument.i(),
                originalTableDocument.g(),
                originalTableDocument.h(),
                rowData,
                originalTableDocument.a()
        );
    }

    /**
     * The pairs argument is true when there are several data sets. For example, baseName "Plate1"
     * with barcode "A01" gives "Plate1-A01-" when pairs is true and "Plate1-" otherwise.
     * RunContext.getSequenceName adds the chain label after this prefix.
     */
    private String buildOutputPrefix(boolean pairs, RunContext context) {
        boolean bc = context.barcode != null && pairs;
        String prefix = context.baseName + "-";
        if (bc) {
            prefix += context.barcode + "-";
        }
        return prefix;
    }

    public static class SequenceWithCount {

        SequenceDocument sequence;
        int count;

        public SequenceWithCount(SequenceDocument sequence, int count) {
            this.sequence = sequence;
            this.count = count;
        }
    }

    /**
     * Collate sequences in a single set of documents.
     *
     * @param results                              The results of a particular run.
     * @param resultsBuilder                       Collated results of all runs.
     * @param builderForAnnotatingAsPairs          receives the same sequences when the chains need splitting.
     * @param pairedLightHeavyReadsSplittingRequired whether significant sequences are added before the rest
     * @param i                                    index of the data set, used as the identifier of significant sequences
     * @param progressListener
     * @return if the significant sequences contain both heavy and light chains
     * @throws DocumentOperationException
     */
    private boolean collateSequences(List<SequenceDocument> results, SequenceListOnDisk.Builder resultsBuilder
            , SequenceListOnDisk.Builder<?> builderForAnnotatingAsPairs, boolean pairedLightHeavyReadsSplittingRequired, int i, ProgressListener progressListener) throws DocumentOperationException {
        boolean seenHeavyChain = false;
        boolean seenLightChain = false;
        progressListener.setMessage("Collating Sequences");
        if (!pairedLightHeavyReadsSplittingRequired) {
            for (int j = 0; j < results.size(); j++) {
                progressListener.setProgressOrThrow(j, results.size());
                resultsBuilder.addSequence(results.get(j), ProgressListener.EMPTY);
            }
        } else {
            //significant sequences are added before the rest
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
            // For example, the third data set (i=2) tags its significant sequences with "2".
            String p = String.valueOf(i);
            for (int pass = 1; pass <= 2; pass++) {
                boolean addPairedSequencesPass = pass == 1;//the first pass is only for significant sequences

                subProgress.beginSubtask("Collating Sequences Step " + pass);
                for (int j = 0; j < results.size(); j++) {
                    subProgress.setProgressOrThrow(j, results.size());
                    SequenceDocument sequenceDocument = results.get(j);
                    // The field is read by its code. A missing value or any value other than
                    // Boolean.TRUE counts as not significant, which covers every sequence in NGS
                    // annotator mode, where ChainRanker never sets the field.
                    boolean isPaired = Boolean.TRUE.equals(sequenceDocument.getFieldValue(significantField.getCode()));
                    if (isPaired == addPairedSequencesPass) {//first pass significant, 2nd pass the rest
                        resultsBuilder.addSequence(sequenceDocument, ProgressListener.EMPTY);

                        if (isPaired) {
                            ((DefaultSequenceDocument) sequenceDocument).setFieldValue(NamingSchemeClassification.Identifier.getDocumentFieldName(), p);
                            // ChainRanker stores true for heavy and false for light and leaves the
                            // key unset for multiple-chain sequences, so those sequences set
                            // neither flag.
                            Boolean isHeavyOrLight = (Boolean) sequenceDocument.getFieldValue(hiddenHeavyChainFieldKey);
                            if (Boolean.TRUE.equals(isHeavyOrLight)) {
                                seenHeavyChain = true;
                            } else if (Boolean.FALSE.equals(isHeavyOrLight)) {
                                seenLightChain = true;
                            }
                        }
                        builderForAnnotatingAsPairs.addSequence(sequenceDocument, ProgressListener.EMPTY);
                    }
                }
            }
        }
        progressListener.setMessageOrThrow("Done");
        return seenLightChain && seenHeavyChain;
    }

    /**
     * Each of steps 1 to 4 runs only when the configured starting step is at or below its number,
     * while the longest-read reduction, consensus, annotation and mapping steps are not gated by
     * it. The stage counters are added to after every stage, including skipped ones, where they
     * repeat the previous count.
     */
    private List<SequenceDocument> processDocument(RunContext context, AnnotatedPluginDocument rawDocument, ProgressListener progressListener) throws DocumentOperationException {
        NextgenBiologicsSingleCellOptions options = context.options;

        // The nine weights follow the subtask order below: merging 30, primer trimming 30, length
        // 4, reducing 1, assembly 50, consensus 5, preparing 1, annotating 10, mapping 10.
        CompositeProgressListener masterProgress = new CompositeProgressListener(progressListener, 30, 30, 4, 1, 50, 5, 1, 10, 10);

        RunStatistics stats = context.stats;
        List<AnnotatedPluginDocument> sequences = Collections.singletonList(rawDocument);
        stats.inputSequences += countSequences(sequences);
        // For example, 1000 sequences of which 800 have mates count as 600 inputs, because each
        // mated pair is counted once.
        stats.inputPairs += countUnmatedSequences(sequences);


        //start the processing pipeline
        masterProgress.beginSubtask("Merging Pairs");
        //first merge input pairs if necessary
        if (options.getStartingStep() <= 1) {//merging pairs is allowed
            if (bg.b(sequences.get(0))) {
                sequences = mergePairedReads(sequences.get(0), options.isKeepUnmergedReads(), masterProgress);
                saveStageDocuments("Merged", sequences, context);
            }
        }
        stats.mergedSequences += countSequences(sequences);

        // 2nd = trim primers
        masterProgress.beginSubtask("Primer Trimming");
        if (options.getStartingStep() <= 2) {//primer trimming is performed

            if (options.isPrimerTrimmingEnabled()/*has selected primers to trim*/) {
                sequences = trimPrimers(sequences, options.getPrimers(), masterProgress, stats);
                saveStageDocuments("Primer Trimmed", sequences, context);
            }
        }
        stats.primerTrimmedSequences += countSequences(sequences);

        //3rd minimum length filtering
        masterProgress.beginSubtask("Length Trimming");

        if (options.getStartingStep() <= 3) {//length trimming is performed
            sequences = trimShortSequences(sequences, masterProgress, options.getMinimumLength(), stats);
        }
        // This call is outside the starting-step check. saveStageDocuments renames whatever list
        // it receives, so the documents are named "Length Trimmed ..." even when trimming was
        // skipped.
        saveStageDocuments("Length Trimmed", sequences, context);
        stats.lengthFilteredSequences += countSequences(sequences);

        // 4. Keep only longest reads
        masterProgress.beginSubtask("Reducing Data Size");
        // The longest-reads threshold acts both as the trigger and as the number of reads kept;
        // see keepLongestSequences.
        sequences = keepLongestSequences(sequences, masterProgress, options.getLongestReadsThreshold());
        stats.longestSequences += countSequences(sequences);
        saveStageDocuments("Reduced To Longest Reads", sequences, context);

        // 5. = Assemble
        masterProgress.beginSubtask("Assembly");
        boolean assembleSequences = options.isAssemblyEnabled();
        if (options.getStartingStep() <= 4) {//we do assemble the sequences, iff this step is performed
            if (assembleSequences) {
                sequences = assembleDeNovo(sequences, masterProgress, context);
            }
        }
        masterProgress.beginSubtask("Consensus Building");

        // contigs keeps the assembler output, or the unassembled list when assembly is off.
        // collapseAndMapSequences later pairs the consensus sequence at index i with
        // contigs.get(i).
        List<AnnotatedPluginDocument> contigs = sequences;
        // This check also runs when assembly is disabled, in which case it fires when the earlier
        // stages left an empty list.
        if (contigs.isEmpty()) {
            throw new NextgenBiologicsSingleCellNoResultsException("No contigs found during de novo assembly. Maybe you have insufficient data, or it is all too short or too low quality", stats.getSummaryText());
        }

        // 6. = Consensus
        if (assembleSequences) {
            // consensus of assembled contigs
            sequences = buildConsensus(sequences, masterProgress, context);
        }
        stats.assembledSequences += countSequences(sequences);

        masterProgress.beginSubtask("Preparing Sequences");
        // Sequences that carry annotations or tracks are rebuilt without them before the initial
        // annotation.
        sequences = createTransformedDocuments(sequences, masterProgress);


        masterProgress.beginSubtask("Annotating");
        // 7. = Annotate
        sequences = annotateSequences(sequences, masterProgress, context,
                false, false,
                false, false, false
                , false, NextgenBiologicsAnnotationStage.SingleCellInitialAnnotation);

        masterProgress.beginSubtask("Mapping");

        // 8. = map reads to annotated chains
        List<SequenceDocument> resultsAsSD = assembleSequences ? collapseAndMapSequences(sequences, masterProgress, context, contigs) : mapSequencesToChains(sequences, masterProgress, context);
        stats.uniqueSequences += resultsAsSD.size();

        return resultsAsSD;
    }

    /**
     * A sequence with no annotations and no tracks is passed through as is. Any other sequence is
     * rebuilt as a plain nucleotide sequence from its name and residues only, so its annotations,
     * tracks and other fields are dropped.
     */
    private List<AnnotatedPluginDocument> createTransformedDocuments(List<AnnotatedPluginDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return SequenceUtilities.createNewDocumentsByTransformingSequences(sequences, new SequenceDocument.Transformer() {
            public SequenceDocument transformSequence(SequenceDocument sequenceDocument) {
                if (sequenceDocument.getSequenceAnnotations().isEmpty() && SequenceTrack.getTracks(sequenceDocument).isEmpty()) {
                    return sequenceDocument;
                }
                return new DefaultNucleotideSequence(sequenceDocument.getName(), sequenceDocument.getCharSequence());
            }
        }, progressListener, "");
    }

    private static long countSequences(List<AnnotatedPluginDocument> sequences) {
        long totalSequences = SequenceUtilities.getNumberOfSequences(sequences, SequenceDocument.Alphabet.NUCLEOTIDE);
        return totalSequences;
    }

    /**
     * Subtracts half of each document's mated-sequence count from the total number of sequences. A
     * field value that is absent or not an Integer subtracts nothing.
     */
    private static long countUnmatedSequences(List<AnnotatedPluginDocument> sequences) {
        long totalUnmachedSequences = countSequences(sequences);
        for (AnnotatedPluginDocument sequence : sequences) {
            Object fieldValue = sequence.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (fieldValue instanceof Integer) {
                totalUnmachedSequences -= ((Integer) fieldValue) / 2;
            }
        }
        return totalUnmachedSequences;
    }

    /**
     * Adds up each document's SEQUENCE_COUNT, counting 1 for a document without an Integer value,
     * and prints the total for the stage.
     */
    private static void logStageCount(String stageDescription, List<AnnotatedPluginDocument> annottedReadsAndClusters) {
        int sum = annottedReadsAndClusters.stream()
                .map(document -> document.getFieldValue(DocumentField.SEQUENCE_COUNT))
                .mapToInt(count -> (count instanceof Integer) ? (Integer) count : 1)
                .sum();
        GeneralUtilities.println(String.format("After stage %s: %d sequences", stageDescription, sum));

    }

    /**
     * Integer.MAX_VALUE disables the filter, and lists smaller than the threshold are returned
     * unchanged. Otherwise reads are sorted longest first, with ties broken by case-insensitive
     * name, and exactly threshold reads are kept. For example, with threshold 500 and 1200 reads,
     * the 500 longest go into one list document named after the first input; with 300 reads the
     * input is returned as is.
     */
    private List<AnnotatedPluginDocument> keepLongestSequences(List<AnnotatedPluginDocument> sequences, ProgressListener progressListener, int minimumThresholdToEnableLongestReadsFilter) throws DocumentOperationException {

        if (minimumThresholdToEnableLongestReadsFilter == Integer.MAX_VALUE) {
            return sequences;//disabled
        }

        List<SequenceDocument> seqs = SequenceUtilities.getSequences(sequences, SequenceDocument.Alphabet.NUCLEOTIDE, progressListener);
        if (seqs.size() < minimumThresholdToEnableLongestReadsFilter) {
            return sequences;//did not meet threshold
        }

        List<SequenceDocument> sortedCopy = new ArrayList<>(seqs);
        sortedCopy.sort((first, second) -> {
            // Sequence lengths are non-negative, so the difference cannot overflow.
            int compare = second.getSequenceLength() - first.getSequenceLength();
            if (compare == 0) {
                compare = first.getName().compareToIgnoreCase(second.getName());
            }

            return compare;
        });
        AnnotatedPluginDocument longestSequencesAsDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(sortedCopy.subList(0, minimumThresholdToEnableLongestReadsFilter), ProgressListener.EMPTY));
        longestSequencesAsDocument.setName(sequences.get(0).getName());
        return Collections.singletonList(longestSequencesAsDocument);

    }

    /**
     * Wraps one editable copy of the sequence as a single-row alignment, so buildConsensus can
     * cast every contig to DefaultAlignmentDocument.
     */
    private static AnnotatedPluginDocument wrapAsAlignment(SequenceDocument sequenceDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(sequenceDocument.getName(), new SequenceDocument[]{SequenceUtilities.createSequenceCopyEditable(sequenceDocument)}));
    }

    /**
     * De novo assembles the sequences, or wraps a single sequence up as an alignment document.
     */
    private static List<AnnotatedPluginDocument> assembleDeNovo(List<AnnotatedPluginDocument> sequences, ProgressListener progressListener, RunContext contex) throws DocumentOperationException {
        //"Assemble" contigs.  Check num sequences already
        List<AnnotatedPluginDocument> assembledContigs;
        // When the input holds exactly one nucleotide sequence, the assembler is not called; the
        // sequence is wrapped as a one-row alignment instead, and no "Contigs" stage document is
        // saved.
        boolean singleSequence = SequenceUtilities.getNumberOfSequences(sequences, SequenceDocument.Alphabet.NUCLEOTIDE) == 1;
        if (singleSequence) {
            List<SequenceDocument> seq = SequenceUtilities.getSequences(sequences, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            if (seq.size() == 1) {
                assembledContigs = Collections.singletonList(wrapAsAlignment(seq.get(0)));
            } else {
                throw new IllegalStateException();
            }
        } else {
            // The assembly operation is looked up by id and configured through option paths;
            // setStringValueOrCrash fails on any name the operation does not define.
            DocumentOperation assembly = getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
            Options assemblyOptions = assembly.getOptions(sequences);
            assemblyOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
            assemblyOptions.setStringValueOrCrash("results.generateContigs", "true");
            assemblyOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "false");
            assemblyOptions.setStringValueOrCrash("results.saveReport", "false");
            assemblyOptions.setStringValueOrCrash("results.saveUnusedReads", "false");
            // The sensitivity value is passed through from the run options, unlike
            // mergePairedReads, which always uses "highest".
            assemblyOptions.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", contex.options.getAssemblySensitivity());
            assembledContigs = assembly.performOperation(sequences, progressListener, assemblyOptions);
            // Cancellation is checked only after the assembler returns, so a cancelled run does
            // not go on to save or use partial contigs.
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            saveStageDocuments("Contigs", assembledContigs, contex);
        }
        return assembledContigs;
    }


    /**
     * Builds one consensus per contig and names it "Contig n (k sequences)", for example "Contig 3
     * (42 sequences)" for i=2 with 42 rows. parseSequenceCount later reads this name format back.
     * The progress listener has contigs+1 slots, and the last one builds the list document.
     */
    private static List<AnnotatedPluginDocument> buildConsensus(List<AnnotatedPluginDocument> contigs, ProgressListener progressListener, RunContext context) throws DocumentOperationException {
        ConsensusOptions options = new ConsensusOptions(new AnnotatedPluginDocument[0]);
        options.j(true);
        SequenceListOnDisk.Builder consensusBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        CompositeProgressListener contigBuildProgress = new CompositeProgressListener(progressListener, contigs.size() + 1);

        for (int i = 0; i < contigs.size(); i++) {
            contigBuildProgress.beginSubtask();
            DefaultAlignmentDocument d = (DefaultAlignmentDocument) contigs.get(i).getDocument();
            DefaultSequenceDocument consensusContig = com.nordedex.geneious.common.consensusSequence.f.a(d, options, contigBuildProgress);
            consensusContig.setName("Contig " + (i + 1) + " (" + d.getNumberOfSequences() + " sequences)");
            consensusBuilder.addSequence(consensusContig, ProgressListener.EMPTY);
        }
        contigBuildProgress.beginSubtask();
        List<AnnotatedPluginDocument> annotated = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(consensusBuilder.toSequenceListDocument(contigBuildProgress)));
        saveStageDocuments("Consensus Sequences", annotated, context);
        return annotated;
    }


    /**
     * Reads the number between the first "(" and " sequences)". For example, "Contig 3 (42
     * sequences)" gives 42. A missing "(" or a missing or earlier " sequences)" throws
     * IllegalStateException; non-digits between them throw NumberFormatException.
     */
    private static int parseSequenceCount(String baseName) {
        int start = baseName.indexOf("(");
        if (start < 0) {
            throw new IllegalStateException();
        }
        int end = baseName.indexOf(" sequences)");
        if (end < start) {
            throw new IllegalStateException();
        }
        int count = Integer.parseInt(baseName.substring(start + 1, end));
        return count;
    }

    /**
     * Swaps in a new count at the same markers parseSequenceCount uses. For example, "Contig 3 (42
     * sequences)" with 57 gives "Contig 3 (57 sequences)".
     */
    private static String replaceSequenceCount(String baseName, int newCount) {
        int start = baseName.indexOf("(");
        if (start < 0) {
            throw new IllegalStateException();
        }
        int end = baseName.indexOf(" sequences)");
        if (end < start) {
            throw new IllegalStateException();
        }
        String replaced = baseName.substring(0, start + 1) + newCount + baseName.substring(end);
        return replaced;
    }

    /**
     * Two parallel lists: entry k of sequences is an extracted chain and entry k of documents is
     * the contig it came from. add keeps them aligned, and the first entry is the one later used
     * as the mapping reference.
     */
    private static class SequenceGroup {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public SequenceGroup() {
        }

        public void add(SequenceDocument sequence, AnnotatedPluginDocument document) {
            this.sequences.add(sequence);
            this.documents.add(document);
        }
    }

    /**
     * Copies each option's value by name, except options in the hide set. It recurses only into
     * visible child options and looks up the matching child in dest by the same key, so dest must
     * have the same child structure.
     */
    private static void copyVisibleOptions(Options src, Options dest, Set<Options.Option> originalOptionsToAlwaysHide) {
        for (Options.Option option : src.getOptions()) {
            if (!originalOptionsToAlwaysHide.contains(option)) {
                dest.setStringValue(option.getName(), src.getValueAsString(option.getName()));
            }
        }

        for (Map.Entry<String, Options> entry : src.getChildOptions().entrySet()) {
            if (entry.getValue().isVisible()) {
                copyVisibleOptions(entry.getValue(), dest.getChildOptions().get(entry.getKey()),
                        originalOptionsToAlwaysHide);
            }
        }
    }

    /**
     * The chain type for a cluster; MultipleChainsInSingleSequence applies when the chain
     * arrangement puts several chains in one sequence.
     */
    private enum SingleCellChain {
        Heavy, Light, MultipleChainsInSingleSequence;
    }

    /**
     * Starts from a copy of the visible UI annotator options, then forces single-cell mode, output
     * of all sequences and the given flags. primaryPass sets both pairing arguments and the
     * opposite secondary-pass flag, and hideClippedRegions clears the name options. The output is
     * renamed and may be saved as the "Annotated Sequences" stage.
     */
    private static List<AnnotatedPluginDocument> annotateSequences(List<AnnotatedPluginDocument> sequences, ProgressListener progressListener, RunContext c,
                                                                   boolean primaryPass, boolean useBarcodeOptions,
                                                                   boolean includeNucleotides, boolean includeTranslations,
                                                                   boolean includeAllAnnotationSignificantMatches, boolean hideClippedRegions,
                                                                   NextgenBiologicsAnnotationStage stageDescription) throws DocumentOperationException {
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions options = createAnnotatorOptions(c, useBarcodeOptions);
        options.setSingleCellMode(true);
        options.setAnnotationSettings(c.options.getAnnotationSettings());
        options.setPairing(primaryPass, primaryPass);
        options.setSecondaryPass(!primaryPass);
        options.setOutputAllSequences(true);

        options.setIncludeTranslations(includeTranslations);
        options.setIncludeNucleotides(includeNucleotides);
        options.setIncludeAllSignificantMatches(includeAllAnnotationSignificantMatches);

        options.setOperationType(c.options.isNgsAnnotator() ? NextgenBiologicsAnnotationOperationType.NgsAnnotator : NextgenBiologicsAnnotationOperationType.SingleClone,
                stageDescription);

        FullRegionType fullRegionType = c.options.getFullRegionType();
        options.setFullRegion(fullRegionType.getStartRegion(), fullRegionType.getEndRegion());
        List<AnnotatedPluginDocument> annotatedDocuments;
        if (hideClippedRegions) {
            options.setAnnotateNames((Boolean) null);
            options.clearNameOptions();
        }
        annotatedDocuments = annotator.performOperation(sequences, progressListener, options);

        saveStageDocuments("Annotated Sequences", annotatedDocuments, c);
        return annotatedDocuments;
    }

    @Nonnull
    private static NextgenBiologicsAnnotatorOptions createAnnotatorOptions(RunContext context, boolean useBarcodeOptions) {
        // Creates non-default annotator options, copies the visible UI values into them, sets the
        // barcode flag with -1 as its second argument, and sets the reference sequences from the
        // run options.
        NextgenBiologicsAnnotatorOptions opts = new NextgenBiologicsAnnotatorOptions(false/*not default*/);
        //copy the UI options
        NextgenBiologicsAnnotatorOptions uiOptions = context.options.getAnnotatorOptions();

        // The hide set is copied into a HashSet so that the recursive copy can check each option
        // with contains.
        Set<Options.Option> originalOptions = new HashSet<>(uiOptions.getOptionsToAlwaysHide());
        copyVisibleOptions(uiOptions, opts, originalOptions);

        opts.setBarcodeOptions(useBarcodeOptions, -1);

        //set the seq data
        opts.setReferenceSequences(context.options.getReferenceSequencesOption().getDocuments());
        return opts;
    }

    /**
     * Used when assembly is off: the full region of each sequence is extracted, the extracted
     * strings are clustered, and each cluster is ranked by its member count. The chain map is
     * keyed by sequence string, so identical strings keep the last chain seen, and each cluster's
     * representative string is used to look up its chain.
     */
    private static List<SequenceDocument> mapSequencesToChains(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, RunContext context) throws DocumentOperationException {
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<String> sequenceStrings = new ArrayList<String>();
        Map<String, SingleCellChain> sequencesIsSingleCell = new HashMap<String, SingleCellChain>();
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 3);
        subProgress.beginSubtask();
        for (int i = 0; i < sequences.size(); i++) {
            // Progress is updated only every 100 sequences, which limits listener calls on large
            // inputs.
            if (i % 100 == 0) {
                subProgress.setProgressOrThrow(i, sequences.size());
            }
            SequenceDocument contig = sequences.get(i);
            ChainSequence chain = extractChainSequence(contig, context);
            if (chain != null) {
                String sequenceString = chain.sequence.getSequenceString();
                sequenceStrings.add(sequenceString);
                sequencesIsSingleCell.put(sequenceString, chain.chain);
                context.stats.annotatedSequences++;
            }
        }
        // When no sequence had a full region, the run stops with a NoResults exception that
        // carries the stage summary.
        if (sequenceStrings.isEmpty()) {
            throwNoResults(context);
        }
        subProgress.beginSubtask();
        SequenceClustering.Clusters results = clusterSequences(sequenceStrings, context.percentThreshold, subProgress);
        List<SequenceDocument> idList = new ArrayList<>();
        List<SequenceClustering.Cluster> clusters = results.clusters;

        ChainRanker ranker = new ChainRanker(context);
        subProgress.beginSubtask();
        for (int i = 0; i < clusters.size(); i++) {
            subProgress.setProgressOrThrow(i, clusters.size());
            SequenceClustering.Cluster cluster = clusters.get(i);
            int count = cluster.getCount();
            SingleCellChain single = sequencesIsSingleCell.get(cluster.getSequence());
            // The name is empty at this point; ChainRanker assigns the name only if the cluster is
            // kept.
            DefaultNucleotideSequence sequenceDocument = new DefaultNucleotideSequence("", cluster.getSequence());
            if (ranker.assignChain(sequenceDocument, count, single)) {
                idList.add(sequenceDocument);
            }
        }
        return idList;
    }

    /**
     * Keeps a separate rank counter and dominant count for each chain type. The first cluster seen
     * of each type becomes the reference for dominance, so the order in which clusters are fed in
     * decides which cluster is dominant and what the percentages are.
     */
    private static class ChainRanker {
        int heavyRank = 0;
        int lightRank = 0;
        int mulitpleChainRank = 0;

        //keep track of the count of the first (dominant) cluster of each chain
        int heavyFirstRank = -1;
        int lightFirstRank = -1;
        int multipleChainFirstRank = -1;
        RunContext context;

        public ChainRanker(RunContext context) {
            this.context = context;
        }

        /**
         * The rank is increased before the dominance check, so a dropped cluster still uses up a
         * rank number. Any chain value other than the two named ones, including null, is ranked
         * with the light counters. For example, heavy counts 50, 30, 2 with a 5% minimum: 50
         * becomes Heavy-1 at 100%, 30 becomes Heavy-2 at 60%, and 2 (4%) is dropped after using
         * rank 3.
         */
        public boolean assignChain(DefaultSequenceDocument sequenceDocument, int count, SingleCellChain single) {
            int firstRank;
            int rankWithinType;
            if (single == SingleCellChain.MultipleChainsInSingleSequence) {
                if (multipleChainFirstRank < 0) {
                    multipleChainFirstRank = count;//take leader
                }
                firstRank = multipleChainFirstRank;
                rankWithinType = ++mulitpleChainRank;
            } else if (single == SingleCellChain.Heavy) {
                if (heavyFirstRank < 0) {
                    heavyFirstRank = count;//take leader
                }
                firstRank = heavyFirstRank;
                rankWithinType = ++heavyRank;
            } else {
                if (lightFirstRank < 0) {
                    lightFirstRank = count;//take leader
                }
                firstRank = lightFirstRank;
                rankWithinType = ++lightRank;
            }

            if (context.isBelowDominance(count, firstRank)) {
                return false;
            }

            sequenceDocument.setName(context.getSequenceName(rankWithinType, single));
            sequenceDocument.setFieldValue(chainRankingField, context.getChainLabel(rankWithinType, single));
            sequenceDocument.setFieldValue(sequenceCountField, count);

            // For example, 30 reads out of a data set with sequenceCount 1200 gives 2.5.
            double sequencePercentage = (count / (double) context.sequenceCount) * 100;
            sequenceDocument.setFieldValue(context.getCountField(), sequencePercentage);
            if (context.barcode != null) {
                sequenceDocument.setFieldValue(NextgenBiologicsRemoveDuplicateUmis.barcodeField, context.barcode);
            }
            sequenceDocument.setFieldValue(documentNameField, context.baseName);

            // When duplicate merging is on, the duplicate-names field is set to an empty string.
            if (context.mergeDuplicates) {
                sequenceDocument.setFieldValue(BiologicsFields.duplicateNamesField, "");
            }

            // For example, count 30 against a dominant count of 50 gives 60.0; the dominant
            // cluster itself always gets 100.0.
            sequenceDocument.setFieldValue(dominantPercentageField, count / (double) firstRank * 100);

            boolean thisClusterHasSignificantSequences = context.passesSignificance(count, firstRank);

            // In NGS annotator mode the significant field is never set, so collateSequences treats
            // every sequence as not significant. The significance counters below are still updated
            // in that mode.
            if (!context.options.isNgsAnnotator()) {
                sequenceDocument.setFieldValue(significantField, thisClusterHasSignificantSequences);
            }

            if (thisClusterHasSignificantSequences) {
                context.stats.significantSequences++;
            }

            //stats
            if (single == SingleCellChain.Heavy || single == SingleCellChain.MultipleChainsInSingleSequence) {
                context.stats.heavyChainCount++;
                if (thisClusterHasSignificantSequences) {
                    context.stats.significantHeavyCount++;
                }
            }
            if (single == SingleCellChain.Light) {
                context.stats.lightChainCount++;
                if (thisClusterHasSignificantSequences) {
                    context.stats.significantLightCount++;
                }
            }
            if (single != SingleCellChain.MultipleChainsInSingleSequence) {
                // read back when collating sequences to tell heavy from light chains
                sequenceDocument.setFieldValue(hiddenHeavyChainFieldKey, single == SingleCellChain.Heavy);
            }
            return true;
        }
    }

    /**
     * Clusters in two stages: first by percent identity, scored with match 1 and mismatch 0, then
     * by merging clusters that differ by a single indel at the same threshold. Cancellation is
     * checked between the two stages.
     */
    static SequenceClustering.Clusters clusterSequences(List<String> sequences, double threshold, ProgressListener progressListener) throws DocumentOperationException {
        // clusters whilst ignoring gaps/ambiguity codes
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
        subProgress.beginSubtask();
        SequenceClustering.Clusters preliminaryClusters = SequenceClustering.cluster(sequences, new ClusteringThresholds.PercentIdentity(threshold), new NucleotideScores(1.0f, 0.0f), subProgress);
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        subProgress.beginSubtask("Merging clusters with single indel difference");
        long start = Logs.start();
        int numberOfClustersBefore = preliminaryClusters.clusters.size();
        SequenceClustering.Clusters mergedClusters = SequenceClustering.mergeClustersWithSingleIndelDifference(preliminaryClusters, threshold, subProgress);
        int numberOfClustersAfter = mergedClusters.clusters.size();
        Logs.duration(start, 1000, "mergeClustersWithSingleIndelDifference from " + numberOfClustersBefore + " to " + numberOfClustersAfter);
        subProgress.setMessageOrThrow("Done");
        return mergedClusters;
    }

    /**
     * Pairs a mapped contig with its read count, which is parsed from the name that
     * assembleReadsToContig gives the contig.
     */
    private static class ContigWithReads {
        DefaultAlignmentDocument contig;
        int readCount;

        public ContigWithReads(DefaultAlignmentDocument contig, int readCount) {
            this.contig = contig;
            this.readCount = readCount;
        }
    }

    private static class ChainSequence {
        final DefaultSequenceDocument sequence;
        final SingleCellChain chain;

        public ChainSequence(DefaultSequenceDocument sequence, SingleCellChain containsBothChains) {
            this.sequence = sequence;
            this.chain = containsBothChains;
        }
    }

    /**
     * Returns null when no full region is found. Otherwise the region is widened by the
     * retain-upstream and retain-downstream amounts for its orientation; for example, 100..450
     * with 10 upstream and 20 downstream becomes 90..470. The region is extracted left to right
     * without the " (reversed)" name suffix and with its annotations cleared. The chain type is
     * read from the source annotations, and isHeavyChain throws when they are ambiguous.
     */
    private static ChainSequence extractChainSequence(SequenceDocument sequenceDocument, RunContext context) {
        FullRegionType.Match fullRegionAnnotation = findFullRegionAnnotation(sequenceDocument, context);
        SequenceAnnotationInterval interval = fullRegionAnnotation.interval;
        if (interval != null) {
            interval = new SequenceAnnotationInterval(interval.getMinimumIndex() - context.options.getRetainUpstream(fullRegionAnnotation.orientation), interval.getMaximumIndex() + context.options.getRetainDownstream(fullRegionAnnotation.orientation), SequenceAnnotationInterval.Direction.leftToRight);
            String originalName = sequenceDocument.getName();
            if (originalName.endsWith(" (reversed)")) {
                originalName = originalName.substring(0, originalName.length() - " (reversed)".length());
            }
            DefaultSequenceDocument chainSequence = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(
                    sequenceDocument,
                    new SequenceExtractionUtilities.ExtractionOptions(interval).setOverrideName(originalName).setMustGenerateDefaultSequenceDocument(true));
            assert chainSequence != null;
            chainSequence.setAnnotations(Collections.<SequenceAnnotation>emptyList());
            return new ChainSequence(chainSequence, context.multipleChainsInSequence ? SingleCellChain.MultipleChainsInSingleSequence : isHeavyChain(sequenceDocument) ? SingleCellChain.Heavy : SingleCellChain.Light);
        }
        return null;
    }

    /**
     * Extracts each consensus's chain and groups identical chain strings together with their
     * source contigs. It then merges similar groups, re-annotates the chains, and maps every
     * source contig's reads onto the first sequence of each group. The mapped contigs are sorted
     * by read count and ranked. Index i of mappedSequences is paired with contigs.get(i), so both
     * lists must have the same order.
     */
    private static List<SequenceDocument> collapseAndMapSequences(List<AnnotatedPluginDocument> mappedSequences, ProgressListener progressListener, RunContext context, List<AnnotatedPluginDocument> contigs) throws DocumentOperationException {
        Map<String, SequenceGroup> contigStringMap = new LinkedHashMap<String, SequenceGroup>();
        List<SequenceDocument> uniqueSequences = new ArrayList<SequenceDocument>();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(mappedSequences, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        Map<String, SingleCellChain> sequencesIsSingleCell = new LinkedHashMap<>();
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument contig = sequences.get(i);
            ChainSequence chainSequence = extractChainSequence(contig, context);
            if (chainSequence != null) {
                uniqueSequences.add(chainSequence.sequence);
                sequencesIsSingleCell.put(chainSequence.sequence.getSequenceString(), chainSequence.chain);
                // Identical strings share one group, and the first one added stays at index 0,
                // where it becomes that group's mapping reference.
                contigStringMap.computeIfAbsent(chainSequence.sequence.getSequenceString(), s -> new SequenceGroup()).add(chainSequence.sequence, contigs.get(i));
                context.stats.annotatedSequences++;
            }
        }

        if (uniqueSequences.isEmpty()) {
            throwNoResults(context);
        }
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 10, 10, 80);
        subProgress.beginSubtask("Merge Similar Results");
        // Cluster sequences based on similarity and merge the groups
        mergeSimilarClusters(contigStringMap, context.percentThreshold, subProgress);
        DefaultSequenceListDocument uniqueDocument = DefaultSequenceListDocument.forBothSequenceTypes(uniqueSequences, ProgressListener.EMPTY);
        AnnotatedPluginDocument uniqueDocumentAnnotated = DocumentUtilities.createAnnotatedPluginDocument(uniqueDocument);

        subProgress.beginSubtask("Re-annotated V(D)J regions");
        // get(0) is used because exactly one list document is passed to the annotator.
        AnnotatedPluginDocument annotated = annotateSequences(Collections.singletonList(uniqueDocumentAnnotated), subProgress, context,
                false, false, false, false,
                false, false, NextgenBiologicsAnnotationStage.SingleCellCollapseAndMap).get(0);//only one is returned
        List<SequenceDocument> sequencesAnnotated = SequenceUtilities.getSequences(Collections.singletonList(annotated), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        // This loop copies annotations back by index, so it expects the annotator to return the
        // unique sequences in the same order and number. The VDJC and VJC regions are then removed
        // from each copy.
        for (int i = 0; i < sequencesAnnotated.size(); i++) {
            SequenceDocument s = sequencesAnnotated.get(i);
            ((DefaultSequenceDocument) uniqueSequences.get(i)).setAnnotations(s.getSequenceAnnotations());
            removeVdjcAnnotations((DefaultSequenceDocument) uniqueSequences.get(i));
        }

        if (subProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        saveStageDocuments("Annotated Sequence V(D)J regions", Collections.singletonList(annotated), context);

        //map the reads of the original contigs to each full region
        subProgress.beginSubtask("Mapping");
        List<SequenceDocument> resultAsSequences = new ArrayList<SequenceDocument>();
        CompositeProgressListener mapProgress = new CompositeProgressListener(subProgress, contigStringMap.size());
        List<ContigWithReads> results = new ArrayList<>();
        for (Map.Entry<String, SequenceGroup> resultCluster : contigStringMap.entrySet()) {
            mapProgress.beginSubtask();
            SequenceGroup cluster = resultCluster.getValue();
            SequenceDocument bestSeqToMapTo = cluster.sequences.get(0);
            DefaultAlignmentDocument assembledContig = assembleReadsToContig(bestSeqToMapTo, cluster.documents, mapProgress);

            if (assembledContig != null) {
                // The read count is the number set as the contig name in assembleReadsToContig,
                // that is, the contig's rows minus the reference row.
                results.add(new ContigWithReads(assembledContig, Integer.parseInt(assembledContig.getName())));
            }
            //merge the sequence names
            if (cluster.sequences.size() > 1) {
                int totalCount = 0;
                for (SequenceDocument sequenceDocument : cluster.sequences) {
                    totalCount += parseSequenceCount(sequenceDocument.getName());
                }
                DefaultSequenceDocument result = SequenceUtilities.createSequenceCopyEditable(bestSeqToMapTo);
                result.setName(replaceSequenceCount(result.getName(), totalCount));
                bestSeqToMapTo = result;
            }
            resultAsSequences.add(bestSeqToMapTo);
        }
        saveStageDocuments("Annotated Sequence V(D)J regions reduced", Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(resultAsSequences, ProgressListener.EMPTY))), context);

        // Sorts by read count, largest first, and breaks ties by the name of row 0, so ChainRanker
        // takes the largest contig of each chain type as the dominant one.
        results.sort((r1, r2) -> {
            int compare = r2.readCount - r1.readCount;
            if (compare == 0) {
                compare = r1.contig.getSequence(0).getName().compareTo(r2.contig.getSequence(0).getName());
            }
            return compare;
        });
        //map contig names
        List<AnnotatedPluginDocument> assembledAndAnnotated = new ArrayList<>();
        List<AnnotatedPluginDocument> significantResults = new ArrayList<>();
        List<SequenceDocument> resultsAsSd = new ArrayList<>();

        //setup ranker
        ChainRanker ranker = new ChainRanker(context);
        for (ContigWithReads contigWithReads : results) {
            DefaultAlignmentDocument assembledContig = contigWithReads.contig;
            int readCount = contigWithReads.readCount;
            SequenceListSummary.Coverage commonCordage = getContigCoverage(assembledContig);

            // Row 0 with gaps removed must match an extracted chain string exactly to find its
            // chain type; when it does not, the lookup gives null, which is ranked as light.
            DefaultSequenceDocument s = (DefaultSequenceDocument) SequenceExtractionUtilities.removeGaps(assembledContig.getSequence(0));
            SingleCellChain single = sequencesIsSingleCell.get(s.getSequenceString());

            DefaultNucleotideSequence sequenceDocument = new DefaultNucleotideSequence("", s.getSequenceString());
            if (ranker.assignChain(sequenceDocument, readCount, single)) {
                // The dominance percentage is read back from the field assignChain just set, so it
                // must come after that call.
                String name = formatContigName(s.getName(), commonCordage, readCount, (Double) sequenceDocument.getFieldValue(dominantPercentageField.getCode()));
                assembledContig.setSequenceName(0, name, false);
                assembledContig.setName(name);

                sequenceDocument.setFieldValue(minimumCoverageField, commonCordage.getMinimumCoverageAsDouble());
                sequenceDocument.setFieldValue(maximumCoverageField, commonCordage.getMaximumCoverageAsDouble());
                resultsAsSd.add(sequenceDocument);

                AnnotatedPluginDocument annotatedContig = DocumentUtilities.createAnnotatedPluginDocument(assembledContig);
                assembledAndAnnotated.add(annotatedContig);
                // Only contigs marked significant are collected for the optional copies in
                // saveCopiesToFolder.
                if (Boolean.TRUE.equals(sequenceDocument.getFieldValue(significantField.getCode()))) {
                    significantResults.add(annotatedContig);
                }
            }
        }

        if (context.options.isSaveContigsEnabled()) {
            // Add copies of contigs to folder for further investigation
            saveCopiesToFolder(context, significantResults);
        }
        saveStageDocuments("Mapped ", assembledAndAnnotated, context);
        return resultsAsSd;
    }

    /**
     * Looks only at CDS annotations: VDJ-REGION alone means heavy and VJ-REGION alone means light.
     * Both or neither throw IllegalStateException, which stops the whole data set.
     */
    private static boolean isHeavyChain(SequenceDocument rawSequence) {

        boolean containsVDJRegion = false;
        boolean containsVJRegion = false;

        for (SequenceAnnotation annotation : rawSequence.getSequenceAnnotations()) {
            if (annotation.getType().equals("CDS")) {
                if (annotation.getName().equals("VDJ-REGION")) {
                    containsVDJRegion = true;
                }
                if (annotation.getName().equals("VJ-REGION")) {
                    containsVJRegion = true;
                }
            }

        }
        if (containsVDJRegion && !containsVJRegion) {
            return true;
        } else if (containsVJRegion && !containsVDJRegion) {
            return false;
        } else {
            throw new IllegalStateException("heavy=" + containsVDJRegion + " light="+ containsVJRegion);
        }
    }

    /**
     * The message mentions the extension only when retain upstream plus retain downstream, read
     * for the same-direction orientation, is above 0. It names contigs or sequences depending on
     * whether assembly is on, and always ends with the full region range.
     */
    private static void throwNoResults(RunContext context) throws NextgenBiologicsSingleCellNoResultsException {
        int extensionAmount = context.options.getRetainUpstream(TwoChainsInSameChainOrientation.SameDirection) + context.options.getRetainDownstream(TwoChainsInSameChainOrientation.SameDirection);
        boolean extensionUsed = extensionAmount > 0;
        String msg = "No " + (extensionUsed ? "extended " : "") + "full regions found in " +
                (context.options.isAssemblyEnabled() ? "assembled contigs" : "sequences") +
                ". Maybe you have insufficient data, or it is all too short or too low quality" +
                (extensionUsed ? " or the 'retain upstream/downstream of full region' settings are too high" : "")
                + " or you need to reduce the full region range to be smaller than " + context.options.getFullRegionRange();
        throw new NextgenBiologicsSingleCellNoResultsException(msg, context.stats.getSummaryText());
    }

    /**
     * Adds a duplicate of each significant contig, named with documentName in front, through the
     * run callback.
     */
    private static void saveCopiesToFolder(RunContext context, List<AnnotatedPluginDocument> significantResults) throws DocumentOperationException {
        for (AnnotatedPluginDocument contig : significantResults) {
            AnnotatedPluginDocument copy = DocumentUtilities.duplicateDocument(contig, false);
            copy.setName(context.documentName + " " + copy.getName());
            context.callback.addDocument(copy, true, ProgressListener.EMPTY);
        }
    }

    /**
     * For each cluster, the group of every member other than the representative is removed from
     * the map and appended to the representative's group, keeping sequences and documents paired.
     * For example, keys A, B, C with a cluster led by A that contains B leave the keys A and C,
     * and A's group holds B's entries after its own.
     */
    private static void mergeSimilarClusters(Map<String, SequenceGroup> sequenceMap, double percentThreshold, ProgressListener progressListener) throws DocumentOperationException {

        List<String> sequencesToCluster = new ArrayList<String>(sequenceMap.keySet());
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
        subProgress.beginSubtask();
        SequenceClustering.Clusters clusterBatches = clusterSequences(sequencesToCluster, percentThreshold, subProgress);

        subProgress.beginSubtask();
        List<SequenceClustering.Cluster> clusters = clusterBatches.clusters;
        for (int i = 0; i < clusters.size(); i++) {
            subProgress.setProgressOrThrow(i, clusters.size());
            SequenceClustering.Cluster cluster = clusters.get(i);
            SequenceGroup primarySequence = sequenceMap.get(cluster.getSequence());
            for (String membersequence : cluster.getMembers().keySet()) {
                if (!membersequence.equals(cluster.getSequence())) {
                    SequenceGroup memberList = sequenceMap.remove(membersequence);
                    for (int k = 0; k < memberList.sequences.size(); k++) {
                        primarySequence.add(memberList.sequences.get(k), memberList.documents.get(k));
                    }
                }
            }
        }
    }

    /**
     * getCountField chooses one of these four fields for the percentage of the data set's
     * sequences that a chain's cluster holds.
     */
    private static DocumentField cellPercentageField = DocumentField.createDoubleField("% of Sequences in Cell",
            "The % of sequences in this contig as a percentage of the number of sequences from this cell", "cellPercentage", true, false);
    private static DocumentField barcodePercentageField = DocumentField.createDoubleField("% of Sequences in Barcode",
            "The % of sequences in this contig as a percentage of the number of sequences from this barcode", "cellPercentage", true, false);

    private static DocumentField documentPercentageField = DocumentField.createDoubleField("% of Sequences in Document",
            "The % of sequences in this contig as a percentage of the number of sequences from this document", "cellPercentage", true, false);

    private static DocumentField sequencesPercentageField = DocumentField.createDoubleField("% of Sequences",
            "The % of sequences in this contig as a percentage of the number of sequences", "cellPercentage", true, false);

    /**
     * The cluster's count as a percentage of the first (dominant) cluster of the same chain type,
     * set by ChainRanker.
     */
    static DocumentField dominantPercentageField = DocumentField.createDoubleField("% of Dominant Same Chain",
            "The % of sequences in this contig compared to the dominant contig of the same chain", "dominantPercentage", true, false);


    static DocumentField documentNameField = DocumentField.createStringField("Document Name", "", "documentName", true, false);


    static DocumentField chainRankingField = DocumentField.createStringField("Chain-Ranking",
            "The chain followed by the rank where 1 is the most common sequence for that chain", "chainRanking", true, false);


    private static final DocumentField minimumCoverageField = new DocumentField("Minimum Coverage",
            "Minimum number of sequences covering a column in the assembly", "minimumCoverage", Double.class, true, false);

    private static final DocumentField maximumCoverageField = new DocumentField("Maximum Coverage",
            "Maximum number of sequences covering a column in the assembly", "maximumCoverage", Double.class, true, false);

    /**
     * Read by collateSequences through its code to decide which sequences go in the first pass.
     */
    final static DocumentField significantField = DocumentField.createBooleanField("Significant (above threshold)", "Whether or not this dominant % of this sequence is above the threshold", "significant", true, false);

    public final static DocumentField sequenceCountField = DocumentField.createIntegerField("# Sequences", "", "numberOfSequencesInContig", true, false);

    /**
     * A plain field key holding a Boolean that is true for heavy and false for light; ChainRanker
     * writes it and collateSequences reads it.
     */
    private static final String hiddenHeavyChainFieldKey = "hiddenIsHeavyChainField";
    /**
     * getChainLabel puts these in front of the rank, giving labels such as "Heavy-1" and
     * "Light-2".
     */
    public static final String heavyPrefix = "Heavy-";
    public static final String lightPrefix = "Light-";

    /**
     * For example, baseName "X" with percentage 60.0, 30 sequences and coverage 2 to 15 gives "X
     * (Dominant Percentage:60.0%; Sequences:30; Minimum Coverage:2; Maximum Coverage:15)".
     */
    private static String formatContigName(String baseName, SequenceListSummary.Coverage commonCordage, int dominantCount, double percentage) {
        String name = baseName
                + " (Dominant Percentage:" + String.format("%1.1f", percentage) + "%"
                + "; Sequences:" + dominantCount
                + "; Minimum Coverage:" + commonCordage.getMinimumCoverage()
                + "; Maximum Coverage:" + commonCordage.getMaximumCoverage() + ")";
        return name;
    }


    /**
     * Rebuilds the alignment with the reference as row 0 and measures coverage only between row
     * 0's leading gaps and the start of its trailing gaps, so read overhangs past the reference
     * are left out.
     */
    private static SequenceListSummary.Coverage getContigCoverage(DefaultAlignmentDocument assembledContig) throws DocumentOperationException {
        DefaultAlignmentDocument readsAlignment = rebuildReadsAlignment(assembledContig);
        SequenceListSummary summary = readsAlignment.getSummary();
        SequenceCharSequence consensusSequence = readsAlignment.getSequence(0).getCharSequence();
        SequenceListSummary.Coverage commonCordage = summary.getCoverage(consensusSequence.getLeadingGapsLength(), consensusSequence.getTrailingGapsStartIndex());
        return commonCordage;
    }

    /**
     * Keeps every annotation except those named VDJC-REGION or VJC-REGION, and replaces the
     * sequence's annotations with that list.
     */
    private static void removeVdjcAnnotations(DefaultSequenceDocument annotatedUniqueSequence) {
        List<SequenceAnnotation> withoutJOrC = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotatedUniqueSequence.getSequenceAnnotations()) {
            if (!annotation.getName().equals("VDJC-REGION") && !annotation.getName().equals("VJC-REGION")) {
                withoutJOrC.add(annotation);
            }
        }
        annotatedUniqueSequence.setAnnotations(withoutJOrC);
    }

    /**
     * Map reads to reference sequence.
     *
     * @param referenceSequence     the sequence to map to
     * @param documentsToMap        the reads to map
     * @param progressListener      listener.
     * @return the mapping named by its read count, or null if the mapper produced no contig
     */
    private static DefaultAlignmentDocument assembleReadsToContig(SequenceDocument referenceSequence, List<AnnotatedPluginDocument> documentsToMap, ProgressListener progressListener) throws DocumentOperationException {
        AnnotatedPluginDocument referenceDoc = DocumentUtilities.createAnnotatedPluginDocument(referenceSequence);
        List<AnnotatedPluginDocument> annotatedDocsForAssembly = new ArrayList<>(documentsToMap);
        annotatedDocsForAssembly.add(referenceDoc);
        List<AssemblerInput.ReferenceSequence> consensusSequences = Collections.singletonList(new AssemblerInput.ReferenceSequence(referenceDoc, -1));

        AssemblerInput contigsAndReads = new AssemblerInput(annotatedDocsForAssembly, consensusSequences, true);


        Assembler geneious = findGeneiousMapper();

        // The mapper options are sized by the number of reads to map, not counting the reference.
        Options mapperOpts = geneious.getOptions(null, new AssemblerInput.Properties(SequenceUtilities.getNumberOfSequences(documentsToMap, SequenceDocument.Alphabet.NUCLEOTIDE)));
        mapperOpts.setStringValueOrCrash("sensitivity", "medium");
        mapperOpts.setStringValueOrCrash("fineTune", "fineTuningNone");

        final AtomicReference<SequenceAlignmentDocument> mappingAlignmnet = new AtomicReference<SequenceAlignmentDocument>(null);
        geneious.assemble(mapperOpts, contigsAndReads, progressListener, new Assembler.Callback() {

            public void addContigDocument(SequenceAlignmentDocument sequenceAlignmentDocument, NucleotideSequenceDocument contigResult, boolean onlyResultFromAssembly, ProgressListener progressListener) {
                if (mappingAlignmnet.get() != null) {
                    throw new IllegalStateException();
                }
                mappingAlignmnet.set(sequenceAlignmentDocument);
            }

            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) {
                //no op
            }
        });
        DefaultAlignmentDocument assembly = (DefaultAlignmentDocument) mappingAlignmnet.get();
        if (assembly != null) {
            assembly.setName(String.valueOf(assembly.getNumberOfSequences() - 1));//readcount
        }
        return assembly;
    }


    /**
     * Searches the registered assemblers for the reference-mapper id and throws a RuntimeException
     * when none matches.
     */
    private static Assembler findGeneiousMapper() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.getUniqueId().equals("Geneious.reference")) {
                return assembler;
            }
        }
        throw new RuntimeException("Can't find Geneious mapper");
    }

    /**
     * The hit count passed in is 2 when several chains share one sequence and 1 otherwise; the
     * linker flag also comes from the chain arrangement.
     */
    private static FullRegionType.Match findFullRegionAnnotation(SequenceDocument contig, RunContext options) {
        List<SequenceAnnotation> annotations = contig.getSequenceAnnotations();
        int legacyNgsHit = options.multipleChainsInSequence ? 2 : 1;
        return options.options.getFullRegionType().findFullRegion(annotations, legacyNgsHit, false, contig.getSequenceString(), com.nordedex.utilities.aj.a, false, options.hasLinker);
    }

    /**
     * Counters that add up over every data set in the run. The per-data-set counters are derived
     * in recordDocumentStats by comparing the running totals with a snapshot taken at the previous
     * call.
     */
    private static class RunStatistics {

        private RunContext context;
        //these accumulate overall
        long inputSequences, inputPairs, mergedSequences, primerTrimmedSequences, lengthFilteredSequences, longestSequences, assembledSequences, annotatedSequences, uniqueSequences, significantSequences;

        public long heavyChainCount, significantHeavyCount, lightChainCount, significantLightCount;

        //keep track of individual documents (includes cells and barcodes)
        long lightChainsValid, heavyChainsValid, bothChainsFound, significantLightValid, significantHeavyValid, bothSignificant;
        long documentsProcessed;
        private long previousSignificantLight;
        private long previousHeavyCount;
        private long previousSignificantHeavy;
        private long previousLightCount;

        public RunStatistics(RunContext context) {
            this.context = context;
        }

        /**
         * Called once after each data set. A total that rose since the last call means this data
         * set contributed; for example, heavyChainCount going from 5 to 8 increases
         * heavyChainsValid. Each previous* field is then set to the total it is compared with at
         * the next call.
         */
        public void recordDocumentStats() {
            documentsProcessed++;
            //record document stats
            if (lightChainCount > previousSignificantLight) {
                lightChainsValid++;
            }
            if (heavyChainCount > previousHeavyCount) {
                heavyChainsValid++;
            }
            if (lightChainCount > previousSignificantLight && heavyChainCount > previousHeavyCount) {
                bothChainsFound++;
            }

            //significant documents
            if (significantLightCount > previousSignificantHeavy) {
                significantLightValid++;
            }
            if (significantHeavyCount > previousLightCount) {
                significantHeavyValid++;
            }
            if (significantLightCount > previousSignificantHeavy && significantHeavyCount > previousLightCount) {
                bothSignificant++;
            }

            previousSignificantLight = lightChainCount;
            previousHeavyCount = heavyChainCount;
            previousSignificantHeavy = significantLightCount;
            previousLightCount = significantHeavyCount;
        }

        /**
         * Rows are kept in insertion order, and the primer, longest-read and assembly rows appear
         * only when those stages are enabled, so getSummaryText does not stop on a stage that
         * never ran.
         */
        private Map<String, Long> getStepCounts() {
            Map<String, Long> counts = new LinkedHashMap<String, Long>();
            counts.put("Input Sequences", inputSequences);
            counts.put("After Merging Paired Reads", mergedSequences);
            if (context.options.isPrimerTrimmingEnabled()) {
                counts.put("After Primer Trimming", primerTrimmedSequences);
            }
            counts.put("After Discarding Short Reads", lengthFilteredSequences);
            if (context.options.isKeepLongestEnabled()) {
                counts.put("After Keeping Longest", longestSequences);
            }
            if (context.options.isAssemblyEnabled()) {
                counts.put("After Assembly", assembledSequences);
            }
            counts.put("Fully Annotated", annotatedSequences);
            counts.put("After Removing Duplicates", uniqueSequences);
            if (!context.options.isNgsAnnotator()) {
                // Don't show significant for annotator
                counts.put("Significant", significantSequences);
            }
            return counts;
        }

        /**
         * Multiple-chain runs report only result rows, while separate-chain runs report
         * both-chain, heavy and light rows. Significance rows are left out in NGS annotator mode.
         */
        private Map<String, Long> getInputCounts(String type) {
            Map<String, Long> counts = new LinkedHashMap<String, Long>();
            counts.put("Total Input " + type, documentsProcessed);
            if (context.multipleChainsInSequence) {
                counts.put("Results Found", heavyChainsValid);
                if (!context.options.isNgsAnnotator()) {
                    counts.put("Results Significant", significantHeavyValid);
                }
            } else {
                counts.put("Both Chains Found", bothChainsFound);
                if (!context.options.isNgsAnnotator()) {
                    counts.put("Both Chains Significant", bothSignificant);
                }
                counts.put("Valid Heavy Chain(s) Found", heavyChainsValid);
                if (!context.options.isNgsAnnotator()) {
                    counts.put("Significant Heavy Chain(s)", significantHeavyValid);
                }
                counts.put("Valid Light Chain(s) Found", lightChainsValid);
                if (!context.options.isNgsAnnotator()) {
                    counts.put("Significant Light Chain(s)", significantLightValid);
                }
            }

            return counts;
        }

        /**
         * For example, a single-clone run with separate chains gives "5 heavy chains (3
         * significant) and 4 light chains (2 significant)".
         */
        public String describeChainCounts() {
            if (context.multipleChainsInSequence) {
                if (context.options.isNgsAnnotator()) {
                    return String.format("%,d results", heavyChainCount);
                } else {
                    return String.format("%,d results (%,d significant)", heavyChainCount, significantHeavyCount);
                }
            } else {
                if (context.options.isNgsAnnotator()) {
                    return String.format("%,d heavy chains and %,d light chains", heavyChainCount, lightChainCount);
                } else {
                    return String.format("%,d heavy chains (%,d significant) and %,d light chains (%,d significant)", heavyChainCount, significantHeavyCount, lightChainCount, significantLightCount);
                }
            }

        }

        /**
         * Joins the step counts until the first zero count. For example, 800 inputs, 500 after
         * merging and 0 after length filtering give "Input Sequences: 800; After Merging Paired
         * Reads: 500".
         */
        public String getSummaryText() {
            StringBuilder summary = new StringBuilder();
            for (Map.Entry<String, Long> step : getStepCounts().entrySet()) {
                long count = step.getValue();
                if (count == 0) {
                    // stop at the first step that produced nothing
                    break;
                }
                if (summary.length() > 0) {
                    summary.append("; ");
                }
                summary.append(step.getKey()).append(": ").append(StringUtilities.commaFormat(count));
            }
            return summary.toString();
        }

        /**
         * A two-column table with one row per entry from getStepCounts, stored under the "Report#"
         * path.
         */
        private SingleTableDocument createProcessingStepsTable(List<String> chainNamesPossiblyPresent) {
            final List<DocumentField> stepFields = Arrays.asList(TableFields.createTextField("Processing Step"), TableFields.createNumberField("Number of Sequences"));
            final List<List<Object>> rows = toRows(getStepCounts());
            String summaryTableName = "QA Summary (Processing Steps)";
            BiologicsTableMetaData metadata = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.SingleCloneReportProcessingSteps,
                    context.getAnalysisType(), summaryTableName, "Report#" + summaryTableName, chainNamesPossiblyPresent);
            BiologicsGeneralTableDocument instance = new BiologicsGeneralTableDocument(metadata, stepFields, null, Arrays.asList(false, false), -1, rows, true);
            return instance;
        }

        /**
         * Rows come from getInputCounts, and the headings say barcodes or files depending on
         * whether any barcode was seen.
         */
        private SingleTableDocument createBarcodeSummaryTable(boolean hasBarcodes, List<String> chainNamesPossiblyPresent) {
            final String dataSetEntityName = hasBarcodes ? "Barcode" : "File";
            final String dataSetEntitiesName = hasBarcodes ? "Barcodes" : "Files";

            final List<DocumentField> countFields = Arrays.asList(TableFields.createTextField(""), TableFields.createNumberField("Number of " + dataSetEntitiesName));
            final List<List<Object>> rows = toRows(getInputCounts(dataSetEntitiesName));
            String summaryTableName = "QA Summary (by " + dataSetEntityName + ")";
            BiologicsTableMetaData metadata = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.SingleCloneReportByBarcodeOrFile, context.getAnalysisType(), summaryTableName, "Report#" + summaryTableName, chainNamesPossiblyPresent);
            BiologicsGeneralTableDocument instance = new BiologicsGeneralTableDocument(metadata, countFields, null, Arrays.asList(false, false), -1, rows, true);
            return instance;
        }

        private List<List<Object>> toRows(Map<String, Long> counts) {
            List<List<Object>> rows = new ArrayList<List<Object>>();
            for (Map.Entry<String, Long> entry : counts.entrySet()) {
                List<Object> row = new ArrayList<Object>();
                row.add(entry.getKey());
                row.add(entry.getValue());
                rows.add(row);
            }
            return rows;
        }

        /**
         * The pair count is shown only when it is below the sequence count. The averages appear
         * only when more than one data set was processed; for example, 1000 inputs over 4 data
         * sets gives 250.00 per data set.
         */
        public String buildReport(boolean hasBarcodes) {
            final String dataSetEntityName = hasBarcodes ? "Barcode Set" : "File";
            final String dataSetEntitiesName = hasBarcodes ? "Barcode Sets" : "Files";
            StringBuilder report = new StringBuilder();
            report.append(String.format("Total Input Sequences: %,d", inputSequences));
            if (inputPairs < inputSequences) {
                report.append(String.format(" (%,d pairs)", inputPairs));
            }
            report.append("\n");
            report.append(String.format("Number of Sequences after Quality Filtering: %,d\n", lengthFilteredSequences));
            if (documentsProcessed > 1) {
                report.append("\n");
                report.append(String.format("Number of %s: %,d\n", dataSetEntitiesName, documentsProcessed));
                report.append(String.format("Average Number of Input Sequences per %s: %,.2f\n", dataSetEntityName, inputSequences / (double) documentsProcessed));
                if (context.options.isNgsAnnotator()) {
                    if (context.multipleChainsInSequence) {
                        report.append(String.format("Average Number of Results Identified per %s: %,.2f\n", dataSetEntityName, heavyChainCount / (double) documentsProcessed));
                    } else {
                        report.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f\n", dataSetEntityName, heavyChainCount / (double) documentsProcessed));
                        report.append(String.format("Average Number of Light Chains Identified per %s: %,.2f\n", dataSetEntityName, lightChainCount / (double) documentsProcessed));
                    }
                } else {
                    if (context.multipleChainsInSequence) {
                        report.append(String.format("Average Number of Results Identified per %s: %,.2f (%,.2f significant)\n", dataSetEntityName, heavyChainCount / (double) documentsProcessed, significantHeavyCount / (double) documentsProcessed));
                    } else {
                        report.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f (%,.2f significant)\n", dataSetEntityName, heavyChainCount / (double) documentsProcessed, significantHeavyCount / (double) documentsProcessed));
                        report.append(String.format("Average Number of Light Chains Identified per %s: %,.2f (%,.2f significant)\n", dataSetEntityName, lightChainCount / (double) documentsProcessed, significantLightCount / (double) documentsProcessed));
                    }
                }
            }
            return report.toString();
        }
    }

    /**
     * Mutable state shared by every step of the run. The name, barcode, sequence count and output
     * prefix are reset for each data set, while the statistics carry over from one data set to the
     * next.
     */
    private static class RunContext {
        String documentName;
        String baseName;//if barcode, the name of base name without barcode suffix, otherwise the original document name
        String outputPrefix; //output prefix for renaming

        final OperationCallback callback;
        final NextgenBiologicsSingleCellOptions options;
        final double percentThreshold;
        final boolean multipleChainsInSequence;
        final boolean hasLinker;
        final private boolean mergeDuplicates;
        String barcode;

        //these accumulate overall
        RunStatistics stats = new RunStatistics(this);
        private String intermediateFolderName;
        public int documentCount;
        public long sequenceCount;

        /**
         * When the input lives in a writable database, the intermediate folder name is incremented
         * until no child of that name exists: "Intermediate Results", then "Intermediate Results
         * 2", "Intermediate Results 3", and so on.
         */
        public RunContext(final AnnotatedPluginDocument defaultLocation, OperationCallback callback, NextgenBiologicsSingleCellOptions contexOptions) throws DocumentOperationException {
            documentName = defaultLocation.getName();
            //from options
            multipleChainsInSequence = contexOptions.getChainArrangement().isMultipleChainsInSameSequence();
            hasLinker = contexOptions.getChainArrangement().hasLinker();
            String defaultFolderName = "Intermediate Results";
            intermediateFolderName = defaultFolderName;
            if (defaultLocation.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService db = (WritableDatabaseService) defaultLocation.getDatabase();
                int digit = 1;
                while (db.getChildService(intermediateFolderName) != null) {
                    digit++;
                    intermediateFolderName = defaultFolderName + " " + digit;
                }
            }


            this.callback = callback;
            this.options = contexOptions;
            this.percentThreshold = contexOptions.getClusteringThreshold();
            // options must already be assigned at this point, because createAnnotatorOptions reads
            // context.options; these options are built only to read the merge-duplicates flag.
            NextgenBiologicsAnnotatorOptions annotatorTestOptions = createAnnotatorOptions(this, (contexOptions.isIncludeNucleotides()));
            mergeDuplicates = annotatorTestOptions.isMergeDuplicates();
        }

        public BiologicsTableMetaData.AnalysisType getAnalysisType() {
            return options.isNgsAnnotator() ? BiologicsTableMetaData.AnalysisType.NgsAnnotator : BiologicsTableMetaData.AnalysisType.SingleClone;
        }

        /**
         * In NGS annotator mode a non-empty barcode selects the barcode field, otherwise several
         * documents select the document field, and otherwise the plain sequences field is used.
         * Single-clone mode always uses the cell field.
         */
        public DocumentField getCountField() {
            if (options.isNgsAnnotator()) {
                if (this.barcode != null && !this.barcode.isEmpty()) {
                    return NextgenBiologicsSingleCell.barcodePercentageField;
                }
                if (this.documentCount > 1) {
                    return NextgenBiologicsSingleCell.documentPercentageField;
                }
                return NextgenBiologicsSingleCell.sequencesPercentageField;
            }
            return NextgenBiologicsSingleCell.cellPercentageField;
        }

        public String getSequenceName(int rankWithinType, SingleCellChain single) {
            return outputPrefix + getChainLabel(rankWithinType, single);
        }

        /**
         * For example, rank 2 gives "Heavy-2" or "Light-2", and gives just "2" for multiple chains
         * in one sequence.
         */
        public String getChainLabel(int rankWithinType, SingleCellChain single) {
            String isHeavyChain = single == SingleCellChain.MultipleChainsInSingleSequence ? "" : single == SingleCellChain.Heavy ? heavyPrefix : lightPrefix;
            return isHeavyChain + rankWithinType;
        }


        /**
         * @param clusterCount         the count of the cluster
         * @param dominantClusterCount the count of the dominant cluster of the same chain
         * @return whether the cluster is too small compared to the dominant cluster to be kept
         */
        public boolean isBelowDominance(int clusterCount, int dominantClusterCount) {

            if (100.0 * clusterCount / dominantClusterCount < options.getMinimumDominancePercentage()) {
                return true;
            }
            //a singleton is dropped when the dominant cluster has more than 10 sequences
            if (dominantClusterCount > 10 && clusterCount == 1 && options.getMinimumDominancePercentage() > 0) {
                return true;
            }
            return false;
        }


        /**
         * All three tests must pass: an absolute count, a percentage of the dominant cluster, and
         * a percentage of the data set's sequenceCount. For example, count 30 with dominant 50 is
         * 60%, and 30 out of 1200 is 2.5%.
         */
        public boolean passesSignificance(int count, int dominantCount) {
            if (count < options.getMinimumSignificantCount()) {
                return false;
            }
            double numberOfUniqueSequencesThisType = dominantCount;
            if (100.0 * count / numberOfUniqueSequencesThisType < options.getSignificantDominancePercentage()) {
                return false;
            }
            if (100.0 * count / sequenceCount < options.getSignificantTotalPercentage()) {
                return false;
            }
            return true;
        }

    }

    /**
     * Always renames every result to "prefix documentName", even when nothing is saved, and prints
     * the stage count. When saving is on, each document is added inside the intermediate folder
     * and the subfolder is reset to null after each add.
     */
    private static void saveStageDocuments(String prefix, List<AnnotatedPluginDocument> results, RunContext runContext) throws DocumentOperationException {
        for (AnnotatedPluginDocument result : results) {
            result.setName(prefix + " " + runContext.documentName);
        }
        logStageCount(prefix, results);
        if (runContext.options.isSaveIntermediateResults()) {
            for (AnnotatedPluginDocument readsAndOrClusters : results) {
                try {
                    runContext.callback.setSubFolder(runContext.intermediateFolderName);
                    runContext.callback.addDocument(readsAndOrClusters, true, ProgressListener.EMPTY);
                    runContext.callback.setSubFolder(null);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
    }

    /**
     * Uses the trimming operation only as a length filter: error-probability trimming is off, and
     * sequences shorter than the minimum are removed. A NoResults exception is thrown if nothing
     * remains.
     */
    private List<AnnotatedPluginDocument> trimShortSequences(List<AnnotatedPluginDocument> sequences, ProgressListener progressListener,
                                                             int minimumTrimmedLengthThreshold, RunStatistics stats) throws DocumentOperationException {
        //now we simply filter by length
        DocumentOperation trimLowQuality = getDocumentOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options trimOptions = trimLowQuality.getOptions(sequences);
        trimOptions.setStringValueOrCrash("errorProbability.errorProbability", "false");
        trimOptions.setStringValueOrCrash("action", "remove");

        trimOptions.setStringValueOrCrash("minLength.use", "true");
        trimOptions.setStringValueOrCrash("minLength.minLength", "" + minimumTrimmedLengthThreshold);
        List<AnnotatedPluginDocument> entireReadsTrimmed = trimLowQuality.performOperation(sequences, progressListener, trimOptions);
        throwIfNoSequences("All sequences are below minimum length of " + minimumTrimmedLengthThreshold, entireReadsTrimmed, stats);
        return entireReadsTrimmed;
    }

    /**
     * Runs primer screening with the chosen primers, with error-probability trimming off and the
     * remove action. A NoResults exception is thrown if no sequence remains.
     */
    private List<AnnotatedPluginDocument> trimPrimers(List<AnnotatedPluginDocument> sequences, DocumentSelectionOption.FolderOrDocuments primers,
                                                      ProgressListener progressListener, RunStatistics stats) throws DocumentOperationException {

        DocumentOperation trimPrimers = getDocumentOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options trimOptions = trimPrimers.getOptions(sequences);
        trimOptions.setStringValueOrCrash("primerTrim.primerScreening", "true");
        trimOptions.setValueOrCrash("primerTrim.primerTrim.primers", primers);
        trimOptions.setStringValueOrCrash("errorProbability.errorProbability", "false");
        trimOptions.setStringValueOrCrash("action", "remove");
        List<AnnotatedPluginDocument> entireReadsTrimmed = trimPrimers.performOperation(sequences, progressListener, trimOptions);
        throwIfNoSequences("Primer trimming removed all sequences", entireReadsTrimmed, stats);
        return entireReadsTrimmed;
    }

    /**
     * stepName is used as the whole exception message, together with the summary of the stages
     * reached so far.
     */
    private static void throwIfNoSequences(String stepName, List<AnnotatedPluginDocument> entireReadsTrimmed, RunStatistics stats) throws NextgenBiologicsSingleCellNoResultsException {
        long numberOfSequences = countSequences(entireReadsTrimmed);
        if (numberOfSequences == 0) {
            throw new NextgenBiologicsSingleCellNoResultsException(stepName, stats.getSummaryText());
        }
    }

    /**
     * Assembles the pairs separately at highest sensitivity and returns consensus sequences only,
     * plus unused reads when keepUnmerged is set. Without keepUnmerged, more than one output
     * throws IllegalStateException. Several outputs are reversed and then grouped into one list,
     * and an empty result stops the run with a message suggesting keeping unmerged reads.
     */
    private List<AnnotatedPluginDocument> mergePairedReads(AnnotatedPluginDocument documentToMerge, boolean keepUnmerged, ProgressListener progressListener) throws DocumentOperationException {
        DocumentOperation assemblyOp = getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
        Options options = assemblyOp.getOptions(documentToMerge);
        options.setStringValueOrCrash("data.assemblePairsSeparately", "true");
        options.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        options.setStringValueOrCrash("results.generateContigs", "false");
        options.setStringValueOrCrash("results.saveReport", "false");
        options.setStringValueOrCrash("results.saveUnusedReads", "" + keepUnmerged);
        options.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", "highest");

        List<AnnotatedPluginDocument> annotatedDocuments = assemblyOp.performOperation(progressListener, options, new AnnotatedPluginDocument[]{documentToMerge});
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (annotatedDocuments.size() > 1 && !keepUnmerged) {
            throw new IllegalStateException();
        }
        List<AnnotatedPluginDocument> combinedDocuments = new ArrayList(annotatedDocuments);
        if (combinedDocuments.size() > 1) {
            Collections.reverse(combinedDocuments);
            combinedDocuments = groupSequences(combinedDocuments);
        } else if (combinedDocuments.isEmpty()) {
            throw new DocumentOperationException("Paired reads did not merge together.  Enable \"Keep unmerged reads\" to run analysis on raw reads.");
        }
        return combinedDocuments;
    }

    /**
     * Runs the grouping operation with its default options, which combines the merged and unmerged
     * documents.
     */
    private static List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> annotated) throws DocumentOperationException {
        DocumentOperation groupSequences = getDocumentOperation("com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation");
        Options options = groupSequences.getOptions(annotated);
        annotated = groupSequences.performOperation(annotated, ProgressListener.EMPTY, options);
        return annotated;
    }

    /**
     * Throws a RuntimeException naming the id when no operation is registered under it.
     */
    private static DocumentOperation getDocumentOperation(String id) {
        DocumentOperation op = PluginUtilities.getDocumentOperation(id);
        if (op == null) {
            throw new RuntimeException("Can't find operation " + id);
        }
        return op;
    }

    /**
     * Copies the alignment into a new builder, adding the reference first when present. Mate pairs
     * are added once, together with their expected distances, and other reads are added on their
     * own.
     */
    private static DefaultAlignmentDocument rebuildReadsAlignment(DefaultAlignmentDocument alignment) throws DocumentOperationException {
        SequenceListOnDisk.Builder<?> reads = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        int consensusSequenceIndex = alignment.getContigReferenceSequenceIndex();
        if (consensusSequenceIndex >= 0) {
            reads.addAlignmentReferenceSequence(SequenceUtilities.createSequenceCopy(alignment.getSequence(consensusSequenceIndex)), ProgressListener.EMPTY);
        }
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (consensusSequenceIndex == i) {
                continue;//skip consensus
            }
            SequenceDocument rawSequence = SequenceUtilities.createSequenceCopy(alignment.getSequence(i));
            int linkedSequenceIndex = alignment.getMateIndex(i);
            if (linkedSequenceIndex >= 0) {
                // For example, with rows 3 and 7 as mates, row 3 adds the pair and row 7 is
                // skipped because its mate index is lower than its own.
                if (linkedSequenceIndex >= i) {// to avoid double adding pairs
                    reads.addSequenceWithMate(rawSequence, SequenceUtilities.createSequenceCopy(alignment.getSequence(linkedSequenceIndex)), alignment.getMateExpectedDistance(i), alignment.getMateExpectedDistance(linkedSequenceIndex), ProgressListener.EMPTY);
                }
            } else {
                reads.addSequence(rawSequence, ProgressListener.EMPTY);
            }
        }
        return reads.toAlignmentDocument(ProgressListener.EMPTY);
    }
}
