/*
 * Annotates a contig or alignment with coverage findings, in one of two modes chosen by the
 * options. getOptions passes on a single selected interval and whether a reference sequence
 * exists. generate then builds a coverage profile from the alignment, derives the low and high
 * limits (fixed, or from mean and standard deviation) and picks the range to examine. Either
 * scanLowAndHighRegions walks every position to build low and high region annotations, or
 * addReferenceAnnotationStats averages coverage over the reference annotations of a chosen type.
 * The shared create and format helpers name each result annotation and add its minimum and maximum
 * coverage qualifiers, and the finished track goes onto the reference or onto a new sequence.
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
     * Shared by the menu action and getHelp, so both show the same wording.
     */
    private final String description =
            "Find regions of low or high coverage in contigs and alignments." +
            " Alternatively, record the minimum, mean, and maximum coverage of each annotation of a particular type on the reference sequence.";

    public GeneiousActionOptions getActionOptions() {

        return new GeneiousActionOptions("Find High/Low Coverage...", description)
        .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.266)
        .setInPopupMenu(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE)};
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Built with no selected interval and with the reference option available, since no
        // documents are known at this point.
        return new CoverageFindingOptions(null, true);
    }

    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange) throws DocumentOperationException {

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) selectedDocuments[0].getDocument();

        boolean hasReferenceSequence = alignment.getContigReferenceSequenceIndex() >= 0;
        // Only a selection of exactly one residue interval is passed to the options; zero or
        // several intervals give null.
        Interval intervalSelection = selectionRange == null || selectionRange.getResidueIntervals().size() != 1 ? null : selectionRange.getResidueIntervals().get(0);
        // On a circular alignment, an interval ending past the circular length wraps through the
        // origin, which the linear min..max scan cannot represent, so the selection is dropped.
        if(intervalSelection != null && alignment.getCircularLength() > 0 && intervalSelection.getMaxExclusive() > alignment.getCircularLength()) {
            intervalSelection = null;  //dividing origin is selected
        }
        return new CoverageFindingOptions(intervalSelection, hasReferenceSequence);
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange,
                                                    ProgressListener progressListener, Options options) throws DocumentOperationException {
        CoverageFindingOptions o = (CoverageFindingOptions) options;
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocument.getDocument();

        int contigRefSeqIndex = alignment.getContigReferenceSequenceIndex();
        int totalNumberSequences = alignment.getNumberOfSequences();

        AnnotationGeneratorResult result = buildResult(annotatedDocument, alignment, selectionRange, o, progressListener);

        boolean isOutputContigReferenceOnly = o.isAnnotateNewSequence();
        // For a new sequence, the annotations target index totalNumberSequences, one past the last
        // existing sequence, and the count grows by one to make room. With 5 sequences, the new
        // one is index 5 of 6. Otherwise they go onto the contig reference.
        int seqIndexToAddAnnotationsTo = isOutputContigReferenceOnly ? totalNumberSequences : contigRefSeqIndex;
        int numberSequences = totalNumberSequences + (isOutputContigReferenceOnly ? 1 : 0);

        return new AnnotationGeneratorResultsOnSingleSequence(numberSequences, seqIndexToAddAnnotationsTo, result);
    }

    private AnnotationGeneratorResult buildResult(AnnotatedPluginDocument annotatedDocument, SequenceAlignmentDocument alignment,
                                                  SelectionRange selectionRange, CoverageFindingOptions options,
                                                  ProgressListener progressListener) throws DocumentOperationException {
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();

        // The track name gets the suffix the library suggests for this document and alignment.
        SequenceTrack track = new SequenceTrack("Coverage" + SequenceTrack.getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(annotatedDocument, alignment));

        int lowLimit = options.getLowCoverageThreshold();
        int highLimit = options.getHighCoverageThreshold();
        CoverageProfile coverageProfile = new CoverageProfile();

        // Weights 1 and 9 give loading the profile 10% of the progress and the scanning or
        // annotation pass the other 90%.
        CompositeProgressListener progListen = new CompositeProgressListener(progressListener, new double[] {1, 9});
        coverageProfile.load(progListen, SequenceGraph.SequencePropertyRetriever.forAlignment(alignment));
        progListen.beginNextSubtask();
        // Cancellation during loading is checked once here, before any thresholds are derived.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }


        // Either limit can be replaced by mean ± k·sd. The high limit rounds down and the low
        // limit rounds up, pulling both toward the mean. With mean 50, sd 10 and k 2, high is 70
        // and low is 30. With k 1.25, high is floor(62.5) = 62.
        if(options.isHighThresholdStandardDeviations() || options.isLowThresholdStandardDeviations()) {
            double mean = coverageProfile.mean();
            double sd = coverageProfile.standardDeviation();

            if(options.isHighThresholdStandardDeviations()) {
                highLimit = (int) Math.floor(mean + sd * options.getHighStandardDeviations());
            }

            if(options.isLowThresholdStandardDeviations()) {
                lowLimit = (int) Math.ceil(mean - sd * options.getLowStandardDeviations());
            }
        }


        // The range is 0-based with max exclusive. It defaults to the length of sequence 0, or to
        // the circular length when that is positive.
        int min = 0;
        int contigLength = alignment.getSequence(0).getCharSequence().length();
        int max = contigLength;

        if(alignment.getCircularLength() > 0) {
            max = alignment.getCircularLength();
        }

        if(options.isFindInSelectedRegionOnly()) {
            List<Interval> intervals = selectionRange.getResidueIntervals();
            // The range then becomes the one selected interval; any other count of intervals is
            // rejected as an illegal state.
            if(intervals.size() != 1) {
                throw new IllegalStateException("Shouldn't have been able to choose isFindInSelectedRegionOnly when multiple intervals selected");
            }
            Interval theInterval = intervals.get(0);
            min = theInterval.getMin();
            max = theInterval.getMaxExclusive();
        }


        if(options.isFindForReferenceAnnotations()) {
            addReferenceAnnotationStats(track, alignment, options, lowLimit, highLimit, coverageProfile, min, max, progListen);
        }
        else {
            scanLowAndHighRegions(track, lowLimit, highLimit, coverageProfile, min, max, options, progListen);
        }

        // An empty track is not added, so a run with no findings adds no coverage track.
        if(track.getSequenceAnnotationCount() > 0) {
            result.addSequenceTrackToAdd(track);
        }

        return result;
    }

    /**
     * Walks positions min..max once, tracking one open low region and one open high region with
     * mirrored logic. A region opens on a position strictly below lowLimit (or above highLimit)
     * and may continue through tolerance positions. It is only committed to its list once a
     * position is neither in the region nor within tolerance.
     */
    private void scanLowAndHighRegions(SequenceTrack track, int lowLimit, int highLimit,
                                       CoverageProfile coverageProfile, int min, int max,
                                       CoverageFindingOptions options, ProgressListener progressListener)
            throws DocumentOperationException.Canceled {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        boolean lastPosWasLow = false;
        boolean lastPosWasLowTolerance = false;
        SequenceAnnotation lowAnnotationCurrent = null;
        SequenceAnnotation highAnnotationCurrent = null;
        int lowStart = 0;
        // Starts at Integer.MAX_VALUE so the first Math.min in a region takes that position's
        // coverage.
        double lowMinimum = Integer.MAX_VALUE;
        double lowMaximum = 0;

        int lowTolerance = options.getLowTolerance();
        int highTolerance = options.getHighTolerance();
        boolean lastPosWasHigh = false;
        boolean lastPosWasHighTolerance = false;
        int highStart = 0;
        double highMinimum = Integer.MAX_VALUE;
        double highMaximum = 0;

        List<SequenceAnnotation> lowAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> highAnnotations = new ArrayList<SequenceAnnotation>();

        int lowMergeDistance = options.getLowMergeDistance();
        int highMergeDistance = options.getHighMergeDistance();

        // The loop runs one step past the range. At i == max no coverage is read and every flag is
        // false, which closes and commits any region still open at the range end.
        for(int i=min; i <= max; i++) {

            // Progress and cancellation are checked only when i is a multiple of 100.
            if (i % 100 == 0 && progressListener.setProgress(i-min, max-min+1)){
                throw new DocumentOperationException.Canceled();
            }

            boolean outsideThisContig = i == max;


            boolean isLow, isLowTolerance; // Tolerance: point is too low, but still within tolerance
            boolean isHigh, isHighTolerance;
            double currentCoverage;


            if(outsideThisContig) {
                // Don't want to join up across a contig boundary
                isLow = isLowTolerance = isHigh = isHighTolerance = false;
                currentCoverage = 0;
            }
            else {
                currentCoverage = coverageProfile.coverageAt(i);
                isLow = currentCoverage < lowLimit;
                // A tolerance position is not low but lies under lowLimit + lowTolerance. With
                // limit 10 and tolerance 3, coverage from 10 up to below 13 is tolerance, and 13
                // is neither.
                isLowTolerance = !isLow && (currentCoverage < lowLimit + lowTolerance);
                isHigh = currentCoverage > highLimit;
                isHighTolerance = !isHigh && (currentCoverage > highLimit - highTolerance);

                // The merge distance widens tolerance: a position just after a low one, or within
                // lowMergeDistance of the 1-based end of the pending low annotation, counts as
                // tolerance. With an end of 15 and distance 5, 0-based positions 15 to 18 qualify,
                // since i+1 minus 15 stays under 5. lastPosWasLow covers the first position after
                // a low run, whose annotation is only created later in this iteration.
                if(!isLow && !isLowTolerance && lowMergeDistance > 0) {
                    int distanceFromLow = (i+1) - (lowAnnotationCurrent == null ? 0 : lowAnnotationCurrent.getInterval().getMaximumIndex());
                    if(lastPosWasLow || lowAnnotationCurrent != null && distanceFromLow < lowMergeDistance) {
                        isLowTolerance = true;
                    }
                }

                // Same merge rule for the high side, measured from the end of the pending high
                // annotation.
                if(!isHigh && !isHighTolerance && highMergeDistance > 0) {
                    int distanceFromHigh = (i+1) - (highAnnotationCurrent == null ? 0 : highAnnotationCurrent.getInterval().getMaximumIndex());
                    if(lastPosWasHigh || highAnnotationCurrent != null && distanceFromHigh < highMergeDistance) {
                        isHighTolerance = true;
                    }
                }
            }


            // A new region starts only after a position that was neither low nor tolerance. A low
            // position after a tolerance gap keeps the old lowStart, which joins both runs into
            // one region.
            boolean startsLowRegion = isLow && !lastPosWasLow && !lastPosWasLowTolerance;
            // Tolerance carries over only while chained to an earlier low or tolerance position,
            // so a tolerance value with no low run before it never opens or extends a region.
            lastPosWasLowTolerance = !(!lastPosWasLow && !lastPosWasLowTolerance) && isLowTolerance;

            // Rebuilt from the unchanged lowStart on each exit from a low run, so after a rejoin
            // it spans the whole merged region. With 0-based start 10 and first non-low i = 15,
            // the interval is 1-based 11..15.
            if(!isLow && lastPosWasLow) {
                // Close the current low region
                lowAnnotationCurrent = createRegionAnnotation("Coverage - Low", lowStart+1, i, lowMinimum, lowMaximum);
            }


            // Committed only when the position is outside both the low run and tolerance, so a
            // pending annotation survives tolerance gaps.
            if(lowAnnotationCurrent != null && !isLow && !isLowTolerance) {
                lowAnnotations.add(lowAnnotationCurrent);
                lowAnnotationCurrent = null;
            }

            if(startsLowRegion) {
                lowStart = i;
                lowMinimum = Integer.MAX_VALUE;
                lowMaximum = 0;
            }

            // Minimum and maximum include tolerance and merge-gap positions, so a merged region's
            // maximum can exceed lowLimit.
            if(isLow || isLowTolerance) {
                lowMinimum = Math.min(currentCoverage, lowMinimum);
                lowMaximum = Math.max(currentCoverage, lowMaximum);
            }
            lastPosWasLow = isLow;





            // Mirrors the low logic, using > highLimit and a tolerance band down to highLimit -
            // highTolerance.
            boolean startsHighRegion = isHigh && !lastPosWasHigh && !lastPosWasHighTolerance;
            lastPosWasHighTolerance = !(!lastPosWasHigh && !lastPosWasHighTolerance) && isHighTolerance;

            if(!isHigh && lastPosWasHigh) {
                // Same 0-based to 1-based conversion as for low regions.
                highAnnotationCurrent = createRegionAnnotation("Coverage - High", highStart+1, i, highMinimum, highMaximum);
            }

            if(highAnnotationCurrent != null && !isHigh && !isHighTolerance) {
                highAnnotations.add(highAnnotationCurrent);
                highAnnotationCurrent = null;
            }

            if(startsHighRegion) {
                highStart = i;
                highMinimum = Integer.MAX_VALUE;
                highMaximum = 0;
            }

            if(isHigh || isHighTolerance) {
                highMinimum = Math.min(currentCoverage, highMinimum);
                highMaximum = Math.max(currentCoverage, highMaximum);
            }
            lastPosWasHigh = isHigh;
        }

        // Low annotations come first, then high ones, each in position order.
        for(SequenceAnnotation lowAnnotation : lowAnnotations) {
            annotations.add(lowAnnotation);            
        }

        for(SequenceAnnotation highAnnotation : highAnnotations) {
            annotations.add(highAnnotation);
        }

        track.setAnnotations(annotations);
    }

    /**
     * For each reference annotation of the chosen type, averages coverage over its intervals
     * clipped to the range. It then either records every such annotation with its statistics, or
     * reports only those whose average falls below lowLimit or above highLimit. The reference
     * sequence must exist and carry at least one matching annotation; otherwise a
     * DocumentOperationException names what is missing.
     */
    private void addReferenceAnnotationStats(SequenceTrack track, SequenceAlignmentDocument alignment,
                                             CoverageFindingOptions options, int lowLimit, int highLimit,
                                             CoverageProfile coverageProfile, int min, int max, ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        String annotationTypeToAverage = options.getAnnotationType();

        SequenceDocument referenceSequence = alignment.getContigReferenceSequenceIndex() >= 0 ?
                (SequenceDocument) alignment.getSequence(alignment.getContigReferenceSequenceIndex()) : null;

        if(referenceSequence == null) {
            throw new DocumentOperationException("Can't find coverage for annotations in reference sequence when the alignment doesn't have a reference sequence");
        }

        List<SequenceAnnotation> referenceSequenceAnnotations = new ArrayList<SequenceAnnotation>();
        // The type match ignores case and covers annotations on tracks as well as those on the
        // sequence itself.
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(referenceSequence)) {
            String annotationType = annotation.getType();
            if(!annotationTypeToAverage.equalsIgnoreCase(annotationType)) {
                continue;
            }

            if(annotation.getIntervals().isEmpty()) { // Shouldn't really happen, but worth excluding just in case
                continue;
            }

            referenceSequenceAnnotations.add(annotation);
        }
        if(referenceSequenceAnnotations.isEmpty()) {
            throw new DocumentOperationException("The reference sequence doesn't have any annotations of type '" + annotationTypeToAverage + "'");
        }


        // Sorted by the start of each annotation's first interval, so results follow reference
        // order. The empty-interval check above guarantees that get(0) exists.
        GeneralUtilities.sort(referenceSequenceAnnotations, new Comparator(){
            public int compare(Object arg0, Object arg1) {
                return compareByStartIndex((SequenceAnnotation)arg0, (SequenceAnnotation)arg1);
            }
            private int compareByStartIndex(SequenceAnnotation a1, SequenceAnnotation a2) {
                return a1.getIntervals().get(0).getMinimumIndex() - a2.getIntervals().get(0).getMinimumIndex();
            }});


        for(int i=0; i < referenceSequenceAnnotations.size(); i++) {
            if(progressListener.setProgress(i, referenceSequenceAnnotations.size())) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceAnnotation referenceAnnotation = referenceSequenceAnnotations.get(i);
            long totalCoverage = 0;
            int sampleCount = 0;
            // Named the other way round: minDepth starts at 0 and takes the largest coverage seen,
            // while maxDepth starts at Integer.MAX_VALUE and takes the smallest. The calls below
            // pass them in swapped order, so the minimum and maximum qualifiers get the smallest
            // and largest values.
            double minDepth = 0, maxDepth = Integer.MAX_VALUE;
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval interval : referenceAnnotation.getIntervals()) {
                // The 0-based range min..max exclusive becomes 1-based min+1..max for truncation.
                // Intervals wholly outside the range give null and are skipped.
                SequenceAnnotationInterval relativeInterval = interval.truncate(min + 1, max);
                if(relativeInterval == null) {
                    continue;
                }
                intervals.add(relativeInterval);
                for(int j=relativeInterval.getMinimumIndex(); j < relativeInterval.getMaximumIndex(); j++) {
                    // j is 1-based here, so j-1 indexes the 0-based coverage profile.
                    double coverage = coverageProfile.coverageAt(j-1);
                    if(coverage > minDepth) {
                        minDepth = coverage;
                    }
                    if(coverage < maxDepth) {
                        maxDepth = coverage;
                    }
                    totalCoverage += coverage;
                    sampleCount++;
                }
            }

            // An annotation with no sampled positions inside the range produces no output.
            if(sampleCount > 0) {
                double averageCoverage = (double) totalCoverage / sampleCount;


                if(options.isRecordAllAnnotations()) {
                    // Report each reference annotation and its depth in the result
                    SequenceAnnotation resultAnnotation = new SequenceAnnotation(referenceAnnotation.getName(), referenceAnnotation.getType());
                    resultAnnotation.addIntervals(intervals);
                    resultAnnotation.addQualifiers(referenceAnnotation.getQualifiers());
                    // The average is written with two decimals, so 7.5 becomes 7.50.
                    resultAnnotation.setQualifier("Average Coverage", String.format("%1.2f", averageCoverage));
                    addMinMaxQualifiers(resultAnnotation, maxDepth, minDepth);
                    annotations.add(resultAnnotation);
                }
                else {
                    // Just report annotations with low or high depth.
                    if(averageCoverage < lowLimit) {
                        SequenceAnnotation lowAnnotation = createIntervalsAnnotation("Coverage - Low", intervals.toArray(new SequenceAnnotationInterval[intervals.size()]), maxDepth, minDepth);
                        // The qualifier key is the chosen annotation type and its value is the
                        // reference annotation's name, linking the finding to its source.
                        lowAnnotation.setQualifier(annotationTypeToAverage, referenceAnnotation.getName());
                        lowAnnotation.addQualifiers(referenceAnnotation.getQualifiers());
                        lowAnnotation.setQualifier("Average Coverage", String.format("%1.2f", averageCoverage));
                        annotations.add(lowAnnotation);
                    }
                    if(averageCoverage > highLimit) {
                        SequenceAnnotation highAnnotation = createIntervalsAnnotation("Coverage - High", intervals.toArray(new SequenceAnnotationInterval[intervals.size()]), maxDepth, minDepth);
                        highAnnotation.setQualifier(annotationTypeToAverage, referenceAnnotation.getName());
                        highAnnotation.addQualifiers(referenceAnnotation.getQualifiers());
                        highAnnotation.setQualifier("Average Coverage", String.format("%1.2f", averageCoverage));
                        annotations.add(highAnnotation);
                    }

                }
            }
        }

        track.setAnnotations(annotations);
    }

    /**
     * Turns a 1-based range into a single annotation interval with no direction.
     */
    static SequenceAnnotation createRegionAnnotation(String type, int min, int max, double minDepth, double maxDepth) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.none);
        return createIntervalsAnnotation(type, new SequenceAnnotationInterval[] {interval}, minDepth, maxDepth);

    }

    static SequenceAnnotation createIntervalsAnnotation(String type, SequenceAnnotationInterval[] intervals, double minDepth, double maxDepth) {
        // The annotation name is the depth range, such as 3->8, or just 5 when minimum and maximum
        // are equal.
        String description = minDepth == maxDepth ? formatCoverage(minDepth) : formatCoverage(minDepth) +"->"+ formatCoverage(maxDepth);
        SequenceAnnotation annotation = new SequenceAnnotation(description, type, intervals);
        addMinMaxQualifiers(annotation, minDepth, maxDepth);
        return annotation;
    }

    private static void addMinMaxQualifiers(SequenceAnnotation annotation, double minDepth, double maxDepth) {
        annotation.setQualifier("Minimum Coverage", formatCoverage(minDepth));
        annotation.setQualifier("Maximum Coverage", formatCoverage(maxDepth));
    }

    public static String formatCoverage(double coverage) {
        // A value less than 0.001 above a whole number prints as that integer, so 10.0004 gives
        // 10. Other values print with one decimal, so 7.36 gives 7.4.
        if(coverage - Math.floor(coverage) < 0.001) {
            return "" + (int) Math.round(coverage);
        }
        else{
            return String.format("%1.1f", coverage);
        }
    }
}
