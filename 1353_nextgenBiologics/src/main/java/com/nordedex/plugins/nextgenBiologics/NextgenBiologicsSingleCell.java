/*
 * Runs antibody sequence analysis over selected nucleotide documents: each data set, after barcode
 * deduplication, goes through pair merging, primer trimming, length, error and database filters,
 * longest-read reduction, optional de novo assembly with consensus, and annotation. It is then
 * either collapsed into clusters or mapped back onto chain regions. ChainRanker names and scores
 * the survivors per chain, and collateSequences appends them to on-disk lists that are annotated
 * again and given statistics tables. A RunContext holds the options, the per-data-set naming
 * fields and a ProcessingStatistics that every stage adds to. Antibody-annotator mode skips the
 * pipeline and only annotates the input.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.DatabaseMatcher;
import com.nordedex.geneious.common.consensusSequence.ConsensusCalculator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.common.privateapi.BatchProcessingState;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.privateApi.readsnaming.ApplyReadsNamingScheme;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExternalSort;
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
import com.nordedex.utilities.PairedReadUtilities;
import com.nordedex.utilities.RegionSearchMode;
import com.nordedex.utilities.SequenceState;
import com.nordedex.utilities.Utils;

import java.io.IOException;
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
 * Document operation with no instance state of its own: everything a run needs travels in a
 * RunContext passed between the helpers, and the only fields are static document fields, name
 * prefixes and the large-set threshold.
 */
public class NextgenBiologicsSingleCell extends DocumentOperation {

    /**
     * Registry identifier of the operation; other code finds operations by such ids through
     * PluginUtilities.getDocumentOperation, so renaming it changes how the operation is found.
     */
    @Override
    public String getUniqueId() {
        return "SingleCellAntibodyAnalysis";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the entry under the Tools main menu, using the nucleotide-list icon.
        return new GeneiousActionOptions("Biologics - Single Cell Antibody Analysis...", "", StandardIcons.nucleotideList.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return NextgenBiologicsSingleCellOptions.buildHelpText();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Both nucleotide and protein selections of any size from one upward are accepted here.
        // Protein input only gets through in annotator mode; the pipeline path rejects it further
        // down in performOperation.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new NextgenBiologicsSingleCellOptions();
    }

    /**
     * The options never depend on which documents are selected; every call builds a fresh default
     * options object.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        return getGeneralOptions();
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] realInputDocuments, ProgressListener progressListener, Options _options,
                                 SequenceSelection sequenceSelection, OperationCallback callback)
            throws DocumentOperationException {

        // The branch name goes to the log only outside test runs.
        if(!TestGeneious.isRunningTest()) {
            Logs.info("Running single cell in branch '" + Utils.getBranchName() + "'");
        }

        try {
            // Batch-processing state is switched on for the whole run, and the finally block
            // switches it off again even when a stage throws or the user cancels.
            BatchProcessingState.setActive(true);

            // The context is built from the first selected document only, so its name and its
            // database (used to pick a free intermediate-results folder) come from that document.
            // The options are cast without a check, so they must come from getOptions.
            RunContext run = new RunContext(realInputDocuments[0], callback, (NextgenBiologicsSingleCellOptions) _options, progressListener);
            // Annotator mode annotates every selected document directly, with no filtering,
            // assembly or collapsing, and returns before any database indexing starts.
            if (run.options.getAnnotationOperationType() == NextgenBiologicsAnnotationOperationType.AntibodyAnnotator) {
                annotateAndAddDocuments(realInputDocuments, progressListener, run, callback);
                return;
            }

            // Every selected document must be nucleotide for the pipeline; a protein selection
            // that passed the selection signatures fails here with an IllegalStateException.
            if (!DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE).matches(List.of(realInputDocuments))) {
                throw new IllegalStateException("Single cell / NGS is not yet supported on amino acid sequences");
            }

            // The four weights match the four beginSubtask calls made below, in order: database
            // indexing (1), all data sets (94), final annotation (4) and the annotation of the
            // pairs document (1).
            CompositeProgressListener mainListener = new CompositeProgressListener(progressListener, new double[]{1, 94, 4, 1});
            mainListener.beginSubtask("Indexing database");

            // The matcher can be null, and runPipeline then skips database filtering for every
            // data set.
            run.blastDatabase = run.options.createDatabaseMatcher(mainListener);

            mainListener.beginSubtask("");

            List<AnnotatedPluginDocument> inputDocuments = Arrays.asList(realInputDocuments);

            // After deduplication the loop works on this list, whose size can differ from the
            // selection; the final document name is still built from realInputDocuments.
            inputDocuments = NextgenBiologicsRemoveDuplicateUmis.deduplicateByBarcode(inputDocuments);

            CompositeProgressListener batchProgressListener = new CompositeProgressListener(mainListener, inputDocuments.size());
            // Two on-disk lists collect the output of all data sets: mergedSequences receives
            // every ranked result, while mergedPairs is only filled in dominant heavy/light
            // association mode.
            SequenceListOnDisk.Builder<SequenceDocument> mergedSequences = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            final SequenceListOnDisk.Builder<?> mergedPairs = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            // A LinkedHashSet keeps one copy of each distinct failure message, in the order the
            // messages were first seen, so the same reason from many data sets is reported once.
            Set<String> discardReasons = new LinkedHashSet<>();
            int dataSetsWithoutResults = 0;

            long allStartTime = Logs.start();

            boolean bothChainsFound = false;

            boolean barcodesPresent = false;

            // sampleCount has to be set before any data set runs, because throwNoResults and the
            // percentage, dominant and ranking field choosers all depend on whether there is more
            // than one sample.
            run.sampleCount = inputDocuments.size();
            boolean dominantAnalysis = run.options.isAssociateDominantSignificantHeavyLightChains();

            for (int i = 0; i < inputDocuments.size(); i++) {
                currentTime();
                AnnotatedPluginDocument dataSetDocument = inputDocuments.get(i);
                // With a single data set the subtask label stays empty; otherwise it reads, for
                // example, "Sample 2 of 5".
                String dataSetLabel = inputDocuments.size() > 1 ? "Sample " + (i + 1) + " of " + inputDocuments.size() : "";
                batchProgressListener.beginSubtask(dataSetLabel);
                // Each data set's share of progress is split 90/10 between the pipeline and the
                // collation of its results.
                CompositeProgressListener progressListener_perDataSet = new CompositeProgressListener(batchProgressListener, 90, 10);
                progressListener_perDataSet.beginSubtask();

                run.name = dataSetDocument.getName();

                run.totalSequences = SequenceUtilities.getNumberOfSequences(dataSetDocument, SequenceDocument.Alphabet.NUCLEOTIDE);
                // The barcode field is absent on documents that carry no barcode, which leaves
                // run.barcode null for this data set.
                run.barcode = (String) dataSetDocument.getFieldValue(NextgenBiologicsRemoveDuplicateUmis.barcodeField);

                run.baseName = dataSetDocument.getName();

                // A trailing " - barcode" is removed from the base name; with barcode "ACGT", the
                // name "Plate1 - ACGT" becomes "Plate1", while a name without that suffix is left
                // as it is.
                if (run.barcode != null) {
                    barcodesPresent = true;
                    String b = " - " + run.barcode;
                    if (run.baseName.endsWith(b)) {
                        run.baseName = run.baseName.substring(0, run.baseName.length() - b.length());
                    }
                }

                // For example "Plate1-ACGT-" when several data sets are run, or "Plate1-" for a
                // single one, because the barcode is only added when there are several.
                run.sequenceNamePrefix = buildNamePrefix(inputDocuments.size() > 1, run);

                try {
                    long startTime1 = Logs.start();
                    List<SequenceDocument> results = runPipeline(run, dataSetDocument, progressListener_perDataSet);

                    progressListener_perDataSet.beginSubtask();
                    // In dominant mode this also reports whether this data set had both a
                    // significant heavy and a significant light chain; one such data set is enough
                    // to produce the pairs document.
                    boolean bothFound = collateSequences(results, mergedSequences, mergedPairs, dominantAnalysis, i, progressListener_perDataSet);
                    if (bothFound) {
                        bothChainsFound = true;
                    }

                    Logs.duration(startTime1, 0, "Process data set " + i + ": " + dataSetDocument.getName());
                }
                catch(NextgenBiologicsSingleCellNoResultsException e) {
                    if(inputDocuments.size() == 1) {
                        throw e;
                    }
                    dataSetsWithoutResults++;
                    discardReasons.add(e.getMessage());
                }

                // update runs even after a failed data set, so runCount counts every data set, and
                // its before/after comparison sees no new chains for the failed one.
                run.stats.update();
            }

            Logs.duration(allStartTime, 100, "Process " + inputDocuments.size() + " data sets");

            // The discard figures are built from counters summed over all data sets, not from the
            // last data set alone.
            reportDiscardStatistics(run);

            run.progress.recordDuration(allStartTime, "Initial analysis");

            // When some data sets failed, the message lists each distinct cause and the overall
            // funnel. It becomes an error only when no data set produced any sequence; otherwise
            // it is recorded as a warning.
            if(!discardReasons.isEmpty()) {
                String reasonText = String.format("Failed to produce any results for %,d out of %,d data sets", dataSetsWithoutResults, run.sampleCount);
                if(discardReasons.size() > 1) {
                    reasonText += ". Multiple causes";
                }
                reasonText += "\n" + StringUtilities.join("\n", discardReasons);

                reasonText += "\n" + run.stats.formatFunnel();

                if(mergedSequences.getNumberOfSequences() == 0) {
                    throw new DocumentOperationException(reasonText);
                }
                run.progress.addWarning(reasonText);
            }

            mainListener.beginSubtask("Final Annotation");

            AnnotatedPluginDocument collatedMaxSequencesAnnotated = DocumentUtilities.createAnnotatedPluginDocument(mergedSequences.toSequenceListDocument(ProgressListener.EMPTY));
            AnnotatedPluginDocument collatedMaxSequencesAnnotated2 = null;
            // The pairs document is built only when mergedPairs has content and at least one data
            // set had both a significant heavy and a significant light chain.
            if(mergedPairs.getNumberOfSequences() > 0) {
                if(bothChainsFound) {
                    collatedMaxSequencesAnnotated2 = DocumentUtilities.createAnnotatedPluginDocument(mergedPairs.toSequenceListDocument(ProgressListener.EMPTY));
                }
            }

            // The output name counts the original selection, for example "3 documents", even if
            // deduplication merged some of them.
            if (realInputDocuments.length > 1) {
                run.name = realInputDocuments.length + " documents";
            }
            else {
                run.name = realInputDocuments[0].getName();
            }

            // A blank or whitespace-only naming scheme leaves the sequence names as the ranker set
            // them; otherwise the scheme is applied before the final annotation reads the names.
            String namingScheme = run.options.getFileNameScheme();
            if (namingScheme != null && !namingScheme.trim().isEmpty()) {
                ApplyReadsNamingScheme.apply(Collections.singletonList(collatedMaxSequencesAnnotated), namingScheme);
                if (collatedMaxSequencesAnnotated2 != null) {
                    ApplyReadsNamingScheme.apply(Collections.singletonList(collatedMaxSequencesAnnotated2), namingScheme);
                }
            }

            // The final annotation turns on clustering (when table output is selected), germlines,
            // liabilities and protein statistics as the options ask, and it is not treated as a
            // paired-chain run.
            collatedMaxSequencesAnnotated = runAnnotator(Collections.singletonList(collatedMaxSequencesAnnotated), mainListener, run, run.options.isCreateTableResultDocument(), true, run.options.isIncludeGermlines(), run.options.isIncludeLiabilities(),
                    run.options.isCalculateProteinStatistics(), false, NextgenBiologicsAnnotationStage.SingleCellFinalAnnotation).get(0);

            if(collatedMaxSequencesAnnotated2 != null) {
                mainListener.beginSubtask("Final Annotation");
                // The pairs document is annotated as a paired chain, which clears the annotator's
                // pairing options and override before it runs.
                collatedMaxSequencesAnnotated2 = runAnnotator(Collections.singletonList(collatedMaxSequencesAnnotated2), mainListener, run, run.options.isCreateTableResultDocument(), true, run.options.isIncludeGermlines(), run.options.isIncludeLiabilities(),
                        run.options.isCalculateProteinStatistics(), true, NextgenBiologicsAnnotationStage.SingleCellFinalAnnotationOfPairs).get(0);
            }

            run.progress.saveNotes(collatedMaxSequencesAnnotated);

            // Only the main document is returned; the pairs document is used only as a source of
            // tables that annotateDocument copies into it.
            annotateDocument(collatedMaxSequencesAnnotated, run, inputDocuments.size(), barcodesPresent, collatedMaxSequencesAnnotated2);

            callback.addDocument(collatedMaxSequencesAnnotated, false, ProgressListener.EMPTY);

            Logs.duration(allStartTime, 100, "Fully Process " + inputDocuments.size() + " data sets");
        }
        finally {
            BatchProcessingState.setActive(false);
        }
    }

    /**
     * Finishes the result document in place: it sets the name and description, adds the
     * processing-steps table (plus a summary table when there are several data sets), pulls in the
     * pair document's tables when there is one, and saves. The same object that was passed in is
     * returned.
     */
    private AnnotatedPluginDocument annotateDocument(AnnotatedPluginDocument document, RunContext run, int numberOfDataSets, boolean barcodesPresent, AnnotatedPluginDocument collatedMaxSequencesAnnotated2) throws DocumentOperationException {
        AnnotatedPluginDocument ad = document;

        ad.setName(run.name + " Annotated" + (run.options.isCreateTableResultDocument() ? " & Clustered" : ""));
        // For example "12 barcodes" when barcodes were present, "3 files" for several plain
        // documents, or "1,234 sequences" from the input counter for a single document.
        String dataSetSummaryValue = barcodesPresent ? String.format("%,d barcodes", numberOfDataSets) :
                (numberOfDataSets > 1 ? String.format("%,d files", numberOfDataSets) : String.format("%,d sequences", run.stats.inputSequences));

        // Generic non-antibody runs get no prefix; otherwise the prefix names the mode, NGS
        // annotator or single clone.
        String ap = run.genericNonAntibody ? "" : (run.options.isNgsAnnotatorMode() ? "NGS Antibody Annotator: " : "Single Clone Analysis: ");
        ad.setFieldValue(DocumentField.DESCRIPTION_FIELD, ap + run.stats.resultSummary() + " identified from " + dataSetSummaryValue);

        ad.setFieldValue(BiologicsConstants.reportSummaryField, run.stats.buildSummaryText(barcodesPresent));

        // The cast assumes the annotator's output is an AntibodyAnnotatorDocument; any other
        // document type throws ClassCastException here.
        AntibodyAnnotatorDocument antibodyAnnotatorDocument = (AntibodyAnnotatorDocument) ad.getDocument();

        List<SingleTableDocument> allTables = new ArrayList<>();

        // The processing-steps table is always added, and the per-barcode or per-file summary only
        // when more than one data set was processed.
        allTables.add(run.stats.createProcessingStepsTable(antibodyAnnotatorDocument.getChainNamesPossiblyPresent()));
        if(numberOfDataSets > 1) {
            allTables.add(run.stats.createSummaryTable(barcodesPresent, antibodyAnnotatorDocument.getChainNamesPossiblyPresent()));
        }

        antibodyAnnotatorDocument.setTables(allTables, true);

        // The pair document's tables are copied in their order, except that its "All Sequences"
        // table is replaced by the main document's own "All Sequences" table followed by a Chain
        // Combinations table built from the pair document's rows.
        if(collatedMaxSequencesAnnotated2 != null) {
            List<SingleTableDocument> extraChainTables = ((AntibodyAnnotatorDocument)collatedMaxSequencesAnnotated2.getDocument()).getTables();

            AntibodyAnnotatorDocument allSequencesSpecificChains = (AntibodyAnnotatorDocument)collatedMaxSequencesAnnotated2.getDocument();
            BiologicsGeneralTableDocument allSequences = (BiologicsGeneralTableDocument) allSequencesSpecificChains.getTable("Overview#All Sequences");
            BiologicsGeneralTableDocument allSequences1 = (BiologicsGeneralTableDocument) antibodyAnnotatorDocument.getTable("Overview#All Sequences");

            List allTables2 = new ArrayList();
            allTables2.addAll(allTables);

            for(SingleTableDocument tb : extraChainTables) {
                // Identity comparison: only the exact table object returned by getTable is
                // swapped, and every other table is copied unchanged.
                if(tb == allSequences) {
                    allTables2.add(allSequences1);

                    GeneralTableDocument chainCombinationsTable = createChainCombinationsTable(allSequences, "Chain Combinations", "Overview#Chain Combinations");

                    allTables2.add(chainCombinationsTable);
                }
                else {
                    allTables2.add(tb);
                }
            }
            antibodyAnnotatorDocument.replaceTables(allTables2);
        }

        antibodyAnnotatorDocument.setAnalysisType(run.analysisType());

        // Saving stores the name, the fields and the rebuilt tables on the document before it is
        // handed to the callback.
        ad.saveDocument();
        Logs.fine("saved " + ad.getName());
        return ad;
    }

    /**
     * Builds a Chain Combinations table with the same rows, columns and display settings as the
     * given All Sequences table. Only the metadata changes: its content type, title and tooltip,
     * while the analysis type and the possible chain names are kept.
     */
    private GeneralTableDocument createChainCombinationsTable(BiologicsGeneralTableDocument allSequences, String title, String tooltip) {
        BiologicsTableMetaData allSequencesTable = allSequences.getBiologicsTableMetaData();
        BiologicsTableMetaData chainCombinationsTooltip = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.ChainCombinations, allSequencesTable.getAnalysisType(),
                title, tooltip, allSequencesTable.getChainNamesPossiblyPresent());

        List<List<Object>> rows = new ArrayList<>();

        // Each row is copied into a new list, so the new table never shares row lists with the
        // source table, though the cell values themselves are the same objects.
        for(Iterable<Object> row : (Iterable<Iterable<Object>>)allSequences.getRows()) {
            List<Object> rowNew = new ArrayList();
            for(Object val : row) {
                rowNew.add(val);
            }
            rows.add(rowNew);
        }

        BiologicsGeneralTableDocument allSequences2 = rebuildTable(allSequences, rows, chainCombinationsTooltip);
        allSequences2.setDisplaySettings(allSequences.getDisplaySettings());
        return allSequences2;
    }

