/*
 * Runs an antibody analysis over nucleotide documents in one of two ways: it passes the inputs
 * straight to the antibody annotator, or it runs a staged pipeline once per barcode-split data
 * set. Each data set goes through pair merging, trimming, database filtering, keeping the longest
 * reads, optional de novo assembly and consensus, and annotation. It then either clusters and
 * ranks full regions or maps reads back to the contigs. Results from every data set are collated
 * into one list, annotated again and given report tables. A shared SingleCellRun carries the
 * options, per-data-set state and ProcessingStats through every step.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.DatabaseIndex;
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
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.SearchDefaults;
import com.nordedex.utilities.SearchState;
import com.nordedex.utilities.PairedReadUtilities;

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
 * Document operation whose performOperation drives the whole analysis; the private helpers below
 * are the pipeline stages, and the nested classes hold run state, statistics and ranking state.
 */
public class NextgenBiologicsSingleCell extends DocumentOperation {

    public String getUniqueId() {
        return "SingleCellAntibodyAnalysis";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Single Cell Antibody Analysis...", "", StandardIcons.nucleotideList.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return NextgenBiologicsSingleCellOptions.getHelpText();
    }

    /**
     * Protein selections are accepted here so the annotator-only path can take them; the pipeline
     * path rejects anything that is not all nucleotide before doing any work.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
        };
    }

    public Options getGeneralOptions() {
        return new NextgenBiologicsSingleCellOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The selected documents are ignored, so the same general options object type is offered
        // whatever is selected.
        return getGeneralOptions();
    }

    public void performOperation(final AnnotatedPluginDocument[] realInputDocuments,
                                  ProgressListener progressListener,
                                  Options _options,
                                  SequenceSelection sequenceSelection,
                                  OperationCallback callback)
            throws DocumentOperationException {

        // The branch name is logged only outside test runs.
        if(!TestGeneious.isRunningTest()) {
            Logs.info("Running single cell in branch '" + Utils.getBranchName() + "'");
        }

        try {
            // The in-progress flag is cleared in the finally block, so it is reset whether the run
            // returns, throws a no-results error or is cancelled.
            com.nordedex.geneious.common.privateapi.OperationInProgress.setRunning(true);

            // The run takes its initial document name and intermediate-results folder from the
            // first selected document only, even when several are selected.
            SingleCellRun run = new SingleCellRun(realInputDocuments[0], callback, (NextgenBiologicsSingleCellOptions)_options);

            // In annotator-only mode none of the trimming, assembly or ranking stages run; every
            // input goes to the annotator once and the results are added directly.
            if(run.options.getAnnotationOperationType() == NextgenBiologicsAnnotationOperationType.AntibodyAnnotator) {
                annotateAndAddDocuments(realInputDocuments, progressListener, run, callback);
                return;
            }
            // Placed after the annotator-only branch so that amino acid input is still allowed
            // there, but not in the per-data-set pipeline.
            if(!DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE).matches(Arrays.asList(realInputDocuments))) {
                throw new IllegalStateException("Single cell / NGS is not yet supported on amino acid sequences");
            }


            // Four weighted subtasks follow, matching the four beginSubtask calls: database
            // indexing (1), per-data-set processing (94), final annotation (4) and the optional
            // second final annotation (1).
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1, 94, 4, 1);

            progress.beginSubtask("Indexing database");
            // The index can be null, and processDocument skips database filtering when it is.
            run.database = run.options.createDatabaseIndex(progress);

            progress.beginSubtask("");
            // Each resulting document is processed as its own data set; a barcode, when present,
            // is read back from the barcode field inside the loop.
            final List<AnnotatedPluginDocument> documents = NextgenBiologicsRemoveDuplicateUmis.splitByBarcode(Arrays.asList(realInputDocuments));
            CompositeProgressListener docProgress = new CompositeProgressListener(progress, documents.size());

            // builder receives every result from every data set; allSequencesBuilder is filled
            // only when clones are split by significance and feeds the optional paired-chain
            // document.
            final SequenceListOnDisk.Builder<?> builder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            final SequenceListOnDisk.Builder<?> allSequencesBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            // A LinkedHashSet keeps each distinct no-results message once, in the order the data
            // sets first reported it, for the combined error below.
            Set<String> uniqueMessages = new LinkedHashSet<>();

            boolean splitClones = run.options.isSplitBySignificance();
            boolean hasBarcodes = false;

            long startMs = Logs.start();
            run.documentCount = documents.size();
            // Both flags are set together from collateSequences, which reports true only when one
            // data set has at least one significant heavy and one significant light chain.
            boolean hasLightAllSequences = false;
            boolean hasHeavyAllSequences = false;
            // The run's per-data-set fields (name, sequence count, barcode, display name, prefix)
            // are overwritten on each pass, while run.stats keeps accumulating across all passes.
            for(int docIndex = 0; docIndex < documents.size(); docIndex++) {
                long docStartTime = currentMillis();

                AnnotatedPluginDocument _doc = documents.get(docIndex);
                docProgress.beginSubtask(documents.size() > 1 ? "Sample " + (docIndex + 1) + " of " + documents.size() : "");

                // Processing a data set gets 90 percent of its share of progress and collating its
                // results the other 10.
                CompositeProgressListener withinDocProgress = new CompositeProgressListener(docProgress, 90, 10);
                withinDocProgress.beginSubtask();

                run.documentName = _doc.getName();
                //noinspection deprecation
                run.sequenceCount = SequenceUtilities.getNumberOfSequences(_doc, SequenceDocument.Alphabet.NUCLEOTIDE);

                run.barcode = (String)_doc.getFieldValue(NextgenBiologicsRemoveDuplicateUmis.BARCODE_FIELD);
                run.displayName = _doc.getName();
                if(run.barcode != null) {
                    hasBarcodes = true;
                    String barcodeSuffix = " - " + run.barcode;
                    // For example, a document named "Plate1 - ACGT" with barcode "ACGT" is shown
                    // as "Plate1"; a name without that exact suffix is left unchanged.
                    if (run.displayName.endsWith(barcodeSuffix)) {
                        run.displayName = run.displayName.substring(0, run.displayName.length() - barcodeSuffix.length());
                    }
                }

                // The barcode is only added to the prefix when there is more than one data set, so
                // a single barcoded document gets names like "Plate1-Heavy-1".
                run.namePrefix = buildSequenceNamePrefix(documents.size() > 1, run);

                try {

                    long opStartTime = Logs.start();
                    long processStartMs = currentMillis();
                    // listTime covers the whole processDocument call, so logTimings can report it
                    // minus the per-stage times as overhead.
                    List<SequenceDocument> results = processDocument(run, _doc, withinDocProgress);
                    run.stats.listTime += elapsedMillis(processStartMs);
                    withinDocProgress.beginSubtask();

                    // Collation runs only when processDocument returned without a no-results
                    // exception, so a failed data set adds nothing to either builder.
                    if (collateSequences(results, builder, allSequencesBuilder, splitClones, docIndex, withinDocProgress)) {
                        hasHeavyAllSequences = hasLightAllSequences = true;
                    }

                    Logs.duration(opStartTime, 100, "Process data set " + docIndex + ": " + _doc.getName());
                } catch (NextgenBiologicsSingleCellNoResultsException e) {
                    if (documents.size() == 1) {
                        throw e;
                    } else {
                        uniqueMessages.add(e.getMessage());
                    }
                }
                // Called for failed data sets too, so inputCount counts every data set and the
                // chain deltas stay aligned per input.
                run.stats.finishInput();
                run.stats.totalTime += elapsedMillis(docStartTime);
            }
            // Detailed stage timings are logged only when total processing time exceeds 10,000 ms.
            if(run.stats.totalTime > 10000) {
                run.stats.logTimings();
            }
            Logs.duration(startMs, 100, "Process " + documents.size() + " data sets");

            // An empty combined list means no data set produced output; the collected messages
            // explain why.
            if (builder.getNumberOfSequences() == 0) {
                if (uniqueMessages.isEmpty()) {
                    // Empty results with no recorded message means every data set returned an
                    // empty list without throwing, which this path does not expect.
                    throw new IllegalStateException();
                }
                if (uniqueMessages.size() == 1) {
                    throw new DocumentOperationException("Failed to produce any results on every data set:\n" + StringUtilities.join("\n", uniqueMessages));
                } else {
                    throw new DocumentOperationException("Failed to produce any results on every data set. Multiple causes:\n" + StringUtilities.join("\n", uniqueMessages));
                }
            }

            progress.beginSubtask("Final Annotation");
            // The combined list document is what gets the final annotation, the naming scheme and
            // the report tables.
            AnnotatedPluginDocument combinedDocument = DocumentUtilities.createAnnotatedPluginDocument(builder.toSequenceListDocument(ProgressListener.EMPTY));

            AnnotatedPluginDocument allSequencesDocument = null;
            // The paired-chain document is built only in split mode and only when some single data
            // set had both a significant heavy and a significant light chain.
            if(allSequencesBuilder.getNumberOfSequences() > 0 && hasLightAllSequences && hasHeavyAllSequences) {
                allSequencesDocument = DocumentUtilities.createAnnotatedPluginDocument(allSequencesBuilder.toSequenceListDocument(ProgressListener.EMPTY));
            }

            // documentName was left holding the last data set's name by the loop; it is reset here
            // because the final document and report names are built from it.
            if(realInputDocuments.length > 1) {
                run.documentName = realInputDocuments.length + " documents";
            }
            else {
                run.documentName = realInputDocuments[0].getName();
            }

            String namingScheme = run.options.getNamingScheme();
            // The naming scheme is applied before final annotation, so the annotator sees the
            // renamed sequences and the identifier fields set during collation.
            if(namingScheme != null && !namingScheme.trim().isEmpty()) {
                ApplyReadsNamingScheme.apply(Collections.singletonList(combinedDocument), namingScheme);
                if(allSequencesDocument != null) {
                    ApplyReadsNamingScheme.apply(Collections.singletonList(allSequencesDocument), namingScheme);
                }
            }

            // This is the only annotation pass that uses the user's clustering, ambiguity-fixing,
            // partial-match and UTR settings; simple reporting is forced on.
            combinedDocument = annotateSequences(Collections.singletonList(combinedDocument), progress, run,
                    run.options.isClusterResults(), true,
                    run.options.isFixAmbiguous(),
                    run.options.isAllowPartialMatches(),
                    run.options.isExcludeUtr(),
                    false, NextgenBiologicsAnnotationStage.SingleCellFinalAnnotation).get(0);
            if(allSequencesDocument != null) {
                progress.beginSubtask("Final Annotation");
                // The paired-chain document is annotated with treatAsMate true, which clears the
                // chain-pairing settings before annotating.
                allSequencesDocument = annotateSequences(Collections.singletonList(allSequencesDocument), progress, run,
                        run.options.isClusterResults(), true,
                        run.options.isFixAmbiguous(),
                        run.options.isAllowPartialMatches(),
                        run.options.isExcludeUtr(),
                        true, NextgenBiologicsAnnotationStage.SingleCellFinalAnnotationOfPairs).get(0);
            }
            // Statistics, report tables and the analysis type are attached, and the document is
            // saved, before the callback receives it.
            finishAnnotatedDocument(combinedDocument, run, documents.size(), hasBarcodes, allSequencesDocument);
            callback.addDocument(combinedDocument, false, ProgressListener.EMPTY);

            Logs.duration(startMs, 100, "Fully Process " + documents.size() + " data sets");
        }
        finally {
            com.nordedex.geneious.common.privateapi.OperationInProgress.setRunning(false);
        }
    }

    /**
     * Names, describes and saves the final annotated document. When a paired-chain document
     * exists, this document's table list is rebuilt as: report tables, then the paired-chain
     * document's tables, with its overview replaced by this document's overview plus a chain
     * combinations table.
     */
    private AnnotatedPluginDocument finishAnnotatedDocument(AnnotatedPluginDocument _annotatedDocument, SingleCellRun run, int count, boolean hasBarcodes, AnnotatedPluginDocument allSequencesDocument)
            throws DocumentOperationException {

        AnnotatedPluginDocument annotatedDocument = _annotatedDocument;
        // For example, with clustering on and two inputs the name becomes "2 documents Annotated &
        // Clustered".
        annotatedDocument.setName(run.documentName + " Annotated" + (run.options.isClusterResults() ? " & Clustered" : ""));

        // The source is described as barcodes when any data set had a barcode, as files when there
        // were several data sets, and otherwise by input sequence count, e.g. "1,234 sequences".
        String sourceText = hasBarcodes ? String.format("%,d barcodes", count) :
                (count > 1 ? String.format("%,d files", count) : String.format("%,d sequences", run.stats.inputSequences));
        // The generic annotator gets no prefix; otherwise the prefix distinguishes NGS mode from
        // single clone mode.
        annotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD,
                (run.genericAnnotator ? "" : (run.options.isNgs() ? "NGS Antibody Annotator: " : "Single Clone Analysis: ")) +
                        run.stats.getResultsDescription() +
                        " identified from " + sourceText);

