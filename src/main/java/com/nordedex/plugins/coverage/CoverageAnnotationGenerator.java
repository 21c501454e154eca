/*
 * Flags low- and high-coverage stretches of a nucleotide alignment or contig and writes them as
 * annotations on one "Coverage" track. generate asks createResult for the track. createResult
 * computes per-position coverage, sets the two thresholds (given directly, or as the mean plus or
 * minus some standard deviations), limits the work to the single selected interval when asked,
 * then hands off to one of two strategies. addPositionalRuns walks positions and emits merged runs
 * below or above a threshold. addReferenceAnnotationAverages instead averages coverage over the
 * reference sequence's annotations of one chosen type. Both build annotations through
 * createCoverageAnnotation, which names them by their coverage range and adds minimum and maximum
 * qualifiers.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CoverageAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Shared by getActionOptions and getHelp, so the menu description and the help text are the
     * same string.
     */
    private final String description = "Find regions of low or high coverage in contigs and alignments";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Low/High Coverage...", description)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.26).setInPopupMenu(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{ DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // The cast assumes the selection signature admitted an alignment as the first selected
        // document; only that document is read.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

        // A contig reference index below zero means the alignment has no reference; this flag is
        // passed to the options, and annotation-only mode throws later without a reference.
        boolean hasContig = alignment.getContigReferenceSequenceIndex() >= 0;
        Interval selectedSubsequence = null;
        // A selection is passed on only when it is exactly one interval; none or several give
        // null. createResult throws IllegalStateException if only-selected-region is chosen
        // without exactly one interval.
        if(selectionRange != null && selectionRange.getResidueIntervals().size() == 1) {
            selectedSubsequence = selectionRange.getResidueIntervals().get(0);
        }
        return new CoverageFindingOptions(selectedSubsequence, hasContig);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        CoverageFindingOptions coverageOptions = (CoverageFindingOptions)options;

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

        int alignedSequenceCount = alignment.getNumberOfSequences();
        int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();

        AnnotationGeneratorResult result = createResult(alignment, selectionRange, coverageOptions, progressListener);

        // When isAnnotationSelectionValid is true, the track goes to index alignedSequenceCount,
        // one past the last aligned row, and the count given to the result grows by one to hold
        // it. Otherwise it goes on the contig reference row. For example, 5 rows with the
        // reference at 0 give index 5 of 6, or index 0 of 5.
        boolean selectedOnReference = coverageOptions.isAnnotationSelectionValid();
        int documentIndexToAttachResult = selectedOnReference ? alignedSequenceCount : referenceSequenceIndex;

        return new AnnotationGeneratorResultsOnSingleSequence(
                alignedSequenceCount + (selectedOnReference ? 1 : 0),
                documentIndexToAttachResult, result
        );
    }

    private AnnotationGeneratorResult createResult(SequenceAlignmentDocument alignment, SelectionRange selectionRange, CoverageFindingOptions coverageOptions, ProgressListener progressListener) throws DocumentOperationException {
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        final SequenceTrack track = new SequenceTrack("Coverage");

        int lowCoverageThreshold = coverageOptions.getLowCoverageThreshold();
        int highCoverageThreshold = coverageOptions.getHighCoverageThreshold();

        SequenceCoverage coverage = new SequenceCoverage();
        // Splits progress into two subtasks weighted 1 and 9: coverage computation fills the first
        // tenth, and the scan or averaging after beginNextSubtask fills the rest.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1, 9);
        SequenceGraph.SequencePropertyRetriever properties = SequenceGraph.SequencePropertyRetriever.forAlignment(alignment);
        coverage.computeCoverage(compositeProgressListener, properties);
        compositeProgressListener.beginNextSubtask();
        // Cancellation during coverage computation is checked once here, before any threshold or
        // annotation work.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Mean and standard deviation are computed only when at least one threshold is
        // standard-deviation based.
        if(coverageOptions.isHighCoverageStandardDeviationBased() || coverageOptions.isLowCoverageStandardDeviationBased()) {
            double mean = coverage.getMeanCoverage(properties);
            double standardDeviation = coverage.getCoverageStandardDeviation(properties);
            if(coverageOptions.isHighCoverageStandardDeviationBased()) {
                // Floor for high and ceiling for low keep the strict integer tests in the scans
                // equal to comparing against the real value. Mean 40.5, deviation 3.3 and 1.5
                // deviations give floor(45.45)=45 for high, so coverage 46 and up is high. The
                // same inputs give ceil(35.55)=36 for low, so 35 and below is low.
                highCoverageThreshold = (int)Math.floor(mean + standardDeviation*coverageOptions.getHighCoverageStandardDeviations());
            }
            if(coverageOptions.isLowCoverageStandardDeviationBased()) { 
                lowCoverageThreshold = (int)Math.ceil(mean - standardDeviation*coverageOptions.getLowCoverageStandardDeviations());
            }
        }

        // The range is 0-based with an exclusive end; by default it spans the whole length of the
        // first row's characters.
        int maxExclusive = alignment.getSequence(0).getCharSequence().length();
        int minInclusive = 0;
        if(coverageOptions.isOnlyFindInSelectedRegion()) {
            List<Interval> ranges = selectionRange.getResidueIntervals();
            if(ranges.size() != 1) {
                throw new IllegalStateException("Shouldn't have been able to choose isFindInSelectedRegionOnly when multiple intervals selected");
            }
            Interval range = ranges.get(0);
            minInclusive = range.getMin();
            maxExclusive = range.getMaxExclusive();
        }

        // Annotation-only mode scores the reference's annotations; otherwise every position in the
        // range is scanned for runs.
        if(coverageOptions.isAnnotationsOnly()) {
            addReferenceAnnotationAverages(track, alignment, coverageOptions, lowCoverageThreshold, highCoverageThreshold, coverage, minInclusive, maxExclusive, compositeProgressListener);
        }
        else {
            addPositionalRuns(track, lowCoverageThreshold, highCoverageThreshold, coverage, minInclusive, maxExclusive, coverageOptions, compositeProgressListener);
        }

        // An empty track is not added, so a run that finds nothing returns a result with no track.
        if(track.getSequenceAnnotationCount() > 0) {
            result.addSequenceTrackToAdd(track);
        }

        return result;
    }

    /**
     * Scans each position from minInclusive up to maxExclusive with two independent state
     * machines, one for runs below lowCoverageThreshold and one for runs above
     * highCoverageThreshold. A run may be bridged by positions inside the merge tolerance band
     * next to the threshold. If the run resumes after such a gap, it continues the same
     * annotation; otherwise the annotation ends at the last position actually past the threshold.
     */
    private void addPositionalRuns(
            SequenceTrack track, int lowCoverageThreshold, int highCoverageThreshold,
            SequenceCoverage coverage, int minInclusive, int maxExclusive, CoverageFindingOptions options, ProgressListener progressListener
    ) throws DocumentOperationException.Canceled {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        // gapNear* hold whether the previous position was past the threshold. inNear* hold whether
        // the previous position was in the tolerance band and chained to a run, directly or
        // through earlier band positions.
        boolean gapNearLowRegion = false;
        boolean inNearLowRegion = false;

        SequenceAnnotation lowRange = null;
        SequenceAnnotation highRange = null;

        // Start (0-based) and coverage extremes of the run being built; the extremes also take in
        // coverage at bridging band positions.
        int lowRangeMinPos = 0;
        int lowRangeMinCov = Integer.MAX_VALUE;
        int lowRangeMaxCov = 0;

        int lowRangeMergeTolerance = options.getLowCoverageMergeTolerance();
        int highRangeMergeTolerance = options.getHighCoverageMergeTolerance();

        boolean gapNearHighRegion = false;
        boolean inNearHighRegion = false;

        int highRangeMinPos = 0;
        int highRangeMinCov = Integer.MAX_VALUE;
        int highRangeMaxCov = 0;

        List<SequenceAnnotation> lowRanges = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> highRanges = new ArrayList<SequenceAnnotation>();
        //runs one position past the end in order to include results at end
        for(int i = minInclusive; i <= maxExclusive; i++) {
            // Progress is reported every 100 positions by absolute index, not offset from
            // minInclusive; a true return from setProgress is treated as a cancel request.
            if(i % 100 == 0) {
                boolean progressChanged = progressListener.setProgress(i - minInclusive, maxExclusive - minInclusive + 1);
                if(progressChanged) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            boolean inLowRegion;
            boolean gapNextNearLowRegion;
            boolean inHighRegion;
            boolean gapNextNearHighRegion;
            int coverageHere = 0;

            if(i == maxExclusive) { //past the end - leave every region so that open ranges get closed
                inLowRegion = false;
                gapNextNearLowRegion = false;

                inHighRegion = false;
                gapNextNearHighRegion = false;

            }else {
                coverageHere = coverage.getCoverage(i);
                inLowRegion = coverageHere < lowCoverageThreshold;
                // The band starts at the threshold: with threshold 10 and tolerance 3, coverage 10
                // to 12 is near but not low. Tolerance 0 leaves the band empty, so nothing merges.
                gapNextNearLowRegion = !inLowRegion && coverageHere < lowCoverageThreshold + lowRangeMergeTolerance;

                inHighRegion = coverageHere > highCoverageThreshold;
                gapNextNearHighRegion = !inHighRegion && coverageHere > highCoverageThreshold - highRangeMergeTolerance;

            }
            // A new run starts only when entering the low region from a position that was neither
            // low nor a chained band position. Re-entering from a chained gap keeps the existing
            // run's start and statistics.
            boolean lowRangeStartAtThisPosition = inLowRegion && !gapNearLowRegion && !inNearLowRegion;
            //note that inNearLowRegion isn't set immediately but rather on next iteration, thus we capture the value before resetting
            inNearLowRegion = gapNextNearLowRegion && (inNearLowRegion || gapNearLowRegion);

            boolean highRangeStartAtThisPosition = inHighRegion && !gapNearHighRegion && !inNearHighRegion;
            //note that inNearHighRegion isn't set immediately but rather on next iteration, thus we capture the value before resetting
            inNearHighRegion = gapNextNearHighRegion && (inNearHighRegion || gapNearHighRegion);

            // Leaving the low region builds, or after a bridged gap rebuilds, the annotation. The
            // 0-based start minPos becomes 1-based minPos+1, and the 0-based index i of the first
            // non-low position equals the 1-based index of the last low one, so the interval is
            // 1-based inclusive. This position's coverage is not yet in the statistics.
            if(!inLowRegion && gapNearLowRegion) { //starting a gap
                lowRange = createRangeAnnotation("Low",lowRangeMinPos+1, i, lowRangeMinCov, lowRangeMaxCov);
            }

            // The annotation is stored only once coverage also leaves the band, possibly in the
            // same iteration that created it. Trace with threshold 10, tolerance 3 and coverages
            // 12, 8, 11, 9, 15: the run starts at 1, a tentative range 2..2 is made at 2, position
            // 3 continues it, and at 4 the range is rebuilt as 2..4, named 8->11, and stored.
            if(lowRange != null && !inLowRegion && !gapNextNearLowRegion) { //ending a gap
                lowRanges.add(lowRange);
                lowRange = null;
            }

            if(lowRangeStartAtThisPosition) {
                lowRangeMinPos = i;
                lowRangeMinCov = Integer.MAX_VALUE;
                lowRangeMaxCov = 0;
            }

            // Band positions also feed the statistics, so a merged run's minimum and maximum
            // include its bridged gaps. Stray band values before a run are cleared by the reset at
            // its start.
            if(inLowRegion || gapNextNearLowRegion) {
                if(coverageHere < lowRangeMinCov) {
                    lowRangeMinCov = coverageHere;
                }
                if(coverageHere > lowRangeMaxCov) {
                    lowRangeMaxCov = coverageHere;
                }
            }

            // Read on the next iteration by the start test and the gap tests.
            gapNearLowRegion = inLowRegion;

            //duplicating behaviour for high
            if(!inHighRegion && gapNearHighRegion) { //starting a gap
                // Mirrors the low case with reversed comparisons: the band is coverage above
                // highCoverageThreshold minus tolerance but not above the threshold itself.
                highRange = createRangeAnnotation("High",highRangeMinPos+1, i, highRangeMinCov, highRangeMaxCov);
            }

            if(highRange != null && !inHighRegion && !gapNextNearHighRegion) { //ending a gap
                highRanges.add(highRange);
                highRange = null;
            }

            if(highRangeStartAtThisPosition) {
                highRangeMinPos = i;
                highRangeMinCov = Integer.MAX_VALUE;
                highRangeMaxCov = 0;
            }

            if(inHighRegion || gapNextNearHighRegion) {
                if(coverageHere < highRangeMinCov) {
                    highRangeMinCov = coverageHere;
                }
                if(coverageHere > highRangeMaxCov) {
                    highRangeMaxCov = coverageHere;
                }
            }

            gapNearHighRegion = inHighRegion;
        }

        // Low runs are listed before high runs, each group in position order.
        for(SequenceAnnotation low : lowRanges) {
            annotations.add(low);
        }
        for(SequenceAnnotation high : highRanges) {
            annotations.add(high);
        }

        track.setAnnotations(annotations);
    }

    /**
     * Scores whole reference annotations of one type instead of single positions. Each annotation
     * is clipped to the range and its coverage averaged. It is then either copied with coverage
     * qualifiers (CDS type) or turned into Low or High coverage annotations when the average
     * passes a threshold. Throws if the alignment has no contig reference or the reference has no
     * matching annotation with intervals.
     */
    private void addReferenceAnnotationAverages(SequenceTrack track, SequenceAlignmentDocument alignment, CoverageFindingOptions options, int lowCoverageThreshold, int highCoverageThreshold, SequenceCoverage coverage, int min, final int max, ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceAnnotation> resultAnnotations = new ArrayList<SequenceAnnotation>();
        final String annotationsOnlyType = options.getAnnotationsOnlyType();
        SequenceDocument reference = alignment.getContigReferenceSequenceIndex() >= 0 ? alignment.getSequence(alignment.getContigReferenceSequenceIndex()) : null;
        if(reference == null) {
            throw new DocumentOperationException("Can't find coverage for annotations in reference sequence when the alignment doesn't have a reference sequence");
        }

        List<SequenceAnnotation> candidateAnnotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(reference)) {
            // Type matching ignores case. Annotations without intervals are dropped, since the
            // sort reads each one's first interval.
            if(annotationsOnlyType.equalsIgnoreCase(annotation.getType()) && !annotation.getIntervals().isEmpty()) {
                candidateAnnotations.add(annotation);
            }
        }

        if(candidateAnnotations.isEmpty()) {
            throw new DocumentOperationException("The reference sequence doesn't have any annotations of type '" + annotationsOnlyType + "'");
        }
        // Orders by the start of the first interval only, so results follow their order along the
        // reference.
        GeneralUtilities.sort(candidateAnnotations, new Comparator<SequenceAnnotation>() {
            public int compareStartIndex(SequenceAnnotation o1, SequenceAnnotation o2) {
                return o1.getIntervals().get(0).getMinimumIndex() - o2.getIntervals().get(0).getMinimumIndex();
            }

            @Override
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                return compareStartIndex(o1, o2);
            }
        });
        for(int i = 0; i < candidateAnnotations.size(); i++) {
            // Progress and cancellation are checked once per annotation.
            boolean cancelled = progressListener.setProgress(i, candidateAnnotations.size());
            if(cancelled) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceAnnotation candidate = candidateAnnotations.get(i);
            long totalCoverage = 0;
            int residueCount = 0;
            int maxCoverage = 0;
            int minCoverage = Integer.MAX_VALUE;
            List<SequenceAnnotationInterval> trimmedIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval interval : candidate.getIntervals()) {
                // min and max are a 0-based inclusive start and exclusive end, so min+1 and max
                // are the same bounds as 1-based inclusive annotation indices. Intervals lying
                // wholly outside give null and are skipped.
                SequenceAnnotationInterval trimmed = interval.truncate(min+1, max);
                if(trimmed == null) {
                    continue;
                }
                trimmedIntervals.add(trimmed);
                for(int j = trimmed.getMinimumIndex(); j < trimmed.getMaximumIndex(); j++) {
                    int coverageAtPos = coverage.getCoverage(j-1); //convert to 0-based
                    if(coverageAtPos > maxCoverage) {
                        maxCoverage = coverageAtPos;
                    }
                    if(coverageAtPos < minCoverage) {
                        minCoverage = coverageAtPos;
                    }
                    totalCoverage += coverageAtPos;
                    residueCount++;
                }
            }

            // An annotation with no residues inside the range yields nothing, which also avoids
            // dividing by zero.
            if(residueCount > 0) {
                double averageCoverage = totalCoverage / (double)residueCount;
                // In CDS mode each annotation with residues in range is reported whatever its
                // average, keeping its own name, type and qualifiers.
                if(options.isCdsTypeSelected()) {
                    SequenceAnnotation resultAnnotation = new SequenceAnnotation(candidate.getName(), candidate.getType());
                    resultAnnotation.addIntervals(trimmedIntervals);
                    resultAnnotation.addQualifiers(candidate.getQualifiers());
                    // %1.2f gives two decimals in the default locale: a total of 17 over 3
                    // residues is 5.666…, shown as 5.67.
                    resultAnnotation.setQualifier("Average Coverage", String.format("%1.2f", averageCoverage));
                    setCoverageQualifiers(resultAnnotation, minCoverage, maxCoverage);
                    resultAnnotations.add(resultAnnotation);
                }
                else {
                    // The low and high checks are independent, so both fire only when the low
                    // threshold lies above the high one. The source annotation's name is stored
                    // under a qualifier named after the chosen type.
                    if(averageCoverage < lowCoverageThreshold) {
                        SequenceAnnotation result = createCoverageAnnotation("Low", trimmedIntervals.toArray(new SequenceAnnotationInterval[trimmedIntervals.size()]), minCoverage, maxCoverage);
                        result.setQualifier(annotationsOnlyType, candidate.getName());
                        result.addQualifiers(candidate.getQualifiers());
                        result.setQualifier("Average Coverage", String.format("%1.2f", averageCoverage));
                        resultAnnotations.add(result);
                    }
                    if(averageCoverage > highCoverageThreshold) {
                        SequenceAnnotation result = createCoverageAnnotation("High", trimmedIntervals.toArray(new SequenceAnnotationInterval[trimmedIntervals.size()]), minCoverage, maxCoverage);
                        result.setQualifier(annotationsOnlyType, candidate.getName());
                        result.addQualifiers(candidate.getQualifiers());
                        result.setQualifier("Average Coverage", String.format("%1.2f", averageCoverage));
                        resultAnnotations.add(result);
                    }
                }
            }
        }
        track.setAnnotations(resultAnnotations);
    }

    /**
     * from and to are 1-based inclusive positions, as built in addPositionalRuns; the interval has
     * no direction.
     */
    static SequenceAnnotation createRangeAnnotation(String lowOrHigh, int from, int to, int minCoverage, int maxCoverage) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none);
        return createCoverageAnnotation(lowOrHigh, new SequenceAnnotationInterval[] { interval }, minCoverage, maxCoverage);
    }

    /**
     * The name is the coverage range, so 8 and 11 give 8->11 while equal values give just 8. The
     * type is "Coverage - " followed by Low or High.
     */
    static SequenceAnnotation createCoverageAnnotation(String lowOrHigh, SequenceAnnotationInterval[] intervals, int minCoverage, int maxCoverage) {
        String name;
        if(minCoverage == maxCoverage) {
            name = minCoverage + ""; //if there's only one coverage value, no need to present both as an annotation
        }
        else {
            name = minCoverage + "->" + maxCoverage;
        }
        SequenceAnnotation annotation = new SequenceAnnotation(name, "Coverage - " + lowOrHigh, intervals);
        setCoverageQualifiers(annotation, minCoverage, maxCoverage);
        return annotation;
    }

    /**
     * Both values are stored as plain decimal strings.
     */
    private static void setCoverageQualifiers(SequenceAnnotation resultAnnotation, int minCoverage, int maxCoverage) {
        resultAnnotation.setQualifier("Minimum Coverage", minCoverage + "");
        resultAnnotation.setQualifier("Maximum Coverage", maxCoverage + "");
    }

    
}
