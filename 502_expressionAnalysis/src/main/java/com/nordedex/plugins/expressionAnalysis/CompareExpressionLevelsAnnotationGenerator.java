/*
 * Builds a differential-expression track that compares two expression-level tracks on nucleotide
 * sequences or alignments. When the options ask for DESeq2, runDeseq2 finds or installs R, exports
 * counts, sample conditions and intervals to CSV files, runs an R script and splits the parsed
 * annotations across the selected documents in order. Otherwise generateOnAlignmentsInternal
 * builds one TrackComparison per document. Each one loads both tracks' totals and their
 * annotations sorted by interval, and generateResult pairs the annotations by index and computes
 * fold-change statistics on several threads. Under DESeq normalization a first pass over every
 * document gathers per-gene count ratios into a MedianAccumulator, and the median becomes the
 * normalization ratio shared by the second pass. Static helpers parse qualifiers, format numbers,
 * set coloring and order annotations by interval.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.expressionAnalysis.ExpressionDifferenceMath.ConditionStats;
import com.nordedex.plugins.expressionAnalysis.ExpressionDifferenceMath.FoldChangeResult;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * @noinspection UnusedDeclaration
 */
public class CompareExpressionLevelsAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Also returned as the help text by getHelp.
     */
    private static final String DESCRIPTION = "Compares expression levels between two expression levels tracks on a reference sequence";
    public static final String ACTION_NAME = "Compare Expression Levels";
    /**
     * Name of the track property that generateResult fills with the chosen normalization ratio,
     * formatted to two decimals.
     */
    public static final String NORMALIZATION_RATIO_QUALIFIER = "Normalization Ratio";
    /**
     * Same text as the property runDeseq2 adds when the contrast field was chosen explicitly.
     */
    public static final String FIELD_USED_QUALIFIER = "Field Used";
    /**
     * Names the install subfolder for R under the data folder and is passed to the R installer.
     */
    private static final String VERSION = "10.1.0";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed under the Annotate and Predict menu at position 0.2602 and marked pro-only.
        return new GeneiousActionOptions(ACTION_NAME + "...",
                DESCRIPTION
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2602)
                .setProOnly(true);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean onlyAllowCallingWithAnnotatedDocuments) throws DocumentOperationException {
        // The second argument is true only when exactly one document is selected.
        return new CompareExpressionLevelsOptions(annotatedDocuments, annotatedDocuments.length == 1);
    }

    /**
     * Per-document state for one comparison: each track's totals and its annotations sorted by
     * interval, so that index i in both lists refers to the same region. Under DESeq normalization
     * one is built twice per document, once for the ratio pass and once for the result pass.
     */
    private static class TrackComparison {
        private final ConditionStats firstTotals;
        private final ConditionStats secondTotals;
        private final NormalizationMethod normalizationMethod;
        private final ArrayList<SequenceAnnotation> sortedAnnotations;
        private final ArrayList<SequenceAnnotation> sortedSecondAnnotations;
        private final ValueToCompare valueToCompare;
        /**
         * Its URN makes the result track visible by default on this document.
         */
        AnnotatedPluginDocument document;

        private TrackComparison(AnnotatedPluginDocument doc, CompareExpressionLevelsOptions options, ProgressListener progressListener) throws DocumentOperationException {
            this.document = doc;
            normalizationMethod = options.getNormalizationMethod();
            // The expression tracks are looked up on the sequence that DocumentAdapter resolves
            // from the document.
            SequenceDocument sequence = new DocumentAdapter(doc).getSequenceDocument();
            valueToCompare = options.getValueToCompare();

            // Either track may be null, and collectAnnotations handles a missing one.
            SequenceTrack firstExpressionTrack = options.getFirstExpressionTrack(sequence);
            SequenceTrack secondExpressionTrack = options.getSecondExpressionTrack(sequence);

            // Use the old tracks if the new tracks don't exist
            firstTotals = computeTotals(firstExpressionTrack != null ? firstExpressionTrack : (SequenceTrack) options.getExpressionTracks().get(0));
            // If a track is missing, its totals come from the options' expression track list
            // instead, position 0 for the first and 1 for the second, so the totals always come
            // from a real track.
            secondTotals = computeTotals(secondExpressionTrack != null ? secondExpressionTrack : (SequenceTrack) options.getExpressionTracks().get(1));

            // With neither track found, both lists stay empty and generateResult yields a track
            // with no annotations.
            if(firstExpressionTrack == null && secondExpressionTrack == null) {
                sortedAnnotations = new ArrayList<SequenceAnnotation>();
                sortedSecondAnnotations = new ArrayList<SequenceAnnotation>();
            } else {
                // Loading is split into two equal progress subtasks, one for each track.
                CompositeProgressListener listener = new CompositeProgressListener(progressListener, 2);

                listener.beginSubtask();
                sortedAnnotations = collectAnnotations(firstExpressionTrack, secondExpressionTrack, listener);
                listener.beginSubtask();
                // The arguments are swapped here, so a missing track on either side is stood in
                // for by zeroed copies of the other side's annotations.
                sortedSecondAnnotations = collectAnnotations(secondExpressionTrack, firstExpressionTrack, listener);

                // Pairing by index in accumulateRatios and generateResult needs lists of equal
                // length.
                if (sortedAnnotations.size() != sortedSecondAnnotations.size()) {
                    throw new DocumentOperationException("The two tracks to compare have different number of annotations. The calculation operation needed to be run on the same data annotation sets");
                }

                // Sorting both lists with the same comparator aligns them by region. Each pair's
                // intervals are still checked for exact equality before use.
                GeneralUtilities.sort(sortedAnnotations, INTERVAL_COMPARATOR);
                GeneralUtilities.sort(sortedSecondAnnotations, INTERVAL_COMPARATOR);
            }
        }

        /**
         * For each gene where both tracks count above zero, adds the ratio second over first,
         * clamped to [0.001, 1000], to the shared accumulator. For example, counts 10 and 40 add
         * 4.0. Zero-count genes add nothing, so a document with no co-expressed genes leaves the
         * accumulator as it was.
         */
        private void accumulateRatios(MedianAccumulator ratios, ProgressListener progressListener) throws DocumentOperationException {
            for (int i = 0; i < sortedAnnotations.size(); i++) {
                // A true return from setProgress means the user cancelled.
                if(progressListener.setProgress(i, sortedAnnotations.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceAnnotation first = sortedAnnotations.get(i);
                SequenceAnnotation second = sortedSecondAnnotations.get(i);

                // Sorting alone cannot prove alignment, so unequal intervals at the same index
                // stop the run.
                if (!first.getIntervals().equals(second.getIntervals())) {
                    throw new DocumentOperationException("The two tracks to compare must have the same annotation intervals");
                }

                // Reads the raw-count property chosen by valueToCompare; if it is missing or not a
                // number, annotationQualifierValue throws.
                double countFromFirstTrack = annotationQualifierValue(first, valueToCompare.getRawCountOnAnnotationPropertyName());
                double countFromSecondTrack = annotationQualifierValue(second, valueToCompare.getRawCountOnAnnotationPropertyName());

                if(countFromFirstTrack > 0 && countFromSecondTrack > 0) {
                    // Genes with zero counts are ignored
                    double ratio = clampedRatio(countFromSecondTrack, countFromFirstTrack);
                    ratios.add2(ratio);
                }
            }
        }

        /**
         * Reads three numeric track properties named by valueToCompare, and each one must exist
         * and parse. The total that excludes the upper quartile goes into the ConditionStats
         * variance slot, and generateResult reads it back with getVariance for the
         * TotalCountExcludingUpperQuartile method.
         */
        private ConditionStats computeTotals(SequenceTrack track) throws DocumentOperationException {
            final double totalCounts = trackQualifierValue(track, valueToCompare.getTotalCountTrackPropertyName());
            final double median = trackQualifierValue(track, valueToCompare.getMedianCountTrackPropertyName());
            final double variance = trackQualifierValue(track, valueToCompare.getTotalCountExcludingUpperQuartileTrackPropertyName());
            return new ConditionStats(totalCounts, variance, median, track.getName(), track.getQualifiers());
        }
        /**
         * Returns a fresh list of the track's annotations. When the track is null, it returns
         * copies of the other track's annotations with every non-empty expression qualifier set to
         * "0", which stands for a condition with no expression. At least one of the two tracks
         * must be non-null, as the constructor ensures.
         */
        private static ArrayList<SequenceAnnotation> collectAnnotations(SequenceTrack track, SequenceTrack trackOfOtherExpressionLevel, ProgressListener progressListener) throws DocumentOperationException.Canceled {
            if(track == null) {
                // Handle case where all annotations need to be 0
                List<SequenceAnnotation> existingAnnotations = trackOfOtherExpressionLevel.getSequenceAnnotations(progressListener);

                // Checked after the load so that a cancellation during loading ends here instead
                // of yielding a list.
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                ArrayList<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();

                for (SequenceAnnotation annotation : existingAnnotations) {
                    // The copy keeps the intervals, so the pairs still match the other track.
                    SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);

                    for(String qualifier : ExpressionTrackBuilder.EXPRESSION_QUALIFIER_NAMES) {
                        // Only qualifiers already present are zeroed; absent ones stay absent.
                        if(newAnnotation.getQualifierValue(qualifier).length() > 0) {
                            newAnnotation.setQualifier(qualifier, "0");
                        }
                    }

                    newAnnotations.add(newAnnotation);
                }
                return newAnnotations;
            } else {
                List<SequenceAnnotation> annotations = track.getSequenceAnnotations(progressListener);

                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Copied into a new list so the later sort leaves the track's own list alone.
                return new ArrayList<SequenceAnnotation>(annotations);
            }
        }

        /**
         * Picks a normalization ratio, second over first, for the chosen method; deseqRatio is
         * used only for the DESeq method. For the other methods a zero on either side falls back
         * to 1: TotalCount with first 1,000,000 and second 2,000,000 gives 2.0. It then annotates
         * every pair in parallel and puts the results, with descriptive properties and coloring,
         * into one new track.
         */
        public AnnotationGeneratorResult generateResult(ProgressListener progressListener, double deseqRatio) throws DocumentOperationException {
            final double normalizationRatio;
            if(normalizationMethod == NormalizationMethod.DESeq) {
                normalizationRatio = deseqRatio;
            } else if(normalizationMethod == NormalizationMethod.TotalCount) {
                if(firstTotals.getCount() != 0 && secondTotals.getCount() != 0) {
                    normalizationRatio = secondTotals.getCount() / firstTotals.getCount();
                } else {
                    normalizationRatio = 1;
                }
            } else if(normalizationMethod == NormalizationMethod.Median) {
                if(firstTotals.getNorm() != 0 && secondTotals.getNorm() != 0) {
                    normalizationRatio = secondTotals.getNorm() / firstTotals.getNorm();
                } else {
                    normalizationRatio = 1;
                }
            } else if(normalizationMethod == NormalizationMethod.TotalCountExcludingUpperQuartile) {
                if(firstTotals.getVariance() != 0 && secondTotals.getVariance() != 0) {
                    normalizationRatio = secondTotals.getVariance() / firstTotals.getVariance();
                } else {
                    normalizationRatio = 1;
                }
            } else {
                // Any method other than the four handled here is rejected.
                throw new IllegalStateException();
            }

            // Filled by collectResult as pairs finish.
            final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            // process runs annotatePair for each pair, and finishedProcessing passes the finished
            // pair to collectResult, which adds it to the list.
            MultiThreadedProcessingSystem<AnnotationPair> multiThreadedSystem = new MultiThreadedProcessingSystem<AnnotationPair>("compareExpressionLevels", 10000, 1, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()){
                public void computeAnnotation(AnnotationPair annotationPair) throws DocumentOperationException {
                    annotationPair.result = annotatePair(annotationPair, normalizationRatio);
                }

                public void collectResult(AnnotationPair annotationPair) throws DocumentOperationException {
                    annotations.add(annotationPair.result);
                    // Progress counts finished pairs against the total, and a cancellation
                    // reported here aborts collection.
                    if(progressListener.setProgress(annotations.size(), sortedAnnotations.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                }

                @Override
                public void finishedProcessing(AnnotationPair annotationPair) throws DocumentOperationException {
                    collectResult(annotationPair);
                }

                @Override
                public void process(AnnotationPair annotationPair) throws DocumentOperationException {
                    computeAnnotation(annotationPair);
                }
            };
            multiThreadedSystem.setThresholdToStartThreads(1);
            for (int i = 0; i < sortedAnnotations.size(); i++) {
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceAnnotation first = sortedAnnotations.get(i);
                SequenceAnnotation second = sortedSecondAnnotations.get(i);

                // The same interval check as in accumulateRatios, needed here because this pass
                // can run without the ratio pass.
                if (!first.getIntervals().equals(second.getIntervals())) {
                    throw new DocumentOperationException("The two tracks to compare must have the same annotation intervals");
                }
                multiThreadedSystem.add(new AnnotationPair(first, second));
            }
            // Blocks until every pair is processed, so the list is complete before it is set on
            // the track.
            multiThreadedSystem.waitForCompletion();

            SequenceTrack track = createComparisonTrack(firstTotals, secondTotals, valueToCompare);
            track.addQualifier(new SequenceAnnotationQualifier("Value Compared", valueToCompare.getOptionValue().getLabel()));
            track.addQualifier(new SequenceAnnotationQualifier("Normalized By", normalizationMethod.getOptionValue().getLabel()));
            // Records the ratio actually applied, including the fallback of 1.
            track.addQualifier(new SequenceAnnotationQualifier(NORMALIZATION_RATIO_QUALIFIER, String.format("%1.2f", normalizationRatio)));
            track.addQualifier(METHOD_GENEIOUS);
            applyQualifierColoring(track);
            track.setAnnotations(annotations);
            track.setDocumentVisibleByDefaultOn(document.getURN());


            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            result.addSequenceTrackToAdd(track);
            return result;
        }

        /**
         * Builds the result annotation with per-condition raw and normalized values, then adds the
         * p-value, confidence, ratio and log2 ratio from ExpressionDifferenceMath.compare.
         * Confidence is -log10(p), negated when the ratio is below 1, so p = 0.001 with ratio 0.5
         * gives an absolute confidence of 3.00 and a signed confidence of -3.00.
         */
        private SequenceAnnotation annotatePair(AnnotationPair pair, double normalizationRatio) throws DocumentOperationException {
            SequenceAnnotation newA = buildDifferentialAnnotation(pair.first, pair.second, firstTotals, secondTotals, valueToCompare.getRawCountOnAnnotationPropertyName(), normalizationRatio);
            double countFromFirstTrack = annotationQualifierValue(pair.first, valueToCompare.getRawCountOnAnnotationPropertyName());
            double countFromSecondTrack = annotationQualifierValue(pair.second, valueToCompare.getRawCountOnAnnotationPropertyName());

            FoldChangeResult result = ExpressionDifferenceMath.compare(countFromFirstTrack, firstTotals, countFromSecondTrack, secondTotals, normalizationRatio);
            BigDecimal rawPValue = result.getPValue();

            newA.addQualifier("Differential Expression p-value", formatPValue(rawPValue));

            // 1 marks a ratio below 1, which flips the sign of the confidence.
            int distSign = result.getRatio() < 1 ? 1 : 0;

            // A p-value too small for a double becomes 0.0, and negativeLog10 caps the resulting
            // infinity at 1000.
            double absoluteConfidence = negativeLog10(rawPValue.doubleValue());
            // Stored before the sign flip, so this value is never negative.
            newA.addQualifier("Differential Expression Absolute Confidence", formatTwoDecimals(absoluteConfidence));
            if (distSign != 0) {
                absoluteConfidence = -absoluteConfidence;
            }
            newA.addQualifier("Differential Expression Confidence", formatTwoDecimals(absoluteConfidence));
            newA.addQualifier("Differential Expression Ratio", formatTwoDecimals(result.getRatio()));
            newA.addQualifier("Differential Expression Log2 Ratio", formatTwoDecimals(result.getLog2Ratio()));
            return newA;
        }

    }

    /**
     * Returns -log10(value), capped at 1000, for values in (0, 1]; a value above 1 throws
     * IllegalStateException. For example, 0.01 gives 2.0, and 0 gives log10 of negative infinity,
     * which is raised to -1000, so the result is 1000.
     */
    static double negativeLog10(double value) {
        double log10 = Math.log10(value);
        if(log10 > 0) {
            throw new IllegalStateException();
        }
        if(log10 < -1000) {
            log10 = -1000;
        }
        return -log10;
    }

    /**
     * Annotations are colored by signed confidence by default, and color maps are set for the four
     * derived qualifiers. Both the Geneious and the DESeq2 paths call this on their result track.
     */
    static void applyQualifierColoring(SequenceTrack track) {
        track.setAnnotationColoringQualifier("Differential Expression Confidence");
        track.setAnnotationColoringQualifierColors("Differential Expression Confidence", colorScale());

        track.setAnnotationColoringQualifierColors("Differential Expression Log2 Ratio", FoldChangeResult.createLog2ColorMap());

        track.setAnnotationColoringQualifierColors("Differential Expression Absolute Confidence", colorScale());

        track.setAnnotationColoringQualifierColors("Differential Expression Ratio", FoldChangeResult.createColorMap());
    }

    /**
     * Unit of work for the processing system: result is written in process and read back in
     * finishedProcessing.
     */
    private static class AnnotationPair {
        SequenceAnnotation first;
        SequenceAnnotation second;
        SequenceAnnotation result;

        private AnnotationPair(SequenceAnnotation first, SequenceAnnotation second) {
            this.first = first;
            this.second = second;
        }
    }

    @Override
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options generalOptions) throws DocumentOperationException {
        // Alignment calls always take the built-in path and never reach runDeseq2.
        return generateOnAlignmentsInternal(annotatedDocuments, progressListener, generalOptions);
    }
    
    /**
     * Serializes the lookup and install of R across concurrent runDeseq2 calls, so only one of
     * them installs into the target folder at a time.
     */
    private static final Object LOCK = new Object();

    /**
     * Both method qualifiers share one property name, and its value records which path built the
     * track.
     */
    static final SequenceAnnotationQualifier METHOD_GENEIOUS = new SequenceAnnotationQualifier(
            "Differential Expression Method Used", "Geneious");
    static final SequenceAnnotationQualifier METHOD_DESEQ2 = new SequenceAnnotationQualifier(
            "Differential Expression Method Used", "DESeq2");
    public static final double DEFAULT_FOLD_SCALE = 8;

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments,
                                                    SelectionRange selectionRange, ProgressListener progressListener,
                                                    Options generalOptions) throws DocumentOperationException {
        // The options must be a CompareExpressionLevelsOptions, as returned by getOptions and
        // getGeneralOptions.
        CompareExpressionLevelsOptions options = (CompareExpressionLevelsOptions) generalOptions;
        if (options.useDeseq2()) {
            return runDeseq2(annotatedDocuments, options, progressListener);
        } else {
            return generateResults(annotatedDocuments, generalOptions, progressListener);
        }
    }

    /**
     * Runs the DESeq2 analysis in R and turns its output into one track per selected document.
     * Progress is divided into nine subtasks: setup, processing annotations, three exports, the R
     * run and three parsing steps, with the R install message shown inside the setup subtask.
     */
    private List<AnnotationGeneratorResult> runDeseq2(AnnotatedPluginDocument[] annotatedDocuments,
                                                      CompareExpressionLevelsOptions options,
                                                      ProgressListener progressListener)
            throws DocumentOperationException {

        // The R executable option is read only on Linux, where it is required; elsewhere null is
        // passed to RRunner.
        final File rExe = SystemUtilities.isLinux() ? options.getRExecutable() : null;
        if (rExe == null && SystemUtilities.isLinux()) {
            throw new DocumentOperationException(RRunner.getRInstallHelpMessage());
        }

        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 9);
        overallProgress.beginSubtask("Setting up");
        String balticLibrary  = Utils.getBalticLibrary().getPath();
        // The data folder is the library path with its last character dropped and "Data" appended,
        // so "/opt/appX" would become "/opt/appData".
        String geneiousFolder = balticLibrary.substring(0, balticLibrary.length() - 1) + "Data";
        File targetDir;
        File deseqTempDir;
        try {
            // The install folder is the data folder, then the package name, then VERSION.
            File rAndDeseq = new File(geneiousFolder, getClass().getPackage().getName());
            targetDir = new File(rAndDeseq, VERSION);
            deseqTempDir = FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to set up expression analysis tools. These are required in order to run DESeq2. Please try again or use the Geneious method.");
        }

        Map<String, String> env = new HashMap<String, String>(1);
        overallProgress.setMessage("Waiting for R to install");
        String rBinLocation;
        synchronized (LOCK) {
            // A set RBin system property overrides the installed R, skipping both validation and
            // download.
            if (System.getProperty("RBin") != null) {
                rBinLocation = System.getProperty("RBin");
            } else {
                // Downloads and installs R only when the target folder lacks a valid installation;
                // otherwise its bin subfolder is used.
                if (!RRunner.isValidRInstallation(targetDir)) {
                    rBinLocation = RRunner.downloadAndInstallR(VERSION, deseqTempDir, targetDir, rExe, overallProgress);
                } else {
                    rBinLocation = targetDir.getPath() + File.separator + "bin";
                }
            }
        }
        // RBin is handed to the R script as an environment variable.
        env.put("RBin", rBinLocation);

        try {
            File tempDir = FileUtilities.createTempDir(true);

            Map<String, String> conditionDesignation = options.getConditionDesignation();
            // Samples designated "NONE" are left out of the exported sample groups.
            List<String> unusedConditions = conditionDesignation.entrySet().stream()
                    .filter(entry -> entry.getValue().equals("NONE")).map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            List alignments = options.getSampleGroupsExcluding(unusedConditions);
            overallProgress.beginSubtask("Processing annotations");
            // The gene list is taken from the first sample group.
            List<SequenceAnnotation> geneList = DeseqDataExporter.collectGenes((List) alignments.get(0), overallProgress);
            DeseqDataExporter exporter = new DeseqDataExporter(alignments, geneList, options);

            overallProgress.beginSubtask("Exporting read counts");
            // The three CSV inputs are written to tempDir, where the R script runs.
            exporter.writeCountTable(new File(tempDir, "assay.csv"), overallProgress);
            overallProgress.beginSubtask("Exporting metadata");
            exporter.writeSampleConditions(new File(tempDir, "colData.csv"), overallProgress);
            overallProgress.beginSubtask("Exporting intervals");
            exporter.writeGenomicRanges(new File(tempDir, "rowRanges.csv"), overallProgress);

            overallProgress.beginSubtask("Running DESeq2");
            String stdOut = RRunner.runScript(tempDir, new File(tempDir, "bread.R"),
                    env, options.getDeseqParameters(), rExe, overallProgress);

            // A non-null stdOut carries R warnings. Outside tests they are shown in a
            // continue-or-cancel dialog, and choosing cancel aborts the run. Either way they are
            // stored as a track property later on.
            if (stdOut != null) {
                if(!TestGeneious.isRunningTest()) {
                    boolean continueProcess = Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>DESeq2 produced warnings. This may indicate a problem with your data</b>.<br><br>"
                            + stdOut.replace("\n", "<br>") + "<br>"
                            + "Note: In addition to being displayed here, any warnings are added as a property of the results track.</html>",
                            "Warnings", null, Dialogs.DialogIcon.WARNING, "DESeq2Warnings");

                    if (!continueProcess) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }

            overallProgress.beginSubtask("Parsing DESeq2 results");
            // One flat list of result annotations covering all documents, in the order sliced
            // below.
            List<SequenceAnnotation> results = exporter.readResults(tempDir, overallProgress);
            String contrastField = options.getContrastField();
            SequenceTrack newTrack;
            // The track name shows the contrast when one is known. Field "Treatment" with entries
            // A="drug" and B="control" gives "Diff Expression: Treatment, drug vs. control".
            if(contrastField != null) {
                Map<String, Map<String,String>> designs = options.getContrasts();
                if(designs != null && designs.get(contrastField) != null) {
                    Map<String, String> contrast = designs.get(contrastField);
                    newTrack = new SequenceTrack("Diff Expression: " + contrastField + ", " + contrast.get("A") + " vs. " + contrast.get("B"));
                } else {
                    newTrack = new SequenceTrack("Diff Expression: " + contrastField);
                }
            } else {
                newTrack = new SequenceTrack("Diff Expression");
            }
            newTrack.addQualifier(METHOD_DESEQ2);
            // The field is recorded only when the user chose it explicitly.
            if (contrastField != null && !options.isContrastFieldImplicit()) {
                newTrack.addQualifier(new SequenceAnnotationQualifier("Field Used", contrastField));
            }
            String fitType = options.getFitType();
            if (fitType != null) {
                newTrack.addQualifier(new SequenceAnnotationQualifier("Fit Type Used", fitType));
            }
            // Lists the sample names placed in condition A and in condition B.
            SequenceAnnotationQualifier[] qualifiers = conditionQualifiers(options.getConditionDesignation());
            newTrack.addQualifier(qualifiers[0]);
            newTrack.addQualifier(qualifiers[1]);
            overallProgress.beginSubtask("Parsing PCA results");
            for (SequenceAnnotationQualifier qualifier : exporter.readPcaResults(tempDir, overallProgress)) {
                newTrack.addQualifier(qualifier);
            }
            if (stdOut != null) {
                newTrack.addQualifier(new SequenceAnnotationQualifier("Warnings", stdOut));
            }

            applyQualifierColoring(newTrack);

            // Splits the flat results into per-document slices by each document's annotation
            // count, in document order. Counts 3 and 5 give slices [0, 3) and [3, 8), each on its
            // own copy of the track template.
            final List<AnnotationGeneratorResult> results1 = new ArrayList<AnnotationGeneratorResult>();
            int n = 0;
            for (AnnotatedPluginDocument doc : annotatedDocuments) {
                int n1 = n + options.getAnnotationCount(doc);
                SequenceTrack copy = newTrack.createCopy();
                copy.setAnnotations(results.subList(n, n1));
                n = n1;

                AnnotationGeneratorResult result = new AnnotationGeneratorResult();
                result.addSequenceTrackToAdd(copy);
                results1.add(result);
            }
            // The counts must add up to exactly the number of results.
            if (n != results.size()) {
                throw new IllegalStateException("size=" + n + "/" + results.size());
            }
            return results1;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Flattens the per-document results. For one document it takes the first entry's results;
     * otherwise it joins every entry's results in document order.
     */
    private List<AnnotationGeneratorResult> generateResults(AnnotatedPluginDocument[] annotatedDocuments, Options profileOptions, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotationGeneratorResultOnAlignment> resultsOnAlignment = generateOnAlignmentsInternal(annotatedDocuments, progressListener, profileOptions);
        if(annotatedDocuments.length == 1) {
            List<AnnotationGeneratorResult> toReturn = new ArrayList<AnnotationGeneratorResult>();
            toReturn.addAll(resultsOnAlignment.get(0).getResults());
            return toReturn;
        } else {
            List<AnnotationGeneratorResult> toReturn = new ArrayList<AnnotationGeneratorResult>();
            for(AnnotationGeneratorResultOnAlignment resultOnAlignment: resultsOnAlignment) {
                toReturn.addAll(resultOnAlignment.getResults());
            }
            return toReturn;
        }
    }

    /**
     * Runs the built-in comparison for each document. Under DESeq normalization a first pass,
     * weighted 1 of 10 in progress, builds a TrackComparison for every document and gathers ratios
     * across all of them. The second pass then builds a fresh TrackComparison per document,
     * reloading its annotations, and wraps each result through DocumentAdapter.
     */
    private List<AnnotationGeneratorResultOnAlignment> generateOnAlignmentsInternal(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options generalOptions) throws DocumentOperationException {
        CompareExpressionLevelsOptions options = (CompareExpressionLevelsOptions)generalOptions;

        NormalizationMethod method = options.getNormalizationMethod();
        // Placeholder only; generateResult ignores it unless the method is DESeq.
        double deseqRatio = 0;
        if(method == NormalizationMethod.DESeq) {
            final MedianAccumulator ratios = new MedianAccumulator();
            final CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, new double[]{1, 9});
            final CompositeProgressListener firstPhase = new CompositeProgressListener(overallProgress, annotatedDocuments.length);

            for (AnnotatedPluginDocument doc : annotatedDocuments) {
                firstPhase.beginSubtask();
                CompositeProgressListener trackProgress = new CompositeProgressListener(firstPhase, 2);
                TrackComparison trackComparison = new TrackComparison(doc, options, trackProgress);
                if(trackProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                trackProgress.beginNextSubtask();
                trackComparison.accumulateRatios(ratios, trackProgress);
                if(trackProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // Falls back to 1 when no gene had positive counts in both tracks.
            deseqRatio = ratios.count == 0 ? 1 : ratios.median();
            overallProgress.beginNextSubtask();
            // The second pass reports into the remaining nine tenths of the progress.
            progressListener = overallProgress;
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        List<AnnotationGeneratorResultOnAlignment> resultOnAlignment = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        for(AnnotatedPluginDocument doc : annotatedDocuments) {
            progress.beginSubtask();
            // Within each document, loading tracks takes 2 parts of the progress and generating
            // results takes 8.
            CompositeProgressListener comparisonProgress = new CompositeProgressListener(progress, new double[]{2, 8});
            TrackComparison trackComparison = new TrackComparison(doc, options, comparisonProgress);
            comparisonProgress.beginNextSubtask();
            AnnotationGeneratorResult result = trackComparison.generateResult(comparisonProgress, deseqRatio);
            DocumentAdapter alignmentAnnotation = new DocumentAdapter(doc);
            resultOnAlignment.add(new  AnnotationGeneratorResultOnAlignment(alignmentAnnotation.wrapAnnotationResult(result)));
        }
        return resultOnAlignment;
    }

    /**
     * Returns num / den clamped to [0.001, 1000]; 0/0 gives 1 and x/0 gives 1000. For example,
     * 5000/2 = 2500 becomes 1000, and 1/5000 = 0.0002 becomes 0.001.
     */
    private static double clampedRatio(double num, double den) {
        double max = 1000;
        double min = 1.0/max;

        if(num == 0 && den == 0) {
            return 1;
        }
        if(den == 0) {
            return max;
        }
        double ratio = num / den;
        if(ratio > max) {
            ratio = max;
        } 
        if(ratio < min) {
            ratio = min;
        }
        return ratio;
    }

    /**
     * Exact 1 and 0 get fixed strings; any other value is rounded to two significant digits, half
     * up. For example, 0.012345 gives "0.012", and very small values print in exponent form, as
     * BigDecimal.toString does, so 0.000000123 gives "1.2E-7".
     */
    public static String formatPValue(BigDecimal pval) {
        // compareTo ignores scale, so 1.00 also matches here.
        if(pval.compareTo(BigDecimal.ONE) == 0) {
            return "1.0";
        } else if(pval.compareTo(BigDecimal.ZERO) == 0) {
            return "0.0";
        }
        return pval.round(new MathContext(2, RoundingMode.HALF_UP)).toString();
    }

    /**
     * Three color stops at -8, 0 and 8 for the low, mid and high expression colors, applied to the
     * confidence qualifiers.
     */
    private static Map<Double, Color> colorScale() {
        Map<Double, Color> map = new HashMap<Double, Color>();

        double max = 8.0;
        map.put(max, ExpressionTrackBuilder.HIGH_COLOR);
        map.put(0.0, ExpressionTrackBuilder.MID_COLOR);
        map.put(-max, ExpressionTrackBuilder.LOW_COLOR);

        return map;
    }
    
    /**
     * Names the track "Diff Expression: c1 vs c2". Only the total count, median count and "Reads -
     * Total Expressed" properties are copied, each taken from the first track's properties and
     * paired with the second track's value under the same name, with both prefixed by their
     * condition name. A property found only on the second track is not copied.
     */
    private static SequenceTrack createComparisonTrack(ConditionStats stats1, ConditionStats stats2, ValueToCompare valueToCompare) {
        String condition1 = displayName(stats1);
        String condition2 = displayName(stats2);

        SequenceTrack track = new SequenceTrack("Diff Expression: " + condition1 + " vs " + condition2);

        Set<String> allowedQualifiers = new HashSet<String>();
        allowedQualifiers.add(valueToCompare.getTotalCountTrackPropertyName());
        allowedQualifiers.add(valueToCompare.getMedianCountTrackPropertyName());
        allowedQualifiers.add("Reads - Total Expressed");

        for(SequenceAnnotationQualifier qualifier : stats1.getQualifiers()) {
            // Only copy the allowed track properties
            if(!allowedQualifiers.contains(qualifier.getName())) {
                continue;
            }
            String firstValue = qualifier.getValue();
            String secondValue = stats2.getQualifierValue(qualifier.getName());
            track.addQualifier(new SequenceAnnotationQualifier(condition1 + " - " + qualifier.getName(), firstValue));
            track.addQualifier(new SequenceAnnotationQualifier(condition2 + " - " + qualifier.getName(), secondValue));
        }
        return track;
    }

    /**
     * For example, "Expression: Liver" becomes "Liver", and a name without the prefix is kept as
     * it is.
     */
    private static String displayName(ConditionStats condition) {
        String prefix = "Expression: ";  // Strip off this redundant prefix
        String name = condition.getName();
        if(name.startsWith(prefix)){
            name = name.substring(prefix.length());
        }
        return name;
    }

    /**
     * Formats to two decimals in the default locale; -0.001 first formats as "-0.00" and is then
     * shown as "0.00".
     */
    static String formatTwoDecimals(double value) {
        String formatted = String.format("%1.2f", value);
        if("-0.00".equals(formatted)) { // Avoid showing negative zero
            formatted = "0.00";
        }
        return formatted;
    }

    /**
     * Copies the first annotation, renames its type and removes every expression qualifier. Then,
     * for each condition, it adds back only the compared qualifier and "Raw Read Count".
     * Normalization is split evenly between the two sides: first is multiplied and second divided
     * by sqrt(r), so r = 4 with values 10 and 40 gives normalized 20.00 and 20.00.
     */
    private static SequenceAnnotation buildDifferentialAnnotation(SequenceAnnotation first, SequenceAnnotation second, ConditionStats firstTotals, ConditionStats secondTotals, String qualifierName, double normalizationRatio) throws DocumentOperationException {
        SequenceAnnotation difference = new SequenceAnnotation(first);
        difference.setType("Expression Difference");
        for(String qualifier : ExpressionTrackBuilder.EXPRESSION_QUALIFIER_NAMES) {
            difference.removeQualifier(qualifier);
        }
        String conditionPrefix1 = displayName(firstTotals) + " - ";
        String conditionPrefix2 = displayName(secondTotals) + " - ";
        for(String q : ExpressionTrackBuilder.EXPRESSION_QUALIFIER_NAMES) {
            // Skips every expression qualifier except the compared one and the raw read count.
            if(!(q.equals(qualifierName) || q.equals("Raw Read Count"))) {
                continue;
            }
            difference.addQualifier(conditionPrefix1 + q, first.getQualifierValue(q));
            difference.addQualifier(conditionPrefix2 + q, second.getQualifierValue(q));
        }

        double forwardNormalizationRatio = Math.sqrt(normalizationRatio);
        difference.addQualifier(conditionPrefix1 + "Normalized " + qualifierName, formatTwoDecimals(annotationQualifierValue(first, qualifierName) * forwardNormalizationRatio));
        difference.addQualifier(conditionPrefix2 + "Normalized " + qualifierName, formatTwoDecimals(annotationQualifierValue(second, qualifierName) / forwardNormalizationRatio));

        // Add the unnormalized TPM values
        difference.addQualifier(conditionPrefix1 + "TPM", first.getQualifierValue("TPM"));
        difference.addQualifier(conditionPrefix2 + "TPM", second.getQualifierValue("TPM"));

        // The ratio of first to second total count, or 1 if either total is zero.
        double countNormalizationRatio = firstTotals.getCount() != 0 && secondTotals.getCount() != 0 ? firstTotals.getCount() / secondTotals.getCount() : 1.0;
        // TPM already accounts for library size, so the count ratio is multiplied in before the
        // square root. For example, r = 4 with totals 1,000,000 and 2,000,000 gives sqrt(4 × 0.5)
        // ≈ 1.41.
        double tpmNormalizationRatio = Math.sqrt(normalizationRatio * countNormalizationRatio);

        difference.addQualifier(conditionPrefix1 + "Normalized " + "TPM", formatTwoDecimals(annotationQualifierValue(first, "TPM") * tpmNormalizationRatio));
        difference.addQualifier(conditionPrefix2 + "Normalized " + "TPM", formatTwoDecimals(annotationQualifierValue(second, "TPM") / tpmNormalizationRatio));

        return difference;
    }

    /**
     * An empty value counts as missing and throws an error naming the property; a value that is
     * not a number throws an error that shows the text.
     */
    private static double annotationQualifierValue(SequenceAnnotation annotation, String qualifierName) throws DocumentOperationException {
        String qualifierString = annotation.getQualifierValue(qualifierName);
        if("".equals(qualifierString)) {
            throw new DocumentOperationException("Annotation does not have a '" + qualifierName + "' property");
        }
        try {
            return Double.parseDouble(qualifierString);
        } catch(NumberFormatException e) {
            throw new DocumentOperationException("Invalid annotation property value for '" + qualifierName + "': " + qualifierString);
        }
    }

    /**
     * Same rules as annotationQualifierValue, applied to track properties.
     */
    private static double trackQualifierValue(SequenceTrack track, String qualifierName) throws DocumentOperationException {
        String qualifierString = track.getQualifierValue(qualifierName);
        if("".equals(qualifierString)) {
            throw new DocumentOperationException("Track does not have a '" + qualifierName + "' property");
        }
        try {
            return Double.parseDouble(qualifierString);
        } catch(NumberFormatException e) {
            throw new DocumentOperationException("Invalid track property value for '" + qualifierName + "': " + qualifierString);
        }
    }

    /**
     * Groups sample names by designation "A" or "B", sorts each group alphabetically and joins it
     * with ", ". For example, A samples s2 and s1 give "s1, s2". The last comma is deleted and
     * trim removes the space after it. Each group needs at least one name, because with none
     * lastIndexOf returns -1 and deleteCharAt throws.
     */
    private static SequenceAnnotationQualifier[] conditionQualifiers(Map<String, String> conditionDesignation) {
        StringBuilder conditionA = new StringBuilder();
        StringBuilder conditionB = new StringBuilder();
        List<String> keyA = new ArrayList<String>();
        List<String> keyB = new ArrayList<String>();
        for (Map.Entry<String, String> entry : conditionDesignation.entrySet()) {
            String contrast = entry.getValue();
            if("A".equals(contrast)) {
                keyA.add(entry.getKey());
            } else if("B".equals(contrast)) {
                keyB.add(entry.getKey());
            }
        }
        keyA.sort(String::compareTo);
        keyB.sort(String::compareTo);
        for (String key : keyA) {
            conditionA.append(key).append(", ");
        }
        for (String key : keyB) {
            conditionB.append(key).append(", ");
        }
        conditionA.deleteCharAt(conditionA.lastIndexOf(","));
        conditionB.deleteCharAt(conditionB.lastIndexOf(","));
        return new SequenceAnnotationQualifier[] {
                new SequenceAnnotationQualifier("Condition A", conditionA.toString().trim()),
                new SequenceAnnotationQualifier("Condition B", conditionB.toString().trim())
        };
    }

    /**
     * Compares interval by interval, first by minimum index and then by maximum index, and the
     * first difference decides. If all shared intervals are equal, the annotation with fewer
     * intervals sorts first. For example, [10..50] comes before [10..80].
     */
    public static final Comparator<SequenceAnnotation> INTERVAL_COMPARATOR = (o1, o2) -> {
        List<SequenceAnnotationInterval> intervals1 = o1.getIntervals();
        List<SequenceAnnotationInterval> intervals2 = o2.getIntervals();

        for (int i = 0; i < Math.min(intervals1.size(), intervals2.size()); i++) {
            SequenceAnnotationInterval i1 = intervals1.get(i);
            SequenceAnnotationInterval i2 = intervals2.get(i);

            int start = i1.getMinimumIndex() - i2.getMinimumIndex();
            if(start != 0) {
                return start;
            }
            int end = i1.getMaximumIndex() - i2.getMaximumIndex();
            if(end != 0) {
                return end;
            }
        }

        return intervals1.size() - intervals2.size();
    };

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options are created with no documents, and true as the second argument.
        return new CompareExpressionLevelsOptions(null, true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getUniqueId() {
        return "CompareExpressionLevels";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, or one or more nucleotide alignments.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE)
        };
    }

    /**
     * A growable array of doubles in which only the first count entries are valid.
     */
    private static class MedianAccumulator {

        double[] values = new double[10];
        int count = 0;

        public void add2(double value) {
            if(values.length == count) {
                // Doubles the capacity when full, starting from 10.
                values = Arrays.copyOf(values, count*2);
            }
            values[count++] = value;
        }

        /**
         * The empty case returns 0, while generateOnAlignmentsInternal substitutes 1 before ever
         * calling this.
         */
        public double median() {
            if(count == 0) {
                return 0;
            }
            // Sorts only the filled part in place, so the order in which values were added is
            // lost. An even count averages the two middle values, so [1, 3, 4, 8] gives 3.5; an
            // odd count takes the middle one, so [2, 5, 9] gives 5.
            Arrays.sort(values, 0, count);
            if(count % 2 == 0) {
                return (values[count/2-1] + values[count/2]) / 2;
            } else {
                return values[count/2];
            }
        }
    }
}