    @Nonnull
    private static BiologicsGeneralTableDocument rebuildTable(GeneralTableDocument old, List<List<Object>> rowsC, BiologicsTableMetaData meta) {
        List<List<Object>> rows = rowsC;

        return new BiologicsGeneralTableDocument(meta, old.getColumns(), old.getColumnDescriptions(), old.getColumnFlags(), old.getSortColumn(), rows, old.isReadOnly());
    }

    /**
     * The barcode goes into the prefix only when several data sets are processed and the data set
     * has one; either way the prefix ends with a dash so the chain label can follow it.
     */
    private String buildNamePrefix(boolean isMultipleDatasets, RunContext run) {
        boolean includeBarcode = run.barcode != null && isMultipleDatasets;
        String prefix = run.baseName + "-";
        if (includeBarcode) {
            prefix += run.barcode + "-";
        }
        return prefix;
    }

    /**
     * Holds a sequence together with an occurrence count.
     */
    public static class SequenceWithCount {
        SequenceDocument sequence;
        int count;

        public SequenceWithCount(SequenceDocument sequence, int count) {
            this.sequence = sequence;
            this.count = count;
        }
    }

    /**
     * Appends one data set's ranked results to the merged lists. Outside dominant mode every
     * result goes into mergedSequences in order. In dominant mode two passes put the significant
     * results first and the rest after, each into both lists, and every significant result is
     * tagged with the data set index. Returns true only when this data set gave at least one
     * significant heavy and one significant light chain.
     */
    private boolean collateSequences(List<SequenceDocument> results,
                                     SequenceListOnDisk.Builder mergedSequences, SequenceListOnDisk.Builder<?> mergedPairs, boolean dominantAnalysis, int i, ProgressListener progressListener) throws DocumentOperationException {

        boolean hasHeavy = false;
        boolean hasLight = false;

        progressListener.setMessage("Collating Sequences");

        if (!dominantAnalysis) {
            for (int j = 0; j < results.size(); j++) {
                // Progress is updated only every 1000 sequences, to keep the cost of progress
                // calls low on large sets.
                if (j % 1000 == 0) { progressListener.setProgressOrThrow(j, results.size(), true); }

                SequenceDocument result = results.get(j);
                mergedSequences.addSequence(result, ProgressListener.EMPTY);
            }
        }
        else {
            CompositeProgressListener priorityOrderedList = new CompositeProgressListener(progressListener, 2);

            // The data set's position in the deduplicated list, for example "0" for the first one,
            // is stored as the naming-scheme identifier so later naming can group results by data
            // set.
            String dataSetId = String.valueOf(i);

            // Significant sequences are added in the first pass, the rest in the second
            for (int pass=1;pass<=2;pass++) {
                boolean sig = pass == 1;
                priorityOrderedList.beginSubtask("Collating Sequences Step " + pass);
                for (int j = 0; j < results.size(); j++) {
                    priorityOrderedList.setProgressOrThrow(j, results.size());
                    SequenceDocument result = results.get(j);

                    // The significant flag is only written outside NGS mode, and a missing value
                    // counts as false, so in NGS mode every result is added in the second pass.
                    boolean isSig = Boolean.TRUE.equals(result.getFieldValue(NextgenBiologicsSingleCell.significantField.getCode()));
                    if (isSig == sig) {
                        mergedSequences.addSequence(result, ProgressListener.EMPTY);
                        if (isSig) {
                            // The cast works because every result comes from ChainRanker, which
                            // builds DefaultNucleotideSequence documents.
                            DefaultSequenceDocument dsd = (DefaultSequenceDocument) result;
                            dsd.setFieldValue(NamingSchemeClassification.Identifier.getDocumentFieldName(), dataSetId);

                            // The heavy-chain flag is set only for heavy or light chains, so
                            // multi-chain and generic results set neither flag and can never make
                            // this method return true.
                            Boolean isHeavy = (Boolean) result.getFieldValue(NextgenBiologicsSingleCell.heavyChainFlagField);
                            if (Boolean.TRUE.equals(isHeavy)) {
                                hasHeavy = true;
                            }
                            else if(Boolean.FALSE.equals(isHeavy)) {
                                hasLight = true;
                            }
                        }

                        // mergedPairs receives the non-significant results too; the significant
                        // ones from the first pass simply come first.
                        mergedPairs.addSequence(result, ProgressListener.EMPTY);
                    }
                }
            }
        }

        progressListener.setMessageOrThrow("Done");

        return hasLight && hasHeavy;
    }

    /**
     * Runs one data set through every stage and returns its ranked chain sequences. After each
     * stage the surviving sequences are added to the shared statistics. The starting step skips
     * the early stages, but every beginSubtask is still called so progress stays aligned with the
     * stage weights. Each stage may throw a no-results exception, which performOperation treats
     * per data set.
     */
    private List<SequenceDocument> runPipeline(RunContext run, AnnotatedPluginDocument ad, ProgressListener mainListener) throws DocumentOperationException {

        NextgenBiologicsSingleCellOptions options = run.options;

        // Eleven weights, one per beginSubtask below in call order: merging 30, primer trim 30,
        // length 2, error 2, database 2, longest 1, assembly 50, consensus 5, preparation 1,
        // annotation 10, collapse or map 10.
        CompositeProgressListener subTask = new CompositeProgressListener(mainListener, new double[] { 30, 30, 2, 2, 2, 1, 50, 5, 1, 10, 10 });
        ProcessingStatistics stats = run.stats;

        List<AnnotatedPluginDocument> documents = Collections.singletonList(ad);

        List<AnnotatedPluginDocument> workingDocuments = documents;

        // These counters sum over every data set of the run, because the statistics object is
        // shared through RunContext.
        stats.inputSequences += countNucleotideSequences(workingDocuments);
        stats.pairCount += countNonMateSequences(workingDocuments);

        subTask.beginSubtask("Merging Pairs");
        // A starting step above 1 skips merging, above 2 primer trimming, above 3 length
        // filtering, above 4 database filtering and above 5 assembly; for example, step 3 begins
        // with length filtering.
        long assemblePairsStartTime = run.progress.now();

        // Merge Paired
        if (options.getStartingStep() <= 1) {

            // Merging happens only when every sequence in the document is paired; a mix of paired
            // and single reads is passed on unmerged.
            boolean allSequencesPaired = PairedReadUtilities.areAllSequencesPaired(workingDocuments.get(0));

            if (allSequencesPaired) {
                workingDocuments = assemblePairs(workingDocuments.get(0), run, options.isKeepUnmerged(), subTask);

                logStageCount("Merged", workingDocuments, run);
            }
        }
        run.progress.recordDuration(assemblePairsStartTime, "Merge");

        // When merging is skipped, afterMerging equals the input count, which makes the discard
        // report start from the raw reads.
        stats.afterMerging += countNucleotideSequences(workingDocuments);

        subTask.beginSubtask("Primer Trimming");
        long trimPrimersStartTime = run.progress.now();

        // Trim Primers
        if (options.getStartingStep() <= 2 && options.isTrimPrimers() && !options.getPrimerDocuments().isEmpty()) {
            // Primer trimming needs the starting step to be at most 2, the option to be on and at
            // least one primer document to be selected.
            workingDocuments = trimPrimers(workingDocuments, options.getPrimerSelection(), subTask, run);
            logStageCount("Primer Trimmed", workingDocuments, run);
        }
        stats.afterPrimerTrim += countNucleotideSequences(workingDocuments);
        run.progress.recordDuration(trimPrimersStartTime, "Primer trim");

        subTask.beginSubtask("Length Filtering");
        long discardShortReadsStartTime = run.progress.now();

        // Discard Short Reads
        if (options.getStartingStep() <= 3) {
            // The trim operation removes reads shorter than the minimum and throws no-results when
            // none remain.
            workingDocuments = trimMinLength(workingDocuments, subTask, options.getMinLength(), run);
        }
        run.progress.recordDuration(discardShortReadsStartTime, "Length filter");

        logStageCount("Length Filtered", workingDocuments, run);
        stats.afterLengthFilter += countNucleotideSequences(workingDocuments);

        subTask.beginSubtask("Discarding with Chance of Error");
        // Discard High Error
        if (options.isDiscardWithChanceOfError()) {
            // Unlike the other filters, this one is not gated by the starting step; only its
            // option decides whether it runs.
            long discardErrorStartTime = run.progress.now();
            workingDocuments = removeHighErrorSequences(workingDocuments, subTask, options.getDiscardThresholdPercent(), run);

            run.progress.recordDuration(discardErrorStartTime, "Discard with Chance of Error over " + options.getDiscardThresholdPercent() + "%");

            logStageCount("Error Trimmed", workingDocuments, run);
        }
        stats.afterErrorFilter += countNucleotideSequences(workingDocuments);

        subTask.beginSubtask("Database Filtering");
        long trimLowQualtyStartTime = run.progress.now();

        if (options.getStartingStep() <= 4) {
            // Without a database matcher this stage changes nothing, but the stage count and the
            // duration are still recorded.
            if(run.blastDatabase != null) {
                workingDocuments = filterByDatabaseMatch(workingDocuments, subTask, run.blastDatabase, run);
            }
        }
        run.progress.recordDuration(trimLowQualtyStartTime, "Database filter");

        logStageCount("Database Filtered", workingDocuments, run);
        stats.afterDatabaseFilter += countNucleotideSequences(workingDocuments);

        long finalLengthFilterStartTime = run.progress.now();
        subTask.beginSubtask("Reducing Data Size");

        // Integer.MAX_VALUE means no limit, and the documents pass through unchanged.
        workingDocuments = keepLongest(workingDocuments, subTask, options.getOnlyUseLongestCount());
        stats.afterKeepLongest += countNucleotideSequences(workingDocuments);
        run.progress.recordDuration(finalLengthFilterStartTime, "Longest only filter");

        logStageCount("Reduced To Longest Reads", workingDocuments, run);

        subTask.beginSubtask("Assembly");
        long assemblyStartTime = run.progress.now();
        boolean isDenovoAssemblyRequired = options.isDeNovoAssemblyRequired();
        if (options.getStartingStep() <= 5) {
            if (isDenovoAssemblyRequired) {
                workingDocuments = assembleDenovo(workingDocuments, subTask, run);
            }
        }
        run.progress.recordDuration(assemblyStartTime, "De novo assembly");

        subTask.beginSubtask("Consensus Building");

        // Keeps the assembly output, one alignment per contig. mapToChains pairs the i-th
        // consensus sequence with the i-th contig, so the stages in between must keep both the
        // count and the order of the sequences.
        List<AnnotatedPluginDocument> unmappedSequences = workingDocuments;

        // This check runs with or without assembly, so an empty list from any earlier stage also
        // ends here with a no-results exception.
        if (workingDocuments.isEmpty()) {
            throwNoResults("No contigs found during de novo assembly. Maybe you have insufficient data, or it is all too short or too low quality", run);
        }

        long consensusStartTime = run.progress.now();
        if (isDenovoAssemblyRequired) {
            workingDocuments = buildConsensus(workingDocuments, subTask, run);
        }
        stats.afterAssembly += countNucleotideSequences(workingDocuments);
        run.progress.recordDuration(consensusStartTime, "Generate consensus");


        long removeAnnotationsStartTime = run.progress.now();
        subTask.beginSubtask("Preparing Sequences");
        // Sequences lose their existing annotations and tracks before annotation, so the annotator
        // starts from bare residues.
        workingDocuments = stripAnnotations(workingDocuments, subTask);
        run.progress.recordDuration(removeAnnotationsStartTime, "Remove annotations");

        // Annotate Sequences

        subTask.beginSubtask("Annotating");
        // The initial annotation turns off clustering, linking, germlines, liabilities and
        // statistics; only chain regions are needed for the next step.
        workingDocuments = runAnnotator(workingDocuments, subTask, run, false, false, false,false, false, false, NextgenBiologicsAnnotationStage.SingleCellInitialAnnotation);

        subTask.beginSubtask(isDenovoAssemblyRequired ? "Mapping" : "Collapsing");

        long collapseStartTime = run.progress.now();
        String collapseMessage;
        List<SequenceDocument> results;
        if (isDenovoAssemblyRequired) {
            // With assembly the contigs are grouped by chain region and their reads are mapped
            // back; without it, identical or similar sequences are collapsed directly.
            results = mapToChains(workingDocuments, subTask, run, unmappedSequences);
            collapseMessage = "Collapse sequences at %1.1f%%and map sequences";
        }
        else {
            results = collapseSequences(workingDocuments, subTask, run);
            collapseMessage = "Collapse sequences at %1.1f%%";
        }

        // For example a threshold fraction of 0.99 is logged as "Collapse sequences at 99.0%".
        collapseMessage = String.format(collapseMessage, run.thresholdFraction * 100);
        run.progress.recordDuration(collapseStartTime, collapseMessage);

        // afterCollapsing counts the ranked sequences that were returned, so anything the ranker
        // rejected below the threshold is not included.
        stats.afterCollapsing += results.size();

        return results;
    }

