/*
 * Adds a differential-expression track that compares two expression-level tracks on each selected
 * nucleotide sequence or alignment. generate chooses between two paths. One runs in-process:
 * generateAnnotations calls computeAlignmentResults, which builds a ComparisonBuilder per document
 * and calls generateResult on it. The other, runDeseq2, exports read counts to CSV files, runs an
 * R script and reads the results back. In the in-process path, ComparisonBuilder loads the
 * annotations of tracks A and B and sorts both by INTERVAL_ORDER, so index i pairs matching
 * intervals. For DESeq normalization, a first pass over every document feeds a shared
 * DiffRatioAccumulator before the second pass builds annotations. Both paths finish with
 * applyColorings, so they share the same qualifier names and color scales.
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
import com.nordedex.plugins.expressionAnalysis.DifferentialStats.Result;
import com.nordedex.plugins.expressionAnalysis.DifferentialStats.TrackStats;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CompareExpressionLevelsAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Also returned as the help text by getHelp.
     */
    private static final String DESCRIPTION = "Compares expression levels between two expression levels tracks on a reference sequence";
    public static final String NAME = "Compare Expression Levels";
    public static final String NORMALIZATION_RATIO = "Normalization Ratio";
    public static final String FIELD_USED = "Field Used";

    /**
     * Outer anchor of the ratio color scale; its base-2 logarithm (about 2.32) anchors the log2
     * ratio scale.
     */
    public static final double FOLD_CHANGE_LIMIT = 5;
    // logarithm of FOLD_CHANGE_LIMIT with base 2
    private static final double LOG2_FOLD_CHANGE_LIMIT = Math.log(FOLD_CHANGE_LIMIT) / Math.log(2);

    /**
     * Passed to RProcessRunner.installR and used as the last directory component of the R install
     * location.
     */
    private static final String R_VERSION = "10.1.0";

    /**
     * Colors for the "Differential Expression Ratio" qualifier: -5 and 5 mark decreased and
     * increased, and -1 and 1 both map to the unchanged color.
     */
    private static Map<Double, Color> ratioColors() {
        Map<Double, Color> colors = new HashMap<Double, Color>();
        colors.put(-FOLD_CHANGE_LIMIT, ExpressionConstants.DECREASED_COLOR);
        colors.put(-1d, ExpressionConstants.UNCHANGED_COLOR);
        colors.put(1d, ExpressionConstants.UNCHANGED_COLOR);
        colors.put(FOLD_CHANGE_LIMIT, ExpressionConstants.INCREASED_COLOR);
        return colors;
    }

    /**
     * Colors for the log2 ratio qualifier, symmetric around 0 with anchors at about -2.32 and
     * 2.32.
     */
    private static Map<Double, Color> log2Colors() {
        Map<Double, Color> colors = new HashMap<Double, Color>();
        colors.put(-LOG2_FOLD_CHANGE_LIMIT, ExpressionConstants.DECREASED_COLOR);
        colors.put(0d, ExpressionConstants.UNCHANGED_COLOR);
        colors.put(LOG2_FOLD_CHANGE_LIMIT, ExpressionConstants.INCREASED_COLOR);
        return colors;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(NAME + "...", DESCRIPTION).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2602).setProOnly(true);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean hasCustomizedDefaults) throws DocumentOperationException {
        // The second argument tells the options whether exactly one document is selected.
        return new CompareExpressionLevelsOptions(documents, documents.length == 1);
    }

    /**
     * Per-document state for one comparison: the stats of both tracks and their annotations in
     * matching order. computeAlignmentResults builds one per document in each pass, and the tracks
     * are re-read every time.
     */
    private static class ComparisonBuilder {
        private final TrackStats statsA;
        private final TrackStats statsB;
        private final NormalizationMethod normalization;
        private final ArrayList<SequenceAnnotation> annotationsA;
        private final ArrayList<SequenceAnnotation> annotationsB;
        private final ValueToCompare valueToCompare;
        /**
         * Its URN is used to make the output track visible by default on this document.
         */
        AnnotatedPluginDocument pluginDocument;

        private ComparisonBuilder(AnnotatedPluginDocument doc, CompareExpressionLevelsOptions options, final ProgressListener progressListener) throws DocumentOperationException {
            pluginDocument = doc;

            this.normalization = options.getNormalizationMethod();
            // The option's tracks A and B are looked up on the sequence obtained through this
            // wrapper.
            SequenceDocument sequence = new SequenceDocumentWrapper(doc).getSequenceDocument();

            valueToCompare = options.getValueToCompare();
            SequenceTrack trackA = options.getTrackA(sequence);
            SequenceTrack trackB = options.getTrackB(sequence);

            // When a track is not present on this sequence, its stats come from the first (for A)
            // or second (for B) of the selected tracks, so stats are always available even if the
            // annotations are synthesized.
            statsA = trackStats(trackA != null ? trackA : options.getSelectedTracks().get(0));
            statsB = trackStats(trackB != null ? trackB : options.getSelectedTracks().get(1));

            // With neither track present, both lists stay empty: this document adds no ratios and
            // gets a result track with no annotations.
            if(trackA == null && trackB == null) {
                annotationsA = new ArrayList<SequenceAnnotation>();
                annotationsB = new ArrayList<SequenceAnnotation>();
                return;
            }

            // Loading is split into two equal subtasks, one per track.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
            composite.beginSubtask();
            // When one track is missing, getAnnotations fills its side with zero-valued copies of
            // the other track's annotations, so every interval still has a pair.
            annotationsA = getAnnotations(trackA, trackB, composite);

            composite.beginSubtask();
            annotationsB = getAnnotations(trackB, trackA, composite);

            // Pairing by index needs equal counts; differing counts mean the tracks came from
            // different annotation sets.
            if(annotationsA.size() != annotationsB.size()) {
                throw new DocumentOperationException("The two tracks to compare have different number of annotations. The calculation operation needed to be run on the same data annotation sets");
            }

            // Both lists are sorted with the same comparator so that annotationsA[i] and
            // annotationsB[i] cover the same intervals; the loops that pair them check this per
            // index.
            GeneralUtilities.sort(annotationsA, INTERVAL_ORDER);
            GeneralUtilities.sort(annotationsB, INTERVAL_ORDER);
        }

        /**
         * Adds the B/A fold change of each aligned pair's raw count to an accumulator shared
         * across all documents. Only pairs where both counts are above zero count: A=10 and B=40
         * adds 4, while A=0 or B=0 adds nothing.
         */
        private void accumulateRatios(DiffRatioAccumulator accumulator, ProgressListener progress) throws DocumentOperationException {
            for (int i = 0; i < annotationsA.size(); i++) {
                // A true return from setProgress is handled as cancellation.
                if(progress.setProgress(i, annotationsA.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceAnnotation annotationA = annotationsA.get(i);
                SequenceAnnotation annotationB = annotationsB.get(i);
                if(!annotationA.getIntervals().equals(annotationB.getIntervals())) {
                    throw new DocumentOperationException("The two tracks to compare must have the same annotation intervals");
                }
                double valueA = annotationValue(annotationA, valueToCompare.getRawCountOnAnnotationPropertyName());
                double valueB  = annotationValue(annotationB, valueToCompare.getRawCountOnAnnotationPropertyName());
                if(valueA > 0 && valueB > 0) {
                    accumulator.add(foldChange(valueB, valueA));
                }
            }
        }

        /**
         * Reads the total, median and total-excluding-upper-quartile values that valueToCompare
         * names from the track's own qualifiers; trackValue throws if any is missing or not
         * numeric.
         */
        private TrackStats trackStats(SequenceTrack sequenceTrack) throws DocumentOperationException {
            double total = trackValue(sequenceTrack, valueToCompare.getTotalCountTrackPropertyName());
            double median = trackValue(sequenceTrack, valueToCompare.getMedianCountTrackPropertyName());
            double totalExcluding = trackValue(sequenceTrack, valueToCompare.getTotalCountExcludingUpperQuartileTrackPropertyName());
            TrackStats stats = new TrackStats(total, totalExcluding, median, sequenceTrack.getName(), sequenceTrack.getQualifiers());
            return stats;
        }

        /**
         * Returns a new, sortable list: either the track's own annotations, or, when track is
         * null, copies of otherTrack's annotations with their expression values set to "0".
         */
        private static ArrayList<SequenceAnnotation> getAnnotations(SequenceTrack track, SequenceTrack otherTrack, ProgressListener progress) throws DocumentOperationException.Canceled {
            if(track == null) {
                List<SequenceAnnotation> sequenceAnnotations = otherTrack.getSequenceAnnotations(progress);
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                ArrayList<SequenceAnnotation> copy = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation annotation : sequenceAnnotations) {
                    SequenceAnnotation annotation1 = new SequenceAnnotation(annotation);
                    for(String qualifier : ExpressionConstants.EXPRESSION_QUALIFIER_NAMES) {
                        String value = annotation1.getQualifierValue(qualifier);
                        // Only qualifiers that already carry a value are zeroed; empty ones stay
                        // empty, and annotationValue would still reject them later.
                        if(value.length() > 0) {
                            annotation1.setQualifier(qualifier, "0");
                        }
                    }
                    copy.add(annotation1);
                }
                return copy;
            } else {
                List<SequenceAnnotation> sequenceAnnotations = track.getSequenceAnnotations(progress);
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Sorting in the constructor acts on this new list, not on the list the track
                // returned.
                return new ArrayList<SequenceAnnotation>(sequenceAnnotations);
            }
        }

        /**
         * Picks the B-over-A normalization ratio for the chosen method and builds every output
         * annotation on worker threads. It then assembles the result track with the stats, ratio
         * and method qualifiers. Example with TotalCount: totals of 1,000,000 for A and 2,000,000
         * for B give a ratio of 2.0. A zero stat on either side falls back to a neutral 1.
         */
        public AnnotationGeneratorResult generateResult(final ProgressListener progress, double deseqFactor) throws DocumentOperationException {
            final double ratio;
            if(normalization == NormalizationMethod.DESeq) {
                // The factor comes from the first pass in computeAlignmentResults and is the same
                // for every document.
                ratio = deseqFactor;
            } else if(normalization == NormalizationMethod.TotalCount) {
                if(statsA.getTotal() == 0 || statsB.getTotal() == 0) {
                    ratio = 1;
                } else {
                    ratio = statsB.getTotal() / statsA.getTotal();
                }
            } else if(normalization == NormalizationMethod.Median) {
                if(statsA.getMedian() == 0 || statsB.getMedian() == 0) {
                    ratio = 1;
                } else {
                    ratio = statsB.getMedian() / (double)statsA.getMedian();
                }
            } else if(normalization == NormalizationMethod.TotalCountExcludingUpperQuartile) {
                if(statsA.getTotalExcludingUpperQuartile() == 0 || statsB.getTotalExcludingUpperQuartile() == 0) {
                    ratio = 1;
                } else {
                    ratio = statsB.getTotalExcludingUpperQuartile() / statsA.getTotalExcludingUpperQuartile();
                }
            } else {
                // Any normalization value not handled above stops with IllegalStateException.
                throw new IllegalStateException();
            }

            final List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

            // process builds one output annotation per pair on worker threads; finishedProcessing
            // collects the results and reports progress against the total pair count.
            MultiThreadedProcessingSystem<AnnotationPair> threadSystem = new MultiThreadedProcessingSystem<AnnotationPair>("compareExpressionLevels", 10000, 1,
                    MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                @Override
                public void process(AnnotationPair in) throws DocumentOperationException {
                    // The result is stored on the pair itself so that finishedProcessing can
                    // collect it.
                    in.result = buildAnnotation(in, ratio);
                }
                @Override
                public void finishedProcessing(AnnotationPair out) throws DocumentOperationException {
                    results.add(out.result);
                    if(progress.setProgress(results.size(), annotationsA.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            };
            threadSystem.setThresholdToStartThreads(1);

            for(int i = 0; i < annotationsA.size(); i++) {
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                SequenceAnnotation sequenceAnnotation1 = annotationsA.get(i);
                SequenceAnnotation sequenceAnnotation2 = annotationsB.get(i);

                // This check is repeated here because accumulateRatios, which checks it too, runs
                // only for DESeq normalization.
                if(!sequenceAnnotation1.getIntervals().equals(sequenceAnnotation2.getIntervals())) {
                    throw new DocumentOperationException("The two tracks to compare must have the same annotation intervals");
                }
                threadSystem.add(new AnnotationPair(sequenceAnnotation1, sequenceAnnotation2));
            }
            // Waits for every pair so that results is complete before it is attached to the track.
            threadSystem.waitForCompletion();

            SequenceTrack track = CompareExpressionLevelsAnnotationGenerator.buildTrack(statsA, statsB, valueToCompare);


            track.addQualifier(new SequenceAnnotationQualifier("Value Compared", valueToCompare.getOptionValue().getLabel()));
            track.addQualifier(new SequenceAnnotationQualifier("Normalized By", normalization.getOptionValue().getLabel()));
            // Formatted to two decimals, so a ratio of 2.0 is stored as "2.00".
            track.addQualifier(new SequenceAnnotationQualifier(NORMALIZATION_RATIO, String.format("%1.2f", ratio)));
            track.addQualifier(METHOD_GENEIOUS);

            applyColorings(track);
            track.setAnnotations(results);
            track.setDocumentVisibleByDefaultOn(pluginDocument.getURN());

            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            result.addSequenceTrackToAdd(track);
            return result;
        }

        /**
         * Merges the per-track values copied by buildDifferenceAnnotation with the output of
         * DifferentialStats.calculate. The deseqFactor parameter receives whichever ratio
         * generateResult chose. A ratio below 1 makes the signed confidence negative: p = 0.001
         * with ratio 0.5 gives an absolute confidence of "3.00" and a confidence of "-3.00".
         */
        private SequenceAnnotation buildAnnotation(AnnotationPair annotationPair, double deseqFactor) throws DocumentOperationException {
            SequenceAnnotation sequenceAnnotation1 = annotationPair.original;
            SequenceAnnotation sequenceAnnotation2 = annotationPair.other;

            // build annotation with per-track statistics using values normalized to the deseqFactor
            SequenceAnnotation resultAnnotation = CompareExpressionLevelsAnnotationGenerator.buildDifferenceAnnotation(sequenceAnnotation1, sequenceAnnotation2, statsA, statsB, valueToCompare.getRawCountOnAnnotationPropertyName(), deseqFactor);

            // calculate differential expression stats
            double value1 = annotationValue(sequenceAnnotation1, valueToCompare.getRawCountOnAnnotationPropertyName());
            double value2 = annotationValue(sequenceAnnotation2, valueToCompare.getRawCountOnAnnotationPropertyName());
            Result diff = DifferentialStats.calculate(value1, statsA, value2, statsB, deseqFactor, 1d);

            BigDecimal pValue = diff.pValue();

            resultAnnotation.addQualifier("Differential Expression p-value", formatPValue(pValue));

            // A ratio of exactly 1 counts as non-negative.
            boolean negativeResult = diff.ratio() < 1;
            double absoluteConfidence = toNegLog10(pValue.doubleValue());
            resultAnnotation.addQualifier("Differential Expression Absolute Confidence", formatValue(absoluteConfidence));
            double confidence = negativeResult ? - absoluteConfidence : absoluteConfidence;
            resultAnnotation.addQualifier("Differential Expression Confidence", formatValue(confidence));
            resultAnnotation.addQualifier("Differential Expression Ratio", formatValue(diff.ratio()));
            resultAnnotation.addQualifier("Differential Expression Log2 Ratio", formatValue(diff.log2Ratio()));

            return resultAnnotation;
        }
    }

    /**
     * Converts a p-value to -log10(p), capped at 1000. Examples: p = 1e-5 gives 5, and p = 0 gives
     * log10 of -Infinity, which is clamped to 1000. Any p above 1 throws, and a NaN p-value passes
     * both checks and comes back as NaN.
     */
    static double toNegLog10(double pValue) {
        double pV = Math.log10(pValue);
        if(pV > 0) {
            throw new IllegalStateException();
        }

        if(pV < -1000) {
            pV = -1000;
        }
        return -pV;
    }

    /**
     * Colors annotations by the signed confidence by default, and registers color scales for the
     * other three result qualifiers. Both the in-process and the DESeq2 paths call it.
     */
    static void applyColorings(SequenceTrack track) {
        track.setAnnotationColoringQualifier("Differential Expression Confidence");
        track.setAnnotationColoringQualifierColors("Differential Expression Confidence", confidenceColors());
        track.setAnnotationColoringQualifierColors("Differential Expression Log2 Ratio", log2Colors());
        track.setAnnotationColoringQualifierColors("Differential Expression Absolute Confidence", confidenceColors());
        track.setAnnotationColoringQualifierColors("Differential Expression Ratio", ratioColors());
    }

    /**
     * Carries one aligned input pair to a worker thread and the built annotation back in result.
     */
    private static class AnnotationPair {
        SequenceAnnotation original;
        SequenceAnnotation other;
        SequenceAnnotation result;

        private AnnotationPair(SequenceAnnotation original, SequenceAnnotation other) {
            this.original = original;
            this.other = other;
        }
    }

    @Override
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(AnnotatedPluginDocument[] alignments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        // Alignments always take the in-process path here; usesDeseq2 is never consulted.
        return computeAlignmentResults(alignments, progressListener, o);
    }

    /**
     * Makes checking for R and installing it one step across concurrent runs, so two runs never
     * install into the same directory at once.
     */
    private static final Object R_INSTALL_LOCK = new Object();
    /**
     * These two qualifiers use the same name and tell which path produced a track.
     */
    static final SequenceAnnotationQualifier METHOD_GENEIOUS = new SequenceAnnotationQualifier("Differential Expression Method Used", "Geneious");
    static final SequenceAnnotationQualifier METHOD_DESEQ2 = new SequenceAnnotationQualifier("Differential Expression Method Used", "DESeq2");
    /**
     * A confidence of 8, that is p = 1e-8, is the full-strength anchor of the confidence color
     * scale in both directions.
     */
    public static final double CONFIDENCE_LIMIT = 8.0;

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        CompareExpressionLevelsOptions options = (CompareExpressionLevelsOptions)_options;

        // DESeq2 runs only when the options ask for it; otherwise the in-process comparison is
        // used.
        if (!options.usesDeseq2()) {
            return generateAnnotations(documents, _options, progressListener);
        } else {
            return runDeseq2(documents, options, progressListener);
        }
    }

    /**
     * Locates or installs R, exports counts, metadata and intervals as CSV files, runs the script
     * and reads its results and PCA qualifiers. It then builds a single track and splits the
     * results across the documents in order.
     */
    private List<AnnotationGeneratorResult> runDeseq2(final AnnotatedPluginDocument[] documents, final CompareExpressionLevelsOptions options, final ProgressListener progressListener) throws DocumentOperationException {
        File rLocationOverride = null;
        // On Linux an R location must be given in the options; on other systems the override stays
        // null.
        if(SystemUtilities.isLinux()) {
            rLocationOverride = options.getRLocation();
            if(rLocationOverride == null) {
                throw new DocumentOperationException(RProcessRunner.getMissingRMessage());
            }
        }
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 9);
        composite.beginSubtask("Setting up");
        String rVersion = R_VERSION;

        String rFolderPath = Utils.l().getPath();
        // Drops the last character of the path and appends "Data".
        String dataFolderPath = rFolderPath.substring(0, rFolderPath.length() - 1) + "Data";

        File rDirectory;
        File zipLocation;
        try {
            // R lives under <data folder>/<this package name>/<R_VERSION>; zipLocation is a fresh
            // temporary directory handed to the installer.
            rDirectory = new File(new File(dataFolderPath, getClass().getPackage().getName()), rVersion);
            zipLocation = FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to set up expression analysis tools. These are required in order to run DESeq2. Please try again or use the Geneious method.");
        }

        Map<String, String> env = new HashMap<String, String>(1);
        String rBinDirectoryPath;
        composite.setMessage("Waiting for R to install");
        // An "RBin" system property wins. Otherwise R is installed when RProcessRunner finds it
        // missing, and if it is present its "bin" subdirectory is used.
        synchronized (R_INSTALL_LOCK) {
            if(System.getProperty("RBin") != null) {
                rBinDirectoryPath = System.getProperty("RBin");
            } else if(!RProcessRunner.isInstalled(rDirectory)) {
                rBinDirectoryPath = RProcessRunner.installR(rVersion, zipLocation, rDirectory, rLocationOverride, composite);
            } else {
                rBinDirectoryPath = rDirectory.getPath() + File.separator + "bin";
            }
        }
        // The chosen bin path reaches the script through the "RBin" entry of its environment.
        env.put("RBin", rBinDirectoryPath);

        try {
            File tempDir = FileUtilities.createTempDir(true);

            // Collects the names whose condition assignment is "NONE" and passes them to
            // getTrackGroups.
            List<List<SequenceTrack>> trackGroups = options.getTrackGroups(options.getConditionAssignments().entrySet().stream().filter(entry -> entry.getValue().equals("NONE")).map(Map.Entry::getKey).collect(Collectors.toList()));

            composite.beginSubtask("Processing annotations");
            // Annotations are collected from the first track group only; that group is also what
            // later splits the results per document.
            ExpressionFileExporter exporterA = new ExpressionFileExporter(trackGroups, ExpressionFileExporter.collectGroupAnnotations(trackGroups.get(0), composite), options);

            composite.beginSubtask("Exporting read counts");
            // All three CSV files go into tempDir, which is also handed to runScript and
            // readResults.
            exporterA.writeAssay(new File(tempDir, "assay.csv"), composite);
            composite.beginSubtask("Exporting metadata");
            exporterA.writeColData(new File(tempDir, "colData.csv"), composite);
            composite.beginSubtask("Exporting intervals");
            exporterA.writeRowRanges(new File(tempDir, "rowRanges.csv"), composite);

            composite.beginSubtask("Running DESeq2");
            String warningsString = RProcessRunner.runScript(tempDir, new File(tempDir, "bread.R"), env, options.getDesignFormula(), rLocationOverride, composite);

            // The warning dialog is skipped under tests, but the warnings are still stored on the
            // track further down.
            if (warningsString != null && !TestGeneious.isRunningTest()) {
                String warningsForDisplay = warningsString.replace("\n", "<br>");
                String warningMessage = "<html><b>DESeq2 produced warnings. This may indicate a problem with your data</b>." +
                        "<br><br>" +
                        warningsForDisplay +
                        "<br>" +
                        "Note: In addition to being displayed here, any warnings are added as a property of the results track." +
                        "</html>";
                // Choosing cancel aborts the whole operation; "DESeq2Warnings" is the key for the
                // dialog's don't-show-again choice.
                if (!Dialogs.showContinueCancelDialogWithDontShowAgain(
                        warningMessage, "Warnings", null, Dialogs.DialogIcon.WARNING, "DESeq2Warnings")){
                    throw new DocumentOperationException.Canceled();
                }
            }
            composite.beginSubtask("Parsing DESeq2 results");
            List<SequenceAnnotation> result = exporterA.readResults(tempDir, composite);

            // This track will be copied into each result.
            String fieldName = options.getFieldName();
            // Naming example: a field "Tissue" with labels "Liver" for A and "Brain" for B gives
            // "Diff Expression: Tissue, Liver vs. Brain". Without labels only the field is named,
            // and without a field the name is plain.
            SequenceTrack track;
            if(fieldName != null) {
                Map<String, Map<String, String>> fieldLabels = options.getConditionLabels();
                if(fieldLabels != null && fieldLabels.get(fieldName) != null) {
                    Map<String, String> fieldConditionToLabels = fieldLabels.get(fieldName);
                    String conditionALabel = fieldConditionToLabels.get("A");
                    String conditionBLabel = fieldConditionToLabels.get("B");
                    track = new SequenceTrack("Diff Expression: " + fieldName + ", " + conditionALabel + " vs. " + conditionBLabel);
                } else {
                    track = new SequenceTrack("Diff Expression: " + fieldName);
                }
            } else {
                track = new SequenceTrack("Diff Expression");
            }
            track.addQualifier(METHOD_DESEQ2);

            // The field is recorded only when one is set and the options do not mark it as unused.
            if (fieldName != null && !options.isFieldUnused()) {
                track.addQualifier(new SequenceAnnotationQualifier(FIELD_USED, fieldName));
            }

            String fitType = options.getFitTypeName();
            if (fitType != null) {
                track.addQualifier(new SequenceAnnotationQualifier("Fit Type Used", fitType));
            }

            // Adds "Condition A" and "Condition B", each listing its sorted track names.
            for(SequenceAnnotationQualifier qualifier : conditionQualifiers(options.getConditionAssignments())) {
                track.addQualifier(qualifier);
            }

            composite.beginSubtask("Parsing PCA results");
            for(SequenceAnnotationQualifier qualifier : exporterA.readPcaQualifiers(tempDir, composite)) {
                track.addQualifier(qualifier);
            }

            if(warningsString != null) {
                track.addQualifier(new SequenceAnnotationQualifier("Warnings", warningsString));
            }

            applyColorings(track);
            List<AnnotationGeneratorResult> generatedResults = new ArrayList<AnnotationGeneratorResult>();

            // for each document, add a copy of the track holding that document's slice of the results
            int offset = 0;
            for (int i = 0; i < documents.length; i++) {
                int end = offset + ExpressionFileExporter.collectAnnotations(trackGroups.get(0).get(i), ProgressListener.EMPTY).size();
                // Each document gets its own copy, so all of them share the qualifiers but hold
                // only their own annotations.
                SequenceTrack addMe = track.createCopy();
                addMe.setAnnotations(result.subList(offset, end));
                offset = end;

                AnnotationGeneratorResult aGenResult = new AnnotationGeneratorResult();
                aGenResult.addSequenceTrackToAdd(addMe);
                generatedResults.add(aGenResult);
            }
            // The slices must use up every result exactly; otherwise this throws with the consumed
            // and total counts.
            if(offset != result.size()) {
                throw new IllegalStateException("size=" + offset + "/" + result.size());
            }
            return generatedResults;

        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Returns one flat list of AnnotationGeneratorResult, in document order, from the per-document
     * results of computeAlignmentResults.
     */
    private List<AnnotationGeneratorResult> generateAnnotations(AnnotatedPluginDocument[] documents, Options options, ProgressListener progress) throws DocumentOperationException {
        List<AnnotationGeneratorResultOnAlignment> resultList = computeAlignmentResults(documents, progress, options);

        if(documents.length == 1) {
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            results.addAll(resultList.get(0).getResults());
            return results;
        } else {
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            for(AnnotationGeneratorResultOnAlignment result : resultList) {
                results.addAll(result.getResults());
            }
            return results;
        }
    }

    /**
     * For DESeq normalization, runs a first pass over all documents to turn their positive count
     * pairs into one shared factor, using 1/10 of the progress. The second pass uses the remaining
     * 9/10 and builds each document's result with that factor, giving 2/10 of each document's
     * share to loading and 8/10 to generating. For other methods the factor stays 0 and
     * generateResult does not use it.
     */
    private List<AnnotationGeneratorResultOnAlignment> computeAlignmentResults(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options o) throws DocumentOperationException {
        CompareExpressionLevelsOptions options = (CompareExpressionLevelsOptions)o;

        NormalizationMethod normalization = options.getNormalizationMethod();

        double deseqFactor = 0;
        if(normalization == NormalizationMethod.DESeq) {
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{1, 9});
            DiffRatioAccumulator diffRatioAccumulator = new DiffRatioAccumulator();

            CompositeProgressListener progress1 = new CompositeProgressListener(progress, documents.length);
            for(AnnotatedPluginDocument doc : documents) {
                progress1.beginSubtask();

                CompositeProgressListener progress2 = new CompositeProgressListener(progress1, 2);
                ComparisonBuilder comparisonBuilder = new ComparisonBuilder(doc, options, progress2);

                if(progress2.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                progress2.beginNextSubtask();
                comparisonBuilder.accumulateRatios(diffRatioAccumulator, progress2);
                if(progress2.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            // When no pair had both counts positive, the factor falls back to a neutral 1;
            // otherwise it is the accumulator's mean.
            deseqFactor = diffRatioAccumulator.count() == 0 ? 1 : diffRatioAccumulator.mean();
            progress.beginNextSubtask();
            // From here on, progress is reported inside the second part of the 1:9 split.
            progressListener = progress;
        }

        CompositeProgressListener documentProgress = new CompositeProgressListener(progressListener, documents.length);
        List<AnnotationGeneratorResultOnAlignment> resultList = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        for (AnnotatedPluginDocument doc : documents) {
            documentProgress.beginSubtask();
            CompositeProgressListener progress2 = new CompositeProgressListener(documentProgress, new double[]{2, 8});
            ComparisonBuilder comparisonBuilder = new ComparisonBuilder(doc, options, progress2);

            progress2.beginNextSubtask();
            AnnotationGeneratorResult result = comparisonBuilder.generateResult(progress2, deseqFactor);

            SequenceDocumentWrapper wrapper = new SequenceDocumentWrapper(doc);
            // The wrapper turns the sequence-level result into an alignment result, one entry per
            // document.
            resultList.add(new AnnotationGeneratorResultOnAlignment(wrapper.toAlignmentResult(result)));
        }
        return resultList;
    }

    /**
     * Returns v1/v2 clamped to [0.001, 1000]. Examples: 40/10 gives 4, 5000/2 is capped to 1000,
     * 1/5000 is raised to 0.001, v2 = 0 gives 1000, and both zero gives 1.
     */
    private static double foldChange(double v1, double v2) {
        double maxFoldChangeCap = 1000;
        double minFoldChange = 1 / maxFoldChangeCap;
        if(v1 == 0 && v2 == 0) {
            return 1;
        } else if(v2 == 0) {
            return maxFoldChangeCap;
        } else {
            double result = v1 / v2;
            if(result > maxFoldChangeCap) {
                result = maxFoldChangeCap;
            }
            if(result < minFoldChange) {
                result = minFoldChange;
            }
            return result;
        }
    }

    /**
     * Exact 0 and 1 get fixed strings; other values are rounded to two significant digits with
     * HALF_UP. Example: 0.012345 becomes "0.012". BigDecimal.toString switches to exponent form
     * for small values, so 0.0000001234 becomes "1.2E-7".
     */
    public static String formatPValue(BigDecimal pValue) {
        // compareTo ignores scale, so a value such as 1.00 also matches here.
        if(pValue.compareTo(BigDecimal.ONE) == 0) {
            return "1.0";
        } else if(pValue.compareTo(BigDecimal.ZERO) == 0) {
            return "0.0";
        }
        MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
        pValue = pValue.round(mc);
        return pValue.toString();
    }

    /**
     * Colors for the signed and absolute confidence qualifiers, anchored at -8, 0 and 8.
     */
    private static Map<Double, Color> confidenceColors() {
        Map<Double, Color> colors = new HashMap<Double, Color>();
        colors.put(CONFIDENCE_LIMIT, ExpressionConstants.INCREASED_COLOR);
        colors.put(0d, ExpressionConstants.UNCHANGED_COLOR);
        colors.put(-CONFIDENCE_LIMIT, ExpressionConstants.DECREASED_COLOR);
        return colors;
    }

    /**
     * Names the track "Diff Expression: <A> vs <B>". It copies only three of A's track qualifiers
     * (the total and median named by valueToCompare, and "Reads - Total Expressed"), each next to
     * B's value under the same name. Each copy is prefixed with its track label; qualifiers that A
     * lacks are not added.
     */
    private static SequenceTrack buildTrack(TrackStats aStats, TrackStats bStats, ValueToCompare valueToCompare) {

        String labelA = trackLabel(aStats);
        String labelB = trackLabel(bStats);

        SequenceTrack track = new SequenceTrack("Diff Expression: " + labelA + " vs " + labelB);
        Set<String> qualifiersToInclude = new HashSet<String>();
        qualifiersToInclude.add(valueToCompare.getTotalCountTrackPropertyName());
        qualifiersToInclude.add(valueToCompare.getMedianCountTrackPropertyName());
        qualifiersToInclude.add("Reads - Total Expressed");
        for(SequenceAnnotationQualifier qualifier : aStats.getQualifiers()) {
            if (!qualifiersToInclude.contains(qualifier.getName())) {
                continue;
            }
            String aValue = qualifier.getValue();
            String bValue = bStats.getQualifier(qualifier.getName());

            track.addQualifier(new SequenceAnnotationQualifier(labelA + " - " + qualifier.getName(), aValue));
            track.addQualifier(new SequenceAnnotationQualifier(labelB + " - " + qualifier.getName(), bValue));
        }

        return track;
    }

    /**
     * Strips a leading "Expression: ", so "Expression: Liver" becomes "Liver"; other names pass
     * through unchanged.
     */
    private static String trackLabel(TrackStats stats) {
        String label = stats.getName();
        String lab1 = "Expression: ";
        if(label.startsWith(lab1)) {
            label = label.substring(lab1.length());
        }
        return label;
    }

    /**
     * Two decimals, with "-0.00" turned into "0.00": -0.004 is shown as "0.00", not "-0.00".
     */
    static String formatValue(double value) {
        String valueString = String.format("%1.2f", value);
        if("-0.00".equals(valueString)) {
            valueString = "0.00";
        }
        return valueString;
    }

    /**
     * Starts from a copy of the first annotation, so the output keeps its intervals. It is
     * retyped, its expression qualifiers are removed and it is rebuilt with label-prefixed
     * per-track values. Normalized values multiply A by sqrt(ratio) and divide B by it. With ratio
     * 4, A=10 and B=40 both become "20.00".
     */
    private static SequenceAnnotation buildDifferenceAnnotation(SequenceAnnotation sequenceAnnotation1, SequenceAnnotation sequenceAnnotation2, TrackStats trackStats1, TrackStats trackStats2, String compareValueOn, double ratio) throws DocumentOperationException {

        SequenceAnnotation result = new SequenceAnnotation(sequenceAnnotation1);
        result.setType("Expression Difference");
        for(String q : ExpressionConstants.EXPRESSION_QUALIFIER_NAMES) {
            result.removeQualifier(q);
        }

        String prefix1 = trackLabel(trackStats1) + " - ";
        String prefix2 = trackLabel(trackStats2) + " - ";

        for(String qualifierName : ExpressionConstants.EXPRESSION_QUALIFIER_NAMES) {
            // Only the compared value and "Raw Read Count" are copied raw, and only if they appear
            // in EXPRESSION_QUALIFIER_NAMES.
            if(qualifierName.equals(compareValueOn) || qualifierName.equals("Raw Read Count")) {
                result.addQualifier(prefix1 + qualifierName, sequenceAnnotation1.getQualifierValue(qualifierName));
                result.addQualifier(prefix2 + qualifierName, sequenceAnnotation2.getQualifierValue(qualifierName));
            }
        }

        // the normalization ratio is split evenly between both tracks via its square root
        double factor = Math.sqrt(ratio);

        String normalized = "Normalized " + compareValueOn;
        // annotationValue throws if either annotation lacks the compared value or holds a
        // non-number.
        result.addQualifier(prefix1 + normalized, formatValue(annotationValue(sequenceAnnotation1, compareValueOn) * factor));
        result.addQualifier(prefix2 + normalized, formatValue(annotationValue(sequenceAnnotation2, compareValueOn) / factor));


        // TPM is copied as text here, but the normalized TPM below parses it, so every annotation
        // must carry a numeric TPM.
        result.addQualifier(prefix1 + "TPM", sequenceAnnotation1.getQualifierValue("TPM"));
        result.addQualifier(prefix2 + "TPM", sequenceAnnotation2.getQualifierValue("TPM"));

        // TPM also corrects for the A/B total ratio. Example: ratio 4, A total 1e6 and B total 2e6
        // give totalRatio 0.5 and factor2 = sqrt(2), about 1.414; a zero total keeps totalRatio at
        // 1.
        double totalRatio = 1;
        if(trackStats1.getTotal() != 0 && trackStats2.getTotal() != 0) {
            totalRatio = trackStats1.getTotal() / trackStats2.getTotal();
        }
        double factor2 = Math.sqrt(ratio * totalRatio);

        result.addQualifier(prefix1 + "Normalized " + "TPM", formatValue(annotationValue(sequenceAnnotation1, "TPM") * factor2));
        result.addQualifier(prefix2 + "Normalized " + "TPM", formatValue(annotationValue(sequenceAnnotation2, "TPM") / factor2));

        return result;
    }

    /**
     * Parses a numeric annotation qualifier. An empty value means the property is absent and
     * throws; text that Double.parseDouble rejects throws too. Strings such as "NaN" or "Infinity"
     * are accepted as parsed.
     */
    private static double annotationValue(SequenceAnnotation annotation, String quantityType) throws DocumentOperationException {
        String valueString = annotation.getQualifierValue(quantityType);
        double value;
        if("".equals(valueString)) {
            throw new DocumentOperationException("Annotation does not have a '" + quantityType +"' property");
        }
        try {
            value = Double.parseDouble(valueString);
        } catch (NumberFormatException e) {
            throw new DocumentOperationException("Invalid annotation property value for '" +quantityType + "': " +valueString);
        }
        return value;
    }

    /**
     * Same parsing rules as annotationValue, but for a track-level qualifier.
     */
    private static double trackValue(SequenceTrack sequenceTrack, String valueToCompare) throws DocumentOperationException {
        String valueString = sequenceTrack.getQualifierValue(valueToCompare);
        double value;
        if("".equals(valueString)) {
            throw new DocumentOperationException("Track does not have a '" + valueToCompare +"' property");
        }
        try {
            value = Double.parseDouble(valueString);
        } catch (NumberFormatException e) {
            throw new DocumentOperationException("Invalid track property value for '" +valueToCompare + "': " +valueString);
        }
        return value;
    }

    /**
     * Splits the assigned names into A and B, sorts each and joins them with ", ". Example: {t2:A,
     * t1:A, t3:B} gives "t1, t2" and "t3". Each condition needs at least one name: with none,
     * lastIndexOf returns -1 and deleteCharAt throws.
     */
    private static SequenceAnnotationQualifier[] conditionQualifiers(Map<String, String> conditionAssignments) {
        StringBuilder A = new StringBuilder();
        StringBuilder B = new StringBuilder();
        List<String> aTracks = new ArrayList<String>();
        List<String> bTracks = new ArrayList<String>();
        for(Map.Entry<String, String> entry : conditionAssignments.entrySet()) {
            String val = entry.getValue();
            if("A".equals(val)) {
                aTracks.add(entry.getKey());
            } else if ("B".equals(val)) {
                bTracks.add(entry.getKey());
            }
        }
        aTracks.sort(String::compareTo);
        bTracks.sort(String::compareTo);
        for(String trackName : aTracks) {
            A.append(trackName).append(", ");
        }
        for(String trackName : bTracks) {
            B.append(trackName).append(", ");
        }
        // Removes the trailing comma; the trailing space left behind is dropped by trim.
        A.deleteCharAt(A.lastIndexOf(","));
        B.deleteCharAt(B.lastIndexOf(","));
        return new SequenceAnnotationQualifier[]{
                new SequenceAnnotationQualifier("Condition A", A.toString().trim()),
                new SequenceAnnotationQualifier("Condition B", B.toString().trim())
        };
    }

    /**
     * Orders annotations by their intervals pair by pair, by minimum index and then maximum index;
     * when all shared positions tie, the one with fewer intervals comes first. Example: [5..9]
     * against [5..12] returns -3.
     */
    public static final Comparator<SequenceAnnotation> INTERVAL_ORDER = (o1, o2) -> {
        List<SequenceAnnotationInterval> i1 = o1.getIntervals();
        List<SequenceAnnotationInterval> i2 = o2.getIntervals();
        for(int i = 0; i < Math.min(i1.size(), i2.size()); i++) {
            SequenceAnnotationInterval s1 = i1.get(i);
            SequenceAnnotationInterval s2 = i2.get(i);
            int diff = s1.getMinimumIndex() - s2.getMinimumIndex();
            if(diff != 0) {
                return diff;
            }
            diff = s1.getMaximumIndex() - s2.getMaximumIndex();
            if(diff != 0) {
                return diff;
            }
        }
        return i1.size() - i2.size();
    };

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Built with no documents, for general settings outside any selection.
        return new CompareExpressionLevelsOptions(null, true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, or one or more nucleotide alignments.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public String getUniqueId() {
        return "CompareExpressionLevels";
    }
}
