/*
 * Builds a differential-expression track by pairing the annotations of two expression-level tracks
 * on each selected sequence or alignment and computing a fold change and p-value for each pair.
 * computeAlignmentResults drives the work. Under DESeq normalization, a first pass builds a
 * TrackComparison per document only to feed clamped count ratios into a MedianAccumulator, whose
 * median becomes the ratio shared by every document. A second pass builds the comparisons again
 * and calls generateResult on each. The first document's comparison is kept as the previous one,
 * so later documents lacking a track borrow its summary statistics.
 */
package com.nordedex.plugins.expressionAnalysis;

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
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;

import java.awt.Color;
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CompareExpressionLevelsAnnotationGenerator extends SequenceAnnotationGenerator {
    public static final String description = "Compares expression levels between two expression levels tracks on a reference sequence";
    public static final String displayName = "Compare Expression Levels";
    public static final String normalizationRatioLabel = "Normalization Ratio";
    public static final double defaultRatio = 8;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Compare Expression Levels...", description).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2602).setProOnly(true);
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean ridesshotgun) throws DocumentOperationException {
        // The options are built from the first selected document only; the second argument is true
        // only when exactly one document is selected.
        return new CompareExpressionLevelsOptions(annotatedDocuments[0], annotatedDocuments.length == 1);
    }

    /**
     * Holds one document's pair of tracks: their summary statistics and their annotation lists,
     * sorted so that index i in both lists refers to the same interval.
     */
    private static class TrackComparison {
        private final ExpressionStatistics.SampleData statsA;
        private final ExpressionStatistics.SampleData statsB;
        private final NormalizationMethod normalization;
        private final ArrayList<SequenceAnnotation> annotationsA;
        private final ArrayList<SequenceAnnotation> annotationsB;
        private final ValueToCompare valueToCompare;
        /**
         * Not final; generateResult reads it to make the new track visible by default on this
         * document's URN.
         */
        AnnotatedPluginDocument document;

        /**
         * previous is null only for the first document of a pass. medianAccumulator is non-null
         * only in the DESeq first pass, where it adds a third progress subtask that collects
         * ratios.
         */
        private TrackComparison(TrackComparison previous, AnnotatedPluginDocument annotatedDocument, CompareExpressionLevelsOptions options, ProgressListener progress, MedianAccumulator medianAccumulator) throws DocumentOperationException {
            this.document = annotatedDocument;
            this.normalization = options.getNormalizationMethod();
            SequenceDocument sequenceDocument = new SequenceDocumentWrapper(annotatedDocument).getSequenceDocument();
            this.valueToCompare = options.getValueToCompare();

            SequenceTrack trackA = options.getFirstTrack(sequenceDocument);
            SequenceTrack trackB = options.getSecondTrack(sequenceDocument);

            // The first document must have both tracks, because later documents missing one fall
            // back to this comparison's statistics.
            if(previous == null && (trackA == null || trackB == null)) {
                throw new IllegalStateException("Can't find track on " + annotatedDocument.getName());
            }

            // A track absent from this document takes its summary from the previous comparison
            // rather than being read again.
            statsA = trackA != null ? summarizeTrack(trackA) : previous.statsA;
            statsB = trackB != null ? summarizeTrack(trackB) : previous.statsB;

            // With neither track present, both lists stay empty, so no ratios reach the
            // accumulator and generateResult yields a track with no annotations.
            if(trackA == null && trackB == null) {
                this.annotationsA = new ArrayList<SequenceAnnotation>();
                this.annotationsB = new ArrayList<SequenceAnnotation>();
                return;
            }

            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, medianAccumulator != null ? 3 : 2);

            compositeProgress.beginSubtask();
            // Passing the other track as the second argument lets fetchAnnotations build a zeroed
            // copy of it when trackA is missing; the next call does the same for trackB.
            annotationsA = fetchAnnotations(trackA, trackB, compositeProgress);

            compositeProgress.beginSubtask();
            annotationsB = fetchAnnotations(trackB, trackA, compositeProgress);

            // Pairing is by index after sorting, so both lists must have equal length before any
            // interval check makes sense.
            if(annotationsA.size() != annotationsB.size()) {
                throw new DocumentOperationException("The two tracks to compare have different number of annotations. They calculation operation needed to be run on the same data annotation sets");
            }

            // Sorting both lists with the same comparator lines up annotations with equal
            // intervals at equal indexes; the loops below then reject any pair whose intervals
            // still differ.
            GeneralUtilities.sort(annotationsA, intervalOrder);
            GeneralUtilities.sort(annotationsB, intervalOrder);


            if(medianAccumulator != null) {
                compositeProgress.beginSubtask();
                // Cancellation is checked once per pair, reporting i out of the list size.
                for(int i = 0; i < annotationsA.size(); i++) {
                    if(compositeProgress.setProgress(i, annotationsA.size())) {
                        throw new DocumentOperationException.Canceled();
                    }

                    SequenceAnnotation a = annotationsA.get(i);
                    SequenceAnnotation b = annotationsB.get(i);
                    if(!a.getIntervals().equals(b.getIntervals())) {
                        throw new DocumentOperationException("The two tracks to compare must have the same annotation intervals");
                    }
                    double countA = getAnnotationValue(a, valueToCompare.getRawCountOnAnnotationPropertyName());
                    double countB = getAnnotationValue(b, valueToCompare.getRawCountOnAnnotationPropertyName());
                    // Only pairs with positive counts in both tracks contribute, so zeroed
                    // annotations copied for a missing track never reach the median. For example,
                    // countA 4 and countB 10 give a ratio of 2.5.
                    if(countA > 0 && countB > 0) {
                        medianAccumulator.add(clampedRatio(countB, countA));
                    }
                }
            }
        }

        /**
         * Reads three numeric qualifiers from the track; getTrackValue throws if any is missing or
         * not a number, so a track without them cannot be compared.
         */
        private ExpressionStatistics.SampleData summarizeTrack(SequenceTrack track) throws DocumentOperationException {
            double countFullSize = getTrackValue(track, valueToCompare.getTotalCountTrackPropertyName());
            double averageCount = getTrackValue(track, valueToCompare.getMedianCountTrackPropertyName());
            double totalCountEscludingUpperQuartile = getTrackValue(track, valueToCompare.getTotalCountExcludingUpperQuartileTrackPropertyName());

            return new ExpressionStatistics.SampleData(countFullSize, totalCountEscludingUpperQuartile, averageCount, track.getName(), track.getQualifiers());
        }

        /**
         * Returns a fresh ArrayList in both branches, because the constructor sorts the list in
         * place.
         */
        private static ArrayList<SequenceAnnotation> fetchAnnotations(SequenceTrack trackA, SequenceTrack trackB, ProgressListener compositeProgress) throws DocumentOperationException.Canceled {
            if(trackA == null) {
                //Treat missing track as a copy of the other track with its non-empty expression levels set to zero
                List<SequenceAnnotation> annotations = trackB.getSequenceAnnotations(compositeProgress);
                // getSequenceAnnotations receives the progress listener, so cancellation is
                // checked right after it returns, before the list is used.
                if(compositeProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                ArrayList<SequenceAnnotation> emptyTrackAnnotations = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation annotation : annotations) {
                    // Each annotation is rebuilt as a new SequenceAnnotation, and only that new
                    // one gets its qualifiers set to zero.
                    annotation = new SequenceAnnotation(annotation);

                    for (String key : ExpressionConstants.EXPRESSION_QUALIFIER_NAMES) {
                        // Empty qualifiers stay empty, so a key absent from the source remains
                        // absent and getAnnotationValue still rejects it.
                        if(annotation.getQualifierValue(key).length() > 0) {
                            annotation.setQualifier(key, "0");
                        }
                    }
                    emptyTrackAnnotations.add(annotation);
                }
                return emptyTrackAnnotations;
            }

            List<SequenceAnnotation> annotations = trackA.getSequenceAnnotations(compositeProgress);
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return new ArrayList<SequenceAnnotation>(annotations);
        }

        /**
         * Chooses the ratio of B's statistic over A's for the configured normalization. For
         * example, with TotalCount, sizes of 2,000,000 for B and 1,000,000 for A give 2.0.
         * deseqRatio is read only in the DESeq branch; other callers may pass 0.
         */
        public SequenceAnnotationGenerator.AnnotationGeneratorResult generateResult(final ProgressListener progress, double deseqRatio) throws DocumentOperationException {
            final double ratio;
            if(normalization == NormalizationMethod.DESeq) {
                ratio = deseqRatio;
            }
            else if(normalization ==  NormalizationMethod.TotalCount) {
                ratio = statsB.getSize() / statsA.getSize();
            }
            else if(normalization == NormalizationMethod.Median) {
                ratio = statsB.getAverage() / statsA.getAverage();
            }
            else if (normalization == NormalizationMethod.TotalCountExcludingUpperQuartile) {
                ratio = statsB.getWeight() / statsA.getWeight();
            }
            else {
                throw new IllegalStateException();
            }

            final List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

            // processPair computes each comparison on worker threads, and collectResult gathers
            // each finished pair. The overridden a and b methods only forward to those two.
            MultiThreadedProcessingSystem system = new MultiThreadedProcessingSystem<AnnotationPair>("compareExpressionLevels",
                    10000, 1,
                    Runtime.getRuntime().availableProcessors()) {

                public void processPair(AnnotationPair object) throws DocumentOperationException {
                    object.result = compareAnnotation(object, ratio);
                }

                public void collectResult(AnnotationPair object) throws DocumentOperationException {
                    results.add(object.result);
                    // Progress counts collected results against the number of pairs, and returning
                    // true from setProgress cancels the whole run.
                    if(progress.setProgress(results.size(), annotationsA.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                }

                @Override
                public void a(Object object) throws DocumentOperationException {
                    collectResult((AnnotationPair) object);
                }

                @Override
                public void b(Object object) throws DocumentOperationException {
                    processPair((AnnotationPair) object);
                }
            };

            system.setThresholdToStartThreads(1);
            for (int i = 0; i < annotationsA.size(); i++) {
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                SequenceAnnotation a = annotationsA.get(i);
                SequenceAnnotation b = annotationsB.get(i);
                // Intervals are checked again here, because outside DESeq this is the only pass
                // that checks them.
                if(!a.getIntervals().equals(b.getIntervals())) {
                    throw new DocumentOperationException("The two tracks to compare must have the same annotation intervals");
                }
                system.add(new AnnotationPair(a, b));
            }
            // Blocks until every pair has been processed and collected, so results is complete
            // before the track is built.
            system.waitForCompletion();

            SequenceTrack differenceTrack = buildComparisonTrack(statsA, statsB, valueToCompare);
            differenceTrack.addQualifier(new SequenceAnnotationQualifier("Value Compared", valueToCompare.getOptionValue().getLabel()));
            differenceTrack.addQualifier(new SequenceAnnotationQualifier("Normalized By", normalization.getOptionValue().getLabel()));
            // The ratio is shown with two decimals, so 2.0 appears as "2.00".
            differenceTrack.addQualifier(new SequenceAnnotationQualifier(normalizationRatioLabel, String.format("%1.2f", ratio)));
            // Annotations are coloured by signed confidence, and the colour maps are also
            // registered for absolute confidence and for the ratio.
            differenceTrack.setAnnotationColoringQualifier("Differential Expression Confidence");
            differenceTrack.setAnnotationColoringQualifierColors("Differential Expression Confidence", getConfidenceColors());
            differenceTrack.setAnnotationColoringQualifierColors("Differential Expression Absolute Confidence", getConfidenceColors());
            differenceTrack.setAnnotationColoringQualifierColors("Differential Expression Ratio", ExpressionStatistics.FoldChangeResult.getColorMap());
            differenceTrack.setAnnotations(results);
            differenceTrack.setDocumentVisibleByDefaultOn(document.getURN());

            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            result.addSequenceTrackToAdd(differenceTrack);
            return result;
        }

        /**
         * Builds the output annotation from A's copy, then adds the p-value, the absolute and
         * signed confidence, and the fold change, all as text qualifiers.
         */
        private SequenceAnnotation compareAnnotation(AnnotationPair annotationPair, double ratio) throws DocumentOperationException {
            SequenceAnnotation result = buildDifferenceAnnotation(annotationPair.first, annotationPair.second, statsA, statsB, valueToCompare.getRawCountOnAnnotationPropertyName());

            double countA = getAnnotationValue(annotationPair.first, valueToCompare.getRawCountOnAnnotationPropertyName());
            double countB = getAnnotationValue(annotationPair.second, valueToCompare.getRawCountOnAnnotationPropertyName());

            ExpressionStatistics.FoldChangeResult foldChangeResult = ExpressionStatistics.compare(countA, statsA, countB, statsB, ratio);
            BigDecimal pValue = foldChangeResult.getPValue();

            result.addQualifier("Differential Expression p-value", formatPValue(pValue));


            boolean lessThan1TimesDifferent = foldChangeResult.getFoldChange() < 1;

            // For any p-value in (0, 1], log10 is at most zero, so a positive result means p
            // exceeded 1 and is rejected. For example, p = 0.001 gives -3 and a confidence of 3.
            double confidence = Math.log10(pValue.doubleValue());
            if(confidence > 0) {
                throw new IllegalStateException();
            }
            double pValueToPrintOut = -1000;
            // A p-value too small for a double becomes 0, and log10 then gives negative infinity.
            // That case, and anything below -1000, is capped so the confidence is at most 1000.
            if(confidence < pValueToPrintOut) {
                confidence = pValueToPrintOut;
            }
            confidence = -confidence;

            result.addQualifier("Differential Expression Absolute Confidence", formatConfidence(confidence));



            // The sign marks direction: fold change 0.5 with p = 0.01 gives a signed confidence of
            // -2.0, while the absolute value stays 2.0.
            double signedConfidence = lessThan1TimesDifferent ? -confidence : confidence;
            result.addQualifier("Differential Expression Confidence", formatConfidence(signedConfidence));
            result.addQualifier("Differential Expression Ratio", formatConfidence(foldChangeResult.getFoldChange()));

            return result;
        }        
    }

    /**
     * Carries the two input annotations to a worker and brings the computed annotation back to
     * collectResult.
     */
    private static class AnnotationPair {
        private AnnotationPair(SequenceAnnotation first, SequenceAnnotation second) {
            this.first = first;
            this.second = second;
        }
        SequenceAnnotation first;
        SequenceAnnotation second;
        SequenceAnnotation result;
    }

    @Override
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        return computeAlignmentResults(annotatedDocuments, progress, options);
    }


    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progress, Options options) throws DocumentOperationException {
        // For a single document its result list is returned as is; for several, every document's
        // results are flattened into one list.
        List<AnnotationGeneratorResultOnAlignment> results = computeAlignmentResults(annotatedDocuments, progress, options);
        if(annotatedDocuments.length == 1) {
            return results.get(0).getResults();
        }
        else {
            List<AnnotationGeneratorResult> plainResults = new ArrayList<AnnotationGeneratorResult>();
            for (AnnotationGeneratorResultOnAlignment result : results) {
                plainResults.addAll(result.getResults());
            }
            return plainResults;
        }
    }

    /**
     * Runs the optional DESeq median pass, then a comparison pass per document. Each document's
     * result is mapped back onto its sequence or alignment.
     */
    private List<AnnotationGeneratorResultOnAlignment> computeAlignmentResults(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        CompareExpressionLevelsOptions compareExpressionLevelsOptions = (CompareExpressionLevelsOptions) options;
        NormalizationMethod normalization = compareExpressionLevelsOptions.getNormalizationMethod();

        double deseqRatio = 0;
        if(normalization == NormalizationMethod.DESeq) {
            // Progress is split with weights 1 and 9, giving the median pass a tenth of the bar.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 1, 9);
            MedianAccumulator medianAccumulator = new MedianAccumulator();

            TrackComparison previous = null;
            CompositeProgressListener accumulateMediansProgress = new CompositeProgressListener(compositeProgressListener, annotatedDocuments.length);
            for (AnnotatedPluginDocument document : annotatedDocuments) {
                accumulateMediansProgress.beginSubtask();
                // These comparisons are used only to fill the accumulator and to supply previous;
                // their annotations are not kept for output.
                TrackComparison trackComparison = new TrackComparison(previous, document, compareExpressionLevelsOptions, accumulateMediansProgress,medianAccumulator);

                if(accumulateMediansProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if(previous == null) {
                    previous = trackComparison;
                }
            }
            // Pools the ratios from all documents into a single median, so every document is
            // normalized by the same value.
            deseqRatio = medianAccumulator.median();
            compositeProgressListener.beginNextSubtask();
            // Later reporting goes to the remaining nine-tenths of the bar.
            progress = compositeProgressListener;
        }


        // The second pass rebuilds every comparison without an accumulator, starting again with no
        // previous comparison.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, annotatedDocuments.length);
        List <AnnotationGeneratorResultOnAlignment> results = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        TrackComparison previous = null;
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            compositeProgressListener.beginSubtask();
            // Within each document, loading the annotations gets weight 2 and generating the
            // result gets weight 8.
            CompositeProgressListener trackComparisonProgress = new CompositeProgressListener(compositeProgressListener, 2, 8);
            TrackComparison trackComparison = new TrackComparison(previous, document, compareExpressionLevelsOptions, trackComparisonProgress, null);
            if(previous == null) {
                previous = trackComparison;
            }
            trackComparisonProgress.beginNextSubtask();
            AnnotationGeneratorResult result = trackComparison.generateResult(trackComparisonProgress, deseqRatio);
            SequenceDocumentWrapper sequenceDocumentWrapper = new SequenceDocumentWrapper(document);
            results.add(new AnnotationGeneratorResultOnAlignment(sequenceDocumentWrapper.mapResultToAlignment(result)));
        }
        return results;
    }

    /**
     * Returns countB / countA, held within [0.001, 1000]. For example, 5000 over 2 gives 2500,
     * clamped to 1000; 1 over 5000 gives 0.0002, raised to 0.001; a zero countA gives 1000; two
     * zeros give 1.
     */
    private static double clampedRatio(double countB, double countA) {
        double ratioMaximum = 1000;
        double ratioMinimum = 1/ratioMaximum;
        if(countA == 0 && countB == 0) {
            return 1;
        }
        if(countA == 0) {
            return ratioMaximum;
        }
        double rawRatio = countB / countA;
        if(rawRatio > ratioMaximum){
            rawRatio =  ratioMaximum;
        }
        if(rawRatio < ratioMinimum) {
            rawRatio =  ratioMinimum;
        }
        return rawRatio;
    }

    /**
     * BigDecimal.equals also compares scale, so only a value equal to ONE in both value and scale
     * takes the first branch. Any other value is rounded to two significant digits, so 0.012345
     * becomes 0.012, and very small values print in exponent form such as 1.2E-8.
     */
    public static String formatPValue(BigDecimal pValue) {
        if(pValue.equals(BigDecimal.ONE)) {
            return  "1.0";
        }
        else {
            return pValue.round(new MathContext(2, RoundingMode.HALF_UP)).toString();
        }
    }

    /**
     * Keys are signed confidence values: 8 and above map to the positive colour, -1 to 1 to
     * neutral, and -8 to the negative colour. A new map is built on every call.
     */
    public static Map<Double, Color> getConfidenceColors() {
        Map<Double, Color> colors = new HashMap<Double, Color>();
        colors.put(8.0, ExpressionConstants.POSITIVE_COLOR);
        colors.put(1.0, ExpressionConstants.NEUTRAL_COLOR);
        colors.put(-1.0, ExpressionConstants.NEUTRAL_COLOR);
        colors.put(-8.0, ExpressionConstants.NEGATIVE_COLOR);
        return colors;
    }

    /**
     * The track name uses both labels, such as "Diff Expression: S1 vs S2". Only the qualifiers
     * listed below are copied, in the order they appear on A's track, each paired with B's value
     * for the same name.
     */
    private static SequenceTrack buildComparisonTrack(ExpressionStatistics.SampleData statsA, ExpressionStatistics.SampleData statsB, ValueToCompare valueToCompare) {
        String labelA = getTrackLabel(statsA);
        String labelB = getTrackLabel(statsB);

        SequenceTrack result = new SequenceTrack("Diff Expression: " + labelA + " vs " + labelB);
        Set<String> propertiesToShow = new HashSet<String>();
        propertiesToShow.add(valueToCompare.getTotalCountTrackPropertyName());
        propertiesToShow.add(valueToCompare.getMedianCountTrackPropertyName());
        propertiesToShow.add("Reads - Total Expressed");
        for (SequenceAnnotationQualifier qualifier : statsA.getQualifiers()) {
            if(!propertiesToShow.contains(qualifier.getName())) {
                continue;
            }
            String valueA = qualifier.getValue();
            String valueB = statsB.getQualifierValue(qualifier.getName());
            result.addQualifier(new SequenceAnnotationQualifier(labelA + " - " + qualifier.getName(), valueA));
            result.addQualifier(new SequenceAnnotationQualifier(labelB + " - " + qualifier.getName(), valueB));
        }

        return result;
    }

    /**
     * A label such as "Expression: Sample1" becomes "Sample1"; names without the prefix are
     * returned unchanged.
     */
    private static String getTrackLabel(ExpressionStatistics.SampleData stats) {
        String name = stats.getName();
        String prefix = "Expression: ";
        if(name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        }
        return name;
    }


    /**
     * Values that round to zero from below, such as -0.04, format as "-0.0", so they are printed
     * as "0.0" instead.
     */
    private static String formatConfidence(double signedConfidence) {
        String formatted = String.format("%1.1f", signedConfidence);
        if("-0.0".equals(formatted)) {
            formatted = "0.0";
        }
        return formatted;
    }

    /**
     * Starts from a copy of A and removes every expression qualifier from it. For the compared raw
     * count key and "Raw Read Count", it then adds A's and B's original values under
     * track-labelled names.
     */
    private static SequenceAnnotation buildDifferenceAnnotation(SequenceAnnotation annotationA, SequenceAnnotation annotationB, ExpressionStatistics.SampleData statsA, ExpressionStatistics.SampleData statsB, String rawReadCountProperty) {
        SequenceAnnotation result = new SequenceAnnotation(annotationA);
        result.setType("Expression Difference");

        for (String key : ExpressionConstants.EXPRESSION_QUALIFIER_NAMES) {
            result.removeQualifier(key);
        }
        for (String key : ExpressionConstants.EXPRESSION_QUALIFIER_NAMES) {
            if(key.equals(rawReadCountProperty) || key.equals("Raw Read Count")) {
                result.addQualifier(getTrackLabel(statsA) + " - " + key, annotationA.getQualifierValue(key));
                result.addQualifier(getTrackLabel(statsB) + " - " + key, annotationB.getQualifierValue(key));
            }
        }
        return result;
    }

    /**
     * An empty qualifier value is treated as missing, and non-numeric text is reported with the
     * offending value. Either case aborts the whole comparison.
     */
    private static double getAnnotationValue(SequenceAnnotation annotation, String key) throws DocumentOperationException {
        String count = annotation.getQualifierValue(key);
        if("".equals(count)) {
            throw new DocumentOperationException("Annotation does not have a '" + key + "' property");
        }
        else {
            try {
                return Double.parseDouble(count);
            } catch (NumberFormatException ignore) {
                throw new DocumentOperationException("Invalid annotation property value for '" + key + "': " + count);
            }
        }        
    }

    /**
     * Same rules as getAnnotationValue, but it reads qualifiers of the whole track.
     */
    private static double getTrackValue(SequenceTrack track, String key) throws DocumentOperationException {
        String count = track.getQualifierValue(key);
        if("".equals(count)) {
            throw new DocumentOperationException("Track does not have a '" + key + "' property");
        }
        else {
            try {
                return Double.parseDouble(count);
            } catch (NumberFormatException ignore) {
                throw new DocumentOperationException("Invalid track property value for '" + key + "': " + count);
            }
        }
    }

    /**
     * Compares interval lists element by element, first by minimum index and then by maximum
     * index; when one list is a prefix of the other, the shorter list sorts first. For example,
     * [10..20] against [10..30] returns -10.
     */
    public static final Comparator<SequenceAnnotation> intervalOrder = new Comparator() {
        public int compareIntervals(SequenceAnnotation o1, SequenceAnnotation o2) {
            List<SequenceAnnotationInterval> o1Intervals = o1.getIntervals();
            List<SequenceAnnotationInterval> o2Intervals = o2.getIntervals();
            for (int i = 0; i < Math.min(o1Intervals.size(), o2Intervals.size()); i++) {
                SequenceAnnotationInterval interval1 = o1Intervals.get(i);
                SequenceAnnotationInterval interval2 = o2Intervals.get(i);
                int directionalDifference = interval1.getMinimumIndex() - interval2.getMinimumIndex();
                if (directionalDifference != 0) {
                    return directionalDifference;
                }
                directionalDifference = interval1.getMaximumIndex() - interval2.getMaximumIndex();
                if (directionalDifference != 0) {
                    return directionalDifference;
                }

            }
            return o1Intervals.size() - o2Intervals.size();
        }

        public int compare(Object o1, Object o2) {
            return compareIntervals((SequenceAnnotation)o1, (SequenceAnnotation)o2);
        }
    };

    /**
     * Called without a document, so the options carry no document-specific choices.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new CompareExpressionLevelsOptions(null, true);      
    }

    public String getHelp() {
        return description;
    }

    public String getUniqueId() {
        return "CompareExpressionLevels";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Grows an unsorted array of ratios and computes their median on demand; median sorts the
     * filled part of the array in place.
     */
    private static class MedianAccumulator {
        double[] values = new double[10];
        int count = 0;

        public void add(double newValue) {
            if(values.length == count) {
                // Capacity doubles when full, starting from 10, so adding values costs amortized
                // constant time.
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = newValue;
        }

        public double median() {
            Arrays.sort(values, 0, count);
            // With an even count the two middle values are averaged, so [1, 2, 3, 4] gives 2.5;
            // with an odd count the middle value is returned, so [1, 5, 9] gives 5.
            if(count % 2 == 0) {
                return (values[(count/2) - 1] + values[count/2]) / 2;
            }
            else {
                return values[(count/2)];
            }
        }
    }
}