    /**
     * Reports how many sequences each filter removed, measured against the count after merging.
     * For example after-merging 1000, after-primer 900 and after-length 800, with no later losses,
     * gives "20.00% of sequences discarded (10.00% from primer filtering, 10.00% from length
     * filtering)". This is an info message because 200 is below 500; half or more becomes a
     * warning.
     */
    private void reportDiscardStatistics(RunContext run) throws DocumentOperationException.Canceled {

        ProcessingStatistics stats = run.stats;

        // The baseline is the count after merging, so reads that were lost or combined while pairs
        // were merged do not count as discarded.
        long totalStartingSequences = stats.afterMerging;
        long primerCount = stats.afterMerging - stats.afterPrimerTrim;

        long lengthFilterCount = stats.afterPrimerTrim - stats.afterLengthFilter;
        long errorCount = stats.afterLengthFilter - stats.afterErrorFilter;
        long databaseCount = stats.afterErrorFilter - stats.afterDatabaseFilter;
        long finalLengthCount = stats.afterDatabaseFilter - stats.afterKeepLongest;
        long totalDiscarded = primerCount + lengthFilterCount + errorCount + databaseCount + finalLengthCount;
        if (totalDiscarded > 0) {
            double percentDiscarded =  totalDiscarded * 100.0 / totalStartingSequences;
            String percentageMessage = String.format("%1.2f%% of sequences discarded", percentDiscarded);

            Map<String, Long> discardedTypes = new LinkedHashMap<>();
            if(primerCount > 0) discardedTypes.put("primer filtering", primerCount);
            if(lengthFilterCount > 0) discardedTypes.put("length filtering", lengthFilterCount);
            if(errorCount > 0) discardedTypes.put("error filtering", errorCount);
            if(databaseCount > 0) discardedTypes.put("database filtering", databaseCount);
            if(finalLengthCount > 0) discardedTypes.put("keep longest filtering", finalLengthCount);

            String explanation;
            // With a single cause the explanation names that filter without a percentage, because
            // it would equal the headline figure.
            if(discardedTypes.size() == 1) {
                explanation = " (from " + discardedTypes.keySet().iterator().next() + ")";
            }
            else {
                StringBuilder explanationBuilder = new StringBuilder();
                for(Map.Entry<String, Long> entry : discardedTypes.entrySet()) {
                    if(explanationBuilder.length() == 0) {
                        explanationBuilder.append(" (");
                    }
                    else {
                        explanationBuilder.append(", ");
                    }
                    explanationBuilder.append(String.format("%1.2f%% from %s", entry.getValue() * 100.0 / totalStartingSequences, entry.getKey()));
                }
                explanationBuilder.append(")");
                explanation = explanationBuilder.toString();
            }

            String message = percentageMessage + explanation;
            // Integer division rounds half the baseline down, so with 1001 sequences 500 discarded
            // is already enough for a warning.
            if (totalDiscarded >= totalStartingSequences / 2) {
                run.progress.addWarning(message);
            }
            else {
                run.progress.addInfo(message);
            }
        }
    }

    /**
     * Milliseconds from the platform clock, used only to time the filter passes.
     */
    private static long currentTime() {
        return SystemUtilities.milliTime();
    }

    private static long elapsedSince(long start) {
        return currentTime() - start;
    }

    /**
     * Keeps only the sequences in which the matcher finds a region similar to a database entry. A
     * fresh matcher state is created for each sequence, so no matching state carries over between
     * sequences.
     */
    private List<AnnotatedPluginDocument> filterByDatabaseMatch(
            List<AnnotatedPluginDocument> workingDocuments, ProgressListener subTask,
            final DatabaseMatcher db, RunContext run) throws DocumentOperationException {
        return filterSequences("database match", "have no region similar to a database region", workingDocuments, subTask, run, new SequenceDocument.Transformer() {
            @Override
            public SequenceDocument transformSequence(SequenceDocument seq) throws DocumentOperationException {
                SequenceState state = db.createState();
                boolean matches = db.matches(seq.getCharSequence(), seq.isCircular(), state);
                if (matches) {
                    return seq;
                }
                return null;
            }
        });
    }

