/*
 * Measures how strongly each annotation of one chosen type is covered by mapped reads, and turns
 * the results into a coloured annotation track. The constructor collects matching annotations from
 * the document and its tracks, records each one's ungapped length, and builds a positional index
 * over them. addDocumentPair is then called for each read or read pair, adding read and fragment
 * weights to the annotations each mate overlaps. ExpressionStatistics pools the counts of one or
 * more builders into shared totals, medians and RPKM/FPKM/TPM ranges, and buildTrack uses those
 * pooled values. clearIndex must come only after the last addDocumentPair, because overlap queries
 * go through the index.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ExpressionTrackBuilder {

    /**
     * Used as the per-annotation qualifier name, the track's colouring qualifier and a key for its
     * colour map.
     */
    public static final String TPM_QUALIFIER = "TPM";

    /**
     * Track-level qualifier names; ALL_QUALIFIERS_ADDED_TO_TRACKS lists them in the exact order
     * buildTrack adds them.
     */
    public static final String READS_TOTAL_EXPRESSED = "Reads - Total Expressed";
    public static final String READS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE = "Reads - Total Expressed Excluding Upper Quartile";
    public static final String READS_MEDIAN_EXPRESSED = "Reads - Median Expressed";

    public static final String FRAGMENTS_TOTAL_EXPRESSED = "Fragments - Total Expressed";
    public static final String FRAGMENTS_MEDIAN_EXPRESSED = "Fragments - Median Expressed";
    public static final String FRAGMENTS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE = "Fragments - Total Expressed Excluding Upper Quartile";

    public static final String TRANSCRIPTS_TOTAL_EXPRESSED = "Transcripts - Total Expressed";
    public static final String TRANSCRIPTS_MEDIAN_EXPRESSED = "Transcripts - Median Expressed";
    public static final String TRANSCRIPTS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE = "Transcripts - Total Expressed Excluding Upper Quartile";

    /**
     * Colour-scale endpoints: colorScale maps the maximum to HIGH, the mean to MID and zero to
     * LOW.
     */
    public static final Color HIGH_COLOR = new Color(180, 0, 0);
    public static final Color MID_COLOR = new Color(255, 255, 255);
    public static final Color LOW_COLOR = new Color(0, 0, 255);

    /**
     * Holds only annotations with a positive ungapped length; ExpressionStatistics reads this list
     * directly.
     */
    private List<AnnotationExpression> expressionItems = new ArrayList<AnnotationExpression>();
    /**
     * Built once in the constructor and set to null by clearIndex.
     */
    private AnnotationIntervalIndex<AnnotationExpression> intervalIndex;
    private CalculateExpressionLevelsOptions.MultipleMappingStrategy mappingStrategy;

    private static final String RPKM_MINIMUM = "RPKM Minimum";
    private static final String RPKM_MEAN = "RPKM Mean";
    private static final String RPKM_MAXIMUM = "RPKM Maximum";
    private static final String FPKM_MINIMUM = "FPKM Minimum";
    private static final String FPKM_MEAN = "FPKM Mean";
    private static final String FPKM_MAXIMUM = "FPKM Maximum";
    private static final String TPM_MINIMUM = "TPM Minimum";
    private static final String TPM_MEAN = "TPM Mean";
    private static final String TPM_MAXIMUM = "TPM Maximum";

    /**
     * A positive bamLength sets the index length and turns on the index's flag; otherwise the
     * document's sequence length is used with the flag off.
     */
    ExpressionTrackBuilder(SequenceDocument document, int bamLength, CalculateExpressionLevelsOptions.MultipleMappingStrategy mappingStrategy, String annotationType, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this.mappingStrategy = mappingStrategy;

        SequenceGapInformation gapInformation = SequenceGapInformation.forSequenceDocument(document);
        final SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
        final List<SequenceTrack> tracks = trackManager != null ? trackManager.getTracks() : Collections.<SequenceTrack>emptyList();
        // One subtask for the document's own annotations plus two per track (loading, then
        // adding), so 3 tracks give 7 subtasks.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1 + 2*tracks.size());
        addAnnotations(document.getSequenceAnnotations(), gapInformation, annotationType, compositeProgressListener);
        for (SequenceTrack track : tracks) {
            compositeProgressListener.beginNextSubtask();
            // Tracks with no annotation of a matching type are skipped, so their annotations are
            // never loaded.
            if(trackHasMatchingType(track, annotationType)) {
                List<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(compositeProgressListener);
                // Cancellation during loading is checked here, so a cancelled load never reaches
                // addAnnotations.
                if (compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgressListener.beginNextSubtask();
                addAnnotations(trackAnnotations, gapInformation, annotationType, compositeProgressListener);
            }
        }
        // The index is built only after every matching annotation has been added, so later
        // additions would not be found by queries.
        intervalIndex = new AnnotationIntervalIndex<AnnotationExpression>(expressionItems, bamLength > 0 ? bamLength : document.getSequenceLength(), bamLength > 0);
    }

    /**
     * The exact-type count is tried first as a quick check; the loop over all type names catches
     * matches that typeMatches allows, such as differences of case or the suffix rule.
     */
    private static boolean trackHasMatchingType(SequenceTrack track, String annotationType) {
        if(track.getSequenceAnnotationTypeCount(annotationType) > 0) {
            return true;
        }
        for(String otherType : track.getSequenceAnnotationTypes()) {
            if(typeMatches(annotationType, otherType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * setProgress returning true means the user cancelled, which stops the loop with Canceled.
     * Annotations of zero ungapped length are dropped, so the per-length divisions in rpkm, fpkm
     * and transcriptCount never divide by zero.
     */
    private void addAnnotations(List<SequenceAnnotation> annotations, SequenceGapInformation gapInformation, String annotationType, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        for(int i = 0; i < annotations.size(); i++) {
            if(progressListener.setProgress(i, annotations.size())) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceAnnotation ann = annotations.get(i);
            if (typeMatches(annotationType, ann.getType())) {
                AnnotationExpression expressionInfo = new AnnotationExpression(ann, gapInformation);
                if (expressionInfo.getUngappedLength() > 0) {
                    expressionItems.add(expressionInfo);
                }
            }
        }
    }

    /**
     * Not symmetric: only queryType decides the rule. When it equals the RNA option's label, any
     * type ending with that label, ignoring case, matches; otherwise the two must be equal
     * ignoring case.
     */
    private static boolean typeMatches(String queryType, String matchingType) {
        if(queryType.equals(CalculateExpressionLevelsOptions.rnaOption.getLabel())) {
            return matchingType.toLowerCase().endsWith(queryType.toLowerCase());
        }
        return queryType.equalsIgnoreCase(matchingType);
    }

    /**
     * Requires cacheUngappedLengths to have run first, since the lengths start at -1. Each mate is
     * counted as a read on its own; the pair as a whole then adds one fragment weight.
     */
    public void addDocumentPair(DocumentPair pair) {
        if (pair.ungappedLength < 0) {
            throw new IllegalStateException();
        }
        addDocumentCounts(pair.sequence, pair.ungappedLength);
        if (pair.pairedSequence != null) {
            addDocumentCounts(pair.pairedSequence, pair.pairedUngappedLength);
        }

        // A fragment takes the larger mapping count of its two mates: mates mapped to 2 and 1
        // locations give 2, so the weight is 0.5. Under CountFull both counts are 1.
        int mapLocs = Math.max(getMappedLocationCount(pair.sequence), getMappedLocationCount(pair.pairedSequence));

        if (mapLocs > 1 && mappingStrategy == CalculateExpressionLevelsOptions.MultipleMappingStrategy.Exclude) {
            return;
        }

        double weight = 1.0 / (double) mapLocs;

        // An unpaired read has a null second mate, which gives an empty reverse set, so only the
        // forward set is used below.
        Set<AnnotationExpression> sForward = findOverlappingAnnotations(pair.sequence);
        Set<AnnotationExpression> sReverse = findOverlappingAnnotations(pair.pairedSequence);

        // Holds the annotations overlapped by both mates. If forward hits {A,B} and reverse hits
        // {B,C}, only B gets the fragment; if they share none, as with {A} and {C}, the weight is
        // spread over A and C together.
        Set<AnnotationExpression> sUnion = new HashSet<AnnotationExpression>(sForward);
        sUnion.retainAll(sReverse);

        if (!sUnion.isEmpty()) {
            distributeWeight(weight, sUnion);
        } else {
            Set<AnnotationExpression> sNotUnion = new HashSet<AnnotationExpression>(sForward);
            sNotUnion.addAll(sReverse);
            distributeWeight(weight, sNotUnion);
        }
    }

    /**
     * Frees the index once all pairs are added; findOverlappingAnnotations dereferences it for any
     * non-null read.
     */
    public void clearIndex() {
        intervalIndex = null;
    }

    /**
     * Example: weight 0.5 over 2 annotations gives 0.25 each under Weighted and 0.5 each under any
     * strategy other than Exclude, while Exclude gives nothing to either.
     */
    private void distributeWeight(double weight, Set<AnnotationExpression> queryResult) {
        final int sizeAfterExclusion = effectiveMultiplicity(queryResult.size());
        if(sizeAfterExclusion == 0) {
            return;
        }

        double fragWeight = weight / sizeAfterExclusion;
        for (AnnotationExpression interval : queryResult) {
            interval.addFragmentWeight(fragWeight);
        }
    }

    /**
     * Each read gets weight 1/mappedLocations, split across the annotations it overlaps. A read
     * mapped to 2 places overlapping 2 annotations under Weighted adds 0.25 to each. The read's
     * ungapped length feeds the position weight used later for the transcript factor.
     */
    private void addDocumentCounts(SequenceDocument rec, int ungappedLength) {
        int mappedLocations = getMappedLocationCount(rec);
        // Excludes multi-mapped reads on their own, apart from the fragment check in
        // addDocumentPair.
        if (mappedLocations > 1 && mappingStrategy == CalculateExpressionLevelsOptions.MultipleMappingStrategy.Exclude) {
            return;
        }

        Set<AnnotationExpression> queryResult = findOverlappingAnnotations(rec);

        final int sizeAfterExclusion = effectiveMultiplicity(queryResult.size());
        if(sizeAfterExclusion == 0) {
            return;
        }
        double readWeight = (1.0 / mappedLocations) / sizeAfterExclusion;

        for(AnnotationExpression interval : queryResult) {
            interval.addReadWeight(readWeight, ungappedLength);
        }
    }

    /**
     * Counts of 0 or 1 pass through unchanged. Above 1, Exclude returns 0 so the caller drops the
     * read, Weighted divides by the count, and any other strategy returns 1 so every overlapped
     * annotation gets the full weight.
     */
    private int effectiveMultiplicity(int queryResultSize) {
        if(queryResultSize <= 1) {
            return queryResultSize;
        }
        if(mappingStrategy == CalculateExpressionLevelsOptions.MultipleMappingStrategy.Exclude) {
            return 0;
        }
        if(mappingStrategy == CalculateExpressionLevelsOptions.MultipleMappingStrategy.Weighted) {
            return queryResultSize;
        }
        return 1;
    }

    /**
     * A null document gives an empty set, so a missing mate adds nothing.
     */
    private Set<AnnotationExpression> findOverlappingAnnotations(SequenceDocument rec) {
        if (rec == null) {
            return Collections.emptySet();
        }
        SequenceCharSequence seq = rec.getCharSequence();
        // The query spans from the first to the last non-gap column of the aligned read:
        // "--ACGT---" gives 2 and 5.
        int minIndex = seq.getLeadingGapsLength(); // 0-based inclusive
        int maxIndex = seq.getTrailingGapsStartIndex() - 1;    // 0-based inclusive
        return intervalIndex.query(minIndex, maxIndex);
    }

    /**
     * Pools counts from all builders so that every track is normalised by the same totals;
     * buildTrack reads its fields directly.
     */
    public static class ExpressionStatistics {
        private Summary readsSummary = null;
        private Summary fragmentsSummary = null;
        private Summary transcriptsSummary = null;

        private double totalPositionWeight = 0.0;
        /**
         * Weighted mean read length: reads of 100 and 150 bases at weight 1 give 250 / 2 = 125.
         */
        private double transcriptFactor = 0.0;

        private double maxRpkm = 0.0;
        private double maxFpkm = 0.0;
        private double maxTpm = 0.0;

        /**
         * The minimums stay Double.MAX_VALUE when no builder has any annotation.
         */
        private double minRpkm = Double.MAX_VALUE;
        private double minFpkm = Double.MAX_VALUE;
        private double minTpm = Double.MAX_VALUE;

        private double meanRpkm = 0.0;
        private double meanFpkm = 0.0;
        private double meanTpm = 0.0;

        /**
         * Three passes are needed: the first gives the transcript factor, the second needs that
         * factor to total the transcript counts, and the third needs all three totals for RPKM,
         * FPKM and TPM.
         */
        public ExpressionStatistics(List<ExpressionTrackBuilder> builders) {
            double totalReads = 0.0;
            double totalFragments = 0.0;
            double totalTranscripts = 0.0;

            ValueCollector reads = new ValueCollector();
            ValueCollector fragments = new ValueCollector();
            ValueCollector transcripts = new ValueCollector();

            for(ExpressionTrackBuilder builder : builders) {
                for(AnnotationExpression ei : builder.expressionItems) {
                    reads.addValue(ei.getReadCount());
                    fragments.addValue(ei.getFragmentCount());

                    totalReads += ei.getReadCount();
                    totalFragments += ei.getFragmentCount();
                    totalPositionWeight += ei.getPositionWeight();
                }
            }
            // With no reads the factor is 0, which makes every transcript count 0 and, through the
            // zero-total guard in tpm, every TPM 0.
            transcriptFactor = totalReads > 0.0 ? totalPositionWeight / totalReads : 0.0;

            for(ExpressionTrackBuilder builder : builders) {
                for(AnnotationExpression ei : builder.expressionItems) {
                    double transcriptCount = ei.transcriptCount(transcriptFactor);
                    totalTranscripts += transcriptCount;
                    transcripts.addValue(transcriptCount);
                }
            }

            double totalRpkm = 0.0;
            double totalFpkm = 0.0;
            double totalTpm = 0.0;
            int rpkmCount = 0;

            for(ExpressionTrackBuilder builder : builders) {
                for(AnnotationExpression ei : builder.expressionItems) {
                    rpkmCount++;
                    // ValueCollector drops non-positive values, so its totals used in buildTrack
                    // match these sums as long as no count is negative.
                    double rpkm = ei.rpkm(totalReads);
                    double fpkm = ei.fpkm(totalFragments);
                    double tpm = ei.tpm(totalTranscripts, transcriptFactor);
                    totalRpkm += rpkm;
                    totalFpkm += fpkm;
                    totalTpm += tpm;

                    maxRpkm = Math.max(maxRpkm, rpkm);
                    maxFpkm = Math.max(maxFpkm, fpkm);
                    maxTpm = Math.max(maxTpm, tpm);

                    minRpkm = Math.min(minRpkm, rpkm);
                    minFpkm = Math.min(minFpkm, fpkm);
                    minTpm = Math.min(minTpm, tpm);
                }
            }

            // Guards the means against division by zero when no annotations exist.
            if(rpkmCount > 0) {
                meanRpkm = totalRpkm / rpkmCount;
                meanFpkm = totalFpkm / rpkmCount;
                meanTpm = totalTpm / rpkmCount;
            }

            // Each toSummary call sorts its collector's values in place.
            readsSummary = reads.toSummary();
            fragmentsSummary = fragments.toSummary();
            transcriptsSummary = transcripts.toSummary();
        }
    }

    /**
     * The per-annotation qualifier names that buildTrack writes after ExpressionType.
     */
    public static List<String> EXPRESSION_QUALIFIER_NAMES = Arrays.asList("Raw Read Count", "Raw Fragment Count", "Raw Transcript Count", "RPKM", "FPKM", TPM_QUALIFIER);
    /**
     * Must list track qualifiers in the order buildTrack adds them; the assert there compares the
     * names in order. The final entry pairs with the qualifier from multipleMappingQualifier.
     */
    public static List<String> ALL_QUALIFIERS_ADDED_TO_TRACKS = Arrays.asList(
            READS_TOTAL_EXPRESSED, READS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE, READS_MEDIAN_EXPRESSED,
            FRAGMENTS_TOTAL_EXPRESSED, FRAGMENTS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE, FRAGMENTS_MEDIAN_EXPRESSED,
            TRANSCRIPTS_TOTAL_EXPRESSED, TRANSCRIPTS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE, TRANSCRIPTS_MEDIAN_EXPRESSED,
            RPKM_MINIMUM, RPKM_MEAN, RPKM_MAXIMUM,
            FPKM_MINIMUM, FPKM_MEAN, FPKM_MAXIMUM,
            TPM_MINIMUM, TPM_MEAN, TPM_MAXIMUM,
            "Ambiguously Mapped Reads"
    );

    /**
     * Returns null when this builder kept no annotations. The statistics may come from several
     * builders, so the values are normalised against pooled totals.
     */
    public SequenceTrack buildTrack(String trackName, ExpressionStatistics statistics) {
        if (expressionItems.isEmpty()) {
            return null;
        }

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        for (AnnotationExpression ei : expressionItems) {
            // Copies the source annotation, then retypes the copy; the original type survives in
            // the ExpressionType qualifier.
            SequenceAnnotation annotation = new SequenceAnnotation(ei.getAnnotation());
            annotation.setType("Expression Level");
            annotation.addQualifier("ExpressionType", ei.getAnnotation().getType());
            annotation.addQualifier("Raw Read Count", formatValue(ei.getReadCount()));
            annotation.addQualifier("Raw Fragment Count", formatValue(ei.getFragmentCount()));
            annotation.addQualifier("Raw Transcript Count", formatValue(ei.transcriptCount(statistics.transcriptFactor)));
            annotation.addQualifier("RPKM", formatValue(ei.rpkm(statistics.readsSummary.getTotal())));
            annotation.addQualifier("FPKM", formatValue(ei.fpkm(statistics.fragmentsSummary.getTotal())));
            annotation.addQualifier("TPM", formatValue(ei.tpm(statistics.transcriptsSummary.getTotal(), statistics.transcriptFactor)));
            annotations.add(annotation);
        }

        SequenceTrack track = new SequenceTrack(trackName);
        track.setAnnotations(annotations);
        // TPM colours the track by default; colour maps are also set for RPKM and FPKM.
        track.setAnnotationColoringQualifier("TPM");
        track.setAnnotationColoringQualifierColors("RPKM", colorScale(0.0, statistics.meanRpkm, statistics.maxRpkm));
        track.setAnnotationColoringQualifierColors("FPKM", colorScale(0.0, statistics.meanFpkm, statistics.maxFpkm));
        track.setAnnotationColoringQualifierColors(TPM_QUALIFIER, colorScale(0.0, statistics.meanTpm, statistics.maxTpm));

        // The order of these additions must match ALL_QUALIFIERS_ADDED_TO_TRACKS.
        track.addQualifier(new SequenceAnnotationQualifier(READS_TOTAL_EXPRESSED, formatValue(statistics.readsSummary.getTotal())));
        track.addQualifier(new SequenceAnnotationQualifier(READS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE, formatValue(statistics.readsSummary.getTotalExcludingUpperQuartile())));
        track.addQualifier(new SequenceAnnotationQualifier(READS_MEDIAN_EXPRESSED, formatFourDecimals(statistics.readsSummary.getMedian())));

        track.addQualifier(new SequenceAnnotationQualifier(FRAGMENTS_TOTAL_EXPRESSED, formatValue(statistics.fragmentsSummary.getTotal())));
        track.addQualifier(new SequenceAnnotationQualifier(FRAGMENTS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE, formatValue(statistics.fragmentsSummary.getTotalExcludingUpperQuartile())));
        track.addQualifier(new SequenceAnnotationQualifier(FRAGMENTS_MEDIAN_EXPRESSED, formatFourDecimals(statistics.fragmentsSummary.getMedian())));

        track.addQualifier(new SequenceAnnotationQualifier(TRANSCRIPTS_TOTAL_EXPRESSED, formatValue(statistics.transcriptsSummary.getTotal())));
        track.addQualifier(new SequenceAnnotationQualifier(TRANSCRIPTS_TOTAL_EXPRESSED_EXCLUDING_UPPER_QUARTILE, formatValue(statistics.transcriptsSummary.getTotalExcludingUpperQuartile())));
        track.addQualifier(new SequenceAnnotationQualifier(TRANSCRIPTS_MEDIAN_EXPRESSED, formatFourDecimals(statistics.transcriptsSummary.getMedian())));

        track.addQualifier(new SequenceAnnotationQualifier(RPKM_MINIMUM, formatValue(statistics.minRpkm)));
        track.addQualifier(new SequenceAnnotationQualifier(RPKM_MEAN, formatValue(statistics.meanRpkm)));
        track.addQualifier(new SequenceAnnotationQualifier(RPKM_MAXIMUM, formatValue(statistics.maxRpkm)));

        track.addQualifier(new SequenceAnnotationQualifier(FPKM_MINIMUM, formatValue(statistics.minFpkm)));
        track.addQualifier(new SequenceAnnotationQualifier(FPKM_MEAN, formatValue(statistics.meanFpkm)));
        track.addQualifier(new SequenceAnnotationQualifier(FPKM_MAXIMUM, formatValue(statistics.maxFpkm)));

        track.addQualifier(new SequenceAnnotationQualifier(TPM_MINIMUM, formatValue(statistics.minTpm)));
        track.addQualifier(new SequenceAnnotationQualifier(TPM_MEAN, formatValue(statistics.meanTpm)));
        track.addQualifier(new SequenceAnnotationQualifier(TPM_MAXIMUM, formatValue(statistics.maxTpm)));

        track.addQualifier(CalculateExpressionLevelsOptions.multipleMappingQualifier(mappingStrategy));

        // This check runs only when the JVM has assertions enabled.
        List<String> declaredQualifiers = new ArrayList<String>();
        for(SequenceAnnotationQualifier qualifier : track.getQualifiers()) {
            declaredQualifiers.add(qualifier.getName());
        }
        assert declaredQualifiers.equals(ALL_QUALIFIERS_ADDED_TO_TRACKS) : "The qualifiers added to track should have had the same name as those in ALL_QUALIFIERS_ADDED_TO_TRACKS";

        return track;
    }

    /**
     * Puts run from max to min so that when values collide, as when all are 0, the later put wins
     * and the single key maps to LOW_COLOR.
     */
    private static Map<Double, Color> colorScale(double minValue, double meanValue, double maxValue) {
        Map<Double, Color> result = new HashMap<Double, Color>();
        result.put(maxValue, HIGH_COLOR);
        result.put(meanValue, MID_COLOR);
        result.put(minValue, LOW_COLOR);
        return result;
    }

    private static String formatValue(double value) {
        return CompareExpressionLevelsAnnotationGenerator.formatTwoDecimals(value);
    }

    private static String formatFourDecimals(double value) {
        // Used for medians; String.format follows the default locale, so the decimal separator can
        // differ: 2.5 becomes "2.5000" in an English locale.
        return String.format("%1.4f", value);
    }

    /**
     * Accumulates read, fragment and position weights for one source annotation.
     */
    private static class AnnotationExpression implements AnnotationIntervalIndex.IndexedExpression {

        private SequenceAnnotation annotation;
        private int ungappedLength;
        private double readCount;
        private double fragmentCount;
        /**
         * Sum of each read weight times that read's ungapped length.
         */
        private double positionWeight;

        /**
         * Sums ungapped residues across intervals. Each end is shifted down by one before lookup,
         * then moved inward to the nearest residue, so gap columns at the ends are not counted. An
         * interval 5..10 with no gaps gives 9 - 4 + 1 = 6.
         */
        AnnotationExpression(SequenceAnnotation annotation, SequenceGapInformation gapInformation) {
            this.annotation = annotation;

            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getLength() > 0) {
                    int minUngappedIndex = gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMinimumIndex()-1);
                    int maxUngappedIndex = gapInformation.getUngappedIndexOfThisOrPreviousResidue(interval.getMaximumIndex()-1);
                    this.ungappedLength += maxUngappedIndex - minUngappedIndex + 1;
                }
            }
        }

        /**
         * The second argument receives the read's ungapped length from addDocumentCounts, not a
         * count.
         */
        public void addReadWeight(double value, int multiplicity) {
            this.readCount += value;
            this.positionWeight += value * multiplicity;
        }

        public void addFragmentWeight(double value) {
            this.fragmentCount += value;
        }

        /**
         * Reads per kilobase per million: 10 reads on a 1000-base annotation with a total of
         * 1,000,000 give 10 × 1e9 / (1000 × 1e6) = 10. A zero total gives 0.
         */
        public double rpkm(double sumOfReadWeights) {
            if(sumOfReadWeights == 0.0) {
                return 0.0;
            }
            return readCount * 1000.0 * 1000.0 * 1000.0 / (ungappedLength * sumOfReadWeights);
        }

        public double fpkm(double sumOfFragmentWeights) {
            if(sumOfFragmentWeights == 0.0) {
                return 0.0;
            }
            return fragmentCount * 1000.0 * 1000.0 * 1000.0 / (ungappedLength * sumOfFragmentWeights);
        }

        /**
         * Across all pooled annotations these values sum to 1,000,000 whenever the transcript
         * total is non-zero.
         */
        public double tpm(double sumOfTranscriptWeights, double positionFactor) {
            if(sumOfTranscriptWeights == 0.0) {
                return 0.0;
            }
            return transcriptCount(positionFactor) * 1000.0 * 1000.0 / sumOfTranscriptWeights;
        }

        /**
         * Read count scaled by mean read length over annotation length: 4 reads, factor 125 and
         * length 500 give 1.0.
         */
        public double transcriptCount(double factor) {
            return readCount * factor / ungappedLength;
        }

        public double getPositionWeight() {
            return positionWeight;
        }

        public double getReadCount() {
            return readCount;
        }

        public double getFragmentCount() {
            return fragmentCount;
        }

        public int getUngappedLength() {
            return ungappedLength;
        }

        @Override
        public SequenceAnnotation getAnnotation() {
            return annotation;
        }
    }

    /**
     * Immutable holder for one ValueCollector's results.
     */
    private static class Summary {
        private double total;
        private double totalExcludingUpperQuartile;
        private double median;

        private Summary(double total, double totalExcludingUpperQuartile, double median) {
            this.total = total;
            this.totalExcludingUpperQuartile = totalExcludingUpperQuartile;
            this.median = median;
        }

        public double getTotal() {
            return total;
        }

        public double getTotalExcludingUpperQuartile() {
            return totalExcludingUpperQuartile;
        }

        public double getMedian() {
            return median;
        }
    }

    /**
     * Collects positive values in a growable primitive array and calculates their sum, median and
     * the sum excluding the upper quartile.
     */
    private static class ValueCollector {
        /**
         * Starts at 10 slots and doubles when full.
         */
        double[] values = new double[10];
        int count;

        /**
         * Non-positive values are skipped, so the median and quartile figures cover only
         * annotations with some expression.
         */
        public void addValue(double value) {
            if(value <= 0.0) {
                return;
            }
            if(values.length == count) {
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = value;
        }

        public Summary toSummary() {
            double median = getMedian();
            double upperQuartileTotal = getUpperQuartileSum();
            double total = getSum();

            return new Summary(total, upperQuartileTotal, median);
        }

        public double getSum() {
            double val = 0.0;
            for(int i = 0; i < count; i++) {
                val += values[i];
            }
            return val;
        }

        /**
         * Sorts the filled part in place. With 1,2,3,4 it gives (2+3)/2 = 2.5; with 1,2,3 it gives
         * 2.
         */
        public double getMedian() {
            if(count == 0) {
                return 0.0;
            }
            Arrays.sort(values, 0, count);
            if(count % 2 == 0) {
                return (values[count/2 - 1] + values[count/2]) / 2.0;
            } else {
                return values[count/2];
            }
        }

        /**
         * Despite the name, sums the smallest three quarters after sorting, which is the total
         * excluding the upper quartile.
         */
        public double getUpperQuartileSum() {
            Arrays.sort(values, 0, count);

            // Eight values give 6, so indices 0 to 5 are summed; five values give 3. With none,
            // the clamp below sums values[0], which was never written and is 0.0.
            int lastOfTheUpperQuartileIndex = (count*3)/4;

            // Always sum at least the first value
            if(lastOfTheUpperQuartileIndex < 1) {
                lastOfTheUpperQuartileIndex = 1;
            }
            double val = 0.0;
            for(int i = 0; i < lastOfTheUpperQuartileIndex; i++) {
                val += values[i];
            }
            return val;
        }
    }

    /**
     * A null mate gives 0, which Math.max in addDocumentPair ignores. CountFull always gives 1;
     * otherwise the count comes from ImmutableSequence or the document field, and 1 when neither
     * is available.
     */
    private int getMappedLocationCount(SequenceDocument doc) {
        if (doc == null) {
            return 0;
        }

        if (mappingStrategy == CalculateExpressionLevelsOptions.MultipleMappingStrategy.CountFull) {
            return 1;
        }

        if (doc instanceof ImmutableSequence) {
            return ((ImmutableSequence)doc).getNumberOfMappedLocations();
        }

        Object value = doc.getFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode());
        if (value instanceof Integer) {
            return (Integer)value;
        }

        return 1;
    }

    public int getAnnotationCount() {
        return expressionItems.size();
    }

    /**
     * Both lengths stay -1 until cacheUngappedLengths runs, and addDocumentPair rejects a pair
     * with -1. The second mate may be null.
     */
    public static class DocumentPair {

        private SequenceDocument sequence, pairedSequence;
        private int ungappedLength = -1, pairedUngappedLength = -1;

        public DocumentPair(SequenceDocument seq, SequenceDocument pairedSeq) {
            this.sequence = seq;
            this.pairedSequence = pairedSeq;
        }

        /**
         * Needs a non-null first sequence; the second length stays -1 when there is no mate.
         */
        public void cacheUngappedLengths() {
            ungappedLength = sequence.getCharSequence().getUngappedLength();
            if (pairedSequence != null) {
                pairedUngappedLength = pairedSequence.getCharSequence().getUngappedLength();
            }
        }
    }

}
