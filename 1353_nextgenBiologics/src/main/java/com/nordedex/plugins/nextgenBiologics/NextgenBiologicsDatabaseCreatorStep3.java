/*
 * Builds a reference database of immunoglobulin and T-cell receptor gene sequences with consensus
 * framework (FR) and CDR annotations, and can also build a report comparing three annotation
 * sources. performOperation calls createDatabase, optionally once per TCR chain group.
 * createDatabase runs a fixed chain of steps: buildFullyAnnotatedDatabase builds consensus FRs
 * from existing tool annotations, NextgenBiologicsAnnotator passes use the current database as
 * their own reference, and annotateDocument re-votes FRs and derives CDRs.
 * createComparisonDocuments runs annotateFrameworks and compareGeneCalls on each sequence copy,
 * and they share one ComparisonReport that collects counts across all sequences. Every step works
 * on editable copies of the sequences and returns a new list document.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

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

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A document operation that takes exactly one sequence list and returns either the annotated
 * database or its comparison documents. Database steps must run in createDatabase's order, because
 * each step reads the "FR" annotations that the previous step left behind.
 */
public class NextgenBiologicsDatabaseCreatorStep3 extends DocumentOperation {
    /**
     * Length in bases of the stub FR annotations that are built when only one end of a framework
     * is agreed; such stubs are marked truncated on the unknown end.
     */
    private static final int frLength = 9;

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Shown under the submenu that NextgenBiologicsDatabaseCreatorStep1 defines, in the Tools
        // main menu.
        GeneiousActionOptions base = new GeneiousActionOptions("Biologics - Database Creator (Step 3)", "", StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.submenuOptions, base);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires exactly one sequence list document, which is why performOperation only reads
        // annotatedDocuments[0].
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new DatabaseCreator2Options();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new DatabaseCreator2Options();
    }

    /**
     * Options for the database build. steps caps how many createDatabase stages run (default 6).
     * The boolean options are read in performOperation and createDatabase.
     */
    private static class DatabaseCreator2Options extends Options {
        private final ComboBoxOption<Species> species;
        private final IntegerOption steps;
        private final BooleanOption blastForSimilarRegions;
        private final BooleanOption specialTcr;
        private final BooleanOption compareFinalResults;
        private final BooleanOption compareUsingTwoOutOfThree;
        private final BooleanOption keepMixcrAndIgBlastAnnotations;
        public DatabaseCreator2Options() {
            species = Species.addSpeciesOption(this);
            specialTcr = addBooleanOption("specialTcrHandling", "Split and merge TCR chains and duplicate TRDV into TRAV", false);
            steps = addIntegerOption("steps", "Steps:", 6);
            blastForSimilarRegions = addBooleanOption("blastForSimilarRegions", "Blast for similar regions", false);
            keepMixcrAndIgBlastAnnotations = addBooleanOption("keepMixcrAndIgBlastAnnotations", "Keep MIXCR and IGBlast annotations", false);
            compareFinalResults = addBooleanOption("compareFinalResults", "Compare final results between different algorithms", false);
            // When compareFinalResults is disabled through its dependency on
            // keepMixcrAndIgBlastAnnotations, it reads as false, so turning off the MIXCR/IGBLAST
            // annotations also turns off the comparison output.
            compareFinalResults.setDisabledValue(false);
            compareUsingTwoOutOfThree = addBooleanOption("compareUsingTwoOutOfThree", "Compare using two out of three (rather than favouring Geneious ones that look best)", false);
            // Chains the options: keepMixcrAndIgBlastAnnotations enables compareFinalResults,
            // which in turn enables compareUsingTwoOutOfThree.
            compareFinalResults.addDependent(compareUsingTwoOutOfThree, true);
            keepMixcrAndIgBlastAnnotations.addDependent(compareFinalResults, true);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options rawOptions) throws DocumentOperationException {
        // The cast holds because getOptions and getGeneralOptions always return
        // DatabaseCreator2Options.
        DatabaseCreator2Options options = (DatabaseCreator2Options) rawOptions;
        AnnotatedPluginDocument doc = annotatedDocuments[0];
        AnnotatedPluginDocument output;
        // Three progress segments weighted 8:1:1: building the database, the optional
        // two-out-of-three re-annotation, and building the comparison.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 8, 1, 1);
        // TCR mode splits the input into alpha/beta and gamma/delta lists, builds a database for
        // each separately, and merges the results. Each sequence must carry exactly one annotation
        // whose type ends in "_segment", and its GeneRegion must start with TRA, TRB, TRG or TRD;
        // anything else throws.
        if(options.specialTcr.getValue()) {
            List<SequenceDocument> sequenceDocuments = SequenceUtilities.getSequences(Collections.singletonList(doc), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            List<NucleotideSequenceDocument> alphaBetaDocs = new ArrayList<>();
            List<NucleotideSequenceDocument> gammaDeltaDocs = new ArrayList<>();
            for (SequenceDocument sequenceDocument : sequenceDocuments) {
                NucleotideSequenceDocument nucleotideSequenceDocument = (NucleotideSequenceDocument) sequenceDocument;
                SequenceAnnotation segment = null;
                List<SequenceAnnotation> annotations = nucleotideSequenceDocument.getSequenceAnnotations();
                for (SequenceAnnotation annotation : annotations) {
                    if(annotation.getType().endsWith("_segment")) {
                        if(segment != null) {
                            throw new DocumentOperationException("Duplicate segments on " + nucleotideSequenceDocument.getName());
                        }
                        segment = annotation;
                    }
                }
                if(segment == null) {
                    throw new DocumentOperationException("No segment annotation on " + nucleotideSequenceDocument.getName());
                }
                String geneRegion = segment.getQualifierValue("GeneRegion");
                if(geneRegion.isEmpty()) {
                    throw new DocumentOperationException("No gene region on " + nucleotideSequenceDocument.getName());
                }
                if(geneRegion.startsWith("TRA") || geneRegion.startsWith("TRB")) {
                    alphaBetaDocs.add(nucleotideSequenceDocument);
                }
                else if(geneRegion.startsWith("TRG") || geneRegion.startsWith("TRD")) {
                    gammaDeltaDocs.add(nucleotideSequenceDocument);
                    // A TRDV segment goes into the gamma/delta list and is also copied into the
                    // alpha/beta list. In the copy, GeneRegion is relabelled TRAV, so
                    // getGeneNamePrefix treats it as an alpha V gene there.
                    if(segment.getName().startsWith("TRDV")) {
                        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(nucleotideSequenceDocument);
                        List<SequenceAnnotation> sequenceAnnotations = new java.util.ArrayList<>(annotations);
                        SequenceAnnotation segmentCopy = new SequenceAnnotation(segment);
                        segmentCopy.setQualifier("GeneRegion", "TRAV");
                        // Replaces the original segment in place inside a new list, so the source
                        // document's annotations are left unchanged and the copy keeps the same
                        // annotation order.
                        sequenceAnnotations.set(sequenceAnnotations.indexOf(segment), segmentCopy);
                        copy.setAnnotations(sequenceAnnotations);
                        alphaBetaDocs.add((NucleotideSequenceDocument) copy);
                    }
                }
                else {
                    throw new DocumentOperationException("Unknown TCR region: " + geneRegion);
                }
            }
            AnnotatedPluginDocument alphaBetaDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(alphaBetaDocs));
            AnnotatedPluginDocument gammaDeltaDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(gammaDeltaDocs));
            // Splits this segment of progress evenly between the two chain groups.
            CompositeProgressListener annotationSplit = new CompositeProgressListener(compositeProgress, 2);
            AnnotatedPluginDocument annotatedAlphaBeta = createDatabase(alphaBetaDoc, annotationSplit, options);
            annotationSplit.beginNextSubtask();
            AnnotatedPluginDocument annotatedGammaDelta = createDatabase(gammaDeltaDoc, annotationSplit, options);
            List<AnnotatedPluginDocument> annotatedDocs = Arrays.asList(annotatedAlphaBeta, annotatedGammaDelta);
            // Both annotated databases are flattened back into sequences and merged into one list
            // named after the chosen species.
            List<SequenceDocument> sequenceDocs = SequenceUtilities.getSequences(annotatedDocs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            SequenceListDocument combined =  DefaultSequenceListDocument.forBothSequenceTypes(sequenceDocs, ProgressListener.EMPTY);
            output = DocumentUtilities.createAnnotatedPluginDocument(combined);
            output.setName(options.species.getValueAsString() + " TCR Database");
        }
        else {
            output = createDatabase(doc, compositeProgress, options);
        }
        List<AnnotatedPluginDocument> results = Collections.singletonList(output);
        // The comparison replaces the database in the results, so the operation returns only the
        // comparison sequence list and its table document.
        if(options.compareFinalResults.getValue()) {
            compositeProgress.beginNextSubtask();
            AnnotatedPluginDocument inputDoc = output;
            // In two-out-of-three mode the database is annotated again with
            // filterMixcrIgBlastAnnotations false. Framework calls then come only from voting
            // among the tool annotations, without preferring a motif-matching "Geneious-FR".
            // Incomplete genes only log a warning (FailType.Warn).
            if (options.compareUsingTwoOutOfThree.getValue()) {
                inputDoc = annotateDocument(inputDoc, ProgressListener.EMPTY, options.species.getValue(), false, false, FailType.Warn, true);
                compositeProgress.beginNextSubtask();
            }
            results = createComparisonDocuments(output.getName() + " Comparison", inputDoc, compositeProgress, false, true, true);
        }
        return results;
    }

    /**
     * Runs up to six stages and stops after stage numberOfSteps, naming the result after the stage
     * reached. For example, steps=3 returns the "Database2" output of annotateDocument. If
     * keepMixcrAndIgBlastAnnotations is false, the run always ends at stage 5, because stage 5 has
     * then removed the tool annotations that stage 6 would compare.
     */
    private AnnotatedPluginDocument createDatabase(AnnotatedPluginDocument doc, ProgressListener progressListener, DatabaseCreator2Options options) throws DocumentOperationException {
        String baseName = doc.getName();
        Species species = options.species.getValue();
        int numberOfSteps = options.steps.getValue();
        CompositeProgressListener subtasks = new CompositeProgressListener(progressListener, 7);
        GeneralUtilities.println("step 1");
        AnnotatedPluginDocument databaseWithSimilarFr = buildFullyAnnotatedDatabase(doc, subtasks, species, options.blastForSimilarRegions.getValue());
        if (subtasks.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // With steps of 1 or less, only the consensus built from the existing annotations is
        // returned.
        if (numberOfSteps <= 1) {
            databaseWithSimilarFr.setName(baseName + " Database1");
            return databaseWithSimilarFr;
        }
        GeneralUtilities.println("step 2");
        subtasks.beginNextSubtask();
        // Stage 2 annotates the database against itself with a minimum FR length of 0, so every
        // region is called. Existing annotations are kept, and stage 3 can vote with them.
        AnnotatedPluginDocument annotatorFullLength = runAnnotatorWithLength(subtasks, databaseWithSimilarFr, 0);
        if (numberOfSteps <= 2) {
            annotatorFullLength.setName(baseName + "Database1+GeneiousAnnotations");
            return annotatorFullLength;
        }
        GeneralUtilities.println("step 3");
        subtasks.beginNextSubtask();
        // Stage 3 picks FRs with motif-based filtering and adds CDRs. FailType.None means
        // incomplete genes are accepted silently at this point.
        AnnotatedPluginDocument step3 = annotateDocument(annotatorFullLength, subtasks, species, true, false, FailType.None, true);
        if (numberOfSteps <= 3) {
            step3.setName(baseName + " Database2");
            return step3;
        }
        GeneralUtilities.println("step 4");
        subtasks.beginNextSubtask();
        // Stage 4 annotates again, against the stage 3 database, with a minimum FR length of 50.
        AnnotatedPluginDocument annotatedPartialAndRegionsOnly = runAnnotatorDefault(subtasks, step3);
        if (numberOfSteps <= 4) {
            annotatedPartialAndRegionsOnly.setName(baseName + " Database2+GeneiousAnnotations");
            return annotatedPartialAndRegionsOnly;
        }
        GeneralUtilities.println("step 5");
        subtasks.beginNextSubtask();
        boolean keepMixcrAndIgBlast = options.keepMixcrAndIgBlastAnnotations.getValue();
        // Stage 5 applies the strict check: a non-pseudo, non-ORF gene that cannot be fully
        // annotated throws, unless it is in the exception list or passes the allele rule in
        // addCdrAnnotations. When the tool annotations are not kept, only annotations whose type
        // ends in "segment" survive from the input, apart from the new FRs.
        AnnotatedPluginDocument step5 = annotateDocument(annotatedPartialAndRegionsOnly, subtasks, species, true, !keepMixcrAndIgBlast, FailType.Fail, true);
        if (numberOfSteps <= 5 || !keepMixcrAndIgBlast) {
            step5.setName(baseName + " Database3");
            return step5;
        }
        GeneralUtilities.println("step 6");
        subtasks.beginNextSubtask();
        AnnotatedPluginDocument database3 = runAnnotatorDefault(subtasks, step5);
        if (numberOfSteps <= 6) {
            database3.setName(baseName + " Database3+GeneiousAnnotations");
            return database3;
        }
        else {
            return annotatedPartialAndRegionsOnly;
        }
    }

    /**
     * Builds the comparison output. Each sequence is copied and annotated with comparison tracks,
     * the copies are put into a list named tableDocName, and the tables are added when doTables is
     * set. One ComparisonReport collects counts across all sequences, so the table percentages
     * cover the whole list. Throws through toSequenceListDocument if the input has no nucleotide
     * sequences.
     */
    static List<AnnotatedPluginDocument> createComparisonDocuments(String tableDocName, AnnotatedPluginDocument annotated, ProgressListener progressListener, boolean reRunForReversedFrameworks3And4, boolean doTables, boolean doCheckForShortSequences) throws DocumentOperationException {
        CompositeProgressListener sequencesProgress = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(annotated), SequenceDocument.Alphabet.NUCLEOTIDE, sequencesProgress);
        sequencesProgress.beginNextSubtask();
        // One progress subtask per sequence; beginSubtask moves to the next one on each pass of
        // the loop.
        CompositeProgressListener annotateProgress = new CompositeProgressListener(sequencesProgress, sequences.size());
        List<SequenceDocument> comparisonSequences = new ArrayList<>();
        ComparisonReport report = new ComparisonReport();
        for (SequenceDocument sequenceDocument : sequences) {
            annotateProgress.beginSubtask();
            DefaultSequenceDocument defaultSequenceDocument = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
            // Changes the copy in place and adds to the shared report. Short V genes leave the
            // copy unchanged and are not counted.
            annotateFrameworks(defaultSequenceDocument, reRunForReversedFrameworks3And4, report, doCheckForShortSequences);
            comparisonSequences.add(defaultSequenceDocument);
        }
        DefaultSequenceListDocument outputListDoc = toSequenceListDocument(comparisonSequences);
        outputListDoc.setName(annotated.getName());
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(outputListDoc);
        annotatedPluginDocument.setName(tableDocName);
        List<AnnotatedPluginDocument> results = new ArrayList<>();
        results.add(annotatedPluginDocument);
        if(doTables) {
            AnnotatedPluginDocument tableDocument = report.toDocument(tableDocName + " Tables");
            results.add(tableDocument);
        }
        return results;
    }

    /**
     * Per-algorithm tally for one region. recordCall increments exactly one of the four fields per
     * call.
     */
    private static class ComparisonCounts {
        int correct;
        int different;
        int novel;
        int missing;
    }

    /**
     * Counts per algorithm for one region, kept in insertion order so the table rows come out in
     * the order the algorithms were first recorded.
     */
    private static class ComparisonSummary {
        Map<String, ComparisonCounts> countsByAlgorithm = new LinkedHashMap<>();

        /**
         * Builds a single-region table whose headers depend on whether the region is "FR". The
         * rows are the same three percentages that addRows computes.
         */
        public SingleTableDocument createTable(String regionName, int sequenceCount) {
            ArrayList<List<Object>> rows = new ArrayList<>();
            addRows(regionName, sequenceCount, rows);
            List<String> columnHeaders;
            if (regionName.equalsIgnoreCase("FR")) {
                columnHeaders = Arrays.asList("",
                        "% fully annotated with FR/CDR",
                        "% of annotated sequences which are annotated the same as at least one other algorithm",
                        "% of annotated sequences which at least two algorithms agree on that this algorithm agrees with");
            } else {
                columnHeaders = Arrays.asList("",
                        "% with " + regionName + " identified",
                        "% of identified " + regionName + "s that are the same as at least one other algorithm",
                        "% of " + regionName + "s that at least two algorithms agree on that this algorithm agrees with");
            }
            return new GeneralTableDocument(regionName, GeneralTableDocument.a(columnHeaders), null, null, 0, rows, true);
        }

        private static List<String> getColumnHeaders() {
            return Arrays.asList("",
                    "Sequences Identified (%)",
                    "Results which agree with ≥ 1 other algorithm (%)",
                    "Results which ≥ 2 algorithms agree on that this algorithm agrees with (%)");
        }

        /**
         * Adds one row per algorithm. Column 2 is the share of sequences for which the algorithm
         * gave any call (correct, different or novel). Column 3 is the share of those calls that
         * match the agreed result. Column 4 is correct divided by correct, different and missing.
         * Example with 10 sequences and correct 6, different 2, novel 1, missing 1: the row is
         * 90.0, 66.7, 66.7.
         */
        private void addRows(String regionName, int sequenceCount, List<List<Object>> rows) {
            for (Map.Entry<String, ComparisonCounts> countsEntry : countsByAlgorithm.entrySet()) {
                ComparisonCounts counts = countsEntry.getValue();
                List<Object> row = new ArrayList<>();
                row.add(regionName + ": " + countsEntry.getKey());
                int totalIdentities = counts.correct + counts.different + counts.novel;
                row.add(formatPercent(totalIdentities, sequenceCount));
                row.add(formatPercent(counts.correct, totalIdentities));
                int totalResults = counts.correct + counts.different + counts.missing;
                row.add(formatPercent(counts.correct, totalResults));
                rows.add(row);
            }
        }

        /**
         * Uses floating-point division, so a zero denominator never throws: 0/0 formats as "NaN"
         * and a positive count over zero as "Infinity". The format follows the default locale, so
         * the decimal separator can be a comma.
         */
        private static String formatPercent(int numerator, int denominator) {
            double percentCorrect = 100.0 * numerator / denominator;
            String percentCorrectString = String.format("%1.1f", percentCorrect);
            return percentCorrectString;
        }
    }

    /**
     * Accumulates comparison counts across all sequences of one comparison run. It is created
     * fresh in each createComparisonDocuments call and filled by annotateFrameworks and
     * compareGeneCalls.
     */
    private static class ComparisonReport {
        /**
         * Shared denominator for the "identified" column of every region. annotateFrameworks
         * increments it only for sequences that are not skipped as short V genes.
         */
        int sequenceCount = 0;
        Map<String, ComparisonSummary> summariesByRegion = new LinkedHashMap<>();
        /**
         * Creates an empty summary so the region gets its place in the ordered map even if no
         * calls are recorded for it.
         */
        public void ensureSummary(String regionName) {
            summariesByRegion.computeIfAbsent(regionName, name -> new ComparisonSummary());
        }
        /**
         * When flags are combined, different wins over novel, and novel over missing. For example,
         * different=true and missing=true count only as different.
         */
        public void recordCall(String regionName, String algorithmName, boolean different, boolean novel, boolean missing) {
            ComparisonSummary summary = summariesByRegion.computeIfAbsent(regionName, name -> new ComparisonSummary());
            ComparisonCounts counts = summary.countsByAlgorithm.computeIfAbsent(algorithmName, name -> new ComparisonCounts());
            if (different) {
                counts.different++;
            } else if (novel) {
                counts.novel++;
            } else if (missing) {
                counts.missing++;
            } else {
                counts.correct++;
            }
        }

        /**
         * Concatenates every region's rows into one table, separating regions with a row of empty
         * cells. Regions appear in first-insertion order.
         */
        public AnnotatedPluginDocument toDocument(String name) {
            List<List<Object>> allRows = new ArrayList<>();
            List<String> columnHeaders = ComparisonSummary.getColumnHeaders();
            for (Map.Entry<String, ComparisonSummary> regionEntry : summariesByRegion.entrySet()) {
                if(!allRows.isEmpty()) {
                    List<Object> emptyRow = new ArrayList<>();
                    for (int i = 0; i < columnHeaders.size(); i++) {
                        emptyRow.add("");
                    }
                    allRows.add(emptyRow);
                }
                regionEntry.getValue().addRows(regionEntry.getKey(), sequenceCount, allRows);
            }
            GeneralTableDocument tableDocument = new GeneralTableDocument(name, GeneralTableDocument.a(columnHeaders), null, null, -1, allRows, true);
            return DocumentUtilities.createAnnotatedPluginDocument(tableDocument);
        }
    }

    /**
     * Compares each FR1–FR4 call with the "FR" consensus annotation of the same name. Each other
     * annotation is copied with a suffix showing the result: -Correct, -Partial, -NovelEnd,
     * -Different, -Missing or -Novel. The copies are placed on an "FR" track. A per-algorithm
     * verdict goes on an "FR-Seq" track and into the report, and gene calls are compared last.
     */
    private static void annotateFrameworks(DefaultSequenceDocument nucleotideSequenceDocument, boolean reRunForReversedFrameworks3And4, ComparisonReport report, boolean doCheckForShortSequences) throws DocumentOperationException {
        List<SequenceAnnotation> comparisonAnnotations = new ArrayList<>();
        List<String> frameworkNames = Arrays.asList("FR1", "FR2", "FR3", "FR4");
        Set<String> missingRegions = new LinkedHashSet<>();
        // With the short-sequence check, only the regions a gene type should have are expected:
        // FR1–FR3 for V genes and FR4 for J genes. V genes shorter than 100 bases return before
        // any annotation or counting.
        if(doCheckForShortSequences) {
            String geneName = getGeneNamePrefix(nucleotideSequenceDocument, 4);
            if (isVGeneName(geneName)) missingRegions.addAll(Arrays.asList("FR1", "FR2", "FR3"));
            else if (isJGeneName(geneName)) missingRegions.add("FR4");
            if(isShortVGene(nucleotideSequenceDocument, geneName)) {
                return;
            }
        }
        else {
            // Without the check, all four frameworks are expected on every sequence.
            missingRegions.addAll(Arrays.asList("FR1", "FR2", "FR3", "FR4"));
        }
        report.sequenceCount++;

        Set<String> differentTypes = new HashSet<>();
        Set<String> missingTypes = new HashSet<>();
        Set<String> novelTypes = new HashSet<>();
        List<String> expectedTypes = Arrays.asList("Geneious-FR", "IGBLAST-FR", "MIXCR-FR");
        for (String frameworkName : frameworkNames) {
            List<SequenceAnnotation> sequenceAnnotationList = getAnnotationsByName(nucleotideSequenceDocument, frameworkName, null);
            SequenceAnnotation geneiousAnnotation = null;
            // If several "FR" annotations share a name, the last one becomes the reference and the
            // others are not compared.
            for (SequenceAnnotation sequenceAnnotation : sequenceAnnotationList) {
                if(sequenceAnnotation.getType().equals("FR")) {
                    geneiousAnnotation = sequenceAnnotation;
                }
            }
            if(geneiousAnnotation != null) {
                missingRegions.remove(frameworkName);
                sequenceAnnotationList.remove(geneiousAnnotation);
                SequenceAnnotation geneiousCorrectedAnnotation = null;
                // The reference interval is adjusted the same way as the compared ones, so with
                // reRunForReversedFrameworks3And4 set, FR1 and FR4 are compared with one end left
                // open.
                SequenceAnnotationInterval mainInterval = adjustIntervalForFrame(geneiousAnnotation.getInterval(), frameworkName, reRunForReversedFrameworks3And4);
                // Starts with every expected type and removes each one seen; whatever remains had
                // no annotation for this region.
                List<String> missingTypesForThisRegion = new ArrayList<>(expectedTypes);
                for (SequenceAnnotation sequenceAnnotation : sequenceAnnotationList) {
                    SequenceAnnotationInterval sequenceAnnotationInterval = adjustIntervalForFrame(sequenceAnnotation.getInterval(), frameworkName, reRunForReversedFrameworks3And4);
                    missingTypesForThisRegion.remove(sequenceAnnotation.getType());
                    String result;
                    // If the reference is open at its start, only the shared end is checked. A
                    // comparison that closes the start the reference leaves open is "-NovelEnd",
                    // one that is also open there is "-Correct", and any other is "-Different".
                    // For example, reference ..100 with a truncated start against 5..100 gives
                    // -NovelEnd.
                    if (mainInterval.isTruncatedAtMinimumIndex()) {
                        if (!sequenceAnnotationInterval.isTruncatedAtMaximumIndex() && mainInterval.getMaximumIndex() == sequenceAnnotationInterval.getMaximumIndex()) {
                            if (!sequenceAnnotationInterval.isTruncatedAtMinimumIndex()) {
                                result = "-NovelEnd";
                            }
                            else {
                                result = "-Correct";
                            }
                        }
                        else {
                            result = "-Different";
                        }
                    }
                    else if (mainInterval.isTruncatedAtMaximumIndex()) {
                        // This is the mirror case: the reference is open at its end, so the starts
                        // must match, and a closed end on the compared annotation makes it
                        // "-NovelEnd".
                        if (!sequenceAnnotationInterval.isTruncatedAtMinimumIndex() && mainInterval.getMinimumIndex() == sequenceAnnotationInterval.getMinimumIndex()) {
                            if (!sequenceAnnotationInterval.isTruncatedAtMaximumIndex()) {
                                result = "-NovelEnd";
                            }
                            else {
                                result = "-Correct";
                            }
                        }
                        else {
                            result = "-Different";
                        }
                    }
                    else if (mainInterval.equals(sequenceAnnotationInterval)) {
                        // A fully closed reference needs an exact interval match for "-Correct".
                        // An open-ended call that shares the closed end is "-Partial", which
                        // counts toward none of the differentTypes, novelTypes or missingTypes
                        // sets.
                        result = "-Correct";
                    } else if (sequenceAnnotationInterval.isTruncatedAtMinimumIndex() && sequenceAnnotationInterval.getMaximumIndex() == mainInterval.getMaximumIndex()) {
                        result = "-Partial";
                    } else if (sequenceAnnotationInterval.isTruncatedAtMaximumIndex() && sequenceAnnotationInterval.getMinimumIndex() == mainInterval.getMinimumIndex()) {
                        result = "-Partial";
                    } else {
                        result = "-Different";
                    }
                    if(result.equals("-Different")) {
                        differentTypes.add(sequenceAnnotation.getType());
                    }
                    else if(result.equals("-NovelEnd")) {
                        novelTypes.add(sequenceAnnotation.getType());
                    }
                    // The comparison copy keeps the compared annotation's interval and name and
                    // only gets a new type, for example "IGBLAST-FR-Different".
                    SequenceAnnotation newAnnotation = new SequenceAnnotation(sequenceAnnotation);
                    newAnnotation.setType(newAnnotation.getType() + result);
                    comparisonAnnotations.add(newAnnotation);
                }
                // A missing algorithm is drawn at the reference's position, so it still shows
                // where that call was expected.
                for (String type : missingTypesForThisRegion) {
                    SequenceAnnotation missingAnnotation = new SequenceAnnotation(geneiousAnnotation);
                    missingTypes.add(type);
                    missingAnnotation.setType(type + "-Missing");
                    comparisonAnnotations.add(missingAnnotation);
                }
            }
            else {
                // If there is no reference, every call for this region is marked "-Novel".
                for (SequenceAnnotation sequenceAnnotation : sequenceAnnotationList) {
                    SequenceAnnotation newAnnotation = new SequenceAnnotation(sequenceAnnotation);
                    newAnnotation.setType(newAnnotation.getType() +  "-Novel");
                    novelTypes.add(newAnnotation.getType());
                    comparisonAnnotations.add(newAnnotation);
                }
            }

        }

        // Set new annotations, add missing regions, then add new tracks
        List<SequenceAnnotation> allExistingAnnotations = new ArrayList<>(nucleotideSequenceDocument.getSequenceAnnotations());
        // Expected regions without any "FR" reference are added as whole-sequence annotations of
        // type "Missing-<region>", so the gap is visible on the sequence itself.
        for (String missingRegion : missingRegions) {
            allExistingAnnotations.add(new SequenceAnnotation(missingRegion, "Missing-" + missingRegion, new SequenceAnnotationInterval(1, nucleotideSequenceDocument.getSequenceLength())));
        }
        nucleotideSequenceDocument.setAnnotations(allExistingAnnotations);

        List<SequenceAnnotation> sequenceAnnotationInterval = new ArrayList<>();
        List<SequenceAnnotation> correctTrackAnnotations = new ArrayList<>();
        for (SequenceAnnotation comparisonAnnotation : comparisonAnnotations) {
            if(comparisonAnnotation.getType().contains("-Correct")) {
                correctTrackAnnotations.add(comparisonAnnotation);
            }
            else {
                sequenceAnnotationInterval.add(comparisonAnnotation);
            }
        }
        // The "FR" track holds every comparison copy, including correct ones, in the order they
        // were produced.
        addTrack2(nucleotideSequenceDocument, "FR", comparisonAnnotations);
        // Add analysis tracks
        List<SequenceAnnotation> errorAnnotations = new ArrayList<>();
        List<SequenceAnnotation> correctAnnotations = new ArrayList<>();
        for (String type : expectedTypes) {
            boolean missing = missingTypes.contains(type);
            boolean different = differentTypes.contains(type);
            boolean novel = novelTypes.contains(type);
            // Strips the "-FR" suffix so report rows and track names use "Geneious", "IGBLAST" and
            // "MIXCR".
            if(type.endsWith("-FR")) {
                type = type.substring(0, type.length() - 3);
            }
            String name = "";
            // One verdict per algorithm per sequence covers all four frameworks together, filed
            // under the combined CDR row label.
            report.recordCall("CDR1 & CDR2 & CDR3", type, different, novel, missing);
            // Suffixes add up across frameworks. For example, IGBLAST missing FR1 and different on
            // FR3 gives "IGBLAST-Missing-Different", which the report counts as different.
            if(missing) {
                name += "-Missing";
            }
            if(different) {
                name += "-Different";
            }
            if(novel) {
                name += "-Novel";
            }
            if(name.length() > 0) {
                errorAnnotations.add(new SequenceAnnotation(type, type + name, new SequenceAnnotationInterval(1, nucleotideSequenceDocument.getSequenceLength())));
            }
            else {
                correctAnnotations.add(new SequenceAnnotation(type, type + "-Correct", new SequenceAnnotationInterval(1, nucleotideSequenceDocument.getSequenceLength())));
            }
        }
        // The "FR-Seq" track lists problem verdicts before correct ones.
        addTrack2(nucleotideSequenceDocument, "FR-Seq", Lists.newArrayList(Iterables.concat(errorAnnotations, correctAnnotations)));
        // Reserving the gene regions here keeps their tables in V, D, J, C order after the
        // framework region, even when an earlier region records no calls.
        report.ensureSummary("V-Gene");
        report.ensureSummary("D-Gene");
        report.ensureSummary("J-Gene");
        report.ensureSummary("C-Gene");
        compareGeneCalls(nucleotideSequenceDocument, "V-Region", report);
        compareGeneCalls(nucleotideSequenceDocument, "D-Region", report);
        compareGeneCalls(nucleotideSequenceDocument, "J-Region", report);
        compareGeneCalls(nucleotideSequenceDocument, "C-Region", report);
    }

    /**
     * Compares V/D/J/C gene calls. Annotations are selected when their type ends in "-gene" (any
     * case) and their "Region" qualifier matches regionName. Each call is keyed by its type minus
     * that five-character suffix, for example "IGBLAST-Gene" becomes "IGBLAST". The verdicts go on
     * a "Gene-<regionName>" track and into the report under regionName with "Region" replaced by
     * "Gene".
     */
    private static void compareGeneCalls(DefaultSequenceDocument document, String regionName, ComparisonReport report) {
        List<SequenceAnnotation> annotations = new ArrayList<>();
        com.nordedex.blast.i blastResultIds = new com.nordedex.blast.i();
        Map<String, String> geneCallByAnnotationType = new HashMap<>();
        for (SequenceAnnotation sequenceAnnotation : (List<SequenceAnnotation>)document.getSequenceAnnotations()) {
            String type = sequenceAnnotation.getType();
            if(type.toLowerCase().endsWith("-gene") && sequenceAnnotation.getQualifierValue("Region").equalsIgnoreCase(regionName)) {
                annotations.add(sequenceAnnotation);
                // Slashes in gene names are replaced with semicolons before the names are
                // collected and compared.
                String name = sequenceAnnotation.getName().replace("/", ";");
                blastResultIds.a(name);
                geneCallByAnnotationType.put(type.substring(0, type.length() - 5), name);
            }
        }
        // bestResult stays empty unless some collected name passes the b(key) >= 2 test. If
        // several pass, the last one iterated is kept.
        String bestResult = "";
        for (String key : (Set<String>) (Set) blastResultIds.a()) {
            if(blastResultIds.b(key) >= 2) {
                bestResult = key;
            }
        }

        List<String> expectedTypes = Arrays.asList("Geneious", "IGBLAST", "MIXCR");
        SequenceTrack regionTrack = new SequenceTrack("Gene-" + regionName);
        String reportRegion = regionName.replace("Region", "Gene");
        ArrayList<SequenceAnnotation> annotationInterval = new ArrayList<>();
        for (String key : expectedTypes) {
            String name = geneCallByAnnotationType.get(key);
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, document.getSequenceLength());
            // With no agreed result, any algorithm that made a call is recorded as novel, and
            // algorithms with no call are not recorded at all.
            if(bestResult.isEmpty()) {
                if(name != null) {
                    annotationInterval.add(new SequenceAnnotation(bestResult, key + "-Novel", interval));
                    report.recordCall(reportRegion, key, false, true, false);
                }
            }
            else {
                // With an agreed result, an algorithm is missing if it made no call, correct if
                // its name matches ignoring case, and different otherwise. A different call's
                // annotation shows that algorithm's own name.
                if (name == null) {
                    annotationInterval.add(new SequenceAnnotation(bestResult, key + "-Missing", interval));
                    report.recordCall(reportRegion, key, false, false, true);
                }
                else if(name.equalsIgnoreCase(bestResult)) {
                    annotationInterval.add(new SequenceAnnotation(bestResult, key + "-Correct", interval));
                    report.recordCall(reportRegion, key, false, false, false);
                }
                else {
                    annotationInterval.add(new SequenceAnnotation(name, key + "-Different", interval));
                    report.recordCall(reportRegion, key, true, false, false);
                }
            }
        }
        regionTrack.setAnnotations(annotationInterval);
        document.getTrackManager(false).addTrack(regionTrack);
    }

    /**
     * Adds a track holding the given annotations to the document's track manager.
     */
    private static void addTrack2(DefaultSequenceDocument nucleotideSequenceDocument, String trackName, List<SequenceAnnotation> tolerableErrorAnnotations) {
        SequenceTrack trackWithAnnotations = new SequenceTrack(trackName);
        trackWithAnnotations.setAnnotations(tolerableErrorAnnotations);
        nucleotideSequenceDocument.getTrackManager(false).addTrack(trackWithAnnotations);
    }

    /**
     * With reRunForReversedFrameworks3And4 set, the outer ends of the variable region are left
     * open: the start of FR1 and the end of FR4, taking the interval's direction into account. The
     * comparison then ignores where those outer ends were placed. Other frameworks, or a false
     * flag, are returned unchanged.
     */
    private static SequenceAnnotationInterval adjustIntervalForFrame(SequenceAnnotationInterval sequenceAnnotationInterval, String frameworkName, boolean reRunForReversedFrameworks3And4) {
        if(!reRunForReversedFrameworks3And4) {
            return sequenceAnnotationInterval;
        }
        if(frameworkName.equals("FR1")) {
            if(sequenceAnnotationInterval.getDirection().isDirectedRight()) {
                sequenceAnnotationInterval = markTruncatedAtMinimum(sequenceAnnotationInterval);
            }
            else {
                sequenceAnnotationInterval = markTruncatedAtMaximum(sequenceAnnotationInterval);
            }
        }
        if(frameworkName.equals("FR4")) {
            if(sequenceAnnotationInterval.getDirection().isDirectedRight()) {
                sequenceAnnotationInterval = markTruncatedAtMaximum(sequenceAnnotationInterval);
            }
            else {
                sequenceAnnotationInterval = markTruncatedAtMinimum(sequenceAnnotationInterval);
            }
        }
        return sequenceAnnotationInterval;
    }

    /**
     * Returns a new interval with the same bounds and direction, truncated at the minimum index;
     * the maximum flag is kept.
     */
    private static SequenceAnnotationInterval markTruncatedAtMinimum(SequenceAnnotationInterval sequenceAnnotationInterval) {
        return new SequenceAnnotationInterval(sequenceAnnotationInterval.getMinimumIndex(), sequenceAnnotationInterval.getMaximumIndex(), sequenceAnnotationInterval.getDirection(), true, sequenceAnnotationInterval.isTruncatedAtMaximumIndex());
    }

    /**
     * Returns a new interval with the same bounds and direction, truncated at the maximum index;
     * the minimum flag is kept.
     */
    private static SequenceAnnotationInterval markTruncatedAtMaximum(SequenceAnnotationInterval sequenceAnnotationInterval) {
        return new SequenceAnnotationInterval(sequenceAnnotationInterval.getMinimumIndex(), sequenceAnnotationInterval.getMaximumIndex(), sequenceAnnotationInterval.getDirection(), sequenceAnnotationInterval.isTruncatedAtMinimumIndex(), true);
    }

    /**
     * Runs NextgenBiologicsAnnotator on a duplicate of the document, using the document itself as
     * the reference database. Existing annotations are kept and results are not split, so the
     * returned document stays one list in the same shape. Only the first result is used.
     */
    private AnnotatedPluginDocument runAnnotatorWithLength(ProgressListener progressListener, AnnotatedPluginDocument originalDocument, int minimumFrLength) throws DocumentOperationException {
        NextgenBiologicsAnnotator nextgenBiologicsAnnotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions options1 = (NextgenBiologicsAnnotatorOptions) nextgenBiologicsAnnotator.getGeneralOptions();
        options1.setSplitResults(false);
        options1.setDatabase(originalDocument);
        options1.setAnnotationMode(2);
        options1.setTranslationOptions(false, false);
        options1.setTrimOptions(false, 0);
        options1.setAnnotateFrameworks(true);
        options1.selectAllRegions();
        options1.setKeepExistingAnnotations(true);
        // A minimum FR length of 0 calls regions of any length. runAnnotatorDefault differs only
        // in using 50 here.
        options1.setMinimumFrLength(minimumFrLength);
        options1.setCreateReport(false);
        // Annotates a duplicate, so the input document that also serves as the database is not
        // changed.
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.duplicateDocument(originalDocument, false);
        final List<AnnotatedPluginDocument> result = nextgenBiologicsAnnotator.performOperation(progressListener, options1, new AnnotatedPluginDocument[]{annotatedPluginDocument});
        // Cancellation is checked only after the annotator returns and is turned into the
        // operation's Canceled exception.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return result.get(0);
    }

    /**
     * Same configuration as runAnnotatorWithLength, but with a minimum FR length of 50.
     */
    private AnnotatedPluginDocument runAnnotatorDefault(ProgressListener progressListener, AnnotatedPluginDocument listDocument) throws DocumentOperationException {
        NextgenBiologicsAnnotator nextgenBiologicsAnnotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions options1 = (NextgenBiologicsAnnotatorOptions) nextgenBiologicsAnnotator.getGeneralOptions();
        options1.setSplitResults(false);
        options1.setDatabase(listDocument);
        options1.setAnnotationMode(2);
        options1.setTranslationOptions(false, false);
        options1.setTrimOptions(false, 0);
        options1.setAnnotateFrameworks(true);
        options1.selectAllRegions();
        options1.setKeepExistingAnnotations(true);
        options1.setMinimumFrLength(50);
        options1.setCreateReport(false);
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.duplicateDocument(listDocument, false);
        final List<AnnotatedPluginDocument> result = nextgenBiologicsAnnotator.performOperation(progressListener, options1, new AnnotatedPluginDocument[]{annotatedPluginDocument});
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return result.get(0);
    }

    /**
     * How addCdrAnnotations reacts to a gene it cannot fully annotate: None skips the check, Warn
     * logs it, and Fail logs it and throws.
     */
    public enum FailType {
        None, Warn, Fail
    }

    /**
     * @param annotated The annotated document containing sequences to be processing
     * @param progressListener for reporting progress. Supports no cancellation
     * @return a version of {@code annotated} where all {@link SequenceDocument}s contained in it have had their frameworks and CDRs annotated.
     */
    @SuppressWarnings("WeakerAccess")
    static AnnotatedPluginDocument annotateDocument(AnnotatedPluginDocument annotated, ProgressListener progressListener, Species species, boolean filterMixcrIgBlastAnnotations, boolean removeMixcrIgBlastSegment, FailType failType, boolean doCheckForShortSequences) throws DocumentOperationException {
        // Two progress halves: extracting the sequences, then annotating them one by one.
        CompositeProgressListener sequenceSplitProgress = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(annotated), SequenceDocument.Alphabet.NUCLEOTIDE, sequenceSplitProgress);

        sequenceSplitProgress.beginNextSubtask();
        CompositeProgressListener annotateProgress = new CompositeProgressListener(sequenceSplitProgress, sequences.size());
        List<SequenceDocument> outputSequences = new ArrayList<>();
        for (SequenceDocument sequence : sequences) {
            // chain is the three-letter locus (for example "IGH") used for length rules. geneName
            // is the four-letter gene type (for example "IGHV"), used only to skip short V genes.
            String chain = getGeneNamePrefix(sequence, 3);
            String geneName = doCheckForShortSequences ? getGeneNamePrefix(sequence, 4) : null;
            annotateProgress.beginSubtask();
            DefaultSequenceDocument defaultSequenceDocument = SequenceUtilities.createSequenceCopyEditable(sequence);
            // CDRs are derived after the FR consensus, because addCdrAnnotations reads only the
            // "FR" annotations that assignFrameworkAnnotations wrote.
            assignFrameworkAnnotations(chain, geneName, species, defaultSequenceDocument, filterMixcrIgBlastAnnotations, removeMixcrIgBlastSegment);
            addCdrAnnotations(defaultSequenceDocument, failType, species);
            outputSequences.add(defaultSequenceDocument);
        }
        DefaultSequenceListDocument outputListDoc = toSequenceListDocument(outputSequences);
        outputListDoc.setName(annotated.getName());
        return DocumentUtilities.createAnnotatedPluginDocument(outputListDoc);
    }

    /**
     * Derives CDR annotations from the gaps between consecutive FR annotations on a gene. When
     * failType is not None, it first checks that non-pseudo, non-ORF genes are fully framed and
     * logs or throws if not. Returns without adding anything if any "FR" annotation runs right to
     * left.
     */
    private static void addCdrAnnotations(DefaultSequenceDocument gene, FailType failType, Species species) throws DocumentOperationException {
        SequenceAnnotationInterval fr1 = null;
        SequenceAnnotationInterval fr2 = null;
        SequenceAnnotationInterval fr3 = null;
        SequenceAnnotationInterval fr4 = null;
        // With several "FR" annotations of the same name, the last one wins.
        for (SequenceAnnotation sequenceAnnotation : gene.getSequenceAnnotations()) {
            if(sequenceAnnotation.getType().equals("FR")) {
                SequenceAnnotationInterval interval = sequenceAnnotation.getInterval();
                if(!interval.getDirection().isDirectedRight()) {
                    return; // Don't deal with reversed sequences
                }
                if(sequenceAnnotation.getName().equals("FR1")) {
                    fr1 = interval;
                }
                if(sequenceAnnotation.getName().equals("FR2")) {
                    fr2 = interval;
                }
                if(sequenceAnnotation.getName().equals("FR3")) {
                    fr3 = interval;
                }
                if(sequenceAnnotation.getName().equals("FR4")) {
                    fr4 = interval;
                }
            }
        }
        if(failType != FailType.None) {
            boolean failed = false;
            boolean isAlmostFullyAnnotated = true;
            // Pseudogenes and ORFs (any annotation carrying a "pseudo" or "orf" qualifier) are
            // never checked.
            if(!hasPseudoQualifier(gene) && !hasOrfQualifier(gene)) {
                String chain = getGeneNamePrefix(gene, 4);
                // A null here means no annotation had a recognised locus in its GeneRegion.
                if(chain == null) {
                    throw new IllegalStateException();
                }
                // A V gene fails outright if any of FR1–FR3 is missing or open at an inner
                // boundary, since CDR1 or CDR2 could not be placed. It counts as almost fully
                // annotated if only the outer ends (the FR1 start or the FR3 end) are open.
                if (isVGeneName(chain)) {
                    if (fr1 == null || fr1.isTruncatedAtMaximumIndex() || fr2 == null || fr2.isTruncatedAtMinimumIndex() || fr2.isTruncatedAtMaximumIndex() || fr3 == null || fr3.isTruncatedAtMinimumIndex()) {
                        failed = true;
                        isAlmostFullyAnnotated = false;
                    } else if (fr1.isTruncatedAtMinimumIndex() || fr3.isTruncatedAtMaximumIndex()) {
                        failed = true;

                        // The shortfalls are measured against 78 bases for FR1 and 114 for FR3.
                        // For example, an FR1 ending at 72 logs missingStart=6. A 300-base gene
                        // whose FR3 starts at 200 has an FR3 of 101 bases and logs missingEnd=13.
                        final int missedFr1Start = 78 - fr1.getMaximumIndex();
                        if (missedFr1Start > 0) {
                            Logs.warning("gene: " + gene.getName() + " missingStart=" + missedFr1Start);
                        }
                        final int fr3Length = gene.getSequenceLength() - fr3.getMinimumIndex() + 1;
                        final int missedFr3End = 114 - fr3Length;
                        if (missedFr3End > 0) {
                            Logs.warning("gene: " + gene.getName() + " missingEnd=" + missedFr3End);

                        }
                    }
                }
                // A J gene needs an FR4 that is present and closed at both ends.
                if (isJGeneName(chain)) {
                    if (fr4 == null || fr4.isTruncatedAtMinimumIndex() || fr4.isTruncatedAtMaximumIndex()) {
                        failed = true;
                        isAlmostFullyAnnotated = false;
                    }
                }
            }
            if (failed) {
                @SuppressWarnings("unchecked")
                List<String> exceptionList = species == Species.Human ? Arrays.asList("IGHV3-72*02", "IGHV4-39*04", "TRBV5-4*04", "TRBV7-9*07", "TRAV8-4*07", "TRAV8-4*06") : Arrays.asList("IGHV3-3*03", "IGHV6S2*01", "IGHV6S3*01");
                // An almost-complete gene is excused when its name has an allele marker "*" that
                // is not "*01"; for mouse, any allele is excused. For example, "IGHV1-2*02" is
                // excused, while "IGHV1-2*01" is excused only for mouse. The listed names are
                // always excused, with one list for human and another for every other species.
                boolean ignore = isAlmostFullyAnnotated && gene.getName().contains("*") && (!gene.getName().contains("*01") || species == Species.Mouse);

                if (exceptionList.contains(gene.getName())) {
                    ignore = true;
                }
                if(!ignore) {
                    String errorReport = "Failed to fully annotate non-pseudo gene: " + gene.getName() + " isAlmostFullyAnnotated=" + isAlmostFullyAnnotated + " annotations=" + gene.getSequenceAnnotations();
                    Logs.warning(errorReport);
                    // With FailType.Warn the problem is only logged and CDRs are still added from
                    // whatever FRs exist.
                    if (failType == FailType.Fail) {
                        throw new DocumentOperationException(errorReport);
                    }
                }
            }
        }

        // CDR1 fills the bases strictly between FR1 and FR2, and only when both inner ends are
        // closed. For example, FR1 1..75 and FR2 100..150 give CDR1 76..99.
        if(fr1 != null && fr2 != null && fr1.getMaximumIndex() < fr2.getMinimumIndex() && !fr1.isTruncatedAtMaximumIndex() && !fr2.isTruncatedAtMinimumIndex()) {
            SequenceAnnotation cdrAnnotation = new SequenceAnnotation("CDR1", "CDR", new SequenceAnnotationInterval(fr1.getMaximumIndex() + 1, fr2.getMinimumIndex() - 1));
            gene.addSequenceAnnotation(cdrAnnotation);
        }
        if(fr2 != null && fr3 != null && fr2.getMaximumIndex() < fr3.getMinimumIndex() && !fr2.isTruncatedAtMaximumIndex() && !fr3.isTruncatedAtMinimumIndex()) {
            SequenceAnnotation cdrAnnotation = new SequenceAnnotation("CDR2", "CDR", new SequenceAnnotationInterval(fr2.getMaximumIndex() + 1, fr3.getMinimumIndex() - 1));
            gene.addSequenceAnnotation(cdrAnnotation);
        }
        if(fr3 != null && fr4 != null && fr3.getMaximumIndex() < fr4.getMinimumIndex() && !fr3.isTruncatedAtMaximumIndex() && !fr4.isTruncatedAtMinimumIndex()) {
            SequenceAnnotation cdrAnnotation = new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval(fr3.getMaximumIndex() + 1, fr4.getMinimumIndex() - 1));
            gene.addSequenceAnnotation(cdrAnnotation);
        }

        // With FR3 but no FR4 (a V gene), CDR3 runs from after FR3 to the end of the sequence and
        // is marked open at its end.
        if(fr3 != null && fr4 == null && fr3.getMaximumIndex() < gene.getSequenceLength() && !fr3.isTruncatedAtMaximumIndex()) {
            SequenceAnnotation cdrAnnotation = new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval(fr3.getMaximumIndex() + 1, gene.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight, false, true));
            gene.addSequenceAnnotation(cdrAnnotation);
        }
        // With FR4 but no FR3 (a J gene), CDR3 runs from base 1 to just before FR4 and is marked
        // open at its start.
        if(fr3 == null && fr4 != null && fr4.getMinimumIndex() > 1 && !fr4.isTruncatedAtMinimumIndex()) {
            SequenceAnnotation cdrAnnotation = new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval(1, fr4.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight, true, false));
            gene.addSequenceAnnotation(cdrAnnotation);
        }
    }

    /**
     * First database stage. Each sequence with a recognised four-letter gene type is copied,
     * renamed to its full "gene" qualifier, and given consensus FRs by addFrameworkCalls. Its FR
     * subsequences are then grouped per gene type and framework for optional BLAST matching.
     * Sequences without a recognised gene type are passed through unchanged. Throws if there are
     * no nucleotide sequences.
     */
    private AnnotatedPluginDocument buildFullyAnnotatedDatabase(AnnotatedPluginDocument doc, ProgressListener progressListener, Species species, boolean blastForSimilarFrameworksFromSameGene) throws DocumentOperationException {
        CompositeProgressListener sequenceSplitProgress = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(doc), SequenceDocument.Alphabet.NUCLEOTIDE, sequenceSplitProgress);
        if(sequences.isEmpty()) {
            throw new DocumentOperationException("No nucleotide sequences selected");
        }
        sequenceSplitProgress.beginNextSubtask();
        CompositeProgressListener annotateProgress = new CompositeProgressListener(sequenceSplitProgress, sequences.size());

        // First collect all the FRs and check for exact matches (and find unannotated genes)
        Map<String, List<SequenceDocument>> genesForGroup = new LinkedHashMap<>();
        Map<String, List<SequenceDocument>> unannotatedGenesForGroup = new LinkedHashMap<>();
        List<SequenceDocument> outputSequences = new ArrayList<>();
        List<String> chains = new ArrayList<>();
        for (SequenceDocument sequence : sequences) {
            annotateProgress.beginSubtask();
            // For example, a GeneRegion of "IGHV" gives "IGHV". A null result means the sequence
            // is neither copied nor annotated.
            String chain = getGeneNamePrefix(sequence, 4);
            if(chain != null) {
                if (!chains.contains(chain)) {
                    chains.add(chain);
                }
                String geneName = getGeneName(sequence);
                DefaultSequenceDocument defaultSequenceDocument = SequenceUtilities.createSequenceCopyEditable(sequence);
                defaultSequenceDocument.setName(geneName);
                sequence = defaultSequenceDocument;
                // FR calls have to exist before collectFrSequence runs, because it reads only
                // complete "FR" annotations.
                addFrameworkCalls(chain, defaultSequenceDocument, species);
                // J genes are grouped by FR4 alone; V genes by FR1, FR2 and FR3.
                if (isJGeneName(chain)) {
                    collectFrSequence(genesForGroup, sequence, chain, "FR4", unannotatedGenesForGroup);
                }
                if (isVGeneName(chain)) {
                    collectFrSequence(genesForGroup, sequence, chain, "FR1", unannotatedGenesForGroup);
                    collectFrSequence(genesForGroup, sequence, chain, "FR2", unannotatedGenesForGroup);
                    collectFrSequence(genesForGroup, sequence, chain, "FR3", unannotatedGenesForGroup);
                }
            }
            outputSequences.add(sequence);
        }
        chains.sort(String::compareTo);
        if(blastForSimilarFrameworksFromSameGene) {

            // Build a blast database from the annotated frameworks of each group that has unannotated genes
            for (Map.Entry<String, List<SequenceDocument>> unannotated : unannotatedGenesForGroup.entrySet()) {
                // Group keys look like "IGHV-FR1", so the last three characters are the framework
                // name.
                String discriminator = unannotated.getKey();
                String fr = discriminator.substring(discriminator.length() - 3);
                List<SequenceDocument> unannotatedDocs = unannotatedGenesForGroup.get(discriminator);
                List<SequenceDocument> annotatedDocs = genesForGroup.get(discriminator);
                if (unannotatedDocs != null) {
                    // Groups that have unannotated sequences need at least one annotated sequence
                    // of the same gene type and framework; otherwise this throws.
                    if (annotatedDocs == null) {
                        throw new DocumentOperationException("No annotated sequences in database of type " + discriminator);
                    }
                    GeneiousBlast blast = new GeneiousBlast(com.nordedex.blast.E.a(8), new NucleotideScores(5, -4), annotatedDocs.size());
                    for (SequenceDocument annotatedDoc : annotatedDocs) {
                        blast.b(annotatedDoc.getSequenceString());
                    }
                    blast.a(ProgressListener.EMPTY);
                    GeneiousBlast.b options = new GeneiousBlast.b();
                    options.a(true);
                    options.i(true);

                    for (SequenceDocument document : unannotatedDocs) {
                    }

                }
            }
        }

        outputSequences.sort((o1, o2) -> com.a.a.a.a(o1.getName(), o2.getName()));
        DefaultSequenceListDocument outputListDoc = toSequenceListDocument(outputSequences);
        outputListDoc.setName(doc.getName() + " Fully Annotated");
        return DocumentUtilities.createAnnotatedPluginDocument(outputListDoc);
    }

    /**
     * Packs sequences into a new nucleotide list document in the given order. An empty input
     * throws "No Sequences" instead of returning an empty list.
     */
    @SuppressWarnings("WeakerAccess")
    static DefaultSequenceListDocument toSequenceListDocument(List<SequenceDocument> outputSequences) throws DocumentOperationException {
        if(outputSequences.isEmpty()) {
            throw new DocumentOperationException("No Sequences");
        }
        SequenceListOnDisk.Builder builder1 = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (SequenceDocument outputSequence : outputSequences) {
            builder1.addSequence(outputSequence, ProgressListener.EMPTY);
        }
        return builder1.toSequenceListDocument(ProgressListener.EMPTY);
    }

    /**
     * Returns the first "Geneious-FR" annotation whose "Start Motif Differences" and "End Motif
     * Differences" qualifiers are both in exclusions, and whose length is within similarity bases
     * of a standard length (isLengthPlausible returning false). With exclusions "0","1", both
     * motifs may differ by at most one. Returns null if none qualifies.
     */
    private static SequenceAnnotation findMatchingFrAnnotation(String gene, Species species, List<SequenceAnnotation> frAnnotations, int similarity, String... exclusions) {
        Set<String> exclusionSet = new LinkedHashSet<>(Arrays.asList(exclusions));
        for (SequenceAnnotation sequenceAnnotation : frAnnotations) {
            if (sequenceAnnotation.getType().equals("Geneious-FR")) {
                if(exclusionSet.contains(sequenceAnnotation.getQualifierValue("Start Motif Differences")) && (exclusionSet.contains(sequenceAnnotation.getQualifierValue("End Motif Differences")))) {
                    if(!isLengthPlausible(gene, species, sequenceAnnotation, similarity)) {
                        return  sequenceAnnotation;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True for a V gene shorter than 100 bases. A null or non-V chain gives false.
     */
    private static boolean isShortVGene(DefaultSequenceDocument gene, String chain) {
        return isVGeneName(chain) && gene.getSequenceLength() < 100;
    }

    /**
     * Replaces a gene's FR calls with a consensus of the non-"FR" framework annotations (the
     * existing "FR" ones are excluded here). An exact two-of-three interval match wins. Otherwise
     * a motif-matching "Geneious-FR" is preferred, then a vote on each end separately. Afterwards
     * the old "FR" annotations are dropped, lengths are flagged, and the document's annotation
     * list is replaced.
     */
    private static void assignFrameworkAnnotations(String gene, String geneName, Species species, DefaultSequenceDocument sequenceDocument, boolean filterMixcrIgBlastAnnotations, boolean removeMixcrIgBlastSegment) {
        List<SequenceAnnotation> newAnnotations1 = new ArrayList<>();
        for (String frameworkName : Arrays.asList("FR1", "FR2", "FR3", "FR4")) {
            // Short V genes get no FR calls at all; only the retained non-FR annotations remain.
            if(geneName != null && isShortVGene(sequenceDocument, geneName)) {
                continue;
            }
            List<SequenceAnnotation> sequenceAnnotations = adjustToolIntervals(getAnnotationsByName(sequenceDocument, frameworkName, "FR"), gene, species, sequenceDocument.getSequenceLength());
            SequenceAnnotation geneiousAnnotation = filterMixcrIgBlastAnnotations ? findMatchingFrAnnotation(gene, species, sequenceAnnotations, 1, "0", "1") : null;
            if(geneiousAnnotation != null) {
                geneiousAnnotation = new SequenceAnnotation(geneiousAnnotation);
                geneiousAnnotation.setType("FR");
            }
            List<SequenceAnnotationInterval> intervals = Lists.transform(sequenceAnnotations, SequenceAnnotation::getInterval);
            // With one call or none there is nothing to vote on, so only the motif-filtered
            // candidate can be used.
            if (intervals.size() <= 1) {
                if(geneiousAnnotation != null) {
                    newAnnotations1.add(geneiousAnnotation);
                }
                continue;
            }
            SequenceAnnotationInterval agreedInterval = null;
            SequenceAnnotationInterval interval1 = intervals.get(0);
            SequenceAnnotationInterval interval2 = intervals.get(1);
            SequenceAnnotationInterval interval3 = intervals.size() >= 3 ? intervals.get(2) : null;

            // interval3 can be null, and equals(null) is false, so with two calls they must match
            // exactly. The agreed annotation copies the first call's name and qualifiers.
            if (interval1.equals(interval2) || interval1.equals(interval3)) {
                agreedInterval = interval1;
            } else if (interval2.equals(interval3)) {
                agreedInterval = interval2;
            }
            if (agreedInterval != null) {
                SequenceAnnotation listAnnotation = sequenceAnnotations.get(0).copyWithoutIntervals();
                listAnnotation.setType("FR");
                listAnnotation.addInterval(agreedInterval);
                newAnnotations1.add(listAnnotation);
            } else {
                if(geneiousAnnotation != null) {
                    newAnnotations1.add(geneiousAnnotation);
                }
                else {
                    // An end marked truncated votes as -1 and can never produce an agreed end. For
                    // example, minimums 100, 100 and 103 agree on 100. Minimums -1, 100 and 103
                    // agree on nothing.
                    int min1 = interval1.isTruncatedAtMinimumIndex() ? -1 : interval1.getMinimumIndex();
                    int min2 = interval2.isTruncatedAtMinimumIndex() ? -1 : interval2.getMinimumIndex();
                    int min3 = interval3 == null || interval3.isTruncatedAtMinimumIndex() ? -1 : interval3.getMinimumIndex();
                    int agreedMinIndex = -1;
                    if (min1 == min2 || min1 == min3) {
                        agreedMinIndex = min1;
                    } else if (min2 == min3) {
                        agreedMinIndex = min2;
                    }

                    int max1 = interval1.isTruncatedAtMaximumIndex() ? -1 : interval1.getMaximumIndex();
                    int max2 = interval2.isTruncatedAtMaximumIndex() ? -1 : interval2.getMaximumIndex();
                    int max3 = interval3 == null || interval3.isTruncatedAtMaximumIndex() ? -1 : interval3.getMaximumIndex();
                    int agreedMaxIndex = -1;
                    if (max1 == max2 || max1 == max3) {
                        agreedMaxIndex = max1;
                    } else if (max2 == max3) {
                        agreedMaxIndex = max2;
                    }
                    // Both ends agreed gives a full left-to-right interval. For example, min 100
                    // and max 174 give FR 100..174.
                    if (agreedMinIndex >= 0 && agreedMaxIndex >= 0) {
                        SequenceAnnotation listAnnotation = sequenceAnnotations.get(0).copyWithoutIntervals();
                        listAnnotation.setType("FR");
                        listAnnotation.addInterval(new SequenceAnnotationInterval(agreedMinIndex, agreedMaxIndex));
                        newAnnotations1.add(listAnnotation);
                    } else if (agreedMinIndex >= 0) {
                        // Only the start agreed gives a 9-base stub open at its end. For example,
                        // start 100 gives 100..108.
                        SequenceAnnotation listAnnotation = sequenceAnnotations.get(0).copyWithoutIntervals();
                        listAnnotation.setType("FR");
                        listAnnotation.addInterval(new SequenceAnnotationInterval(agreedMinIndex, agreedMinIndex + frLength - 1, SequenceAnnotationInterval.Direction.leftToRight, false, true));
                        newAnnotations1.add(listAnnotation);
                    } else if (agreedMaxIndex >= 0) {
                        // Only the end agreed gives a 9-base stub open at its start. For example,
                        // end 200 gives 192..200.
                        SequenceAnnotation listAnnotation = sequenceAnnotations.get(0).copyWithoutIntervals();
                        listAnnotation.setType("FR");
                        listAnnotation.addInterval(new SequenceAnnotationInterval(agreedMaxIndex - frLength + 1, agreedMaxIndex, SequenceAnnotationInterval.Direction.leftToRight, true, false));
                        newAnnotations1.add(listAnnotation);
                    }
                }
            }
        }
        for (SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            String annotType = annotation.getType();
            boolean isGeneiousAnnotation = annotType.equals("FR");
            // Normally every non-"FR" annotation is kept. When removeMixcrIgBlastSegment is set,
            // only annotations whose type ends in "segment" (any case) are kept.
            if(removeMixcrIgBlastSegment && !annotType.toLowerCase().endsWith("segment")) {
                isGeneiousAnnotation = true;
            }
            if(!isGeneiousAnnotation) {
                newAnnotations1.add(annotation);
            }
        }
        // Flags run over the new FRs and the retained annotations alike, since
        // markNonStandardLengths sees the combined list.
        markNonStandardLengths(gene, species, newAnnotations1);
        sequenceDocument.setAnnotations(newAnnotations1);
    }

    /**
     * Marks an end as truncated when its motif score is below 0.39, and drops any annotation left
     * open at both ends. The minimum-index end is scored with the leading motif, so for
     * right-to-left intervals that is the end motif.
     */
    private List<SequenceAnnotation> truncateAmbiguousEnds(List<SequenceAnnotation> tools) {
        List<SequenceAnnotation> newTools = new ArrayList<>();
        double threashold = 0.39;
        for (SequenceAnnotation tool : tools) {
            SequenceAnnotationInterval interval = tool.getInterval();

            if (!interval.isTruncatedAtMinimumIndex()) {
                if (getLeadingMotifScore(tool) < threashold) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), true, interval.isTruncatedAtMaximumIndex());
                }
            }
            if (!interval.isTruncatedAtMaximumIndex()) {
                if (getTrailingMotifScore(tool) < threashold) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true);
                }
            }
            // An annotation is kept if at least one end is still closed.
            if(!interval.isTruncatedAtMinimumIndex() || !interval.isTruncatedAtMaximumIndex()) {
                SequenceAnnotation copy = tool.copyWithoutIntervals();
                copy.addInterval(interval);
                newTools.add(copy);
            }
        }
        return newTools;
    }

    /**
     * True if any annotation carries a qualifier named "pseudo", whatever its value.
     */
    private static boolean hasPseudoQualifier(SequenceDocument doc) {
        for (SequenceAnnotation gene : doc.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier qualifier : gene.getQualifiers()) {
                if(qualifier.getName().equals("pseudo")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any annotation carries a qualifier named "orf", whatever its value.
     */
    private static boolean hasOrfQualifier(SequenceDocument doc) {
        for (SequenceAnnotation gene : doc.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier qualifier : gene.getQualifiers()) {
                if(qualifier.getName().equals("orf")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double getLeadingMotifScore(SequenceAnnotation tool) {
        return tool.getInterval().getDirection().isDirectedRight() ? getStartMotifScore(tool) : getEndMotifScore(tool);
    }

    private static double getTrailingMotifScore(SequenceAnnotation tool) {
        return tool.getInterval().getDirection().isDirectedRight() ? getEndMotifScore(tool) : getStartMotifScore(tool);
    }
    
    private static double getStartMotifScore(SequenceAnnotation tool) {
        return parseMotifScore(tool, "Start Motif Score");
    }

    private static double getEndMotifScore(SequenceAnnotation tool) {
        return parseMotifScore(tool, "End Motif Score");
    }

    /**
     * Throws NumberFormatException when the qualifier text is not a number.
     */
    private static double parseMotifScore(SequenceAnnotation tool, String startMotifScore) {
        return Double.parseDouble(tool.getQualifierValue(startMotifScore));
    }

    /**
     * Adds the qualifier nonStandardLength=true to annotations whose length differs from every
     * standard length for the gene's locus and framework (isLengthPlausible with threshold 0), but
     * only when both ends are closed. The flagged copy replaces the original at the same index.
     */
    private static void markNonStandardLengths(String gene, Species species, List<SequenceAnnotation> newAnnotations) {
        for (int i = 0; i < newAnnotations.size(); i++) {
            SequenceAnnotation tool = newAnnotations.get(i);
            if(isLengthPlausible(gene, species, tool, 0)) {
                if(!tool.getInterval().isTruncatedAtMinimumIndex() && !tool.getInterval().isTruncatedAtMaximumIndex()) {
                    SequenceAnnotation nonStandardAnnotation = new SequenceAnnotation(tool);
                    nonStandardAnnotation.addQualifier("nonStandardLength", "true");
                    newAnnotations.set(i, nonStandardAnnotation);
                }
            }
        }
    }

    /**
     * Matches "igblast" or "mixcr" anywhere in the type, ignoring case, so derived types such as
     * "IGBLAST-FR" also count.
     */
    private static boolean isToolAnnotation(SequenceAnnotation annotation) {
        return annotation.getType().toLowerCase().contains("igblast") || annotation.getType().toLowerCase().contains("mixcr");
    }

    /**
     * Tool calls whose length is non-standard and that touch a sequence end are treated as running
     * off that end. Their interval is marked truncated at base 1 or at the last base, so voting
     * ignores that boundary. Other annotations pass through unchanged.
     */
    private static List<SequenceAnnotation> adjustToolIntervals(List<SequenceAnnotation> tools, String gene, Species species, int sequenceLength) {
        List<SequenceAnnotation> newTools = new ArrayList<>();
        for (SequenceAnnotation tool : tools) {
            if(isToolAnnotation(tool)) {
                if(isLengthPlausible(gene, species, tool, 0)) {
                    SequenceAnnotationInterval interval = tool.getInterval();
                    if(interval.getMinimumIndex() == 1) {
                        tool = tool.copyWithoutIntervals();
                        tool.addInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), true, interval.isTruncatedAtMaximumIndex()));
                    }
                    // This branch rebuilds from the original interval, not from the one just
                    // adjusted above.
                    if(interval.getMaximumIndex() == sequenceLength) {
                        tool = tool.copyWithoutIntervals();
                        tool.addInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true));
                    }
                }
            }
            newTools.add(tool);
        }
        return newTools;
    }

    /**
     * First-stage consensus from the framework annotations already on a gene. When exactly two
     * calls match, the first is copied. When two calls disagree, 9-base stubs are added for a
     * shared closed start and/or end. A single call is used only if its length is standard. The
     * FRs come first in the new list, followed by copies of all existing annotations.
     */
    private void addFrameworkCalls(String gene, DefaultSequenceDocument sequenceDocument, Species species) {
        List<SequenceAnnotation> newAnnotations1 = new ArrayList<>();
        for (String frameworkName : Arrays.asList("FR1", "FR2", "FR3", "FR4")) {
            final List<SequenceAnnotation> sequenceAnnotations = adjustToolIntervals(getAnnotationsByName(sequenceDocument, frameworkName, null), gene, species, sequenceDocument.getSequenceLength());

            boolean agreed = sequenceAnnotations.size() == 2 && sequenceAnnotations.get(0).getInterval().equals(sequenceAnnotations.get(1).getInterval());
            if (agreed) {
                SequenceAnnotation frAnnotation = new SequenceAnnotation(sequenceAnnotations.get(0));
                frAnnotation.setType("FR");
                newAnnotations1.add(frAnnotation);
            }
            else if (sequenceAnnotations.size() == 2) {
                // Both stubs can be added. For example, calls 1..75 and 4..75 share only the end,
                // which gives an FR1 stub 67..75 open at its start.
                SequenceAnnotationInterval interval1 = sequenceAnnotations.get(0).getInterval();
                SequenceAnnotationInterval interval2 = sequenceAnnotations.get(1).getInterval();
                if (interval1.getMinimumIndex() == interval2.getMinimumIndex()
                        && !interval1.isTruncatedAtMinimumIndex() && !interval2.isTruncatedAtMinimumIndex()) {
                    SequenceAnnotation fr = sequenceAnnotations.get(0).copyWithoutIntervals();
                    fr.setType("FR");
                    fr.addInterval(new SequenceAnnotationInterval(
                            interval1.getMinimumIndex(), interval1.getMinimumIndex() + frLength - 1,
                            SequenceAnnotationInterval.Direction.leftToRight,
                            false, true));
                    newAnnotations1.add(fr);
                }
                if (interval1.getMaximumIndex() == interval2.getMaximumIndex()
                        && !interval1.isTruncatedAtMaximumIndex() && !interval2.isTruncatedAtMaximumIndex()) {
                    SequenceAnnotation fr = sequenceAnnotations.get(0).copyWithoutIntervals();
                    fr.setType("FR");
                    fr.addInterval(new SequenceAnnotationInterval(
                            interval1.getMaximumIndex() - frLength + 1, interval1.getMaximumIndex(),
                            SequenceAnnotationInterval.Direction.leftToRight,
                            true, false));
                    newAnnotations1.add(fr);
                }
            }
            else {
                // Here, "mismatched" holds the calls whose length is standard (isLengthPlausible
                // false). A lone call is used only if it is one of them; three or more disagreeing
                // calls give nothing.
                List<SequenceAnnotation> mismatched = new ArrayList<>();
                for (SequenceAnnotation annotation : sequenceAnnotations) {
                    if(!isLengthPlausible(gene, species, annotation, 0)) {
                        mismatched.add(annotation);
                    }
                }
                if(mismatched.size() == 1 && sequenceAnnotations.size() == 1) {
                    SequenceAnnotation fr = new SequenceAnnotation(mismatched.get(0));
                    fr.setType("FR");
                    newAnnotations1.add(fr);
                }
            }
        }
        for (SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
            // Any "pseudo" qualifier has its value set to "true", so a present-but-empty flag is
            // kept in a uniform form.
            for (SequenceAnnotationQualifier qualifier : newAnnotation.getQualifiers()) {
                if(qualifier.getName().equals("pseudo")) {
                    newAnnotation.setQualifier("pseudo", "true");
                    break;
                }
            }
            newAnnotations1.add(newAnnotation);
        }
        sequenceDocument.setAnnotations(newAnnotations1);
    }

    /**
     * Collects annotations whose name matches ignoring case, skipping excludedType. A null
     * excludedType skips nothing, since String.equals(null) is false. Tool FR4 calls are trimmed
     * on the way. The returned list holds copies where trimmed and the document's own annotations
     * otherwise.
     */
    private static List<SequenceAnnotation> getAnnotationsByName(DefaultSequenceDocument seq, String name, String excludedType) {
        List<SequenceAnnotation> matches = new ArrayList<>();
        for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            if (annotation.getName().equalsIgnoreCase(name)) {
                if (!annotation.getType().equals(excludedType)) {
                    // A MIXCR FR4 is cut back to a whole number of codons from its end. For
                    // example, 35 bases lose 2 and become 33.
                    if(annotation.getName().equals("FR4") && annotation.getType().toLowerCase().contains("mixcr")) {
                        SequenceAnnotationInterval si = annotation.getInterval();
                        if(si.getLength() % 3 != 0) {
                            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(si.getMinimumIndex(), si.getMaximumIndex() - si.getLength() % 3);
                            annotation = annotation.copyWithoutIntervals();
                            annotation.addInterval(newInterval);
                        }
                    }
                    // Truncate an IGBlast FR4 that runs to the end of the sequence to 33 bases
                    if(annotation.getName().equals("FR4") && annotation.getType().toLowerCase().contains("igblast")) {
                        SequenceAnnotationInterval si = annotation.getInterval();
                        // Only an FR4 ending within three bases of the sequence end and 34–39
                        // bases long is trimmed. For example, FR4 22..60 on a 60-base sequence
                        // becomes 22..54.
                        if(si.getMaximumIndex() >= seq.getSequenceLength() - 3 && si.getLength() > 33 && si.getLength() <= 39) {
                            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(si.getMinimumIndex(), si.getMinimumIndex() + 33 - 1);
                            annotation = annotation.copyWithoutIntervals();
                            annotation.addInterval(newInterval);
                        }
                    }
                    matches.add(annotation);
                }
            }
        }
        return matches;
    }

    /**
     * Returns true when the annotation's length differs by more than errorThreshold from the
     * standard length and from each optional length for its locus and framework. It returns false
     * for a length that fits. It also returns false for a null gene, for an annotation without
     * exactly one interval, or for an unknown locus or framework name. Example: IGH FR1 has
     * standard length 75, so 75 gives false and 72 gives true at threshold 0.
     */
    private static boolean isLengthPlausible(String gene, Species species, SequenceAnnotation annotation, int errorThreshold) {
        if(gene == null) {
            return false;
        }
        if(annotation.getNumberOfIntervals() != 1) {
            return false;
        }
        boolean isIgh = gene.toUpperCase().startsWith("IGH");
        boolean isIgk = gene.toUpperCase().startsWith("IGK");
        boolean isIgl = gene.toUpperCase().startsWith("IGL");
        boolean isTra = gene.toUpperCase().startsWith("TRA");
        boolean isTrb = gene.toUpperCase().startsWith("TRB");
        boolean isTrg = gene.toUpperCase().startsWith("TRG");
        boolean isTrd = gene.toUpperCase().startsWith("TRD");

        int regionLength = annotation.getInterval().getLength();
        String frName = annotation.getName().toUpperCase();
        int optional1 = -1;
        int optional2 = -1;

        boolean frOne = frName.equals("FR1");
        boolean frTwo = frName.equals("FR2");
        boolean frThree = frName.equals("FR3");
        boolean frFour = frName.equals("FR4");
        final int plausibleLength;
        if(isIgh || isIgk || isIgl) {
            if (frOne) {
                // IGK FR1 is the only one here using 78; IGH and IGL use 75.
                plausibleLength = isIgh ? 75 : isIgl ? 75 : 78;
            } else if (frTwo) {
                plausibleLength = 51;
            } else if (frThree) {
                // A null species is treated like human, so human and unspecified IGL FR3 also
                // accept 114.
                if((species == null || species.equals(Species.Human)) && isIgl) {
                    optional1 = 114;
                }
                plausibleLength = isIgh ? 114 : 108;
            } else if (frFour) {
                plausibleLength = isIgh ? 33 : 30;
            } else {
                return false;
            }
        }
        else if(isTra) {
            if (frOne) {
                plausibleLength = 75;
                optional1 = 78;
            } else if (frTwo) {
                plausibleLength = 48;
                optional1 = 51;
            } else if (frThree) {
                plausibleLength = 96;
                optional1 = 102;
            } else if (frFour) {
                plausibleLength = 33;
            } else {
                return false;
            }
        }
        else if(isTrb) {
            if (frOne) {
                plausibleLength = 78;
            } else if (frTwo) {
                plausibleLength = 51;
            } else if (frThree) {
                plausibleLength = 111;
                optional1 = 114;
                optional2 = 108;
            } else if (frFour) {
                plausibleLength = 30;
            } else {
                return false;
            }
        }
        else if(isTrg) {
            if (frOne) {
                plausibleLength = 78;
            } else if (frTwo) {
                plausibleLength = 51;
            } else if (frThree) {
                plausibleLength = 114;
                optional1 = 117;
            } else if (frFour) {
                plausibleLength = 30;
            } else {
                return false;
            }
        }
        else if(isTrd) {
            if (frOne) {
                plausibleLength = 78;
            } else if (frTwo) {
                plausibleLength = 51;
                optional1 = 48;
            } else if (frThree) {
                plausibleLength = 114;
                optional1 = 117;
                optional2 = 102;
            } else if (frFour) {
                plausibleLength = 33;
            } else {
                return false;
            }
        }
        else {
            return false;
        }

        // An unused optional length stays at -1, and no real length comes within the thresholds
        // used of it.
        if(Math.abs(regionLength - optional2) <= errorThreshold) {
            return false;
        }
        if(Math.abs(regionLength - optional1) <= errorThreshold) {
            return false;
        }
        return Math.abs(regionLength - plausibleLength) > errorThreshold;
    }

    /**
     * Stores the framework's bases as a separate one-annotation sequence under the key "<gene
     * type>-<framework>", for example "IGHV-FR2". If the gene has no complete, in-bounds "FR"
     * annotation for it, the whole sequence goes to the unannotated map under the same key.
     */
    private void collectFrSequence(Map<String, List<SequenceDocument>> genesForGroup, SequenceDocument sequence, String gene, String frName, Map<String, List<SequenceDocument>> unannotatedGenesForGroup) {
        List<String> geneTypes = Arrays.asList("FR");
        //noinspection UnusedAssignment
        String annotatedSequence = null;
        for (String geneType : geneTypes) {
            annotatedSequence = getAnnotatedSequence(sequence, frName, geneType);
            if(annotatedSequence != null) {
                break;
            }
        }
        if(annotatedSequence != null) {
            DefaultNucleotideSequence defaultNucleotideSequence = new DefaultNucleotideSequence(sequence.getName(), annotatedSequence);
            defaultNucleotideSequence.addSequenceAnnotation(new SequenceAnnotation(frName, "FR", new SequenceAnnotationInterval(1, annotatedSequence.length())));
            genesForGroup.computeIfAbsent(gene + "-" + frName, list -> new ArrayList<>()).add(defaultNucleotideSequence);
        }
        else {
            unannotatedGenesForGroup.computeIfAbsent(gene + "-" + frName, list -> new ArrayList<>()).add(sequence);
        }
    }

    /**
     * Projects the source's complete FR through the alignment onto the gene and translates both
     * regions. The projection is kept only if the two translations pass areSimilarSequences. A
     * kept annotation records its source name and the amino acid difference count, for example "2
     * of 25". A source without a complete FR of that name throws NullPointerException.
     */
    private static void transferAnnotation(SequenceDocument source, DefaultSequenceDocument gene, GeneiousBlast.c alignment, String frName) {
        SequenceAnnotation sourceSequenceAnnotation = getAnnotationByNameAndType(source, frName, "FR");
        if (sourceSequenceAnnotation == null) {
            throw new NullPointerException();
        }
        SequenceAnnotation newAnnotation = mapAnnotationToAlignment(sourceSequenceAnnotation, alignment, gene.getSequenceLength(), source.getSequenceLength());
        String db = translateAnnotation(source, sourceSequenceAnnotation);
        String q = translateAnnotation(gene, newAnnotation);
        if (db != null && q != null && areSimilarSequences(db, q)) {
            String diff = countMismatches(db, q) + " of " + q.length();
            newAnnotation.addQualifier("Transferred from", source.getName());
            newAnnotation.addQualifier("Transferred Amino Acid Differences", diff);
            gene.addSequenceAnnotation(newAnnotation);
            GeneralUtilities.println("transfer of " + frName + " for " + source.getName() + " diff=" + diff + " to =" + gene.getName());
        } else {
            GeneralUtilities.println("**** no transfer of " + frName + " for " + source.getName() + " db=" + db + " q=" + q + " interval=" + newAnnotation.getInterval() + " length=" + gene.getSequenceLength() + " result=" + alignment);
        }
    }

    /**
     * Two translations count as similar when they have equal length, fewer mismatches than a third
     * of the length (integer division), and fewer than two mismatches in each of the first and
     * last up to five residues. For example, 20 residues allow up to 5 mismatches in total.
     * Strings shorter than 3 never pass, because the limit drops to 0.
     */
    private static boolean areSimilarSequences(String db, String q) {
        int sequenceLength = db.length();
        if (sequenceLength != q.length()) {
            return false;
        }
        if (countMismatches(db, q) >= (sequenceLength / 3)) {
            return false;
        }
        int endsLength = Math.min(sequenceLength, 5);
        if (countMismatches(db.substring(0, endsLength), q.substring(0, endsLength)) >= 2) {
            return false;
        }
        return countMismatches(db.substring(sequenceLength - endsLength, sequenceLength), q.substring(sequenceLength - endsLength, sequenceLength)) < 2;
    }

    /**
     * Counts differing positions. Strings of unequal length return -1, which callers only reach
     * after checking that the lengths are equal.
     */
    private static int countMismatches(String db, String q) {
        int diff = 0;
        if (db.length() != q.length()) {
            return -1;
        }
        for (int i = 0; i < db.length(); i++) {
            if (db.charAt(i) != q.charAt(i)) {
                diff++;
            }
        }
        return diff;
    }

    private static String translateAnnotation(SequenceDocument source, SequenceAnnotation sequenceAnnotation) {
        com.nordedex.utilities.ah translation = com.nordedex.utilities.ah.a(GeneticCode.UNIVERSAL);
        return translation.a(source.getCharSequence(), sequenceAnnotation.getInterval().getMinimumIndex() - 1, sequenceAnnotation.getInterval().getMaximumIndex(), null, false);
    }

    /**
     * Converts the 1-based bounds to 0-based before mapping and back afterwards. The start is
     * mapped with isMinIndex true and the end with false, so each bound snaps inward if it falls
     * in a gap.
     */
    private static SequenceAnnotation mapAnnotationToAlignment(SequenceAnnotation sequenceAnnotation, GeneiousBlast.c alignment, int geneLength, int dbGeneLength) {
        SequenceAnnotationInterval interval = sequenceAnnotation.getInterval();
        int minimumIndex = mapIndexToUngapped(interval.getMinimumIndex() - 1, alignment, geneLength, dbGeneLength, true) + 1;
        int maximumIndex = mapIndexToUngapped(interval.getMaximumIndex() - 1, alignment, geneLength, dbGeneLength, false) + 1;
        SequenceAnnotation newAnnotation = sequenceAnnotation.copyWithoutIntervals();
        newAnnotation.addInterval(minimumIndex, maximumIndex);
        return newAnnotation;
    }

    private static int mapIndexToUngapped(int i, GeneiousBlast.c result, int geneLength, int dbGeneLength, boolean isMinIndex) {
        if (result.b(false) == 0) {
            return result.f - result.g + i;
        }
        String qSequence = CharSequenceUtilities.repeatedCharSequence("A", geneLength).toString();
        String dbSequence = CharSequenceUtilities.repeatedCharSequence("A", dbGeneLength).toString();
        SequenceCharSequence alignmentCharSeq = result.a(qSequence, dbSequence, false, false, false, false);
        SequenceCharSequence alignment2 = result.a(qSequence, dbSequence, true, false, false, false);
        SequenceGapInformation gapInformation = new SequenceGapInformation(alignmentCharSeq);
        int gappedIndex = gapInformation.getGappedIndex(i);
        // A start in a gap moves to the next residue and an end moves to the previous one, keeping
        // the mapped region inside real residues.
        return isMinIndex ? SequenceGapInformation.getUngappedIndexOfThisOrNextResidue(alignment2, gappedIndex) : SequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(alignment2, gappedIndex);
    }

    /**
     * Checks only the fourth character, so "IGHV" and "TRAV1-2" both count as V genes; null or
     * shorter names do not.
     */
    private static boolean isVGeneName(String geneName2) {
        return geneName2 != null && geneName2.length() >= 4 && geneName2.charAt(3) == 'V';
    }

    private static boolean isJGeneName(String geneName2) {
        return geneName2 != null && geneName2.length() >= 4 && geneName2.charAt(3) == 'J';
    }

    /**
     * With no length limit this returns the whole upper-cased "gene" qualifier, for example
     * "IGHV1-2*01", which becomes the copy's name in buildFullyAnnotatedDatabase.
     */
    private static String getGeneName(SequenceDocument documentSequence) throws DocumentOperationException {
        return getGeneNamePrefix(documentSequence, Integer.MAX_VALUE);
    }

    /**
     * Returns the first prefixLength characters of the locus-style name shared by all non-tool
     * annotations, upper-cased, or null if none has one. If two annotations give different
     * prefixes it throws. For example, GeneRegion "TRAV" with prefixLength 3 gives "TRA".
     */
    private static String getGeneNamePrefix(SequenceDocument documentSequence, int prefixLength) throws DocumentOperationException {
        String expectedGeneName = null;
        for (SequenceAnnotation sequenceAnnotation : SequenceUtilities.getSequenceAndTrackAnnotations(documentSequence)) {
            if(isToolAnnotation(sequenceAnnotation)) continue;
            String geneName = sequenceAnnotation.getQualifierValue("gene").toUpperCase();
            // Prefixes of four characters or fewer come from GeneRegion; longer ones come from the
            // "gene" qualifier.
            if(prefixLength <= 4) {
                geneName = sequenceAnnotation.getQualifierValue("GeneRegion").toUpperCase();
            }
            if (geneName.length() > 3 && (geneName.startsWith("IGK") || geneName.startsWith("IGL") || geneName.startsWith("IGH") || geneName.startsWith("TRA") || geneName.startsWith("TRB") || geneName.startsWith("TRG") || geneName.startsWith("TRD"))) {
                if(geneName.length() > prefixLength) {
                    geneName = geneName.substring(0, prefixLength);
                }
                if (expectedGeneName == null) {
                    expectedGeneName = geneName;
                } else if (!expectedGeneName.equals(geneName)) {
                    throw new DocumentOperationException("sequence " + documentSequence.getName() + " has multiple gene names: " + expectedGeneName + " and " + geneName);
                }
            }
        }
        return expectedGeneName;
    }

    /**
     * Returns the first annotation with this exact name and type (type compared ignoring case)
     * that has one interval closed at both ends and lies within the sequence. Otherwise it returns
     * null.
     */
    private static SequenceAnnotation getAnnotationByNameAndType(SequenceDocument sequenceDocument, String fr1, String fr) {
        for (SequenceAnnotation sequenceAnnotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            if (sequenceAnnotation.getType().equalsIgnoreCase(fr) && sequenceAnnotation.getName().equals(fr1) && sequenceAnnotation.getNumberOfIntervals() == 1) {
                SequenceAnnotationInterval interval = sequenceAnnotation.getInterval();
                if (!interval.isTruncatedAtMinimumIndex() && !interval.isTruncatedAtMaximumIndex()) {
                    if (interval.getMinimumIndex() >= 1 && interval.getMaximumIndex() <= sequenceDocument.getSequenceLength()) {
                        return sequenceAnnotation;
                    }
                }
            }
        }
        return null;
    }

    private static String getAnnotatedSequence(SequenceDocument sequenceDocument, String fr1, String fr) {
        SequenceAnnotation fr1a = getAnnotationByNameAndType(sequenceDocument, fr1, fr);
        // substring(min - 1, max) turns the 1-based inclusive interval into Java's 0-based
        // exclusive range. For example, FR1 1..75 gives the first 75 bases.
        return fr1a != null ? sequenceDocument.getSequenceString().substring(fr1a.getInterval().getMinimumIndex() - 1, fr1a.getInterval().getMaximumIndex()) : null;
    }
}