        annotatedDocument.setFieldValue(AnnotatorFields.SUMMARY_FIELD, run.stats.getSummaryText(hasBarcodes));

        // The cast assumes the final annotation produced an AntibodyAnnotatorDocument; a different
        // document type throws ClassCastException here.
        AntibodyAnnotatorDocument document = (AntibodyAnnotatorDocument)annotatedDocument.getDocument();
        List<SingleTableDocument> reportTables = new ArrayList<>();

        reportTables.add(run.stats.createProcessingStepsTable(document.getChainNamesPossiblyPresent()));

        // A per-barcode or per-file summary only makes sense with more than one data set.
        if (count > 1) {
            reportTables.add(run.stats.createFileSummaryTable(hasBarcodes, document.getChainNamesPossiblyPresent()));
        }
        document.addTables(reportTables, true);

        // This table rebuild runs after addTables, so setTables replaces the list that addTables
        // just extended.
        if(allSequencesDocument != null) {
            AntibodyAnnotatorDocument allSequencesAnnotatorDocument = (AntibodyAnnotatorDocument)allSequencesDocument.getDocument();
            AntibodyAnnotatorDocument annotatedSequencesDocument = (AntibodyAnnotatorDocument)_annotatedDocument.getDocument();

            BiologicsGeneralTableDocument allSequencesOverviewTable = (BiologicsGeneralTableDocument)allSequencesAnnotatorDocument.getTableByCategory("Overview#All Sequences");
            BiologicsGeneralTableDocument overviewTable = (BiologicsGeneralTableDocument)annotatedSequencesDocument.getTableByCategory("Overview#All Sequences");

            List<SingleTableDocument> allReportTables = new ArrayList<>(reportTables);
            for(SingleTableDocument table : allSequencesAnnotatorDocument.getTables()) {
                // Compared by identity, so only the exact overview table instance from the
                // paired-chain document is swapped out.
                if(table == allSequencesOverviewTable) {
                    allReportTables.add(overviewTable);
                    allReportTables.add(createChainCombinationsTable(allSequencesOverviewTable, "Chain Combinations", "Overview#Chain Combinations"));
                }
                else {
                    allReportTables.add(table);
                }
            }

            document.setTables(allReportTables);
        }

        document.setAnalysisType(run.getAnalysisType());