    /**
     * Runs the transformer over every sequence. Sequence lists become new lists that keep the
     * document name, and the transformer's null results are dropped; a list left empty throws
     * no-results. A single-sequence document is kept as it was when the transformer returns a
     * result and dropped otherwise, without throwing.
     */
    @Nonnull
    private static List<AnnotatedPluginDocument> filterSequences(String actionDescriptionNoun,
                                                                 String actionDescriptionSuffix,
                                                                 List<AnnotatedPluginDocument> documents,
                                                                 ProgressListener progressListener, RunContext run,
                                                                 SequenceDocument.Transformer transformer) throws DocumentOperationException {
        List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<>();
        CompositeProgressListener progressListener_trim = new CompositeProgressListener(progressListener, documents.size());

        for (AnnotatedPluginDocument document : documents) {
            progressListener_trim.beginSubtask();
            long t1 = currentTime();
            PluginDocument sequenceDocument = document.getDocument();
            if (sequenceDocument instanceof SequenceListDocument) {
                DefaultSequenceListDocument filteredSequences = DefaultSequenceListDocument.createNewDocumentByTransformingSequences((SequenceListDocument) sequenceDocument, SequenceDocument.Alphabet.NUCLEOTIDE, transformer, progressListener_trim, true);

                long elapsed = elapsedSince(t1);
                long numberOfInputSequences = SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE);
                int numberOfRemainingSequences = filteredSequences.getNucleotideSequences().size();
                // For example a list of 1,000 reduced to 250 is logged as "from 1,000 to 250
                // (25.0%)" together with the elapsed milliseconds.
                Logs.info("Filtered by %s from %,d to %,d (%1.1f%%) in %,d ms on %s", actionDescriptionNoun, numberOfInputSequences, numberOfRemainingSequences, 100.0 * numberOfRemainingSequences / numberOfInputSequences, elapsed, document.getName());

                if (numberOfRemainingSequences == 0) {
                    throwNoResults(String.format("all %,d sequences %s", numberOfInputSequences, actionDescriptionSuffix), run);
                }

                AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(filteredSequences);
                newDocument.setName(document.getName());
                filteredDocuments.add(newDocument);
            }
            else {
                SequenceDocument result = transformer.transformSequence((SequenceDocument) sequenceDocument);
                if(result != null) {
                    filteredDocuments.add(document);
                }
            }
        }
        return filteredDocuments;
    }

    /**
     * A sequence with no annotations and no tracks is returned as it is. Any other sequence is
     * replaced by a new nucleotide sequence holding only its name and residues, which drops its
     * annotations, tracks and any other values stored on the sequence.
     */
    private List<AnnotatedPluginDocument> stripAnnotations(
            List<AnnotatedPluginDocument> documents, ProgressListener subTask) throws DocumentOperationException {

        SequenceDocument.Transformer sequenceDocumentTransformer = new SequenceDocument.Transformer() {
            @Override
            public SequenceDocument transformSequence(SequenceDocument original) {
                if (original.getSequenceAnnotations().isEmpty() && SequenceTrack.getTracks(original).isEmpty()) {
                    return original;
                }
                return new DefaultNucleotideSequence(original.getName(), original.getCharSequence());
            }
        };

        return SequenceUtilities.createNewDocumentsByTransformingSequences(documents, sequenceDocumentTransformer, subTask, "");
    }

    private static long countNucleotideSequences(List<AnnotatedPluginDocument> workingDocuments) {
        return SequenceUtilities.getNumberOfSequences(workingDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * Counts pairs as one: half the number of sequences with mates is taken off the total. For
     * example 1000 sequences that all have mates give 500. A count that is not an Integer is
     * ignored.
     */
    private static long countNonMateSequences(List<AnnotatedPluginDocument> documents) {
        long count = countNucleotideSequences(documents);
        for(AnnotatedPluginDocument doc : documents) {
            Object oMatePairs = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if(oMatePairs instanceof Integer) {
                count -= ((Integer)oMatePairs) / 2;
            }
        }
        return count;
    }

    /**
     * A document whose sequence count is missing or not an Integer counts as one sequence.
     */
    private static void printStageCount(String stageName, List<AnnotatedPluginDocument> workingDocuments) {

        int count = workingDocuments.stream().map(d -> d.getFieldValue(DocumentField.SEQUENCE_COUNT))
                .mapToInt(o -> o instanceof Integer ? (Integer) o : 1)
                .sum();
        GeneralUtilities.println(String.format("After stage %s: %d sequences", stageName, count));
    }


    /**
     * Keeps the maxCount longest sequences in one new list document named after the first input.
     * Sequences are sorted by length, longest first, and ties go in case-insensitive name order;
     * with maxCount 2 and sequences b(300), A(300) and c(250), A and b are kept. When there are
     * fewer sequences than maxCount the input is returned unchanged.
     */
    private List<AnnotatedPluginDocument> keepLongest(List<AnnotatedPluginDocument> documents, ProgressListener mainListener, int maxCount) throws DocumentOperationException {
        if (maxCount == Integer.MAX_VALUE) return documents;

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, mainListener);

        if(sequences.size() < maxCount) {
            return documents;
        }

        sequences = new ArrayList<>(sequences);
        sequences.sort((o1, o2) ->  {
            // Lengths are never negative, so subtracting them cannot overflow, and a positive
            // result puts the longer sequence first.
            int dLength = o2.getSequenceLength() - o1.getSequenceLength();
            if(dLength == 0) {
                dLength = o1.getName().compareToIgnoreCase(o2.getName());
            }
            return dLength;
        });

        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                DefaultSequenceListDocument.forBothSequenceTypes(sequences.subList(0, maxCount), ProgressListener.EMPTY));
        document.setName(documents.get(0).getName());
        return Collections.singletonList(document);
    }

    /**
     * Wraps a single sequence as a one-row alignment of an editable copy, so the single-read case
     * gives buildConsensus the same kind of input the assembler produces.
     */
    private static AnnotatedPluginDocument wrapAsAlignment(SequenceDocument assembledSequence)  {
        SequenceAlignmentDocument alignment =
                new DefaultAlignmentDocument(assembledSequence.getName(), new
                        SequenceDocument[]{SequenceUtilities.createSequenceCopyEditable(assembledSequence)});
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(alignment);
        return apd;
    }

    /**
     * Assembles the reads de novo into contig alignments with the configured sensitivity. The
     * report and unused reads are not kept. A single sequence skips the assembler and is wrapped
     * as a one-sequence alignment, because assembly needs more than one read.
     */
    private static List<AnnotatedPluginDocument> assembleDenovo(List<AnnotatedPluginDocument> workingDocuments, ProgressListener progressListener_assembly, RunContext run) throws DocumentOperationException {
        long numberOfSequences = SequenceUtilities.getNumberOfSequences(workingDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);
        run.progress.checkSequenceCount(numberOfSequences);
        if(numberOfSequences == 1) {
            List<SequenceDocument> single = SequenceUtilities.getSequences(workingDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            if(single.size() != 1) throw new IllegalStateException();
            AnnotatedPluginDocument apd = wrapAsAlignment(single.get(0));
            return Collections.singletonList(apd);
        }

        String operationId = "com.nordedex.plugins.alignment.AssemblyOperation_Denovo";
        DocumentOperation operation_assembly = getOperation(operationId);
        Options options_assembly = operation_assembly.getOptions(workingDocuments);
        options_assembly.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        options_assembly.setStringValueOrCrash("results.generateContigs", "true");
        options_assembly.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "false");
        options_assembly.setStringValueOrCrash("results.saveReport", "false");
        options_assembly.setStringValueOrCrash("results.saveUnusedReads", "false");
        options_assembly.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", run.options.getAssemblySensitivity());

        // The assembler can return normally after a cancel, so the listener is checked and a
        // Canceled exception is thrown.
        workingDocuments = operation_assembly.performOperation(workingDocuments, progressListener_assembly, options_assembly);
        if(progressListener_assembly.isCanceled()) throw new DocumentOperationException.Canceled();

        logStageCount("Contigs", workingDocuments, run);
        return workingDocuments;
    }


    /**
     * Builds a simple consensus for each contig and names it "Contig N (M sequences)", where M is
     * the number of rows in the alignment; parseContigSize and replaceSequenceCount depend on that
     * exact pattern. All consensus sequences end up in one on-disk list document. The progress
     * listener has one more slot than there are contigs, for building that list.
     */
    private static List<AnnotatedPluginDocument> buildConsensus(List<AnnotatedPluginDocument> workingDocuments, ProgressListener progressListener_assembly, RunContext run) throws DocumentOperationException {
        ConsensusOptions consensusOptions = new ConsensusOptions(new AnnotatedPluginDocument[0]);
        consensusOptions.setUseSimpleConsensus(true);

        SequenceListOnDisk.Builder<SequenceDocument> sequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        CompositeProgressListener contigProgressListener = new CompositeProgressListener(progressListener_assembly, workingDocuments.size() + 1);
        for (int j = 0; j < workingDocuments.size(); j++) {
            contigProgressListener.beginSubtask();
            // The cast requires every working document to be a DefaultAlignmentDocument, as both
            // the assembler branch and wrapAsAlignment produce.
            DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) workingDocuments.get(j).getDocument();
            DefaultSequenceDocument consensusSequence = ConsensusCalculator.calculate(alignment, consensusOptions, contigProgressListener);
            consensusSequence.setName("Contig " + (j + 1) + " (" + alignment.getNumberOfSequences() + " sequences)");
            sequenceListBuilder.addSequence(consensusSequence, ProgressListener.EMPTY);
        }
        contigProgressListener.beginSubtask();

        List<AnnotatedPluginDocument> finalList = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(sequenceListBuilder.toSequenceListDocument(contigProgressListener)));

        logStageCount("Consensus Sequences", finalList, run);

        return finalList;
    }

    /**
     * Reads the count back out of a consensus name: "Contig 3 (42 sequences)" gives 42. It throws
     * if there is no opening bracket, or if " sequences)" is missing or comes before the bracket.
     */
    private static int parseContigSize(String contigName) {
        int start = contigName.indexOf("(");
        if (start < 0) {
            throw new IllegalStateException();
        }
        int end = contigName.indexOf(" sequences)");
        if (end < start) {
            throw new IllegalStateException();
        }
        return Integer.parseInt(contigName.substring(start + 1, end));
    }

    /**
     * Replaces only the number inside the brackets, so "Contig 3 (42 sequences)" with 50 becomes
     * "Contig 3 (50 sequences)". It throws on the same malformed names as parseContigSize.
     */
    private static String replaceSequenceCount(String contigName, int newCount) {
        int start = contigName.indexOf("(");
        if (start < 0) {
            throw new IllegalStateException();
        }
        int end = contigName.indexOf(" sequences)");
        if (end < start) {
            throw new IllegalStateException();
        }

        return contigName.substring(0, start + 1) + newCount + contigName.substring(end);
    }

    /**
     * Two parallel lists: the chain-region sequences that share a region string (or were merged as
     * similar), and at the same index the contig alignment each one came from.
     */
    private static class ContigGroup {

        List<SequenceDocument> sequences = new ArrayList<>();
        List<AnnotatedPluginDocument> originals = new ArrayList<>();

        public ContigGroup() {
        }

        public void add(SequenceDocument result1, AnnotatedPluginDocument desc) {
            sequences.add(result1);
            originals.add(desc);
        }
    }

    /**
     * Copies every option value by name as a string, except those in skip, and recurses into
     * visible child options only. A visible source child must have a destination child under the
     * same key; hidden children and their values are left as they were.
     */
    private static void copyOptions(Options source, Options destination, Set<Options.Option> skip) {
        for(Options.Option option : source.getOptions()) {
            if(!skip.contains(option)) {
                destination.setStringValue(option.getName(), source.getValueAsString(option.getName()));
            }
        }

        for(Map.Entry<String, Options> child : source.getChildOptions().entrySet()) {
            if(child.getValue().isVisible()) {
                copyOptions(child.getValue(), destination.getChildOptions().get(child.getKey()), skip);
            }
        }
    }


    /**
     * Annotator-only path: annotates all selected documents together at the Normal stage, with the
     * user's clustering, germline, liability and statistics choices, and adds each annotated
     * document through the callback.
     */
    private static void annotateAndAddDocuments(AnnotatedPluginDocument[] documents, ProgressListener progressListener, RunContext run, OperationCallback callback) throws DocumentOperationException {
        List<AnnotatedPluginDocument> annotatedAll = runAnnotator(Arrays.asList(documents), progressListener, run, run.options.isCreateTableResultDocument(), run.annotatorEnabled, run.options.isIncludeGermlines(), run.options.isIncludeLiabilities(),
                run.options.isCalculateProteinStatistics(), false, NextgenBiologicsAnnotationStage.Normal);
        for (AnnotatedPluginDocument annotatedDocument : annotatedAll) {
            callback.addDocument(annotatedDocument, false, ProgressListener.EMPTY);
        }
    }

    /**
     * Runs the annotator with options derived from the user's annotator settings. The flag
     * arguments control, in order: clustering and cluster documents; germline inclusion
     * (isLinkAnnotationTypes goes to buildAnnotatorOptions); the annotator's include-germlines
     * setting; liabilities; protein statistics; and whether pairing options are cleared. Output is
     * quiet except in annotator mode.
     */
    private static List<AnnotatedPluginDocument> runAnnotator(List<AnnotatedPluginDocument> adc, ProgressListener progressListener, RunContext run, boolean isAddClusterDocument, boolean isLinkAnnotationTypes,
                                                              boolean isAddGermlineDocument, boolean isAddIsoelectricPoint, boolean isAddMolecularWeight, boolean isPairedChain, NextgenBiologicsAnnotationStage annotationStage)
            throws DocumentOperationException {
        NextgenBiologicsAnnotator antibodyAnnotator = new NextgenBiologicsAnnotator();
        boolean verbose = run.options.getAnnotationOperationType() == NextgenBiologicsAnnotationOperationType.AntibodyAnnotator;
        NextgenBiologicsAnnotatorOptions antibodyAnnotatorOptions = buildAnnotatorOptions(run, isLinkAnnotationTypes);
        if (!verbose) {
            antibodyAnnotatorOptions.setQuiet(true);
        }
        antibodyAnnotatorOptions.setChainOptionValue(run.options.getChainOptionValue());
        // Clustering and cluster documents are switched on or off together by the same flag.
        antibodyAnnotatorOptions.setCreateClusterDocuments(isAddClusterDocument, isAddClusterDocument);
        antibodyAnnotatorOptions.setSkipClustering(!isAddClusterDocument);
        antibodyAnnotatorOptions.setEmbedded(true);
        antibodyAnnotatorOptions.setIncludeLiabilities(isAddIsoelectricPoint);
        antibodyAnnotatorOptions.setIncludeGermlines(isAddGermlineDocument);
        antibodyAnnotatorOptions.setCalculateProteinStatistics(isAddMolecularWeight);
        antibodyAnnotatorOptions.setAnnotationStage(run.options.getAnnotationOperationType(), annotationStage);

        RegionOrderOptions regionOptions = run.options.getAnnotationHelper();
        antibodyAnnotatorOptions.setRegionOrder(regionOptions.getRegionOrder(), regionOptions.getRegionOrderNames());

        if(isPairedChain) {
            // The paired override is cleared and the pairing options removed, so annotating the
            // pairs document runs without pairing.
            antibodyAnnotatorOptions.setPairedOverride((Boolean)null);

            antibodyAnnotatorOptions.clearPairingOptions();
        }

        adc = antibodyAnnotator.performOperation(adc, progressListener, antibodyAnnotatorOptions);

        if(!verbose) {
            logStageCount("Annotated Sequences", adc, run);
        }

        // Every non-Normal stage loads the durations stored on the output documents into the run's
        // insights, so they appear in the run's notes.
        if(annotationStage != NextgenBiologicsAnnotationStage.Normal) {
            for(AnnotatedPluginDocument pd : adc) {
                run.progress.loadDurations(pd);
            }
        }
        return adc;
    }

    /**
     * Starts from fresh annotator options, copies in every user annotator setting except those the
     * source marks as not to copy, and then sets germline inclusion and the antibody database
     * documents from the single-cell options.
     */
    @Nonnull
    private static NextgenBiologicsAnnotatorOptions buildAnnotatorOptions(RunContext run,
                                                                          boolean includeGermlines) {
        NextgenBiologicsAnnotatorOptions outputOptions = new NextgenBiologicsAnnotatorOptions(false);

        // Copy all the settings from the antibody annotator options

        NextgenBiologicsAnnotatorOptions source = run.options.getAntibodyAnnotatorOptions();
        Set<Options.Option> skip = new HashSet(source.getOptionsNotToCopy());
        copyOptions(source, outputOptions, skip);

        // Override more settings
        outputOptions.setIncludeGermlineSequences(includeGermlines, -1);
        outputOptions.setAntibodyDatabaseDocuments(run.options.getAntibodyDatabaseDocuments());

        return outputOptions;
    }

    /**
     * Sequence count at which exact-match collapsing switches to the external-sort path. It is
     * public and not final, so it can be changed at runtime.
     */
    public static int largeSetThreshold = 1000000;

    /**
     * Collapses sequences into clusters and ranks one representative per cluster. Each sequence is
     * cut down to its chain region (sequences without a region are dropped), the region strings
     * are clustered at the threshold, and each cluster's sequence and count go to ChainRanker. An
     * exact-match threshold on a large set takes the external-sort path instead.
     */
    private static List<SequenceDocument> collapseSequences(List<AnnotatedPluginDocument> documents, ProgressListener progress, RunContext run) throws DocumentOperationException {

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        if(run.thresholdFraction >= 1 && sequences.size() >= largeSetThreshold) {
            CompositeProgressListener c = new CompositeProgressListener(progress, 2);
            c.beginSubtask();
            return collapseLargeDataSet(sequences, (c), run);
        }

        List<String> sequenceStringList = new ArrayList<>();
        Map<String, SingleCellChain> sequenceToChain = new HashMap<>();
        CompositeProgressListener collapseListener = new CompositeProgressListener(progress, 3);
        collapseListener.beginSubtask("Step 1 of 3");
        for(int i=0;i<sequences.size();i++) {
            if(i % 1000 == 0) collapseListener.setProgressOrThrow(i, sequences.size(), true);
            SequenceDocument sequence = sequences.get(i);
            ChainClassifiedSequence csq = makeChainSequence(sequence, run);
            if (csq != null) {
                // Interning makes identical region strings share one instance, which cuts memory
                // when many reads are identical.
                String sequenceString = csq.sequence.getSequenceString().intern();
                sequenceStringList.add(sequenceString);
                // When identical region strings get different chains, the later sequence's chain
                // wins.
                sequenceToChain.put(sequenceString, csq.chain);

                run.stats.fullyAnnotated++;
            }
        }
        if (sequenceStringList.isEmpty()) {
            reportNoResults(run);
        }

        collapseListener.beginSubtask("Step 2 of 3");
        SequenceClusterer.ClusterSet clusterSet = clusterSequences(sequenceStringList, run.thresholdFraction, collapseListener);

        List<SequenceClusterer.Cluster> clusters = clusterSet.clusters;
        List<SequenceDocument> resultSequences = new ArrayList<>();
        ChainRanker ranker = new ChainRanker(run);

        collapseListener.beginSubtask("Step 3 of 3");
        // ChainRanker takes the first cluster it sees for each chain as the reference count, so
        // the order in which the clusterer returns clusters decides which cluster counts as
        // dominant.
        for (int i = 0; i < clusters.size(); i++) {
            if(i % 1000 == 0) collapseListener.setProgressOrThrow(i, clusters.size(), true);
            SequenceClusterer.Cluster cluster = clusters.get(i);
            int sequenceCount = cluster.getCount();
            SingleCellChain chain = sequenceToChain.get(cluster.getSequence());
            // The name is left empty here; assignChain sets it when the cluster is kept.
            DefaultSequenceDocument sequenceDocument = new DefaultNucleotideSequence("", cluster.getSequence());
            if(ranker.assignChain(sequenceDocument, sequenceCount, chain)) {
                resultSequences.add(sequenceDocument);
            }
        }
        return resultSequences;
    }

    /**
     * Exact-match collapse for very large sets, done without holding every string in memory:
     * region strings go through an external sort, runs of equal strings (ignoring case) are folded
     * into one record with a count, and the records are written to a second sorter and then
     * ranked. Results are built in an on-disk list whose alphabet follows the first sequence.
     */
    private static List<SequenceDocument> collapseLargeDataSet(List<? extends SequenceDocument> sequences, ProgressListener progress, RunContext run) throws DocumentOperationException {
        // Only exact matching is supported here, because collapsing only compares adjacent sorted
        // records for equality.
        if(run.thresholdFraction < 1) throw new IllegalArgumentException();

        // step1 and step2 report the two sorters' own work, while step3 covers the three loops
        // here plus building the final list.
        List<ProgressListener> activities = ProgressListener.createSplitProgress(progress, 3);
        ProgressListener step1 = activities.get(0);
        ProgressListener step2 = activities.get(1);
        CompositeProgressListener step3 = new CompositeProgressListener(activities.get(2), 4);

        SequenceDocument.Alphabet alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;

        try {

            ExternalSort<SortRecord> toSort = SortRecord.createSorter(step1, sequences.size());

            step3.beginSubtask("Step 1 of 3");
            for (int i = 0; i < sequences.size(); i++) {
                if (i % 1000 == 0) step3.setProgressOrThrow(i, sequences.size(), true);

                SequenceDocument sequence = sequences.get(i);
                // Only the first sequence is checked: if it is an amino acid sequence, the result
                // list uses the protein alphabet, even though each result is built as a nucleotide
                // sequence.
                if (i == 0 && sequence instanceof AminoAcidSequenceDocument) {
                    alphabet = SequenceDocument.Alphabet.PROTEIN;
                }

                ChainClassifiedSequence csq = makeChainSequence(sequence, run);
                if (csq != null) {
                    String sequenceString = csq.sequence.getSequenceString();
                    // Every record starts with a count of 1; the next loop adds up the duplicates.
                    SortRecord r = new SortRecord(sequenceString, csq.chain, 1);
                    toSort.add(r, r.getMemoryEstimate());

                    run.stats.fullyAnnotated++;
                }
            }
            if (toSort.size() == 0) {
                reportNoResults(run);
            }

            ExternalSort<SortRecord> collapsed = SortRecord.createSorter(step2, sequences.size());

            // Identical sequences are adjacent after sorting, so they are counted in a single pass
            step3.beginSubtask("Step 2 of 3");
            SortRecord previous = null;
            for (int i = 0; i < toSort.size(); i++) {
                if(i % 1000 == 0) step3.setProgressOrThrow(i, toSort.size(), true);

                SortRecord current = toSort.get();
                // Equality ignores case, and the first record of a run is the one kept, so its
                // chain and key survive. For example ACGT, acgt, ACGG become ACGT with count 2 and
                // ACGG with count 1.
                if (previous != null && current.key.equalsIgnoreCase(previous.key)) {
                    previous.count++;
                }
                else {
                    if (previous != null) {
                        collapsed.add(previous, previous.getMemoryEstimate());
                    }
                    previous = current;
                }
            }
            // The last run has no following record to trigger its write, so it is written after
            // the loop.
            if (previous != null) {
                collapsed.add(previous, previous.getMemoryEstimate());
            }
            Logs.info("collapse2 size=%,d of %,d", collapsed.size(), toSort.size());
            // Dropping the reference lets the first sorter's data be freed before the ranking
            // pass.
            toSort = null;

            step3.beginSubtask("Step 3 of 3");

            SequenceListOnDisk.Builder<SequenceDocument> resultSequences = new SequenceListOnDisk.Builder<>(false, alphabet, false);

            ChainRanker ranker = new ChainRanker(run);

            for (int i = 0; i < collapsed.size(); i++) {
                if(i % 1000 == 0) step3.setProgressOrThrow(i, collapsed.size(), true);

                SortRecord record = collapsed.get();
                int sequenceCount = record.count;
                SingleCellChain chain = record.chain;
                DefaultSequenceDocument sequenceDocument = new DefaultNucleotideSequence("", record.key);
                if(ranker.assignChain(sequenceDocument, sequenceCount, chain)) {
                    resultSequences.addSequence(sequenceDocument, ProgressListener.EMPTY);
                }
            }
            step3.beginSubtask();
            // An empty builder gives an empty list rather than an empty on-disk list.
            if(resultSequences.getNumberOfSequences() > 0) {
                return resultSequences.toSequenceList(step3);
            }
            else {
                return Collections.emptyList();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Holds per-chain state for one ranking pass: heavy, light and everything else each get their
     * own reference count and rank counter. A new ranker is made for each pass, so ranks restart
     * at 1 in every data set.
     */
    private static class ChainRanker {

        /**
         * -1 means no sequence of this chain has been seen yet; the first one seen sets the
         * reference count.
         */
        int nextHeavyChainRank = -1;
        int nextLightChainRank = -1;
        int nextOtherChainRank = -1;

        int heavyCount = 0;
        int lightCount = 0;
        int otherCount = 0;

        RunContext context;

        public ChainRanker(RunContext run) {
            context = run;
        }

        /**
         * Gives a collapsed sequence its name, rank, count and percentage fields, or returns false
         * when it falls below the threshold. The rank is assigned before the threshold test, so a
         * rejected sequence still uses up its rank number. Example: heavy counts 100, 30, 5 with
         * 10% effective support. 100 sets the reference and becomes rank 1 at 100%; 30 is rank 2
         * at 30%; 5 (5%) is rejected.
         */
        public boolean assignChain(DefaultSequenceDocument sequenceDocument, int sequenceCount, SingleCellChain chain) {
            int totalCount;
            int rankWithinChain;
            // A null chain, which mapToChains can pass, falls into the last branch and is ranked
            // with the other chains.
            if(chain == SingleCellChain.Heavy) {
                if(nextHeavyChainRank < 0) nextHeavyChainRank = sequenceCount;
                totalCount = nextHeavyChainRank;
                rankWithinChain = ++heavyCount;
            }
            else if(chain == SingleCellChain.Light) {
                if(nextLightChainRank < 0) nextLightChainRank = sequenceCount;
                totalCount = nextLightChainRank;
                rankWithinChain = ++lightCount;
            }
            else {
                if(nextOtherChainRank < 0) nextOtherChainRank = sequenceCount;
                totalCount = nextOtherChainRank;
                rankWithinChain = ++otherCount;
            }

            if(context.isBelowThreshold(sequenceCount, totalCount)) {
                return false;
            }

            sequenceDocument.setName(context.sequenceName(rankWithinChain, chain));
            sequenceDocument.setFieldValue(context.rankingField(), context.chainLabel(rankWithinChain, chain));
            sequenceDocument.setFieldValue(NextgenBiologicsSingleCell.sequenceCountField, sequenceCount);
            // Share of all sequences in the data set, for example 30 of 1,000 gives 3.0; the
            // result is stored in whichever percentage field the mode selects.
            double fraction = (double) sequenceCount / context.totalSequences * 100.0;

            sequenceDocument.setFieldValue(context.percentageField(), fraction);

            if (context.barcode != null) {
                sequenceDocument.setFieldValue(NextgenBiologicsRemoveDuplicateUmis.barcodeField, context.barcode);
            }

            sequenceDocument.setFieldValue(NextgenBiologicsSingleCell.documentNameField, context.baseName);
            if(context.annotatorEnabled && !context.genericNonAntibody) {
                sequenceDocument.setFieldValue(BiologicsConstants.vjGeneSummaryField, "");
            }

            // Share of the chain's reference count, for example 30 against 100 gives 30.0.
            double dominantFraction = (double) sequenceCount / totalCount * 100.0;
            sequenceDocument.setFieldValue(context.dominantField(), dominantFraction);
            boolean significant = context.passesFilter(sequenceCount, totalCount);

            // In NGS mode the flag is not written at all, but significant results are still
            // counted in the statistics.
            if(!context.options.isNgsAnnotatorMode()) {
                sequenceDocument.setFieldValue(NextgenBiologicsSingleCell.significantField, significant);
            }

            if (significant) {
                context.stats.significantCount++;
            }

            // Multi-chain and generic results count as primary alongside heavy chains, which is
            // how single-result modes report their totals.
            if(chain == SingleCellChain.Heavy ||
                    chain == SingleCellChain.MultipleChainsInSingleSequence || chain == SingleCellChain.GenericNonAntibodySequence) {
                context.stats.primaryCount++;
                if(significant) {
                    context.stats.significantPrimary++;
                }
            }
            if(chain == SingleCellChain.Light) {
                context.stats.lightCount++;
                if(significant) {
                    context.stats.significantLight++;
                }
            }
            // The hidden heavy flag exists only for heavy or light chains; multi-chain and generic
            // results leave it unset.
            if(chain != SingleCellChain.MultipleChainsInSingleSequence && chain != SingleCellChain.GenericNonAntibodySequence) {
                sequenceDocument.setFieldValue(heavyChainFlagField, chain == SingleCellChain.Heavy);
            }
            return true;
        }
    }

    /**
     * Clusters the strings at the given identity fraction, then merges clusters that differ by a
     * single indel. The threshold is given as a fraction, for example 0.99. Cancelling during
     * clustering throws Canceled before the merge starts.
     */
    static SequenceClusterer.ClusterSet clusterSequences(final List<String> sequenceStringList, final double thresholdInFraction, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener collapseListener = new CompositeProgressListener(progress, 2);
        collapseListener.beginSubtask();
        SequenceClusterer.ClusterSet clusterSet = SequenceClusterer.clusterSequences(sequenceStringList, new Threshold.FractionThreshold(thresholdInFraction), new NucleotideScores(1.0f, 0.0f), collapseListener);
        if (progress.isCanceled()) throw new DocumentOperationException.Canceled();

        collapseListener.beginSubtask("Merging clusters with single indel difference");
        long fuzzCLusters = Logs.start();
        int startingClusters = clusterSet.clusters.size();
        clusterSet = SequenceClusterer.mergeIndelClusters(clusterSet, thresholdInFraction, collapseListener);
        Logs.duration(fuzzCLusters, 1000, "mergeClustersWithSingleIndelDifference from " + startingClusters + " to " + clusterSet.clusters.size());

        collapseListener.setMessageOrThrow("Done");
        return clusterSet;
    }

    /**
     * Holds a mapped contig alignment together with its read count, which mapToChains takes from
     * the alignment's name.
     */
    private static class AlignmentWithCount {
        DefaultAlignmentDocument alignment;
        int count;

        public AlignmentWithCount(DefaultAlignmentDocument alignment, int count) {
            this.alignment = alignment;
            this.count = count;
        }
    }

    /**
     * A chain-region sequence together with the chain class it was given.
     */
    private static class ChainClassifiedSequence {
        final DefaultSequenceDocument sequence;
        final SingleCellChain chain;
        public ChainClassifiedSequence(DefaultSequenceDocument sequence, SingleCellChain chain) {
            this.sequence = sequence;
            this.chain = chain;
        }
    }

    /**
     * Cuts a sequence down to its chain region, widened by the upstream and downstream retention
     * lengths for the region's orientation, and classifies its chain. Returns null when no region
     * is found. Generic non-antibody runs without primer databases skip the region search and keep
     * an editable copy of the whole sequence.
     */
    private static ChainClassifiedSequence makeChainSequence(SequenceDocument doc, RunContext run) {

        SingleCellChain chainType;

        if(run.genericNonAntibody && !run.hasPrimers) {
            return new ChainClassifiedSequence(SequenceUtilities.createSequenceCopyEditable(doc), SingleCellChain.GenericNonAntibodySequence);
        }

        RegionOrderOptions.ChainPairResult specificChain = findChainRegion(doc, run);
        SequenceAnnotationInterval region = specificChain.interval;

        if (region == null) return null;

        // For example a region spanning 101 to 400, with 20 retained upstream and 10 downstream,
        // becomes 81 to 410, always read left to right.
        region = new SequenceAnnotationInterval(region.getMinimumIndex() - run.options.getUpstreamRetentionLength(specificChain.orientation), region.getMaximumIndex() + run.options.getDownstreamRetentionLength(specificChain.orientation),
                SequenceAnnotationInterval.Direction.leftToRight);

        String sequenceName = doc.getName();
        // The " (reversed)" suffix is dropped, so a reverse-complemented read keeps its original
        // name in the results.
        if (sequenceName.endsWith(" (reversed)")) {
            sequenceName = sequenceName.substring(0, sequenceName.length() - " (reversed)".length());
        }

        DefaultSequenceDocument dnaSequence = ((DefaultSequenceDocument) SequenceExtractionUtilities.extract(doc, new SequenceExtractionUtilities.ExtractionOptions(
                new SequenceAnnotationInterval[]{region}).setOverrideName(sequenceName).setMustGenerateDefaultSequenceDocument(true)));
        assert dnaSequence != null;
        // The extracted copy loses its annotations so the later annotation passes start from a
        // clean sequence.
        dnaSequence.setAnnotations(Collections.emptyList());

        // isHeavyChain reads the annotations on the original document, not the extracted copy, and
        // throws unless exactly one of the heavy or light regions is present.
        chainType = run.multipleChainsPerSequence ? SingleCellChain.MultipleChainsInSingleSequence :
                run.genericNonAntibody ? SingleCellChain.GenericNonAntibodySequence :
                (isHeavyChain(doc) ? SingleCellChain.Heavy : SingleCellChain.Light);
        return new ChainClassifiedSequence(dnaSequence, chainType);
    }

    /**
     * Maps the reads of assembled contigs back onto their chain regions. Consensus sequences are
     * cut to their regions and grouped by identical region string, and similar groups are merged.
     * The regions are re-annotated, and each group's source contigs are aligned against the
     * group's first region with the reference assembler. The alignments are sorted by mapped count
     * and ranked per chain.
     */
    private static List<SequenceDocument> mapToChains(List<AnnotatedPluginDocument> workingDocuments, ProgressListener progressListener_assembly, RunContext run, List<AnnotatedPluginDocument> oldDocuments) throws DocumentOperationException {
        Map<String, ContigGroup> contigSequenceMap = new LinkedHashMap<>();
        List<SequenceDocument> contigDocuments = new ArrayList<>();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(workingDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        Map<String, SingleCellChain> sequenceToChain = new LinkedHashMap<>();
        for(int i= 0;i< sequences.size();i++) {
            ChainClassifiedSequence csq = makeChainSequence(sequences.get(i), run);
            if(csq != null) {
                contigDocuments.add(csq.sequence);
                // The chain lookup is keyed by region string; for duplicate strings the last chain
                // wins, and the lookup below depends on the ungapped mapped reference giving the
                // same string.
                sequenceToChain.put(csq.sequence.getSequenceString(), csq.chain);
                ContigGroup result = contigSequenceMap.computeIfAbsent(csq.sequence.getSequenceString(), s -> new ContigGroup());
                // The i-th consensus came from the i-th contig, so the contig kept with each
                // region is found by position.
                result.add(csq.sequence, oldDocuments.get(i));

                run.stats.fullyAnnotated++;
            }
        }
        if(contigDocuments.isEmpty()) {
            reportNoResults(run);
        }

        CompositeProgressListener mainListener = new CompositeProgressListener(progressListener_assembly, new double[] { 10, 10, 80 });

        mainListener.beginSubtask("Merge Similar Results");
        mergeSimilarResults(contigSequenceMap, run.thresholdFraction, mainListener);

        // The list holds every region sequence in input order, including those in groups that were
        // merged away, so the annotations copied back below line up by index.
        AnnotatedPluginDocument cd = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(contigDocuments, ProgressListener.EMPTY));

        mainListener.beginSubtask("Re-annotated V(D)J regions");

        // The annotations are copied back by position, which requires the annotator to return one
        // sequence per input and keep their order.
        AnnotatedPluginDocument annotatedDocument = runAnnotator(Collections.singletonList(cd), mainListener, run, false, false, false,false, false, false, NextgenBiologicsAnnotationStage.SingleCellCollapseAndMap).get(0);

        List<SequenceDocument> annotatedSequences = SequenceUtilities.getSequences(Collections.singletonList(annotatedDocument), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        for(int i = 0;i< annotatedSequences.size();i++)  {
            SequenceDocument sqeuenceDocument = annotatedSequences.get(i);

            ((DefaultSequenceDocument)contigDocuments.get(i)).setAnnotations(sqeuenceDocument.getSequenceAnnotations());

            // Whole constant-region annotations are removed, and the other region annotations are
            // kept on the region sequences.
            removeVdjcAnnotations((DefaultSequenceDocument)contigDocuments.get(i));
        }

        if(mainListener.isCanceled()) throw new DocumentOperationException.Canceled();

        logStageCount("Annotated Sequence V(D)J regions", Collections.singletonList(annotatedDocument), run);

        mainListener.beginSubtask("Mapping");

        List<SequenceDocument> contigSequences2 = new ArrayList<>();
        CompositeProgressListener sl = new CompositeProgressListener(mainListener, contigSequenceMap.size());

        List<AlignmentWithCount> sortedAlignments = new ArrayList<>();

        for (Map.Entry<String, ContigGroup> contig : contigSequenceMap.entrySet()) {
            sl.beginSubtask();
            ContigGroup contigSequences = contig.getValue();
            // The group's first region sequence is the reference that all the contigs of the group
            // are mapped against.
            SequenceDocument doc1 = contigSequences.sequences.get(0);
            DefaultAlignmentDocument alignment = mapSequence(doc1, contigSequences.originals, sl);
            if(alignment != null) {
                // mapSequence stores the number of mapped contig documents, without the reference,
                // in the alignment's name; a group that mapped nothing is left out of the ranking.
                sortedAlignments.add(new AlignmentWithCount(alignment, Integer.parseInt(alignment.getName())));
            }

            // For the stage log the group's sequence counts are added up into one name, for
            // example "Contig 1 (40 sequences)" and "Contig 4 (10 sequences)" become a copy named
            // "Contig 1 (50 sequences)".
            if(contigSequences.sequences.size() > 1) {
                int originalCount = 0;
                for(SequenceDocument sd : contigSequences.sequences) {
                    originalCount += parseContigSize(sd.getName());
                }
                DefaultSequenceDocument fulldoc = SequenceUtilities.createSequenceCopyEditable(doc1);

                fulldoc.setName(replaceSequenceCount(fulldoc.getName(), originalCount));
                doc1 = fulldoc;
            }

            contigSequences2.add(doc1);
        }

        logStageCount("Annotated Sequence V(D)J regions reduced", Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(contigSequences2, ProgressListener.EMPTY))), run);

        // Ordering by count, highest first, makes the first alignment of each chain its reference
        // for ChainRanker; ties are broken by the name of the first aligned sequence, so the order
        // does not depend on map order.
        sortedAlignments.sort(  (c1, c2) -> {
            int c = c2.count - c1.count;
            if(c == 0) c = c1.alignment.getSequence(0).getName().compareTo(c2.alignment.getSequence(0).getName());
            return c;
        });

        List<AnnotatedPluginDocument> annotatedGeneralList = new ArrayList<>();
        List<AnnotatedPluginDocument> documentsHavingRegion = new ArrayList<>();
        List<SequenceDocument> sequenceDocuments2 = new ArrayList<>();

        ChainRanker ranker = new ChainRanker(run);

        for(AlignmentWithCount alignmentCount : sortedAlignments) {
            DefaultAlignmentDocument contigDocument = alignmentCount.alignment;
            int coverageCount = alignmentCount.count;
            SequenceListSummary.Coverage summary = getCoverage(contigDocument);

            // The gaps are removed from the first row so its residues match a region string again,
            // and its chain can be looked up.
            DefaultSequenceDocument sequenceDocument = (DefaultSequenceDocument) SequenceExtractionUtilities.removeGaps(contigDocument.getSequence(0));

            SingleCellChain chain = sequenceToChain.get(sequenceDocument.getSequenceString());

            DefaultSequenceDocument rankedDocument = new DefaultNucleotideSequence("", sequenceDocument.getSequenceString());

            if(!ranker.assignChain(rankedDocument, coverageCount, chain)) {
                continue;
            }

            // For example "Contig 1 (40 sequences) (Dominant Percentage:75.0%; Sequences:40;
            // Minimum Coverage:3; Maximum Coverage:40)", using the dominant percentage the ranker
            // just stored.
            String name = describeContig(sequenceDocument.getName(), summary, coverageCount, (Double) rankedDocument.getFieldValue(run.dominantField().getCode()));
            contigDocument.setSequenceName(0, name, false);
            contigDocument.setName(name);

            rankedDocument.setFieldValue(NextgenBiologicsSingleCell.minimumCoverageField, summary.getMinimumCoverageAsDouble());
            rankedDocument.setFieldValue(NextgenBiologicsSingleCell.maximumCoverageField, summary.getMaximumCoverageAsDouble());

            sequenceDocuments2.add(rankedDocument);

            AnnotatedPluginDocument ad = DocumentUtilities.createAnnotatedPluginDocument(contigDocument);
            annotatedGeneralList.add(ad);
            // Only alignments of significant results are collected for saving; in NGS mode the
            // flag is never set, so none are collected.
            if(Boolean.TRUE.equals(rankedDocument.getFieldValue(NextgenBiologicsSingleCell.significantField.getCode()))) {
                documentsHavingRegion.add(ad);
            }
        }

        if(run.options.isSaveMappings()) {
            addPrefixedCopies(run, documentsHavingRegion);
        }

        logStageCount("Mapped ", annotatedGeneralList, run);

        // The returned list holds the ranked region sequences; the alignments are only used for
        // naming and the optional saved copies.
        return sequenceDocuments2;
    }

    /**
     * Classifies by CDS annotations: one named VDJ-REGION means heavy, one named VJ-REGION means
     * light. A sequence with both or neither throws IllegalStateException with the two flags in
     * the message.
     */
    private static boolean isHeavyChain(SequenceDocument doc) {
        boolean isHeavy = false;
        boolean isLight = false;
        List<SequenceAnnotation> sa = (List)doc.getSequenceAnnotations();
        for(SequenceAnnotation a : sa) {
            if(a.getType().equals("CDS")) {
                if(a.getName().equals("VDJ-REGION")) {
                    isHeavy = true;
                }
                if(a.getName().equals("VJ-REGION")) {
                    isLight = true;
                }
            }
        }
        if(isHeavy && !isLight) {
            return true;
        }
        else if(isLight && !isHeavy) {
            return false;
        }
        else {
            throw new IllegalStateException("heavy=" + isHeavy + " light=" + isLight);
        }
    }

    /**
     * Always throws no-results with a hint built from the settings. "extended" and the retention
     * advice appear only when the same-direction upstream and downstream retention lengths add up
     * to more than zero, and antibody runs also get advice about the full region range.
     */
    private static void reportNoResults(RunContext run) throws NextgenBiologicsSingleCellNoResultsException {

        boolean usedExpandedRegion = run.options.getUpstreamRetentionLength(TwoChainsInSameChainOrientation.SameDirection) + run.options.getDownstreamRetentionLength(TwoChainsInSameChainOrientation.SameDirection) > 0;
        String explanation = "No " + (usedExpandedRegion ? "extended " : "") + "full regions found in " + (run.options.isDeNovoAssemblyRequired() ? "assembled contigs" : "sequences")
                + ". Maybe you have insufficient data, or it is all too short or too low quality" + (usedExpandedRegion ? " or the 'retain upstream/downstream of full region' settings are too high" : "");
        if(!run.genericNonAntibody) {
            explanation += " or you need to reduce the full region range to be smaller than " + run.options.getAnnotationStatus();
        }
        throwNoResults(explanation, run);
    }

    /**
     * Saves a copy of each given alignment, named with the run name in front, through the callback
     * with the flag set to true, leaving the originals untouched.
     */
    private static void addPrefixedCopies(RunContext run, List<AnnotatedPluginDocument> a) throws DocumentOperationException {
        for(AnnotatedPluginDocument adi : a) {
            AnnotatedPluginDocument adiCopy = DocumentUtilities.duplicateDocument(adi, false);
            adiCopy.setName(run.name + " " + adiCopy.getName());
            run.callback.addDocument(adiCopy, true, ProgressListener.EMPTY);
        }
    }

    /**
     * Merges groups whose region strings fall into the same cluster. The cluster's representative
     * group takes over the sequences and contigs of the other members, whose keys are removed from
     * the map. Example: if A and A' cluster with A as the representative, A' is appended to A and
     * then removed. Every representative must be a key in the map.
     */
    private static void mergeSimilarResults(Map<String, ContigGroup> contigSequenceMap, double thresholdInFraction, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener collapseListener = new CompositeProgressListener(progressListener, 2);
        collapseListener.beginSubtask();
        SequenceClusterer.ClusterSet clusterSet = clusterSequences(new ArrayList<>(contigSequenceMap.keySet()), thresholdInFraction, collapseListener);

        collapseListener.beginSubtask();
        List<SequenceClusterer.Cluster> clusters = clusterSet.clusters;
        for (int i = 0; i < clusters.size(); i++) {
            collapseListener.setProgressOrThrow(i, clusters.size());
            SequenceClusterer.Cluster cluster = clusters.get(i);
            ContigGroup consensusResults = contigSequenceMap.get(cluster.getSequence());

            for (String similarConsensus : cluster.getSequenceCounts().keySet()) {
                if (!similarConsensus.equals(cluster.getSequence())) {
                    ContigGroup originalResults = contigSequenceMap.remove(similarConsensus);
                    for(int j=0;j<originalResults.sequences.size();j++) {
                        consensusResults.add(originalResults.sequences.get(j), originalResults.originals.get(j));
                    }
                }
            }
        }
    }

    /**
     * The four percentage fields share one code; percentageField picks one of them according to
     * mode, barcode and sample count.
     */
    private static final DocumentField cellPercentageField = DocumentField.createDoubleField("% of Sequences in Cell", "The % of sequences in this contig as a percentage of the number of sequences from this cell", "cellPercentage", true, false);
    private static final DocumentField barcodePercentageField = DocumentField.createDoubleField("% of Sequences in Barcode", "The % of sequences in this contig as a percentage of the number of sequences from this barcode", "cellPercentage", true, false);
    private static final DocumentField documentPercentageField = DocumentField.createDoubleField("% of Sequences in Document", "The % of sequences in this contig as a percentage of the number of sequences from this document", "cellPercentage", true, false);
    private static final DocumentField percentageField = DocumentField.createDoubleField("% of Sequences", "The % of sequences in this contig as a percentage of the number of sequences", "cellPercentage", true, false);

    /**
     * Builds fields named "% of Dominant" plus the suffix, for example "% of Dominant Same Chain";
     * every variant is stored under the code "dominantPercentage".
     */
    private static DocumentField createDominantField(String singleName, String tooltip) {
        return DocumentField.createDoubleField("% of Dominant" + singleName, "The % of sequences compared to the dominant clone" + tooltip, "dominantPercentage", true, false);
    }
    /**
     * Package-visible, unlike the other dominant variants; it is the field chosen for every
     * antibody run.
     */
    static final DocumentField sameChainDominantField = createDominantField(" Same Chain", " in the same chain");
    private static final DocumentField sameBarcodeDominantField = createDominantField(" Clone in Barcode", " in the same barcode");
    private static final DocumentField sameDocumentDominantField = createDominantField(" Clone in Document", " in the same source document");
    private static final DocumentField sameCellDominantField = createDominantField(" Clone in Cell", " in the same cell");
    private static final DocumentField cloneDominantField = createDominantField(" Clone", "");

    /**
     * Holds the data set's base name, without the barcode suffix.
     */
    static DocumentField documentNameField = DocumentField.createStringField("Document Name", "", "documentName", true, false);

    /**
     * All ranking fields are stored under the code "chainRanking", with a name and tooltip chosen
     * for the mode.
     */
    private static DocumentField createRankingField(String name, String tooltip) {
        return DocumentField.createStringField(name, tooltip, "chainRanking", true, false);
    }
    private static final DocumentField chainRankingField = createRankingField("Chain-Ranking", "The chain followed by the rank where 1 is the most common sequence for that chain");
    private static final DocumentField cloneRankingField = createRankingField("Ranking", "The rank where 1 is the most common clone");
    private static final DocumentField barcodeRankingField = createRankingField("Ranking", "The rank where 1 is the most common clone in the barcode");
    private static final DocumentField documentRankingField = createRankingField("Ranking", "The rank where 1 is the most common clone in the source document");

    /**
     * Filled in only on the mapping path, from the coverage of each contig alignment.
     */
    private static final DocumentField minimumCoverageField = new DocumentField("Minimum Coverage", "Minimum number of sequences covering a column in the assembly", "minimumCoverage", Double.class, true, false);
    private static final DocumentField maximumCoverageField = new DocumentField("Maximum Coverage", "Maximum number of sequences covering a column in the assembly", "maximumCoverage", Double.class, true, false);

    /**
     * Read by collateSequences and mapToChains; a missing value counts as not significant.
     */
    static final DocumentField significantField = DocumentField.createBooleanField("Significant (above threshold)", "Whether or not this dominant % of this sequence is above the threshold", "significant", true, false);
    public static final DocumentField sequenceCountField = DocumentField.createIntegerField("# Sequences", "", "numberOfSequencesInContig", true, false);

    /**
     * A hidden Boolean field code: true for heavy chains and false for light chains.
     */
    private static final String heavyChainFlagField = "hiddenIsHeavyChainField";
    public static final String heavyChainPrefix = "Heavy-";
    public static final String lightChainPrefix = "Light-";

    /**
     * Adds the dominant percentage to one decimal, the mapped count and the minimum and maximum
     * coverage to the contig's name.
     */
    private static String describeContig(String contigName, SequenceListSummary.Coverage coverage, int coverageCount, double pairedScorePercentage) {
        return contigName + " (Dominant Percentage:" + String.format("%1.1f", pairedScorePercentage) + "%; Sequences:" + coverageCount
                + "; Minimum Coverage:" + coverage.getMinimumCoverage()
                + "; Maximum Coverage:" + coverage.getMaximumCoverage()
                + ")";
    }

    /**
     * Rebuilds the alignment to get a summary, then measures coverage only between the first row's
     * leading gaps and the start of its trailing gaps, so columns outside the region sequence are
     * not counted.
     */
    private static SequenceListSummary.Coverage getCoverage(DefaultAlignmentDocument contigDocument) throws DocumentOperationException {
        DefaultAlignmentDocument alignment = copyAlignmentPreservingMates(contigDocument);

        SequenceListSummary summary = alignment.getSummary();

        SequenceCharSequence gappedSequence = alignment.getSequence(0).getCharSequence();
        SequenceListSummary.Coverage coverage = summary.getCoverage(gappedSequence.getLeadingGapsLength(), gappedSequence.getTrailingGapsStartIndex());
        return coverage;
    }

    /**
     * Keeps every annotation except those named VDJC-REGION or VJC-REGION.
     */
    private static void removeVdjcAnnotations(DefaultSequenceDocument ssd) {
        List<SequenceAnnotation> a = new ArrayList<>();
        for(SequenceAnnotation ann : (List<SequenceAnnotation>)ssd.getSequenceAnnotations()) {
            if(!ann.getName().equals("VDJC-REGION") && !ann.getName().equals("VJC-REGION")) {
                a.add(ann);
            }
        }
        ssd.setAnnotations(a);
    }

    /**
     * Aligns a group's source contigs against the region sequence as reference, at medium
     * sensitivity and with no fine tuning. The callback keeps the only contig and throws if a
     * second one arrives; reads that do not map are ignored. Returns null when no contig is
     * produced.
     */
    private static DefaultAlignmentDocument mapSequence(SequenceDocument doc, List<AnnotatedPluginDocument> originals, ProgressListener progressListener) throws DocumentOperationException {
        AnnotatedPluginDocument adc = DocumentUtilities.createAnnotatedPluginDocument(doc);

        List<AnnotatedPluginDocument> all = new ArrayList<>(originals);
        all.add(adc);
        AssemblerInput input = new AssemblerInput(all, Collections.singletonList(new AssemblerInput.ReferenceSequence(adc, -1)), true);
        Assembler assembler = findReferenceAssembler();
        // The assembler options are sized from the number of nucleotide sequences in the source
        // contigs alone.
        Options options = assembler.getOptions(null, new AssemblerInput.Properties(SequenceUtilities.getNumberOfSequences(originals, SequenceDocument.Alphabet.NUCLEOTIDE)));
        options.setStringValueOrCrash("sensitivity", "medium");
        options.setStringValueOrCrash("fineTune", "fineTuningNone");

        AtomicReference<SequenceAlignmentDocument> store = new AtomicReference<>(null);

        assembler.assemble(options, input, progressListener, new Assembler.Callback() {
            @Override
            public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) {
                if (store.get() != null) throw new IllegalStateException();
                store.set(contig);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) {
                // Do nothing
            }
        });

        DefaultAlignmentDocument aligned = (DefaultAlignmentDocument)store.get();
        if(aligned == null) return null;

        // The name holds the number of mapped reads, excluding the reference
        aligned.setName("" + (aligned.getNumberOfSequences() - 1));

        return aligned;
    }


    /**
     * Looks the reference mapper up by its unique id among the installed assemblers, and throws if
     * it is missing.
     */
    private static Assembler findReferenceAssembler() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.getUniqueId().equals("Geneious.reference")) {
                return assembler;
            }
        }
        throw new RuntimeException("Can't find Geneious mapper");
    }

    /**
     * Looks for two regions when a single sequence holds several chains, and one otherwise,
     * passing along the generic and linker settings of the chain option.
     */
    private static RegionOrderOptions.ChainPairResult findChainRegion(SequenceDocument sequenceDocument, RunContext run) {

        List<SequenceAnnotation> sequenceAnnotations = (List<SequenceAnnotation>) sequenceDocument.getSequenceAnnotations();

        int count = run.multipleChainsPerSequence ? 2 : 1;
        return run.options.getAnnotationHelper().findRegionPair(sequenceAnnotations, count, false, sequenceDocument.getSequenceString(), RegionSearchMode.DEFAULT,
                run.genericNonAntibody, run.hasLinker);
    }

    /**
     * Run-wide counters. Stage counts add up over all data sets, while the per-data-set tallies
     * are derived in update by comparing the chain counters with their values at the previous
     * call.
     */
    private static class ProcessingStatistics {
        private RunContext context;

        long inputSequences;
        long pairCount;
        long afterMerging;
        long afterPrimerTrim;
        long afterLengthFilter;
        long afterDatabaseFilter;
        long afterKeepLongest;

        long afterErrorFilter;

        long afterAssembly;
        long fullyAnnotated;
        long afterCollapsing;
        long significantCount;
        public long primaryCount;
        public long significantPrimary;
        public long lightCount;
        public long significantLight;

        // Counts of data sets, updated after each data set is processed
        long validLightChains;
        long validHeavyChains;
        long bothChainsFound;
        long significantLightChains;
        long significantHeavyChains;
        long bothChainsSignificant;
        long runCount;

        private long previousLight;
        private long previousPrimary;
        private long previousSignificantLight;
        private long previousSignificantPrimary;

        public ProcessingStatistics(RunContext run) {
            this.context = run;
        }

        /**
         * Must be called exactly once after each data set. For example, if lightCount went from 5
         * to 7 while primaryCount stayed at 3, only validLightChains goes up, and bothChainsFound
         * does not.
         */
        public void update() {
            runCount++;
            if (lightCount > previousLight) validLightChains++;
            if (primaryCount > previousPrimary) validHeavyChains++;
            if (lightCount > previousLight && primaryCount > previousPrimary) bothChainsFound++;
            if (significantLight > previousSignificantLight) significantLightChains++;
            if (significantPrimary > previousSignificantPrimary) significantHeavyChains++;
            if (significantLight > previousSignificantLight && significantPrimary > previousSignificantPrimary) bothChainsSignificant++;

            previousLight = lightCount;
            previousPrimary = primaryCount;
            previousSignificantLight = significantLight;
            previousSignificantPrimary = significantPrimary;
        }

        /**
         * Insertion order is the display order, and optional stages appear only when their option
         * is on; formatFunnel depends on this order when it stops at the first zero.
         */
        private Map<String, Long> funnelStages() {
            Map<String, Long> funnelStages = new LinkedHashMap<>();
            funnelStages.put("Input Sequences", inputSequences);
            funnelStages.put("After Merging Paired Reads", afterMerging);
            if(context.options.isTrimPrimers()) funnelStages.put("After Primer Trimming", afterPrimerTrim);
            funnelStages.put("After Discarding Short Reads", afterLengthFilter);
            if (context.options.isDiscardWithChanceOfError()) {
                funnelStages.put("After Discarding with Chance of Error", afterErrorFilter);
            }
            if(context.options.isFilterNonDatabaseMatches()) funnelStages.put("After Database Filtering", afterDatabaseFilter);
            if(context.options.isOnlyUseLongest()) funnelStages.put("After Keeping Longest", afterKeepLongest);
            if(context.options.isDeNovoAssemblyRequired()) funnelStages.put("After Assembly", afterAssembly);
            funnelStages.put("Fully Annotated", fullyAnnotated);
            funnelStages.put("After Collapsing Sequences", afterCollapsing);
            if(!context.options.isNgsAnnotatorMode()) funnelStages.put("Significant", significantCount);
            return funnelStages;
        }

        /**
         * Multi-chain runs report one result line (plus its significant count); otherwise both
         * chains and each chain separately are reported, and significant lines are left out in NGS
         * mode.
         */
        private Map<String, Long> summaryStats(String itemType) {
            Map<String, Long> summaryStats = new LinkedHashMap<>();
            summaryStats.put("Total Input " + itemType, runCount);
            if(context.multipleChainsPerSequence) {
                summaryStats.put("Results Found", validHeavyChains);
                if(!context.options.isNgsAnnotatorMode()) summaryStats.put("Results Significant", significantHeavyChains);
            }
            else {
                summaryStats.put("Both Chains Found", bothChainsFound);
                if(!context.options.isNgsAnnotatorMode()) summaryStats.put("Both Chains Significant", bothChainsSignificant);
                summaryStats.put("Valid Heavy Chain(s) Found", validHeavyChains);
                if(!context.options.isNgsAnnotatorMode()) summaryStats.put("Significant Heavy Chain(s)", significantHeavyChains);
                summaryStats.put("Valid Light Chain(s) Found", validLightChains);
                if(!context.options.isNgsAnnotatorMode()) summaryStats.put("Significant Light Chain(s)", significantLightChains);
            }
            return summaryStats;
        }

        /**
         * Generic runs report only the result count. Otherwise the wording follows the multi-chain
         * and NGS settings, and significant counts are shown outside NGS mode.
         */
        public String resultSummary() {

            if(context.genericNonAntibody) {
                return String.format("%,d results", primaryCount);
            }

            if(context.multipleChainsPerSequence) {
                if(context.options.isNgsAnnotatorMode()) {
                    return String.format("%,d results", primaryCount);
                }
                return String.format("%,d results (%,d significant)", primaryCount, significantPrimary);
            }
            else {
                if(context.options.isNgsAnnotatorMode()) {
                    return String.format("%,d heavy chains and %,d light chains", primaryCount, lightCount);
                }
                return String.format("%,d heavy chains (%,d significant) and %,d light chains (%,d significant)", primaryCount, significantPrimary, lightCount, significantLight);
            }
        }

        /**
         * Stops at the first zero stage, so "Input Sequences: 1,000; After Merging Paired Reads:
         * 500" is all that shows when the next stage kept nothing.
         */
        public String formatFunnel() {
            StringBuilder b = new StringBuilder();
            for(Map.Entry<String, Long> e : funnelStages().entrySet()) {
                long value = e.getValue();
                if(value == 0) break;
                if(b.length() > 0) {
                    b.append("; ");
                }
                b.append(e.getKey() + ": " + StringUtilities.commaFormat(value));
            }
            return b.toString();
        }

        /**
         * Two-column read-only table of stage names and counts, with no column descriptions,
         * neither column flagged, and no sort column.
         */
        private SingleTableDocument createProcessingStepsTable(List<String> dataSetNames) {

            List<DocumentField> columns = Arrays.asList(
                    ClusterIdContext.textColumn("Processing Step"),
                    ClusterIdContext.numberColumn("Number of Sequences")
            );

            List<List<Object>> rows = mapToRows(funnelStages());

            String tableName = "QA Summary (Processing Steps)";
            BiologicsTableMetaData meta = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.SingleCloneReportProcessingSteps, context.analysisType(), tableName, "Report#" + tableName, dataSetNames);

            SingleTableDocument singleTableDocument = new BiologicsGeneralTableDocument(meta, columns, null,
                    Arrays.asList(false, false), -1, rows, true);

            return singleTableDocument;
        }

        /**
         * Same layout as the processing-steps table, with one row per summary count and a column
         * title that says barcodes or files.
         */
        private SingleTableDocument createSummaryTable(boolean barcodesPresent, List<String> dataSetNames) {

            String rowType = barcodesPresent ? "Barcode" : "File";
            String rowTypePlural = barcodesPresent ? "Barcodes" : "Files";

            List<DocumentField> columns = Arrays.asList(
                    ClusterIdContext.textColumn(""),
                    ClusterIdContext.numberColumn("Number of " + rowTypePlural)
            );

            List<List<Object>> rows = mapToRows(summaryStats(rowTypePlural));

            String tableName = "QA Summary (by " + rowType + ")";
            BiologicsTableMetaData meta = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.SingleCloneReportByBarcodeOrFile, context.analysisType(), tableName, "Report#" + tableName, dataSetNames);

            SingleTableDocument singleTableDocument = new BiologicsGeneralTableDocument(meta, columns, null,
                    Arrays.asList(false, false), -1, rows, true);

            return singleTableDocument;
        }

        /**
         * One row per map entry in insertion order: the label, then its count.
         */
        private List<List<Object>> mapToRows(Map<String, Long> summaryStats) {
            List<List<Object>> rows = new ArrayList<>();
            for(Map.Entry<String, Long> e : summaryStats.entrySet()) {
                List<Object> currentRow  = new ArrayList<>();
                currentRow.add(e.getKey());
                currentRow.add(e.getValue());
                rows.add(currentRow);
            }
            return rows;
        }

        /**
         * Builds the plain-text report. Pairs are shown only when there are fewer pairs than input
         * sequences, and averages only when several data sets ran; for example 3,000 input
         * sequences over 3 barcode sets averages 1,000.00 per set.
         */
        public String buildSummaryText(boolean barcodesPresent) {

            String rowType = barcodesPresent ? "Barcode Set" : "File";
            String rowTypePlural = barcodesPresent ? "Barcode Sets" : "Files";


            StringBuilder builder = new StringBuilder();
            builder.append(String.format("Total Input Sequences: %,d", inputSequences));

            if(pairCount < inputSequences) {
                builder.append(String.format(" (%,d pairs)", pairCount));
            }
            builder.append("\n");

            builder.append(String.format("Number of Sequences after Quality Filtering: %,d\n", afterLengthFilter));
            builder.append(String.format("Number of Sequences after Discarding with Chance of Error: %,d\n", afterErrorFilter));

            if(runCount > 1) {
                builder.append("\n");
                builder.append(String.format("Number of %s: %,d\n", rowTypePlural, runCount));
                builder.append(String.format("Average Number of Input Sequences per %s: %,.2f\n", rowType, 1.0 * inputSequences / runCount));
                if(context.options.isNgsAnnotatorMode()) {
                    if(context.multipleChainsPerSequence) {
                        builder.append(String.format("Average Number of Results Identified per %s: %,.2f\n", rowType, 1.0 * primaryCount / runCount));
                    }
                    else {
                        builder.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f\n", rowType, 1.0 * primaryCount / runCount));
                        builder.append(String.format("Average Number of Light Chains Identified per %s: %,.2f\n", rowType, 1.0 * lightCount / runCount));
                    }
                }
                else {
                    if(context.multipleChainsPerSequence) {
                        builder.append(String.format("Average Number of Results Identified per %s: %,.2f (%,.2f significant)\n", rowType, 1.0 * primaryCount / runCount, 1.0 * significantPrimary / runCount));
                    }
                    else {
                        builder.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f (%,.2f significant)\n", rowType, 1.0 * primaryCount / runCount, 1.0 * significantPrimary / runCount));
                        builder.append(String.format("Average Number of Light Chains Identified per %s: %,.2f (%,.2f significant)\n", rowType, 1.0 * lightCount / runCount, 1.0 * significantLight / runCount));
                    }
                }
            }
            return builder.toString();
        }
    }

    /**
     * State for one run. The options, callback, threshold and chain-mode flags are fixed at
     * construction, while name, baseName, sequenceNamePrefix, barcode and totalSequences are reset
     * for each data set before runPipeline.
     */
    private static class RunContext {
        public long totalSequences;
        public int sampleCount;
        public DatabaseMatcher blastDatabase;
        String name;
        String baseName;
        String sequenceNamePrefix;
        final OperationCallback callback;
        final NextgenBiologicsSingleCellOptions options;
        String intermediateFolderName;
        final double thresholdFraction;
        String barcode;
        ProcessingStatistics stats = new ProcessingStatistics(this);
        final boolean multipleChainsPerSequence;

        final boolean hasLinker;
        final boolean genericNonAntibody;
        private final AnnotatorInsights progress;


        private final boolean annotatorEnabled;
        private final boolean hasPrimers;

        public RunContext(AnnotatedPluginDocument adc, OperationCallback callback, NextgenBiologicsSingleCellOptions options, ProgressListener parentProgress)
                throws DocumentOperationException {
            name = adc.getName();

            multipleChainsPerSequence = options.getChain().isMultipleChainsInSameSequence();
            hasLinker = options.getChain().hasLinker();
            genericNonAntibody = options.isUnspecifiedChain();

            // Picks a subfolder name that is not yet taken: "Intermediate Results", then
            // "Intermediate Results 2", "3" and so on; this is only checked when the first
            // document's database is writable.
            intermediateFolderName = "Intermediate Results";
            if(adc.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService folderService = ((WritableDatabaseService)adc.getDatabase());
                int i = 1;
                while(folderService.getChildService(intermediateFolderName) != null) {
                    intermediateFolderName = "Intermediate Results " + (++i);
                }
            }
            this.callback = callback;
            this.options = options;
            thresholdFraction = options.getClusterThresholdFraction();
            // Whether the annotator is enabled is read from options built just for this check,
            // with germlines following the single-cell setting.
            annotatorEnabled = buildAnnotatorOptions(this, options.isIncludeGermlines()).isAnnotatorEnabled();
            // Set when any antibody database document is selected; makeChainSequence reads it for
            // generic runs.
            hasPrimers = !options.getAntibodyDatabaseDocuments().isEmpty();

            String title = options.isUnspecifiedChain() ? "Peptide Annotator" : (options.isNgsAnnotatorMode() ? "NGS Antibody Annotator" : "Single Clone Analysis");
            NextgenBiologicsAnnotatorOptions options1 = options.getAntibodyAnnotatorOptions();
            progress = new AnnotatorInsights(parentProgress, options1.getInsightsOptions(), title, true);
        }

        /**
         * Generic runs map to the generic analysis types, and antibody runs to the NGS or
         * single-clone types.
         */
        public BiologicsTableMetaData.AnalysisType analysisType() {
            if(genericNonAntibody) {
                return options.isNgsAnnotatorMode() ? BiologicsTableMetaData.AnalysisType.NgsGenericAnnotator : BiologicsTableMetaData.AnalysisType.SingleCloneGenericAnnotator;
            }
            else {
                return options.isNgsAnnotatorMode()
                        ? BiologicsTableMetaData.AnalysisType.NgsAnnotator
                        : BiologicsTableMetaData.AnalysisType.SingleClone;
            }
        }

        /**
         * Outside NGS mode the cell percentage is used. In NGS mode a barcode selects the barcode
         * field, and without one, several samples select the document field and a single sample
         * the plain field.
         */
        public DocumentField percentageField() {
            if(options.isNgsAnnotatorMode()) {
                if(barcode == null || barcode.isEmpty()) {
                    if(sampleCount > 1) {
                        return NextgenBiologicsSingleCell.documentPercentageField;
                    }
                    return NextgenBiologicsSingleCell.percentageField;
                }
                return NextgenBiologicsSingleCell.barcodePercentageField;
            }
            else {
                return NextgenBiologicsSingleCell.cellPercentageField;
            }
        }

        /**
         * Antibody runs always use the same-chain field. Generic runs choose by barcode first,
         * then by sample count, and a single unbarcoded sample uses the clone or cell field
         * depending on NGS mode.
         */
        public DocumentField dominantField() {
            if(options.isUnspecifiedChain()) {
                if(barcode == null || barcode.isEmpty()) {
                    if(sampleCount > 1) {
                        return NextgenBiologicsSingleCell.sameDocumentDominantField;
                    }
                    else {
                        if(options.isNgsAnnotatorMode()) {
                            return NextgenBiologicsSingleCell.cloneDominantField;
                        }
                        return NextgenBiologicsSingleCell.sameCellDominantField;
                    }
                }
                else {
                    return NextgenBiologicsSingleCell.sameBarcodeDominantField;
                }
            }
            else {
                return NextgenBiologicsSingleCell.sameChainDominantField;
            }
        }

        /**
         * Antibody runs use the chain-ranking field; generic runs pick the barcode, document or
         * clone ranking field by the same tests as dominantField.
         */
        public DocumentField rankingField() {
            if(options.isUnspecifiedChain()) {
                if(barcode == null || barcode.isEmpty()) {
                    if(sampleCount > 1) {
                        return NextgenBiologicsSingleCell.documentRankingField;
                    }
                    else {
                        return NextgenBiologicsSingleCell.cloneRankingField;
                    }
                }
                else {
                    return NextgenBiologicsSingleCell.barcodeRankingField;
                }
            }
            else {
                return NextgenBiologicsSingleCell.chainRankingField;
            }
        }

        /**
         * For example "Plate1-ACGT-Heavy-2"; chains that are neither heavy nor light get only the
         * number, as in "Plate1-3".
         */
        public String sequenceName(int rank, SingleCellChain chain) {
            return sequenceNamePrefix + chainLabel(rank, chain);
        }

        public String chainLabel(int rank, SingleCellChain chain) {
            String type = (chain == SingleCellChain.Heavy ? NextgenBiologicsSingleCell.heavyChainPrefix :
                    chain == SingleCellChain.Light ? NextgenBiologicsSingleCell.lightChainPrefix : "");
            return type + rank;
        }

        /**
         * Rejects sequences below the effective support percentage of the reference count, for
         * example 4 of 100 against 5% support. When support is above zero, a singleton is also
         * rejected once the reference count is above 10.
         */
        public boolean isBelowThreshold(int sequenceCount, int totalCount) {
            if(100.0 * sequenceCount / totalCount < options.getEffectiveVariantSupport()) {
                return true;
            }
            if(totalCount > 10 && sequenceCount == 1 && options.getEffectiveVariantSupport() > 0) {
                return true;
            }
            return false;
        }

        /**
         * Significant only when all three hold: at least the minimum read count, at least the
         * minimum share of the reference count, and at least the minimum share of all sequences in
         * the data set.
         */
        public boolean passesFilter(int sequenceCount, int totalCount) {
            if(sequenceCount < options.getMinimumSignificantReadCount()) {
                return false;
            }
            if(100.0 * sequenceCount / totalCount < options.getMinimumVariantSupport()) {
                return false;
            }
            if(100.0 * sequenceCount / totalSequences < options.getMinimumSignificantOfCellPercent()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Renames every document to the stage name followed by the run name, which also changes the
     * documents passed on to the next stage. When intermediate results are saved, each one is
     * added under the intermediate folder, and the subfolder is reset afterwards.
     */
    private static void logStageCount(String stageName, List<AnnotatedPluginDocument> workingDocuments, RunContext run) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : workingDocuments) {
            document.setName(stageName + " " + run.name);
        }
        printStageCount(stageName, workingDocuments);
        if (run.options.isSaveIntermediateResults()) {
            for (AnnotatedPluginDocument document : workingDocuments) {
                try {
                    run.callback.setSubFolder(run.intermediateFolderName);
                    run.callback.addDocument(document, true, ProgressListener.EMPTY);
                    run.callback.setSubFolder(null);
                }
                catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
    }

    /**
     * With several samples the funnel is left out, because performOperation adds the combined
     * funnel once; a single-sample run gets it in the message.
     */
    private static void throwNoResults(final String explanation, RunContext run) throws NextgenBiologicsSingleCellNoResultsException {
        if(run.sampleCount > 1) {
            throw new NextgenBiologicsSingleCellNoResultsException(explanation);
        }
        else {
            throw new NextgenBiologicsSingleCellNoResultsException(explanation + " (" + run.stats.formatFunnel() + ")");
        }
    }

    /**
     * Runs the trim operation so that it removes reads shorter than the minimum, with
     * error-probability trimming off, and throws no-results when nothing is left.
     */
    private List<AnnotatedPluginDocument> trimMinLength(List<AnnotatedPluginDocument> documents, ProgressListener progressListener_assembly, int minMaxSequenceLengthOrUnit, RunContext run) throws DocumentOperationException {
        DocumentOperation operation_trim = getOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options options_trim = operation_trim.getOptions(documents);

        options_trim.setStringValueOrCrash("errorProbability.errorProbability", "false");
        options_trim.setStringValueOrCrash("action", "remove");
        options_trim.setStringValueOrCrash("minLength.use", "true");
        options_trim.setStringValueOrCrash("minLength.minLength", "" + minMaxSequenceLengthOrUnit);
        documents = operation_trim.performOperation(documents, progressListener_assembly, options_trim);

        requireSequences("All sequences are below minimum length of " + minMaxSequenceLengthOrUnit, documents, run);
        return documents;
    }

    /**
     * Drops every sequence whose chance of error exceeds the percentage, using the same list
     * handling and no-results rule as the other filters.
     */
    private List<AnnotatedPluginDocument> removeHighErrorSequences(
            List<AnnotatedPluginDocument> documents, ProgressListener subTask, final double percentThreshold, RunContext run) throws DocumentOperationException {
        SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
            @Override
            public SequenceDocument transformSequence(SequenceDocument seq) {
                boolean tooHigh = NextgenBiologicsRemoveDuplicateUmis.exceedsChanceOfError(seq, null, percentThreshold);
                if(tooHigh) {
                    return null;
                }
                return seq;
            }
        };
        String message = String.format("chance of error over %1.1f%%", percentThreshold);

        return filterSequences(message, "have a " + message, documents, subTask, run, transformer);
    }

    /**
     * Runs the trim operation with primer screening against the chosen primers and
     * error-probability trimming off, and throws no-results if nothing remains.
     */
    private List<AnnotatedPluginDocument> trimPrimers(List<AnnotatedPluginDocument> documents, DocumentSelectionOption.FolderOrDocuments primerDocuments, ProgressListener progressListener_assembly, RunContext run) throws DocumentOperationException {
        DocumentOperation operation_trim = getOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options options_trim = operation_trim.getOptions(documents);
        options_trim.setStringValueOrCrash("primerTrim.primerScreening", "true");
        options_trim.setValueOrCrash("primerTrim.primerTrim.primers", primerDocuments);
        options_trim.setStringValueOrCrash("errorProbability.errorProbability", "false");
        options_trim.setStringValueOrCrash("action", "remove");
        documents = operation_trim.performOperation(documents, progressListener_assembly, options_trim);
        requireSequences("Primer trimming removed all sequences", documents, run);

        return documents;
    }

    /**
     * Counts nucleotide sequences across all the documents and throws no-results with the given
     * message when there are none.
     */
    private static void requireSequences(String errorMessage, List<AnnotatedPluginDocument> documents, RunContext run) throws NextgenBiologicsSingleCellNoResultsException {
        if(countNucleotideSequences(documents) == 0) {
            throwNoResults(errorMessage, run);
        }
    }

    /**
     * Merges read pairs by assembling each pair on its own at the highest sensitivity and keeping
     * the consensus sequences, not contigs. Unmerged reads are kept only when asked. The
     * assembler's documents are then reversed and grouped into one document. A result with no
     * sequences throws no-results, with a hint to keep unmerged reads.
     */
    private List<AnnotatedPluginDocument> assemblePairs(AnnotatedPluginDocument doc, RunContext run, boolean keepUnmerged, ProgressListener progressListener) throws DocumentOperationException {
        DocumentOperation operation_assembly = getOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
        Options options_assembly = operation_assembly.getOptions(new AnnotatedPluginDocument[]{doc});
        options_assembly.setStringValueOrCrash("data.assemblePairsSeparately", "true");
        options_assembly.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        options_assembly.setStringValueOrCrash("results.generateContigs", "false");
        options_assembly.setStringValueOrCrash("results.saveReport", "false");
        options_assembly.setStringValueOrCrash("results.saveUnusedReads", "" + keepUnmerged);
        options_assembly.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", "highest");

        List<AnnotatedPluginDocument> documents = operation_assembly.performOperation(progressListener, options_assembly, new AnnotatedPluginDocument[]{doc});
        if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();

        // Without kept unmerged reads the operation is expected to return a single document, and
        // anything more throws IllegalStateException.
        if(documents.size() > 1 && !keepUnmerged) {
            throw new IllegalStateException();
        }

        List<AnnotatedPluginDocument> documentsGrouped = new ArrayList<>(documents);

        if(documentsGrouped.size() > 1) {
            Collections.reverse(documentsGrouped);
            documentsGrouped = groupSequences(documentsGrouped);
        }

        requireSequences("Paired reads did not merge together.  Enable \"Keep unmerged reads\" to run analysis on raw reads.", documentsGrouped, run);

        return documentsGrouped;
    }

    /**
     * Combines several documents into one with the grouping operation's default options.
     */
    private static List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        String operationId = "com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation";
        DocumentOperation groupSequenciesOperation = getOperation(operationId);
        Options options = groupSequenciesOperation.getOptions(documents);
        return groupSequenciesOperation.performOperation(documents, ProgressListener.EMPTY, options);
    }

    /**
     * Looks an operation up by its unique id, and throws if it is not installed.
     */
    private static DocumentOperation getOperation(String operationId) {
        DocumentOperation operation = PluginUtilities.getDocumentOperation(operationId);
        if(operation == null) throw new RuntimeException("Can't find operation " + operationId);
        return operation;
    }

    /**
     * Copies an alignment into a new on-disk alignment. The reference sequence, if any, goes in
     * first, single reads are added on their own, and each mate pair is added once, keeping both
     * reads' expected mate distances.
     */
    private static DefaultAlignmentDocument copyAlignmentPreservingMates(DefaultAlignmentDocument alignment) throws DocumentOperationException {
        SequenceListOnDisk.Builder<?> sequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);

        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if(referenceIndex >= 0) {
            sequenceListBuilder.addAlignmentReferenceSequence(SequenceUtilities.createSequenceCopy(alignment.getSequence(referenceIndex)), ProgressListener.EMPTY);
        }
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if(referenceIndex == i) continue;

            SequenceDocument originalRead = alignment.getSequence(i);
            SequenceDocument newRead = SequenceUtilities.createSequenceCopy(originalRead);
            int j = alignment.getMateIndex(i);
            if(j >= 0) {
                // Each mate pair is added once, when its first read is reached
                if(j >= i) {
                    // The pair is written together, so the mate's own turn in the loop, which has
                    // the lower index, adds nothing.
                    sequenceListBuilder.addSequenceWithMate(newRead, SequenceUtilities.createSequenceCopy(alignment.getSequence(j)),
                            alignment.getMateExpectedDistance(i), alignment.getMateExpectedDistance(j),
                            ProgressListener.EMPTY);
                }
            }
            else {
                sequenceListBuilder.addSequence(newRead, ProgressListener.EMPTY);
            }
        }

        return sequenceListBuilder.toAlignmentDocument(ProgressListener.EMPTY);
    }
}