        // Saving happens after every field and table change, so the callback receives the finished
        // state.
        annotatedDocument.saveDocument();
        Logs.fine("saved " + annotatedDocument.getName());
        return annotatedDocument;
    }

    /**
     * Builds a chain combinations table holding the same columns and rows as the given overview
     * table, under new metadata with the chain combinations content type and the given name and
     * category.
     */
    private GeneralTableDocument createChainCombinationsTable(BiologicsGeneralTableDocument _allSequencesTable, String combinationsTableName, String category) {
        BiologicsTableMetaData metaData = _allSequencesTable.getBiologicsTableMetaData();
        BiologicsTableMetaData metaData2 = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.ChainCombinations, metaData.getAnalysisType(), combinationsTableName, category, metaData.getChainNamesPossiblyPresent());

        List<List<Object>> rows = new ArrayList<>();
        // Each row is copied into a new list so the new table does not share row lists with the
        // source; the cell objects themselves are shared.
        for(Iterable<Object> row : _allSequencesTable.getRows()) {
            List<Object> rowList = new ArrayList<>();
            for(Object cell : row) {
                rowList.add(cell);
            }
            rows.add(rowList);
        }

        BiologicsGeneralTableDocument chainCombinationsTable = copyTableWithData(_allSequencesTable, rows, metaData2);
        chainCombinationsTable.setDisplaySettings(_allSequencesTable.getDisplaySettings());
        return chainCombinationsTable;
    }

    /**
     * Creates a table with the given metadata and rows, taking columns, descriptions, flags, sort
     * column and report flag from the source table.
     */
    @Nonnull
    private static BiologicsGeneralTableDocument copyTableWithData(GeneralTableDocument _allSequencesTable, List<List<Object>> rows,
            BiologicsTableMetaData metaData2) {
        return new BiologicsGeneralTableDocument(metaData2,
                _allSequencesTable.getColumns(),
                _allSequencesTable.getColumnDescriptions(), _allSequencesTable.getColumnFlags(),
                _allSequencesTable.getSortColumnIndex(),
                rows, _allSequencesTable.isReportTable());
    }

    /**
     * Builds the prefix for ranked sequence names. For example, display name "Plate1" with barcode
     * "ACGT" and several data sets gives "Plate1-ACGT-"; with a single data set it gives
     * "Plate1-".
     */
    private String buildSequenceNamePrefix(boolean hasMultipleDocuments, SingleCellRun run) {
        boolean hasBarcodes = (run.barcode != null && hasMultipleDocuments);
        String namePrefix = run.displayName + "-";
        if(hasBarcodes) {
            namePrefix += run.barcode + "-";
        }
        return namePrefix;
    }


    /**
     * Pairs a sequence with a count.
     */
    public static class IndexedSequence {
        SequenceDocument sequence;
        int count;

        public IndexedSequence(SequenceDocument sequence, int count) {
            this.sequence = sequence;
            this.count = count;
        }
    }

    /**
     * Adds one data set's results to the combined builders. Without splitting, results are added
     * in order; with splitting, significant results come first and then the rest, and every result
     * also goes to allSequencesBuilder. Returns true only when a significant heavy and a
     * significant light chain were both seen.
     */
    private boolean collateSequences(List<SequenceDocument> results, SequenceListOnDisk.Builder<?> builder, SequenceListOnDisk.Builder<?> allSequencesBuilder, boolean splitClones, int index, ProgressListener progress) throws DocumentOperationException {

        boolean hasLight = false;
        boolean hasHeavy = false;

        progress.setMessage("Collating Sequences");
        // Without splitting, allSequencesBuilder gets nothing, which keeps the paired-chain
        // document from being built.
        if(!splitClones) {
            for(int i = 0; i < results.size(); i++) {
                progress.setProgressOrThrow(i, results.size());
                builder.addSequence(results.get(i), ProgressListener.EMPTY);
            }
        }
        else {
            CompositeProgressListener _progress = new CompositeProgressListener(progress, 2);

            // The data-set index becomes the identifier shared by the significant chains of one
            // data set, e.g. "0" for the first data set.
            String heavyOrLightIdentifier = String.valueOf(index);

            // Two passes over the same list keep significant sequences ahead of non-significant
            // ones in both builders while keeping the original order inside each group.
            for(int pass = 1; pass <= 2; pass++) {
                boolean significance = pass == 1;
                _progress.beginSubtask("Collating Sequences Step " + pass);
                for(int i = 0; i < results.size(); i++) {
                    _progress.setProgressOrThrow(i, results.size());
                    SequenceDocument seq = results.get(i);
                    // A missing significance field counts as not significant, so in NGS mode,
                    // where ChainRanker never sets the field, everything lands in the second pass.
                    boolean isSignificant = Boolean.TRUE.equals(seq.getFieldValue(significantField.getCode()));
                    if(isSignificant == significance) {
                        builder.addSequence(seq, ProgressListener.EMPTY);
                        // Only significant sequences get the identifier and count toward the
                        // heavy/light result; a missing chain flag, as for multi-chain or generic
                        // results, counts as neither.
                        if(isSignificant) {
                            ((DefaultSequenceDocument)seq).setFieldValue(NamingSchemeClassification.Identifier.getDocumentFieldName(), heavyOrLightIdentifier);
                            Boolean isHeavyChain = (Boolean)seq.getFieldValue(NextgenBiologicsSingleCell.chainFieldName);
                            if(Boolean.TRUE.equals(isHeavyChain)) {
                                hasHeavy = true;
                            }
                            else if(Boolean.FALSE.equals(isHeavyChain)) {
                                hasLight = true;
                            }
                        }
                        allSequencesBuilder.addSequence(seq, ProgressListener.EMPTY);
                    }
                }
            }
        }
        progress.setMessageOrThrow("Done");
        // Requires both chain types in this data set; two data sets each with only one chain type
        // do not qualify.
        return hasLight && hasHeavy;
    }

    /**
     * Runs one data set through every stage in order and returns its ranked result sequences. Each
     * stage replaces docs with its output, adds its count and time to the shared stats, and can
     * throw NextgenBiologicsSingleCellNoResultsException when nothing survives.
     */
    private List<SequenceDocument> processDocument(SingleCellRun run, AnnotatedPluginDocument _doc, ProgressListener progress) throws DocumentOperationException {

        NextgenBiologicsSingleCellOptions options = run.options;

        // Ten weighted subtasks, one per beginSubtask below: merging, primer trimming, length
        // trimming, database filtering, reducing, assembly (50), consensus, preparing, annotating
        // and mapping.
        CompositeProgressListener operationProgress = new CompositeProgressListener(progress, 30, 30, 2, 2, 1,
                50, /* assembly */
                5, 1,
                10,
                10
        );

        List<AnnotatedPluginDocument> docs = Collections.singletonList(_doc);

        ProcessingStats stats = run.stats;
        // Input pairs are counted by subtracting half of the mated reads; see
        // countNonMateSequences.
        stats.inputSequences += countNucleotideSequences(docs);
        stats.inputPairs += countNonMateSequences(docs);

        operationProgress.beginSubtask("Merging Pairs");
        long startTime = currentMillis();
        // Stages numbered above the chosen starting step are skipped; merging is step 1 and only
        // runs when the input actually has paired reads.
        if (options.getStartingStep() <= 1 && PairedReadUtilities.hasPairedReads(docs.get(0)) ) {
            docs = assemblePairedReads(docs.get(0), options.isKeepUnmergedReads(), operationProgress);
            nameAndAddResults("Merged", docs, run);
        }
        run.stats.mergeTime += elapsedMillis(startTime);

        stats.afterMerging += countNucleotideSequences(docs);

        operationProgress.beginSubtask("Primer Trimming");
        // Primer trimming needs the option enabled and a non-empty primer selection, besides the
        // starting step being 2 or lower.
        if (options.getStartingStep() <= 2 && options.isPrimerTrimming() && !options.getPrimerTrimSelection().isEmpty()) {
            docs = removePrimerSequences(docs, options.getPrimerTrimDocuments(), operationProgress, stats);

            nameAndAddResults("Primer Trimmed", docs, run);
        }

        stats.afterPrimerTrimming += countNucleotideSequences(docs);


        operationProgress.beginSubtask("Length Trimming");
        startTime = currentMillis();
        // When this step is skipped, the intermediate result is still renamed and optionally saved
        // under the length-trimmed name.
        if (options.getStartingStep() <= 3) {
            docs = removeShortSequences(docs, operationProgress, options.getMinimumLength(), stats);
        }
        run.stats.lengthTrimTime += elapsedMillis(startTime);
        nameAndAddResults("Length Trimmed", docs, run);

        stats.afterLengthTrimming += countNucleotideSequences(docs);

        operationProgress.beginSubtask("Database Filtering");
        startTime = currentMillis();
        // Filtering runs only if an index was built for this run.
        if (options.getStartingStep() <= 4 && run.database != null) {
            docs = filterByDatabase(docs, operationProgress, run.database, stats);
        }
        run.stats.databaseFilterTime += elapsedMillis(startTime);
        nameAndAddResults("Database Filtered", docs, run);

        stats.afterDatabaseFiltering += countNucleotideSequences(docs);

        int maxNumberToKeep = options.getMaximumSequencesToKeep();
        startTime = currentMillis();
        operationProgress.beginSubtask("Reducing Data Size");
        // This reduction runs regardless of the starting step; keepLongestSequences returns the
        // input unchanged when there is no limit or too few sequences.
        docs = keepLongestSequences(docs, operationProgress, maxNumberToKeep);

        stats.afterKeepingLongest += countNucleotideSequences(docs);
        run.stats.onlyLongestTime += elapsedMillis(startTime);


        nameAndAddResults("Reduced To Longest Reads", docs, run);
        operationProgress.beginSubtask("Assembly");
        startTime = currentMillis();
        boolean runAssembly = options.isRunAssembly();
        // Assembly is step 5; later stages always run.
        if(options.getStartingStep() <= 5 && runAssembly) {
            docs = assembleDenovo(docs, operationProgress, run);
        }
        run.stats.assemblyTime += elapsedMillis(startTime);


        operationProgress.beginSubtask("Consensus Building");
        // contigs keeps the assembly output (alignments) so that reads can later be mapped back to
        // the chosen consensus sequences.
        List<AnnotatedPluginDocument> contigs = docs;
        // When assembly did not run, this only fires if the reduced document list itself is empty.
        if(contigs.isEmpty()) {
            throw new NextgenBiologicsSingleCellNoResultsException("No contigs found during de novo assembly. Maybe you have insufficient data, or it is all too short or too low quality", stats.getCountsSummary());
        }
        startTime = currentMillis();
        // Without assembly the sequences go straight to annotation; with it, each contig is
        // reduced to one gap-ignoring consensus sequence.
        if(runAssembly) {
            docs = buildConsensusContigs(docs, operationProgress, run);
        }
        stats.afterAssembly += countNucleotideSequences(docs);

        run.stats.consensusTime += elapsedMillis(startTime);

        startTime = currentMillis();
        operationProgress.beginSubtask("Preparing Sequences");
        // Removing earlier annotations and tracks means the initial annotation starts from plain
        // sequences.
        docs = stripAnnotations(docs, operationProgress);
        run.stats.removeAnnotationsTime += elapsedMillis(startTime);


        operationProgress.beginSubtask("Annotating");
        startTime = currentMillis();
        // The initial annotation uses no clustering, no simple reporting, no ambiguity fixing, no
        // partial matches and no UTR exclusion; the user's settings are applied only in the final
        // annotation.
        docs = annotateSequences(docs, operationProgress, run, false, false,
                false, false, false, false, NextgenBiologicsAnnotationStage.SingleCellInitialAnnotation);
        run.stats.annotateTime += elapsedMillis(startTime);


        operationProgress.beginSubtask("Mapping");
        startTime = currentMillis();
        // With assembly, consensus sequences are mapped back against their contigs; without it,
        // sequences are clustered by identity and ranked.
        List<SequenceDocument> mappedAssembledSequences = runAssembly ?
                mapAssembledContigs(docs, operationProgress, run, contigs) : rankSequences(docs, operationProgress, run);
        run.stats.collapseTime += elapsedMillis(startTime);
        // The returned list holds only the clusters that passed ChainRanker's threshold.
        stats.afterRemovingDuplicates += mappedAssembledSequences.size();
        return mappedAssembledSequences;
    }


    private static long currentMillis() {
        return SystemUtilities.milliTime();
    }

    private static long elapsedMillis(long startTime) {
        return currentMillis() - startTime;
    }

    /**
     * Keeps only sequences that have a region similar to something in the database index. List
     * documents are rebuilt with the survivors and keep their name; single-sequence documents are
     * kept or dropped whole.
     */
    private List<AnnotatedPluginDocument> filterByDatabase(List<AnnotatedPluginDocument> docs, ProgressListener operationProgress, DatabaseIndex database, ProcessingStats stats) throws DocumentOperationException {
        List<AnnotatedPluginDocument> filteredDocs = new ArrayList<>();
        CompositeProgressListener progress = new CompositeProgressListener(operationProgress, docs.size());
        for(AnnotatedPluginDocument doc : docs) {
            progress.beginSubtask();
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    // Each call creates its own search state from the index before searching.
                    SearchState settings = database.createSearchState();
                    if (database.hasSimilarRegion(sequence.getCharSequence(), sequence.isCircular(), settings)) {
                        return sequence;
                    }
                    return null;
                }
            };
            long startMs = currentMillis();
            PluginDocument _document = doc.getDocument();
            // A list that filters down to nothing throws immediately, but a dropped
            // single-sequence document only makes the returned list shorter.
            if(_document instanceof SequenceListDocument) {
                DefaultSequenceListDocument postFilter = DefaultSequenceListDocument.createNewDocumentByTransformingSequences((SequenceListDocument)_document, SequenceDocument.Alphabet.NUCLEOTIDE, transformer, progress, true);
                long elapsedMs = elapsedMillis(startMs);
                //noinspection deprecation
                long beforeCount = SequenceUtilities.getNumberOfSequences(doc, SequenceDocument.Alphabet.NUCLEOTIDE);
                int afterCount = postFilter.getNucleotideSequences().size();
                Logs.info("Filtered from %,d to %,d (%1.1f%%) in %,d ms on %s", beforeCount, afterCount, 100.0*afterCount/beforeCount, elapsedMs, doc.getName());
                // Zero survivors in any one list document stops this data set with the counts
                // reached so far.
                if (afterCount == 0) {
                    throw new NextgenBiologicsSingleCellNoResultsException("No sequences have a region similar to a database region", stats.getCountsSummary());
                }

                // The filtered list gets a new wrapper carrying the original name, so later stages
                // and saved intermediates keep the same naming.
                AnnotatedPluginDocument all = DocumentUtilities.createAnnotatedPluginDocument(postFilter);
                all.setName(doc.getName());
                filteredDocs.add(all);
            }
            else {
                // For a single sequence the transformer is called directly: a null result drops
                // the document.
                if(transformer.transformSequence((SequenceDocument)_document) != null) {
                    filteredDocs.add(doc);
                }
            }

        }
        return filteredDocs;
    }

    /**
     * Returns documents whose sequences carry no annotations or tracks; sequences already bare
     * pass through as the same object, and others are rebuilt from just their name and residues.
     */
    private List<AnnotatedPluginDocument> stripAnnotations(List<AnnotatedPluginDocument> contigDocuments, ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> newContigDocuments = SequenceUtilities.createNewDocumentsByTransformingSequences(contigDocuments,
                new SequenceDocument.Transformer() {
                    @Override
                    public SequenceDocument transformSequence(SequenceDocument sequence) {
                        // Skipping the copy for bare sequences avoids rebuilding ones that need no
                        // change.
                        if(sequence.getSequenceAnnotations().isEmpty() && SequenceTrack.getTracks(sequence).isEmpty()) {
                            return sequence;
                        }
                        return new DefaultNucleotideSequence(sequence.getName(), sequence.getCharSequence());
                    }
                }, progress, "");
        contigDocuments = newContigDocuments;
        return contigDocuments;
    }

    private static long countNucleotideSequences(List<AnnotatedPluginDocument> docs) {
        return SequenceUtilities.getNumberOfSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * Counts a mated pair once: for example, 1,000 sequences of which 1,000 have mates gives 1,000
     * minus 500, i.e. 500. A document without an Integer mate count adds nothing to subtract.
     */
    private static long countNonMateSequences(List<AnnotatedPluginDocument> docs) {
        long count = countNucleotideSequences(docs);
        for(AnnotatedPluginDocument doc : docs) {
            Object numWithMates = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if(numWithMates instanceof Integer) {
                count -= (((Integer)numWithMates).intValue()/2);
            }
        }
        return count;
    }

    /**
     * Sums the sequence-count field over the documents and counts 1 for any document without an
     * Integer value; for example, lists of 40 and 60 plus one single sequence print 101.
     */
    private static void logStageCounts(String stageName, List<AnnotatedPluginDocument> docs) {
        int count = docs.stream()
                .map(d -> d.getFieldValue(DocumentField.SEQUENCE_COUNT))
                .mapToInt(val -> val instanceof Integer ? ((Integer)val).intValue() : 1)
                .sum();
        GeneralUtilities.println(String.format("After stage %s: %d sequences", stageName, count));
    }

    /**
     * Caps the data set at maxNumberToKeep sequences by keeping the longest. Ties in length are
     * broken by case-insensitive name, so the choice does not depend on input order. The result is
     * one new list document named after the first input document.
     */
    private List<AnnotatedPluginDocument> keepLongestSequences(List<AnnotatedPluginDocument> docs, ProgressListener progress, final int maxNumberToKeep) throws DocumentOperationException {
        // Integer.MAX_VALUE means no limit, and the input is returned untouched without loading
        // any sequences.
        if (maxNumberToKeep == Integer.MAX_VALUE) return docs;

        List<SequenceDocument> allSequenceDocuments =  SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        // With fewer sequences than the limit the input is returned unchanged; exactly as many as
        // the limit still goes on to build a single merged list.
        if (allSequenceDocuments.size() < maxNumberToKeep) return docs;

        List<SequenceDocument> sortedSequences = new ArrayList<>(allSequenceDocuments);
        // Longer sequences sort first: lengths 500, 480 and 480 order as 500 and then the two 480s
        // alphabetically by name.
        sortedSequences.sort((o1, o2) -> {
            int result = o2.getSequenceLength() - o1.getSequenceLength();
            if(result == 0) {
                result = o1.getName().compareToIgnoreCase(o2.getName());
            }
            return result;
        });

        DefaultSequenceListDocument forBothSequenceTypes = DefaultSequenceListDocument.forBothSequenceTypes(sortedSequences.subList(0, maxNumberToKeep), ProgressListener.EMPTY);
        AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(forBothSequenceTypes);
        newDocument.setName(docs.get(0).getName());

        return Collections.singletonList(newDocument);
    }

    /**
     * Wraps one editable copy of the sequence in a one-row alignment, so single-sequence data sets
     * have the same shape as assembler output for buildConsensusContigs, which casts to
     * DefaultAlignmentDocument.
     */
    private static AnnotatedPluginDocument wrapInAlignment(SequenceDocument singleSequence) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(singleSequence.getName(), new SequenceDocument[]{SequenceUtilities.createSequenceCopyEditable(singleSequence)}));
    }
    /**
     * Runs de novo assembly and returns the contig alignments, renamed and optionally saved as
     * intermediate results. A data set with exactly one nucleotide sequence skips the assembler
     * and becomes a single one-sequence alignment.
     */
    private static List<AnnotatedPluginDocument> assembleDenovo(List<AnnotatedPluginDocument> docs, ProgressListener progress, SingleCellRun run) throws DocumentOperationException {
        if (SequenceUtilities.getNumberOfSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE) == 1) {
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            if(sequences.size() !=1 ) {
                throw new IllegalStateException();
            }
            return Collections.singletonList(wrapInAlignment(sequences.get(0)));
        }

        DocumentOperation operation = getOperationOrThrow("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
        // The assembler is set to output contigs only, with no report and no unused reads; the
        // sensitivity comes from the run's options.
        Options options = operation.getOptions(docs);
        options.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        options.setStringValueOrCrash("results.generateContigs", "true");
        options.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "false");
        options.setStringValueOrCrash("results.saveReport", "false");
        options.setStringValueOrCrash("results.saveUnusedReads", "false");
        options.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", run.options.getAssemblySensitivity());

        // Cancellation is checked after the assembler returns, so a cancelled run never passes
        // partial contigs on.
        List<AnnotatedPluginDocument> contigs = operation.performOperation(docs, progress, options);
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        nameAndAddResults("Contigs", contigs, run);

        return contigs;
    }



    /**
     * Turns each contig alignment into one consensus sequence that ignores gaps, and collects them
     * into one list document. The consensus name records the contig's sequence count, which
     * parseContigSequenceCount reads back later.
     */
    private static List<AnnotatedPluginDocument> buildConsensusContigs(List<AnnotatedPluginDocument> contigDocuments, ProgressListener progress, SingleCellRun run) throws DocumentOperationException {

        ConsensusOptions optionValues = new ConsensusOptions(new AnnotatedPluginDocument[0]);
        optionValues.setIgnoreGapsInConsensus(true);

        SequenceListOnDisk.Builder<?> builder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        // One subtask per contig plus one for building the final list.
        CompositeProgressListener _progress = new CompositeProgressListener(progress, contigDocuments.size() + 1);
        for(int i = 0; i < contigDocuments.size(); i++) {
            _progress.beginSubtask();
            // Every input must be a DefaultAlignmentDocument, as produced by the assembler or by
            // wrapInAlignment.
            DefaultAlignmentDocument alignment = (DefaultAlignmentDocument)contigDocuments.get(i).getDocument();
            DefaultSequenceDocument consensus = com.nordedex.geneious.common.consensusSequence.ConsensusGenerator.generateConsensus(alignment, optionValues, _progress);
            // For example, the third contig made from 12 sequences is named "Contig 3 (12
            // sequences)".
            consensus.setName("Contig " + (i+1) + " (" + alignment.getNumberOfSequences() + " sequences)");
            builder.addSequence(consensus, ProgressListener.EMPTY);
        }
        _progress.beginSubtask();
        contigDocuments = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(builder.toSequenceListDocument(_progress)));
        nameAndAddResults("Consensus Sequences", contigDocuments, run);

        return contigDocuments;
    }

    /**
     * Reads the count out of names such as "Contig 3 (12 sequences)", giving 12. It throws
     * IllegalStateException when there is no "(" or when " sequences)" is missing or comes before
     * it.
     */
    private static int parseContigSequenceCount(String contigName) {
        int startIndex = contigName.indexOf("(");
        if (startIndex < 0) throw new IllegalStateException();
        int endIndex = contigName.indexOf(" sequences)");
        if (endIndex < startIndex) throw new IllegalStateException();
        return Integer.parseInt(contigName.substring(startIndex + 1, endIndex));
    }

    /**
     * Replaces the count in the same name format: "Contig 3 (12 sequences)" with 20 becomes
     * "Contig 3 (20 sequences)". The same checks as parseContigSequenceCount apply.
     */
    private static String withSequenceCount(String contigName, int newSequenceCount) {
        int startIndex = contigName.indexOf("(");
        if (startIndex < 0) throw new IllegalStateException();
        int endIndex = contigName.indexOf(" sequences)");
        if (endIndex < startIndex) throw new IllegalStateException();
        return contigName.substring(0, startIndex + 1) + newSequenceCount + contigName.substring(endIndex);
    }

    /**
     * Two parallel lists: the sequence at index i came from the contig document at index i.
     */
    private static class DocumentPairs {
        List<SequenceDocument> sequences = new ArrayList<>();
        List<AnnotatedPluginDocument> documents = new ArrayList<>();

        public void addPair(SequenceDocument sequence, AnnotatedPluginDocument document) {
            sequences.add(sequence);
            documents.add(document);
        }
    }

    /**
     * Copies option values by name from source to destination, skipping excluded options. It
     * recurses only into visible child option groups, and expects the destination to have a child
     * group under each such key.
     */
    private static void copyNonExcludedOptions(Options sourceOptions, Options destinationOptions, Set<Options.Option> excludedOptions) {
        for(Options.Option option : sourceOptions.getOptions()) {
            if(excludedOptions.contains(option)) {
                continue;
            }
            destinationOptions.setStringValue(option.getName(), sourceOptions.getValueAsString(option.getName()));
        }
        for(Map.Entry<String, Options> entry : sourceOptions.getChildOptions().entrySet()) {
            if(entry.getValue().isVisible()) {
                copyNonExcludedOptions(entry.getValue(), destinationOptions.getChildOptions().get(entry.getKey()), excludedOptions);
            }
        }
    }

    /**
     * Annotator-only path: the selected documents go through one annotation pass with the user's
     * settings, and every result is handed to the callback as it is.
     */
    private static void annotateAndAddDocuments(AnnotatedPluginDocument[] realInputDocuments, ProgressListener progressListener, SingleCellRun run, OperationCallback callback)
            throws DocumentOperationException {

        List<AnnotatedPluginDocument> annotatedDocuments = annotateSequences(Arrays.asList(realInputDocuments), progressListener, run,
                run.options.isClusterResults(), run.simpleAnnotation,
                run.options.isFixAmbiguous(),
                run.options.isAllowPartialMatches(),
                run.options.isExcludeUtr(),
                false, NextgenBiologicsAnnotationStage.Normal);
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            callback.addDocument(document, false, ProgressListener.EMPTY);
        }
    }

    /**
     * Runs the annotator on the given documents with options built from the run plus the per-call
     * flags, and returns its output documents. Outside annotator-only mode the results are also
     * renamed and optionally saved as intermediate results.
     */
    private static List<AnnotatedPluginDocument> annotateSequences(List<AnnotatedPluginDocument> contigSequences,
                                                                   ProgressListener progress,
                                                                   SingleCellRun run,
                                                                   boolean cluster,
                                                                   boolean simpleReporting,
                                                                   boolean fixAmbiguous,
                                                                   boolean partialMatches,
                                                                   boolean excludeUtr,
                                                                   boolean treatAsMate,
                                                                   NextgenBiologicsAnnotationStage annotationStage)
            throws DocumentOperationException {
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();

        boolean isAntibodyAnnotator = run.options.getAnnotationOperationType() == NextgenBiologicsAnnotationOperationType.AntibodyAnnotator;
        NextgenBiologicsAnnotatorOptions options = createAnnotatorOptions(run, simpleReporting);

        // Outside annotator-only mode the annotator is told it is running from this pipeline.
        if(!isAntibodyAnnotator) {
            options.setRunFromSingleCell(true);
        }

        options.setAnnotationSettings(run.options.getAnnotationSettings());
        // Clustering and outputting every sequence are opposites: clustered output does not also
        // list all sequences.
        options.setClusterOutput(cluster, cluster);
        options.setOutputAllSequences(!cluster);

        options.setInternalUse(true);

        options.setAllowPartialMatches(partialMatches);
        options.setFixAmbiguities(fixAmbiguous);
        options.setExcludeUtr(excludeUtr);

        // The stage tells the annotator which pass of the pipeline this is, along with the overall
        // operation type.
        options.setAnnotationStage(run.options.getAnnotationOperationType(), annotationStage);

        FullRegionFinder region = run.options.getFullRegionFinder();
        options.setFullRegionRange(region.getMinimum(), region.getMaximum());

        // Used for the paired-chain document, where chain pairing is cleared and its options reset
        // before annotating.
        if(treatAsMate) {
            options.setChainPairing((Boolean)null);
            options.resetChainPairingOptions();
        }

        List<AnnotatedPluginDocument> docs = annotator.performOperation(contigSequences, progress, options);
        if(!isAntibodyAnnotator) {
            nameAndAddResults("Annotated Sequences", docs, run);
        }
        return docs;
    }

    /**
     * Starts from a non-default annotator options object, copies every copyable value from the
     * run's annotator options, then sets simple reporting and the run's primer sequences. It reads
     * run.options, so that field must be set before calling.
     */
    @Nonnull
    private static NextgenBiologicsAnnotatorOptions createAnnotatorOptions(SingleCellRun run,
            boolean simpleReporting) {
        NextgenBiologicsAnnotatorOptions options = new NextgenBiologicsAnnotatorOptions(false);
        NextgenBiologicsAnnotatorOptions sourceOptions = run.options.getAnnotatorOptions();
        // The source options name the options that must not be copied; everything else, including
        // visible child groups, is copied by name.
        copyNonExcludedOptions(sourceOptions, options, new HashSet<>(sourceOptions.getOptionsNotToCopy()));
        options.setSimpleReporting(simpleReporting, -1);
        options.setPrimerSequences(run.options.getPrimerSequences());
        return options;
    }

    /**
     * Chain category of a ranked result; the last two are used when a sequence holds several
     * chains or is not treated as an antibody chain.
     */
    private enum SingleCellChain {
        Heavy,
        Light,
        MultipleChainsInSingleSequence,
        GenericNonAntibodySequence
    }

    /**
     * Ranking path used without assembly. Sequences with a full region are reduced to that region
     * and clustered by identity. Each cluster's representative becomes a new unnamed sequence,
     * which ChainRanker names and annotates or rejects by size.
     */
    private static List<SequenceDocument> rankSequences(List<AnnotatedPluginDocument> _docs, ProgressListener progress, SingleCellRun run) throws DocumentOperationException {

        List<SequenceDocument> docs = SequenceUtilities.getSequences(_docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        List<String> passingSequenceStrings = new ArrayList<>();
        Map<String, SingleCellChain> stringsToTypes = new HashMap<>();
        CompositeProgressListener operationProgress = new CompositeProgressListener(progress, 3);
        operationProgress.beginSubtask();
        for(int j = 0; j < docs.size(); j++) {
            // Progress is updated only every 100 sequences.
            if(j % 100 == 0) {
                operationProgress.setProgressOrThrow(j, docs.size());
            }

            SequenceDocument seq = docs.get(j);
            ClassifiedSequence classifiedSequence = classifyChain(seq, run);
            if (classifiedSequence != null) {
                String str = classifiedSequence.sequence.getSequenceString();
                passingSequenceStrings.add(str);
                // Identical region strings map to one entry, and the last classification wins; the
                // map is later read with each cluster representative.
                stringsToTypes.put(str, classifiedSequence.chain);
                run.stats.fullyAnnotated++;
            }
        }

        // throwNoResults always throws, so clustering never sees an empty list.
        if(passingSequenceStrings.isEmpty()) {
            throwNoResults(run);
        }

        operationProgress.beginSubtask();
        // The run's cluster threshold decides how similar sequences must be to share a cluster.
        SequenceClusterer.Result clusterResult = clusterSequences(passingSequenceStrings, run.threshold, operationProgress);
        List<SequenceDocument> passingHcSequences = new ArrayList<>();
        List<SequenceClusterer.Cluster> clusters = clusterResult.clusters;
        ChainRanker ranker = new ChainRanker(run);
        operationProgress.beginSubtask();
        for(int i = 0; i < clusters.size(); i++) {
            operationProgress.setProgressOrThrow(i, clusters.size());
            SequenceClusterer.Cluster cluster = clusters.get(i);
            int count = cluster.getSize();
            // The representative string is one of the passing strings, so its chain type comes
            // from the map.
            SingleCellChain type = stringsToTypes.get(cluster.getRepresentative());
            DefaultNucleotideSequence docCopy = new DefaultNucleotideSequence("", cluster.getRepresentative());
            if(ranker.rankSequence(docCopy, count, type)) {
                passingHcSequences.add(docCopy);
            }
        }

        return passingHcSequences;
    }

    /**
     * Per-run ranking state, kept separately for heavy, light and any other chain type. The first
     * size seen for a type becomes its dominant size, which means callers must pass clusters
     * largest first for the percentages to be relative to the biggest clone.
     */
    private static class ChainRanker {
        /**
         * A value of -1 means no cluster of that type has been seen yet.
         */
        int heavyChainClusterSize = -1;
        int lightChainClusterSize = -1;
        int otherChainClusterSize = -1;
        int heavyChainRank;
        int lightChainRank;
        int otherChainRank;
        SingleCellRun owner;

        public ChainRanker(SingleCellRun owner) {
            this.owner = owner;
        }

        // The first cluster seen for each chain type is the dominant one; later clusters are measured against it
        public boolean rankSequence(DefaultSequenceDocument docCopy, int clusterSize, SingleCellChain chainType) {
            int dominantClusterSize;
            int rank;
            if(chainType == SingleCellChain.Heavy) {
                if(heavyChainClusterSize < 0) {
                    heavyChainClusterSize = clusterSize;
                }
                dominantClusterSize = heavyChainClusterSize;
                // The rank counter is advanced before the threshold check, so a rejected cluster
                // still uses up its rank number.
                rank = ++heavyChainRank;
            }
            else if(chainType == SingleCellChain.Light) {
                if(lightChainClusterSize < 0) {
                    lightChainClusterSize = clusterSize;
                }
                dominantClusterSize = lightChainClusterSize;
                rank = ++lightChainRank;
            }
            else {
                if(otherChainClusterSize < 0) {
                    otherChainClusterSize = clusterSize;
                }
                dominantClusterSize = otherChainClusterSize;
                rank = ++otherChainRank;
            }

            // Clusters too small relative to the dominant one are dropped before any field is set.
            if(owner.isBelowThreshold(clusterSize, dominantClusterSize)) {
                return false;
            }

            // For example, the second heavy cluster with prefix "Plate1-" is named
            // "Plate1-Heavy-2", and its rank field value is "Heavy-2".
            docCopy.setName(owner.getChainPrefixedName(rank, chainType));
            docCopy.setFieldValue(owner.getRankField(), owner.getChainLabel(rank, chainType));
            docCopy.setFieldValue(sequenceCountField, clusterSize);

            // Cell percent uses the data set's input sequence count: 30 sequences in a cluster
            // from 200 inputs gives 15.0.
            double percentOfCell = ((double) clusterSize / owner.sequenceCount) * 100.0;
            docCopy.setFieldValue(owner.getCellPercentField(), percentOfCell);

            if(owner.barcode != null) {
                docCopy.setFieldValue(NextgenBiologicsRemoveDuplicateUmis.BARCODE_FIELD, owner.barcode);
            }
            docCopy.setFieldValue(NextgenBiologicsSingleCell.documentName, owner.displayName);

            if(owner.simpleAnnotation && !owner.genericAnnotator) {
                docCopy.setFieldValue(AnnotatorFields.SIMPLE_ANNOTATION_FIELD, "");
            }
            // Dominant percent: a cluster of 12 against a dominant cluster of 40 gives 30.0, and
            // the dominant cluster itself gives 100.0.
            docCopy.setFieldValue(owner.getDominantField(), ((double) clusterSize) / dominantClusterSize * 100.0);

            // Significance is always counted in stats, but only stored on the sequence outside NGS
            // mode.
            boolean passesFilters = owner.passesFilters(clusterSize, dominantClusterSize);
            if(!owner.options.isNgs()) {
                docCopy.setFieldValue(significantField, passesFilters);
            }

            if(passesFilters) {
                owner.stats.significant++;
            }

            // Multi-chain and generic results are counted as heavy chains, which is why the
            // reports read the heavy counters as the result totals in those modes.
            if(chainType == SingleCellChain.Heavy || chainType == SingleCellChain.MultipleChainsInSingleSequence ||
                    chainType == SingleCellChain.GenericNonAntibodySequence) {
                owner.stats.heavyChains++;
                if(passesFilters) {
                    owner.stats.significantHeavyChains++;
                }
            }
            if(chainType == SingleCellChain.Light) {
                owner.stats.lightChains++;
                if (passesFilters) {
                    owner.stats.significantLightChains++;
                }
            }

            // The hidden chain flag is set only for heavy or light chains; collateSequences treats
            // a missing flag as neither.
            if(chainType != SingleCellChain.MultipleChainsInSingleSequence &&
                    chainType != SingleCellChain.GenericNonAntibodySequence) {
                docCopy.setFieldValue(chainFieldName, chainType == SingleCellChain.Heavy);
            }
            return true;
        }
    }

    /**
     * Clusters strings in two steps: a threshold match scored with match 1 and mismatch 0, then
     * merging clusters that differ by a single indel at the same threshold. Cancellation is
     * checked between the steps.
     */
    static SequenceClusterer.Result clusterSequences(List<String> sequenceStrings, double threshold, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener operationProgress = new CompositeProgressListener(progress, 2);
        operationProgress.beginSubtask();

        SequenceClusterer.Result clusterResult = SequenceClusterer.cluster(sequenceStrings, new ClusterMatchers.ThresholdMatcher(threshold),
                new NucleotideScores(1.0f, 0.0f), operationProgress);
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        operationProgress.beginSubtask("Merging clusters with single indel difference");
        long startTime = Logs.start();
        int prevSize = clusterResult.clusters.size();
        // The merge step's duration and the cluster counts before and after it are logged.
        clusterResult = SequenceClusterer.mergeClustersWithSingleIndelDifference(clusterResult, threshold, operationProgress);
        Logs.duration(startTime, 1000, "mergeClustersWithSingleIndelDifference from " + prevSize + " to " + clusterResult.clusters.size());

        operationProgress.setMessageOrThrow("Done");
        return clusterResult;
    }

    /**
     * A mapped contig together with the number of reads mapped to it, excluding the reference,
     * which is what it is sorted and ranked by.
     */
    private static class IndexedContig {
        DefaultAlignmentDocument contig;
        int sequenceCount;

        public IndexedContig(DefaultAlignmentDocument contig, int sequenceCount) {
            this.contig = contig;
            this.sequenceCount = sequenceCount;
        }
    }

    /**
     * A classified sequence: the extracted region with no annotations, plus its chain category.
     */
    private static class ClassifiedSequence {
        final DefaultSequenceDocument sequence;
        final SingleCellChain chain;

        public ClassifiedSequence(DefaultSequenceDocument sequence, SingleCellChain chain) {
            this.sequence = sequence;
            this.chain = chain;
        }
    }

    /**
     * Returns the sequence cut down to its full region, extended by the retained upstream and
     * downstream amounts, with its chain category; returns null when no full region is found. The
     * generic annotator with no primer sequences accepts every sequence whole.
     */
    private static ClassifiedSequence classifyChain(SequenceDocument seq, SingleCellRun run) {
        if(run.genericAnnotator && !run.hasPrimerSequences) {
            return new ClassifiedSequence(SequenceUtilities.createSequenceCopyEditable(seq), SingleCellChain.GenericNonAntibodySequence);
        }

        // Two clip intervals are looked for when several chains share a sequence; see
        // findFullRegions.
        FullRegionFinder.Result region = findFullRegions(seq, run);

        SequenceAnnotationInterval mergedInterval = region.mergedInterval;
        if(mergedInterval != null) {

            // The extension depends on the orientation reported by the finder. For example, a
            // merged interval spanning 101 to 460 with 20 upstream and 30 downstream retained
            // becomes 81 to 490.
            SequenceAnnotationInterval extendedInterval = new SequenceAnnotationInterval(
                    mergedInterval.getMinimumIndex() - run.options.getRetainUpstream(region.orientation),
                    mergedInterval.getMaximumIndex() + run.options.getRetainDownstream(region.orientation),
                    SequenceAnnotationInterval.Direction.leftToRight);

            String seqName = seq.getName();
            // The reversal suffix is removed so the extracted sequence keeps the consensus name
            // format that parseContigSequenceCount and withSequenceCount rely on.
            if(seqName.endsWith(" (reversed)")) {
                seqName = seqName.substring(0, seqName.length() - " (reversed)".length());
            }

            DefaultSequenceDocument vdjCoding = (DefaultSequenceDocument)SequenceExtractionUtilities.extract(seq, new SequenceExtractionUtilities.ExtractionOptions(extendedInterval).setOverrideName(seqName).setMustGenerateDefaultSequenceDocument(true));
            assert vdjCoding != null;
            // Annotations are cleared after extraction, so the region is re-annotated from scratch
            // later.
            vdjCoding.setAnnotations(Collections.<SequenceAnnotation>emptyList());

            // Multi-chain mode takes priority over generic mode, and only otherwise is the
            // annotation checked for heavy versus light; isHeavyChain throws if that is ambiguous.
            return new ClassifiedSequence(vdjCoding, run.multipleChains      ? SingleCellChain.MultipleChainsInSingleSequence :
                                                      run.genericAnnotator   ? SingleCellChain.GenericNonAntibodySequence :
                                                      isHeavyChain(seq)      ? SingleCellChain.Heavy :
                                                                               SingleCellChain.Light);
        }

        return null;
    }

    /**
     * Mapping path used after assembly. Each consensus with a full region is grouped by region
     * string, and near-identical groups are merged. The regions are re-annotated, and the pooled
     * contig documents are mapped to each group's first sequence as reference. The resulting
     * contigs are ranked by mapped read count, and the ranked region sequences are returned.
     */
    private static List<SequenceDocument> mapAssembledContigs(List<AnnotatedPluginDocument> vdjSequence, ProgressListener progress, SingleCellRun run, List<AnnotatedPluginDocument> contigDocuments) throws DocumentOperationException {

        Map<String, DocumentPairs> clusters = new LinkedHashMap<>();
        List<SequenceDocument> passingHcSequences = new ArrayList<>();
        List<SequenceDocument> vdjSequences = SequenceUtilities.getSequences(vdjSequence, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        Map<String, SingleCellChain> sequencesToChains = new LinkedHashMap<>();
        // The j-th consensus sequence came from the j-th contig, because buildConsensusContigs
        // kept contig order, so contigDocuments.get(j) is that consensus's contig.
        for(int j = 0; j < vdjSequences.size(); j++) {
            SequenceDocument seq = vdjSequences.get(j);
            ClassifiedSequence classifiedSequence = classifyChain(seq, run);
            if (classifiedSequence != null) {
                passingHcSequences.add(classifiedSequence.sequence);
                sequencesToChains.put(classifiedSequence.sequence.getSequenceString(), classifiedSequence.chain);
                DocumentPairs _pairs = clusters.computeIfAbsent(classifiedSequence.sequence.getSequenceString(), s -> new DocumentPairs());
                _pairs.addPair(classifiedSequence.sequence, contigDocuments.get(j));
                run.stats.fullyAnnotated++;
            }
        }

        // throwNoResults always throws, so later steps never see an empty list.
        if(passingHcSequences.isEmpty()) {
            throwNoResults(run);
        }

        CompositeProgressListener operationProgress = new CompositeProgressListener(progress, 10, 10, 80);

        operationProgress.beginSubtask("Merge Similar Results");
        // Groups whose region strings cluster together are folded into the representative's group
        // and removed from the map.
        mergeSimilarClusters(clusters, run.threshold, operationProgress);

        AnnotatedPluginDocument vdjSequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(passingHcSequences, ProgressListener.EMPTY));

        operationProgress.beginSubtask("Re-annotated V(D)J regions");
        // This annotation pass runs on the pre-merge list, so every passing sequence gets its
        // annotations, including ones whose group was merged away.
        vdjSequenceDocument = annotateSequences(Collections.singletonList(vdjSequenceDocument), operationProgress, run, false, false,
                false, false, false, false, NextgenBiologicsAnnotationStage.SingleCellCollapseAndMap).get(0);

        List<SequenceDocument> annotatedVdjSequences = SequenceUtilities.getSequences(Collections.singletonList(vdjSequenceDocument), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        // The annotator's output is matched to passingHcSequences by position, so it must return
        // the sequences in the same order and number.
        for(int i = 0; i < annotatedVdjSequences.size(); i++) {
            SequenceDocument annotatedSeq = annotatedVdjSequences.get(i);
            ((DefaultSequenceDocument)passingHcSequences.get(i)).setAnnotations(annotatedSeq.getSequenceAnnotations());
            removeAssemblyAnnotations((DefaultSequenceDocument)passingHcSequences.get(i));
        }
        if(operationProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        nameAndAddResults("Annotated Sequence V(D)J regions", Collections.singletonList(vdjSequenceDocument), run);

        operationProgress.beginSubtask("Mapping");

        List<SequenceDocument> finals = new ArrayList<>();
        CompositeProgressListener clusterProgress = new CompositeProgressListener(operationProgress, clusters.size());
        List<IndexedContig> indexedContigs = new ArrayList<>();
        // One reference mapping per remaining group, in the map's insertion order, using the
        // group's first sequence as reference.
        for(Map.Entry<String,DocumentPairs> entry : clusters.entrySet()) {
            clusterProgress.beginSubtask();
            DocumentPairs pairs = entry.getValue();
            SequenceDocument seq = pairs.sequences.get(0);
            // A null contig, when the mapper produced none, adds nothing to the ranking, although
            // the sequence still goes into the reduced intermediate list.
            DefaultAlignmentDocument contig = assembleWithReference(seq, pairs.documents, clusterProgress);
            if(contig != null) {
                // The contig name was set to the mapped read count by assembleWithReference, so it
                // parses as an integer.
                indexedContigs.add(new IndexedContig(contig, Integer.parseInt(contig.getName())));
            }

            // For a merged group the copy's name carries the summed counts, e.g. groups of 12 and
            // 8 sequences give "(20 sequences)"; this copy only appears in the reduced
            // intermediate result.
            if (pairs.sequences.size() > 1) {
                int totalContigSequences = 0;
                for (SequenceDocument contigSequence : pairs.sequences) {
                    totalContigSequences += parseContigSequenceCount(contigSequence.getName());
                }

                DefaultSequenceDocument combinedSequenceCount = SequenceUtilities.createSequenceCopyEditable(seq);
                combinedSequenceCount.setName(withSequenceCount(combinedSequenceCount.getName(), totalContigSequences));
                seq = combinedSequenceCount;
            }

            finals.add(seq);
        }

        nameAndAddResults("Annotated Sequence V(D)J regions reduced", Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(finals, ProgressListener.EMPTY))), run);


        // Largest contigs come first, which ChainRanker needs so the first cluster of each chain
        // type is the dominant one; ties are ordered by the first sequence's name.
        indexedContigs.sort((o1, o2) -> {
            int result = o2.sequenceCount - o1.sequenceCount;
            if(result == 0) {
                result = o1.contig.getSequence(0).getName().compareTo(o2.contig.getSequence(0).getName());
            }
            return result;
        });

        List<AnnotatedPluginDocument> contigsAfterFiltering = new ArrayList<>();
        List<AnnotatedPluginDocument> finalContigsDocs = new ArrayList<>();
        List<SequenceDocument> ranked = new ArrayList<>();
        // A fresh ranker, so ranks and dominant sizes start over for each data set.
        ChainRanker ranker = new ChainRanker(run);
        for(IndexedContig contig : indexedContigs) {
            DefaultAlignmentDocument doc = contig.contig;
            int clusterSize = contig.sequenceCount;

            SequenceListSummary.Coverage coverage = getCoverage(doc);

            // Sequence 0 is expected to be the reference, and removing its gaps gives back the
            // region string used as the key in sequencesToChains.
            DefaultSequenceDocument sequence = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(doc.getSequence(0));

            SingleCellChain chainType = sequencesToChains.get(sequence.getSequenceString());

            DefaultNucleotideSequence ranking = new DefaultNucleotideSequence("", sequence.getSequenceString());
            // Ranking happens on a new unnamed sequence; rejected contigs are skipped and are
            // neither saved nor returned.
            if(!ranker.rankSequence(ranking, clusterSize, chainType)) {
                continue;
            }

            // The dominant percentage is read back from the field that rankSequence has just set.
            String docName = formatContigName(sequence.getName(), coverage, clusterSize, (double)ranking.getFieldValue(run.getDominantField().getCode()));
            doc.setSequenceName(0, docName, false);
            doc.setName(docName);

            ranking.setFieldValue(minimumCoverageField, coverage.getMinimumCoverageAsDouble());
            ranking.setFieldValue(maximumCoverageField, coverage.getMaximumCoverageAsDouble());

            ranked.add(ranking);

            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
            contigsAfterFiltering.add(annotatedDoc);

            // Only contigs that ChainRanker marked significant are saved as separate documents; in
            // NGS mode the field is never set, so none are.
            if(Boolean.TRUE.equals(ranking.getFieldValue(significantField.getCode()))) {
                finalContigsDocs.add(annotatedDoc);
            }
        }

        if(run.options.isSaveSignificantContigs()) {
            addDocumentCopies(run, finalContigsDocs);
        }

        nameAndAddResults("Mapped ", contigsAfterFiltering, run);

        // The ranked sequences, not the contigs, are what get collated into the final list.
        return ranked;
    }

    /**
     * Decides the chain from CDS annotations: a region named VDJ-REGION means heavy and VJ-REGION
     * means light. Both or neither throws IllegalStateException reporting the two flags.
     */
    private static boolean isHeavyChain(SequenceDocument seq) {
        List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
        boolean heavyChain = false;
        boolean lightChain = false;
        for(SequenceAnnotation ann : annotations) {
            if(ann.getType().equals("CDS")) {
                if(ann.getName().equals("VDJ-REGION")) {
                    heavyChain = true;
                }
                if(ann.getName().equals("VJ-REGION")) {
                    lightChain = true;
                }
            }
        }
        if(heavyChain && ! lightChain) {
            return true;
        }
        if(lightChain && !heavyChain) {
            return false;
        }

        throw new IllegalStateException("heavy=" + heavyChain + " light=" + lightChain);
    }

    /**
     * Always throws, with a message that mentions extended regions and retained-flank settings
     * only when some upstream or downstream amount is set.
     */
    private static void throwNoResults(SingleCellRun run) throws NextgenBiologicsSingleCellNoResultsException {
        // Only the same-direction orientation is checked when deciding whether flank retention is
        // in use.
        boolean tryingToKeepUpstreamDownstream = run.options.getRetainUpstream(TwoChainsInSameChainOrientation.SameDirection) +
                run.options.getRetainDownstream(TwoChainsInSameChainOrientation.SameDirection) > 0;
        String error = "No " + (tryingToKeepUpstreamDownstream ? "extended " : "") + "full regions found in " + (run.options.isRunAssembly() ? "assembled contigs" :
                                            "sequences") + ". Maybe you have insufficient data, or it is all too short or too low quality" +
                                        (tryingToKeepUpstreamDownstream ? " or the 'retain upstream/downstream of full region' settings are too high" : "");
        // Advice about the full region range is left out for the generic annotator.
        if(!run.genericAnnotator) {
            error += " or you need to reduce the full region range to be smaller than " + run.options.getFullRegionRange();
        }
        throw new NextgenBiologicsSingleCellNoResultsException(error, run.stats.getCountsSummary());
    }

    /**
     * Duplicates each significant contig, prefixes the copy's name with the run's document name,
     * and hands it to the callback, leaving the originals unchanged.
     */
    private static void addDocumentCopies(SingleCellRun run, List<AnnotatedPluginDocument> finalContigsDocs) throws DocumentOperationException {
        for(AnnotatedPluginDocument doc : finalContigsDocs) {
            AnnotatedPluginDocument copy = DocumentUtilities.duplicateDocument(doc, false);
            copy.setName(run.documentName + " " + copy.getName());
            run.callback.addDocument(copy, true, ProgressListener.EMPTY);
        }
    }

    /**
     * Clusters the map's keys at the given threshold and folds every non-representative member's
     * sequences and documents into the representative's entry, removing the member's entry. The
     * representative is itself one of the keys, so its entry exists.
     */
    private static void mergeSimilarClusters(Map<String, DocumentPairs> clusters, double threshold, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener _progress = new CompositeProgressListener(progress, 2);
        _progress.beginSubtask();

        SequenceClusterer.Result clusterResult = clusterSequences(new ArrayList<>(clusters.keySet()), threshold, _progress);

        _progress.beginSubtask();
        List<SequenceClusterer.Cluster> clusterList = clusterResult.clusters;
        for (int i = 0; i < clusterList.size(); i++) {
            _progress.setProgressOrThrow(i, clusterList.size());
            SequenceClusterer.Cluster cluster = clusterList.get(i);
            DocumentPairs aggregator = clusters.get(cluster.getRepresentative());
            for (String seqStr : cluster.getMembers().keySet()) {
                if(seqStr.equals(cluster.getRepresentative())) {
                    continue;
                }
                // Each member string belongs to exactly one cluster, so it is removed only once.
                DocumentPairs other = clusters.remove(seqStr);
                for(int i1 = 0; i1 < other.sequences.size(); ++i1) {
                    aggregator.addPair(other.sequences.get(i1), other.documents.get(i1));
                }
            }
        }
    }

    /**
     * Cell-percentage fields for the different contexts; SingleCellRun.getCellPercentField picks
     * one depending on NGS mode, barcode and document count.
     */
    private static final DocumentField percentOfCell = DocumentField.createDoubleField("% of Sequences in Cell", "The % of sequences in this contig as a percentage of the number of sequences from this cell", "cellPercentage", true, false);
    private static final DocumentField percentOfBarcode = DocumentField.createDoubleField("% of Sequences in Barcode", "The % of sequences in this contig as a percentage of the number of sequences from this barcode", "cellPercentage", true, false);
    private static final DocumentField percentOfDocument = DocumentField.createDoubleField("% of Sequences in Document", "The % of sequences in this contig as a percentage of the number of sequences from this document", "cellPercentage", true, false);
    private static final DocumentField percentOfSequences = DocumentField.createDoubleField("% of Sequences", "The % of sequences in this contig as a percentage of the number of sequences", "cellPercentage", true, false);
    /**
     * The name and description are built by appending to fixed text, e.g. " Same Chain" gives "%
     * of Dominant Same Chain".
     */
    private static DocumentField createDominantField(String fieldName, String subText) {
        return DocumentField.createDoubleField("% of Dominant" + fieldName, "The % of sequences compared to the dominant clone" + subText, "dominantPercentage", true, false);
    }
    /**
     * Used outside generic annotator mode; the other dominant fields are chosen by
     * SingleCellRun.getDominantField.
     */
    static final DocumentField percentSameChain = createDominantField(" Same Chain", " in the same chain");
    private static final DocumentField percentCloneInBarcode = createDominantField(" Clone in Barcode", " in the same barcode");
    private static final DocumentField percentCloneInDocument = createDominantField(" Clone in Document", " in the same source document");
    private static final DocumentField percentCloneInCell = createDominantField(" Clone in Cell", " in the same cell");
    private static final DocumentField percentClone = createDominantField(" Clone", "");

    /**
     * Set by ChainRanker to the run's display name.
     */
    static DocumentField documentName = DocumentField.createStringField("Document Name", "", "documentName", true, false);
    private static DocumentField createChainRankingField(String name, String description) {
        return DocumentField.createStringField(name, description, "chainRanking", true, false);
    }
    /**
     * String rank fields; getRankField picks the chain-labelled one outside generic mode and one
     * of the others inside it.
     */
    private static final DocumentField chainRankingField = createChainRankingField("Chain-Ranking", "The chain followed by the rank where 1 is the most common sequence for that chain");
    private static final DocumentField rankField = createChainRankingField("Ranking", "The rank where 1 is the most common clone");
    private static final DocumentField rankInBarcodeField = createChainRankingField("Ranking", "The rank where 1 is the most common clone in the barcode");
    private static final DocumentField rankInDocumentField = createChainRankingField("Ranking", "The rank where 1 is the most common clone in the source document");

    /**
     * Both coverage fields are filled from the mapped contig's coverage in mapAssembledContigs.
     */
    private static final DocumentField minimumCoverageField = new DocumentField("Minimum Coverage", "Minimum number of sequences covering a column in the assembly", "minimumCoverage", Double.class, true, false);
    private static final DocumentField maximumCoverageField = new DocumentField("Maximum Coverage", "Maximum number of sequences covering a column in the assembly", "maximumCoverage", Double.class, true, false);
    /**
     * Set only outside NGS mode; collateSequences and mapAssembledContigs read it back by its
     * code.
     */
    static final DocumentField significantField = DocumentField.createBooleanField("Significant (above threshold)", "Whether or not this dominant % of this sequence is above the threshold", "significant", true, false);

    public static final DocumentField sequenceCountField = DocumentField.createIntegerField("# Sequences", "", "numberOfSequencesInContig", true, false);

    /**
     * Name of the hidden boolean field holding true for heavy and false for light chains.
     */
    private static final String chainFieldName = "hiddenIsHeavyChainField";

    public static final String heavyPrefix = "Heavy-";
    public static final String lightPrefix = "Light-";

    /**
     * For example, prefix "Contig 3 (12 sequences)", 40% dominant, 12 sequences and coverage 3 to
     * 20 give "Contig 3 (12 sequences) (Dominant Percentage:40.0%; Sequences:12; Minimum
     * Coverage:3; Maximum Coverage:20)".
     */
    private static String formatContigName(String prefix, SequenceListSummary.Coverage coverage, int numSequences, double dominantPercent) {
        String name = prefix + " (Dominant Percentage:" + String.format("%1.1f", dominantPercent) + "%; Sequences:" + numSequences + "; Minimum Coverage:" + coverage.getMinimumCoverage() + "; Maximum Coverage:" + coverage.getMaximumCoverage() + ")";
        return name;
    }

    /**
     * Coverage is measured on a rebuilt copy of the alignment, restricted to the span of the first
     * sequence without its leading and trailing gaps.
     */
    private static SequenceListSummary.Coverage getCoverage(DefaultAlignmentDocument doc) throws DocumentOperationException {
        doc = copyAsAlignment(doc);
        SequenceListSummary summary = doc.getSummary();
        SequenceCharSequence seq = doc.getSequence(0).getCharSequence();
        return summary.getCoverage(seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex());
    }

    /**
     * Drops the VDJC-REGION and VJC-REGION annotations from the sequence and keeps every other
     * annotation.
     */
    private static void removeAssemblyAnnotations(DefaultSequenceDocument consensusSequence) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<>();
        for(SequenceAnnotation ann : consensusSequence.getSequenceAnnotations()) {
            if(ann.getName().equals("VDJC-REGION") || ann.getName().equals("VJC-REGION")) {
                continue;
            }
            newAnnotations.add(ann);
        }
        consensusSequence.setAnnotations(newAnnotations);
    }

    /**
     * Maps the sequences in the given documents to seq as the only reference and returns the
     * single resulting contig, named by its read count excluding the reference, or null if the
     * mapper produced no contig.
     */
    private static DefaultAlignmentDocument assembleWithReference(SequenceDocument seq, List<AnnotatedPluginDocument> contigSourceSequences, ProgressListener progress)
            throws DocumentOperationException {

        AnnotatedPluginDocument seqDoc = DocumentUtilities.createAnnotatedPluginDocument(seq);
        List<AnnotatedPluginDocument> allSequences = new ArrayList<>(contigSourceSequences);
        allSequences.add(seqDoc);

        // An index of -1 is passed for the reference, and the reference document is also added to
        // the sequence list given to the assembler.
        List<AssemblerInput.ReferenceSequence> refs = Collections.singletonList(new AssemblerInput.ReferenceSequence(seqDoc, -1));
        final AssemblerInput input = new AssemblerInput(allSequences, refs, true);

        Assembler assembler = findReferenceAssembler();
        // The options are sized from the number of nucleotide sequences in the source documents,
        // then set to medium sensitivity with no fine tuning.
        Options options = assembler.getOptions(null, new AssemblerInput.Properties(SequenceUtilities.getNumberOfSequences(contigSourceSequences, SequenceDocument.Alphabet.NUCLEOTIDE)));
        options.setStringValueOrCrash("sensitivity", "medium");
        options.setStringValueOrCrash("fineTune", "fineTuningNone");


        // The callback stores its contig here so it can be read once assemble returns.
        final AtomicReference<SequenceAlignmentDocument> contigRef = new AtomicReference<>(null);


        assembler.assemble(options, input, progress, new Assembler.Callback() {
            @Override
            public void addContigDocument(
                    SequenceAlignmentDocument contig,
                    NucleotideSequenceDocument contigConsensus,
                    boolean isTheOnlyContig,
                    ProgressListener progress
            ) {
                // Only one contig is expected; a second one throws.
                if(contigRef.get() != null) {
                    throw new IllegalStateException();
                }
                contigRef.set(contig);
            }

            // Reads that did not map are ignored.
            @Override
            public void addUnusedRead(AssemblerInput.Read unusedRead, ProgressListener progress) { }
        });

        DefaultAlignmentDocument contig = (DefaultAlignmentDocument)contigRef.get();
        if(contig == null) {
            return null;
        }
        // The reference is one of the aligned sequences, so it is subtracted: 13 sequences in the
        // contig give the name "12".
        contig.setName("" + (contig.getNumberOfSequences() - 1));

        return contig;
    }

    /**
     * Looks up the reference assembler among the installed assemblers by unique id and throws
     * RuntimeException if it is not installed.
     */
    private static Assembler findReferenceAssembler() {
        for(Assembler assembler : PluginUtilities.getAssemblers()) {
            if(assembler.getUniqueId().equals("Geneious.reference")) {
                return assembler;
            }
        }
        throw new RuntimeException("Can't find Geneious mapper");
    }

    /**
     * Multi-chain runs ask the finder for two clip intervals, others for one; the linker and
     * generic settings are passed on from the run.
     */
    private static FullRegionFinder.Result findFullRegions(SequenceDocument seq, SingleCellRun run) {
        List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
        int clipIntervalCount = run.multipleChains ? 2 : 1;
        return run.options.getFullRegionFinder().findFullRegions(annotations, clipIntervalCount, false, seq.getSequenceString(), SearchDefaults.DEFAULT, run.genericAnnotator, run.hasLinker);
    }

    /**
     * Counts and timings accumulated over every data set of a run, and the report text and tables
     * built from them. Report content depends on the run's mode, so the run reference is kept.
     */
    private static class ProcessingStats {
        // durations in milliseconds
        public long mergeTime;
        public long lengthTrimTime;
        public long databaseFilterTime;
        public long onlyLongestTime;
        public long assemblyTime;
        public long consensusTime;
        public long removeAnnotationsTime;
        public long annotateTime;
        public long collapseTime;
        /**
         * totalTime covers each data set including collation, and listTime covers only
         * processDocument.
         */
        long totalTime;
        long listTime;
        // counts
        private SingleCellRun run;
        /**
         * Running totals per stage, summed over data sets; the ones set by
         * countNucleotideSequences add the size after each stage.
         */
        long inputSequences;
        long inputPairs;
        long afterMerging;
        long afterPrimerTrimming;
        long afterLengthTrimming;
        long afterDatabaseFiltering;
        long afterKeepingLongest;
        long afterAssembly;
        long fullyAnnotated;
        long afterRemovingDuplicates;
        long significant;
        /**
         * Incremented by ChainRanker; multi-chain and generic results count as heavy.
         */
        public long heavyChains;
        public long significantHeavyChains;
        public long lightChains;
        public long significantLightChains;

        // counts of input documents
        long inputsWithLightChain;
        long inputsWithHeavyChain;
        long inputsWithBothChains;
        long inputsWithSignificantLightChain;
        long inputsWithSignificantHeavyChain;
        long inputsWithBothSignificant;
        long inputCount;

        // chain totals at the end of the previous input document
        private long previousLightChains;
        private long previousHeavyChains;
        private long previousSignificantLightChains;
        private long previousSignificantHeavyChains;


        /**
         * Logs each stage's accumulated time and, as list overhead, listTime minus the stage times
         * inside it.
         */
        public void logTimings() {
            Logs.info("mergeTime=%,d", mergeTime);
            Logs.info("lengthTrimTime=%,d", lengthTrimTime);
            Logs.info("databaseFilterTime=%,d", databaseFilterTime);
            Logs.info("onlyLongestTime=%,d", onlyLongestTime);
            Logs.info("assemblyTime=%,d", assemblyTime);
            Logs.info("consensusTime=%,d", consensusTime);
            Logs.info("removeAnnotationsTime=%,d", removeAnnotationsTime);
            Logs.info("annotateTime=%,d", annotateTime);
            Logs.info("collapseTime=%,d", collapseTime);
            Logs.info("totalTime=%,d", totalTime);
            Logs.info("listTime=%,d", listTime);
            Logs.info("listOverheadTime=%,d", (listTime - mergeTime - lengthTrimTime - databaseFilterTime - onlyLongestTime - assemblyTime - consensusTime - removeAnnotationsTime - annotateTime - collapseTime));
        }

        /**
         * Only the run reference is stored; its options are read when the report methods run.
         */
        public ProcessingStats(SingleCellRun run) {
            this.run = run;
        }

        /**
         * Counts an input as having a chain type when that type's counter grew since the previous
         * call. Example: light chains moving from 4 to 6 and heavy from 5 to 5 counts the input as
         * having light only.
         */
        public void finishInput() {
            inputCount++;
            if(lightChains > previousLightChains) {
                inputsWithLightChain++;
            }
            if(heavyChains > previousHeavyChains) {
                inputsWithHeavyChain++;
            }
            if(lightChains > previousLightChains && heavyChains > previousHeavyChains) {
                inputsWithBothChains++;
            }
            if(significantLightChains > previousSignificantLightChains) {
                inputsWithSignificantLightChain++;
            }
            if(significantHeavyChains > previousSignificantHeavyChains) {
                inputsWithSignificantHeavyChain++;
            }
            if(significantLightChains > previousSignificantLightChains && significantHeavyChains > previousSignificantHeavyChains) {
                inputsWithBothSignificant++;
            }

            // The snapshot is taken after the comparisons, so the next call measures only the next
            // data set.
            previousLightChains = lightChains;
            previousHeavyChains = heavyChains;
            previousSignificantLightChains = significantLightChains;
            previousSignificantHeavyChains = significantHeavyChains;
        }

        /**
         * Stage counts in pipeline order; optional stages appear only when the option is on, and
         * the significant count appears only outside NGS mode.
         */
        private Map<String, Long> getCountsByStage() {
            Map<String, Long> countByStage = new LinkedHashMap<>();
            countByStage.put("Input Sequences", inputSequences);
            countByStage.put("After Merging Paired Reads", afterMerging);
            if (run.options.isPrimerTrimming()) {
                countByStage.put("After Primer Trimming", afterPrimerTrimming);
            }
            countByStage.put( "After Discarding Short Reads", afterLengthTrimming);
            if (run.options.isDatabaseFiltering()) {
                countByStage.put( "After Database Filtering", afterDatabaseFiltering);
            }
            if (run.options.isKeepLongest()) {
                countByStage.put( "After Keeping Longest", afterKeepingLongest);
            }
            if (run.options.isRunAssembly()) {
                countByStage.put( "After Assembly", afterAssembly);
            }
            countByStage.put( "Fully Annotated", fullyAnnotated);
            countByStage.put( "After Removing Duplicates", afterRemovingDuplicates);
            if (!run.options.isNgs()) {
                countByStage.put( "Significant", significant);
            }

            return countByStage;
        }

        /**
         * Per-input counts for the summary table. In multi-chain mode every result is counted as
         * heavy, so the heavy counters are reported as results found.
         */
        private Map<String, Long> getInputCounts(String type) {
            Map<String, Long> countsByStage = new LinkedHashMap<>();
            countsByStage.put("Total Input " + type, inputCount);

            if (run.multipleChains) {
                countsByStage.put( "Results Found", inputsWithHeavyChain);
                if(!run.options.isNgs()) {
                    countsByStage.put( "Results Significant", inputsWithSignificantHeavyChain);
                }
            } else {
                countsByStage.put( "Both Chains Found", inputsWithBothChains);
                if(!run.options.isNgs()) {
                    countsByStage.put( "Both Chains Significant", inputsWithBothSignificant);
                }
                countsByStage.put( "Valid Heavy Chain(s) Found", inputsWithHeavyChain);
                if(!run.options.isNgs()) {
                    countsByStage.put( "Significant Heavy Chain(s)", inputsWithSignificantHeavyChain);
                }

                countsByStage.put( "Valid Light Chain(s) Found", inputsWithLightChain);
                if(!run.options.isNgs()) {
                    countsByStage.put( "Significant Light Chain(s)", inputsWithSignificantLightChain);
                }
            }
            return countsByStage;
        }

        /**
         * Examples: "12 results (3 significant)" for multi-chain single clone, or "5 heavy chains
         * (2 significant) and 4 light chains (1 significant)" for single clone.
         */
        public String getResultsDescription() {
            if(run.genericAnnotator) {
                return String.format("%,d results", heavyChains);
            }
            if (run.multipleChains) {
                if(run.options.isNgs()) {
                    return String.format("%,d results", heavyChains);
                }
                return String.format("%,d results (%,d significant)", heavyChains, significantHeavyChains);
            }

            if(run.options.isNgs()) {
                return String.format("%,d heavy chains and %,d light chains", heavyChains, lightChains);
            }
            return String.format("%,d heavy chains (%,d significant) and %,d light chains (%,d significant)", heavyChains, significantHeavyChains, lightChains, significantLightChains);
        }

        /**
         * Joins stage counts as "Stage: count" with "; " separators, stopping at the first zero.
         * For example, 1,000 input, 800 merged and 0 after primer trimming gives only the first
         * two entries, even if later stages have counts.
         */
        public String getCountsSummary() {
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<String, Long> entry : getCountsByStage().entrySet()) {
                long value = entry.getValue().longValue();
                if(value == 0) {
                    break;
                }
                if(builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(entry.getKey()).append(": ").append(StringUtilities.commaFormat(value));
            }
            return builder.toString();
        }

        /**
         * Two columns, step name and count, with one row per entry of getCountsByStage.
         */
        private SingleTableDocument createProcessingStepsTable(List<String> chainNamesPossiblyPresent) {
            final String tableName = "QA Summary (Processing Steps)";
            return new BiologicsGeneralTableDocument(
                    new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.SingleCloneReportProcessingSteps,
                            run.getAnalysisType(), tableName, "Report#" + tableName, chainNamesPossiblyPresent),
                    Arrays.asList(TableColumns.createTextColumn("Processing Step"), TableColumns.createNumberColumn("Number of Sequences")),
                    null,
                    Arrays.asList(false, false), -1,
                    toRows(getCountsByStage()), true
            );
        }

        /**
         * The first column is unlabelled and holds the labels from getInputCounts; the count
         * column is labelled with the unit name.
         */
        private SingleTableDocument createFileSummaryTable(boolean barcodes, List<String> chainNamesPossiblyPresent) {
            String unitNameSingular = barcodes ? "Barcode" : "File";
            String unitNamePlural = barcodes ? "Barcodes" : "Files";
            final String tableName = "QA Summary (by " + unitNameSingular + ")";
            return new BiologicsGeneralTableDocument(
                    new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.SingleCloneReportByBarcodeOrFile, run.getAnalysisType(), tableName, "Report#" + tableName, chainNamesPossiblyPresent),
                    Arrays.asList(TableColumns.createTextColumn(""), TableColumns.createNumberColumn("Number of " + unitNamePlural)),
                    null,
                    Arrays.asList(false, false), -1,
                    toRows(getInputCounts(unitNamePlural)), true
            );
        }

        /**
         * Each map entry becomes a two-cell row of key and value, in the map's order.
         */
        private List<List<Object>> toRows(Map<String, Long> countsByStage) {
            List<List<Object>> rows = new ArrayList<>();
            for(Map.Entry<String, Long> entry : countsByStage.entrySet()) {
                List<Object> row = new ArrayList<>();
                row.add(entry.getKey());
                row.add(entry.getValue());
                rows.add(row);
            }
            return rows;
        }

        /**
         * Per-unit averages are written only when there was more than one input. For example, 3
         * files with 3,000 input sequences give an average of 1,000.00 per file.
         */
        public String getSummaryText(boolean barcodes) {
            String unitNameSingular = barcodes ? "Barcode Set" : "File";
            String unitNamePlural = barcodes ? "Barcode Sets" : "Files";
            StringBuilder summary = new StringBuilder();
            summary.append(String.format("Total Input Sequences: %,d", inputSequences));
            // The pair count is shown only when it differs from the sequence count, i.e. when some
            // inputs were mated.
            if(inputPairs < inputSequences) {
                summary.append(String.format(" (%,d pairs)", inputPairs));
            }
            summary.append("\n");

            summary.append(String.format("Number of Sequences after Quality Filtering: %,d\n", afterLengthTrimming));
            if(inputCount > 1) {
                summary.append("\n");
                summary.append(String.format("Number of %s: %,d\n", unitNamePlural, inputCount));

                summary.append(String.format("Average Number of Input Sequences per %s: %,.2f\n", unitNameSingular, inputSequences / (double)inputCount));
                if(run.options.isNgs()) {
                    if(run.multipleChains) {
                        summary.append(String.format("Average Number of Results Identified per %s: %,.2f\n", unitNameSingular, heavyChains / (double) inputCount));
                    }
                    else {
                        summary.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f\n", unitNameSingular, heavyChains / (double) inputCount));
                        summary.append(String.format("Average Number of Light Chains Identified per %s: %,.2f\n", unitNameSingular, lightChains / (double) inputCount));
                    }
                }
                else if(run.multipleChains) {
                    summary.append(String.format("Average Number of Results Identified per %s: %,.2f (%,.2f significant)\n", unitNameSingular, heavyChains / (double) inputCount, significantHeavyChains / (double) inputCount));
                }
                else {
                    summary.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f (%,.2f significant)\n", unitNameSingular, heavyChains / (double) inputCount, significantHeavyChains / (double) inputCount));
                    summary.append(String.format("Average Number of Light Chains Identified per %s: %,.2f (%,.2f significant)\n", unitNameSingular, lightChains / (double) inputCount, significantLightChains / (double) inputCount));
                }
            }

            return summary.toString();
        }
    }

    /**
     * Mutable state for one operation run, shared by every stage: fixed settings from the options,
     * plus per-data-set fields that performOperation overwrites before each data set is processed.
     */
    private static class SingleCellRun {
        private final boolean simpleAnnotation;
        private final boolean hasPrimerSequences;
        /**
         * Input sequence count of the current data set, used as the percent-of-cell denominator.
         */
        public long sequenceCount;
        /**
         * Number of data sets after barcode splitting; above 1 it switches percentage and rank
         * fields to per-document variants.
         */
        public int documentCount;
        /**
         * Set in performOperation before processing and may stay null, in which case database
         * filtering is skipped.
         */
        public DatabaseIndex database;
        String documentName;
        String displayName;
        String namePrefix;
        final DocumentOperation.OperationCallback callback;
        final NextgenBiologicsSingleCellOptions options;
        /**
         * Subfolder used by nameAndAddResults for saved intermediates.
         */
        String intermediateFolderName;
        final double threshold;
        /**
         * Barcode of the current data set, or null when it has none.
         */
        String barcode;
        /**
         * Created before the constructor body runs; ProcessingStats only stores this reference, so
         * the options are not read yet.
         */
        ProcessingStats stats = new ProcessingStats(this);
        final boolean multipleChains;
        final boolean hasLinker;
        final boolean genericAnnotator;

        public SingleCellRun(AnnotatedPluginDocument doc, OperationCallback callback,
                NextgenBiologicsSingleCellOptions options) throws DocumentOperationException {
            // Replaced per data set, and again before final naming in performOperation.
            this.documentName = doc.getName();
            this.multipleChains = options.getChainStructure().isMultipleChainsInSameSequence();
            this.hasLinker = options.getChainStructure().hasLinker();
            this.genericAnnotator = options.isGenericAnnotator();

            // In a writable database the first free name is used: if "Intermediate Results" and
            // "Intermediate Results 2" both exist, this becomes "Intermediate Results 3".
            this.intermediateFolderName = "Intermediate Results";
            if(doc.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService database = (WritableDatabaseService)doc.getDatabase();
                int suffix = 1;
                while(database.getChildService(intermediateFolderName) != null) {
                    intermediateFolderName = "Intermediate Results" + " " + ++suffix;
                }
            }
            this.callback = callback;
            this.options = options;
            this.threshold = options.getClusterThreshold();
            // createAnnotatorOptions reads this.options, so this line must stay after options is
            // assigned.
            this.simpleAnnotation = createAnnotatorOptions(this, options.isFixAmbiguous()).isSimpleAnnotation();
            this.hasPrimerSequences = !options.getPrimerSequences().isEmpty();
        }

        /**
         * Four analysis types come from two flags: generic or not, and NGS or single clone.
         */
        public BiologicsTableMetaData.AnalysisType getAnalysisType() {
            if(genericAnnotator) {
                return options.isNgs() ? BiologicsTableMetaData.AnalysisType.NgsGenericAnnotator : BiologicsTableMetaData.AnalysisType.SingleCloneGenericAnnotator;
            }
            return options.isNgs() ? BiologicsTableMetaData.AnalysisType.NgsAnnotator : BiologicsTableMetaData.AnalysisType.SingleClone;
        }

        /**
         * In NGS mode the percentage is relative to the barcode, the document or all sequences,
         * depending on context; single clone mode always uses the cell.
         */
        public DocumentField getCellPercentField() {
            if(options.isNgs()) {
                if(barcode != null && !barcode.isEmpty()) {
                    return percentOfBarcode;
                }
                if(documentCount > 1) {
                    return percentOfDocument;
                }
                return percentOfSequences;
            }
            return percentOfCell;
        }

        /**
         * Only the generic annotator varies this field; antibody runs always compare against the
         * dominant clone of the same chain.
         */
        public DocumentField getDominantField() {
            if(options.isGenericAnnotator()) {
                if(barcode != null && !barcode.isEmpty()) {
                    return percentCloneInBarcode;
                }
                if(documentCount > 1) {
                    return percentCloneInDocument;
                }
                if(options.isNgs()) {
                    return percentClone;
                }
                return percentCloneInCell;
            }
            return percentSameChain;
        }
        /**
         * Same context rules as getDominantField, but for the rank field.
         */
        public DocumentField getRankField() {

            if(options.isGenericAnnotator()) {
                if(barcode != null && !barcode.isEmpty()) {
                    return rankInBarcodeField;
                }
                if(documentCount > 1) {
                    return rankInDocumentField;
                }
                return rankField;
            }
            return chainRankingField;
        }

        public String getChainPrefixedName(int seqRank, SingleCellChain chainType) {
            return namePrefix + getChainLabel(seqRank, chainType);
        }

        /**
         * Heavy and light ranks are prefixed, e.g. "Light-3"; other chain types get the bare
         * number, e.g. "3".
         */
        public String getChainLabel(int seqRank, SingleCellChain chainType) {
            String chainLabel = chainType == SingleCellChain.Heavy ? heavyPrefix : chainType == SingleCellChain.Light ? lightPrefix : "";
            return chainLabel + seqRank;
        }

        /**
         * True when the cluster is below the minimum percent of the dominant cluster. For example,
         * with a minimum of 2%, a cluster of 1 against a dominant of 20 is 5% and passes the
         * percent check. It is still rejected by the singleton rule below, which applies when the
         * dominant exceeds 10 and the minimum is above zero.
         */
        public boolean isBelowThreshold(int clusterSize, int totalReads) {
            double percent = (100.0 * clusterSize) / totalReads;
            if(percent < options.getMinimumPercentToKeep()) {
                return true;
            }

            return totalReads > 10 && clusterSize == 1 && options.getMinimumPercentToKeep() > 0;
        }

        /**
         * All three minimums must hold. For example, a cluster of 12 against a dominant of 40 in a
         * cell of 200 sequences is 30% of the chain and 6% of the cell, so it passes minimums of 3
         * sequences, 25% and 5%.
         */
        public boolean passesFilters(int clusterSize, int totalClusterSize) {
            if(clusterSize < options.getMinimumSignificantSequences()) {
                return false;
            }
            double percentOfChain = (clusterSize * 100.0) / totalClusterSize;
            if(percentOfChain < options.getMinimumSignificantChainPercent()) {
                return false;
            }
            double percentOfCell = (clusterSize * 100.0) / sequenceCount;
            if(percentOfCell < options.getMinimumSignificantCellPercent()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Renames every given document in place to the stage prefix plus the run's current document
     * name, logs their sequence count, and when intermediates are saved adds each one to the
     * intermediate subfolder.
     */
    private static void nameAndAddResults(String prefix, List<AnnotatedPluginDocument> contigs, SingleCellRun run) throws DocumentOperationException {
        for(AnnotatedPluginDocument contig : contigs) {
            contig.setName(prefix + " " + run.documentName);
        }
        logStageCounts(prefix, contigs);

        if(run.options.isSaveIntermediateResults()) {
            for(AnnotatedPluginDocument doc : contigs) {
                try {
                    // The subfolder is set and cleared around each add, so the callback's later
                    // adds go to the main location; a database error is rethrown as
                    // DocumentOperationException.
                    run.callback.setSubFolder(run.intermediateFolderName);
                    run.callback.addDocument(doc, true, ProgressListener.EMPTY);
                    run.callback.setSubFolder(null);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
    }

    /**
     * Runs the trim operation so that sequences shorter than the threshold are removed, with
     * error-probability trimming off, and throws a no-results exception when none remain.
     */
    private List<AnnotatedPluginDocument> removeShortSequences(List<AnnotatedPluginDocument> contigSequences,
                                                               ProgressListener operationProgress,
                                                               int shortSequenceThreshold,
                                                               ProcessingStats stats) throws DocumentOperationException {
        DocumentOperation trim = getOperationOrThrow("Operation_" + "com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options options = trim.getOptions(contigSequences);
        options.setStringValueOrCrash("errorProbability.errorProbability", "false");
        options.setStringValueOrCrash("action", "remove");
        options.setStringValueOrCrash("minLength.use", "true");
        options.setStringValueOrCrash("minLength.minLength", "" + shortSequenceThreshold);
        //noinspection deprecation
        contigSequences = trim.performOperation(contigSequences, operationProgress, options);
        // Checked on the operation's output, so the error carries the stage counts reached before
        // this step.
        requireNonEmpty("All sequences are below minimum length of " + shortSequenceThreshold, contigSequences, stats);
        return contigSequences;
    }

    /**
     * Runs the same trim operation with primer screening against the selected primer documents,
     * removing primer matches, and throws a no-results exception when nothing remains.
     */
    private List<AnnotatedPluginDocument> removePrimerSequences(List<AnnotatedPluginDocument> contigSequences,
                                                                DocumentSelectionOption.FolderOrDocuments _sequences,
                                                                ProgressListener progress,
                                                                ProcessingStats stats) throws DocumentOperationException {
        DocumentOperation trim = getOperationOrThrow("Operation_" + "com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options options = trim.getOptions(contigSequences);
        options.setStringValueOrCrash("primerTrim.primerScreening", "true");

        options.setValueOrCrash("primerTrim.primerTrim.primers", _sequences);
        options.setStringValueOrCrash("errorProbability.errorProbability", "false");
        options.setStringValueOrCrash("action", "remove");
        contigSequences = trim.performOperation(contigSequences, progress, options);
        requireNonEmpty("Primer trimming removed all sequences", contigSequences, stats);
        return contigSequences;
    }

    /**
     * Throws a no-results exception with the message and the stage counts when the documents hold
     * no nucleotide sequences.
     */
    private static void requireNonEmpty(String message, List<AnnotatedPluginDocument> docs, ProcessingStats stats)
            throws NextgenBiologicsSingleCellNoResultsException {
        if(countNucleotideSequences(docs) == 0) {
            throw new NextgenBiologicsSingleCellNoResultsException(message, stats.getCountsSummary());
        }
    }

    /**
     * Merges each read pair by assembling pairs separately at the highest sensitivity and keeping
     * only consensus sequences. Unmerged reads are also output when requested, and multiple
     * outputs are grouped into one list.
     */
    private List<AnnotatedPluginDocument> assemblePairedReads(AnnotatedPluginDocument doc, boolean includeUnmerged, ProgressListener progress) throws DocumentOperationException {
        DocumentOperation assemblerOperation = getOperationOrThrow("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");

        Options options = assemblerOperation.getOptions(doc);
        options.setStringValueOrCrash("data.assemblePairsSeparately", "true");
        options.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        options.setStringValueOrCrash("results.generateContigs", "false");
        options.setStringValueOrCrash("results.saveReport", "false");
        options.setStringValueOrCrash("results.saveUnusedReads", "" + includeUnmerged);
        options.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", "highest");

        List<AnnotatedPluginDocument> merged = assemblerOperation.performOperation(progress, options, doc);

        if (progress.isCanceled()) throw new DocumentOperationException.Canceled();

        // Several output documents are expected only when unmerged reads are kept; otherwise one
        // merged document is expected.
        if(merged.size() > 1 && !includeUnmerged) {
            throw new IllegalStateException();
        }

        List<AnnotatedPluginDocument> mergedSorted = new ArrayList<>(merged);
        if(mergedSorted.size() > 1) {
            // The output order is reversed before grouping the documents.
            Collections.reverse(mergedSorted);
            mergedSorted = groupSequences(mergedSorted);
        } else if (mergedSorted.isEmpty()) {
            // An empty result means nothing merged and nothing was kept, so the user is pointed to
            // the keep-unmerged option.
            throw new DocumentOperationException("Paired reads did not merge together.  Enable \"Keep unmerged reads\" to run analysis on raw reads.");
        }

        return mergedSorted;
    }

    /**
     * Runs the grouping operation with its default options to combine the documents.
     */
    private static List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        DocumentOperation grouper = getOperationOrThrow("com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation");
        Options options = grouper.getOptions(docs);
        return grouper.performOperation(docs, ProgressListener.EMPTY, options);
    }

    /**
     * Throws RuntimeException when no operation with that id is installed, so callers never get
     * null.
     */
    private static DocumentOperation getOperationOrThrow(String operationId) {
        DocumentOperation operation = PluginUtilities.getDocumentOperation(operationId);
        if (operation == null) {
            throw new RuntimeException("Can't find operation " + operationId);
        }
        return operation;
    }

    /**
     * Rebuilds the alignment with copies of its sequences: the contig reference first, then each
     * other sequence. A mate pair is added together once, at the lower index of the two.
     */
    private static DefaultAlignmentDocument copyAsAlignment(DefaultAlignmentDocument doc) throws DocumentOperationException {
        SequenceListOnDisk.Builder<?> builder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        int contigReference = doc.getContigReferenceSequenceIndex();
        // An index below 0 means there is no contig reference.
        if(contigReference >= 0) {
            builder.addAlignmentReferenceSequence(SequenceUtilities.createSequenceCopy(doc.getSequence(contigReference)), ProgressListener.EMPTY);
        }
        for(int i = 0; i < doc.getNumberOfSequences(); i++) {
            if(contigReference == i) {
                continue;
            }
            SequenceDocument sequence = SequenceUtilities.createSequenceCopy(doc.getSequence(i));
            int mateIndex = doc.getMateIndex(i);
            if(mateIndex >= 0) {
                // A sequence whose mate has a lower index is skipped here, because it was already
                // added with that mate.
                if(mateIndex >= i) {
                    builder.addSequenceWithMate(
                            sequence,
                            SequenceUtilities.createSequenceCopy(doc.getSequence(mateIndex)),
                            doc.getMateExpectedDistance(i),
                            doc.getMateExpectedDistance(mateIndex),
                            ProgressListener.EMPTY
                    );
                }

            }
            else {
                builder.addSequence(sequence, ProgressListener.EMPTY);
            }
        }
        // The builder was created in alignment mode, so the result is a DefaultAlignmentDocument.
        return (DefaultAlignmentDocument)builder.toAlignmentDocument(ProgressListener.EMPTY);
    }

}
