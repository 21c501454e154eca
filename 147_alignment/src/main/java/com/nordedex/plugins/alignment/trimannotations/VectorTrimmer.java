/*
 * Runs vector screening on a single sequence and turns the hits into a trim decision.
 * getTrimResult sends the sequence through VectorAnnotationGenerator, flattens every returned
 * annotation's intervals into one merged list in position order, works out how much to cut from
 * the ends the options allow, and checks whether any hit lies where trimming cannot reach. The
 * screening options are built lazily on the first call and then reused, so the database and
 * minimum score are read from TrimOptions only once per trimmer. Hits away from the trimmable ends
 * are reported as internal contamination, carried with the InternalContamination built from the
 * trim action.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.alignment.vectorscreening.MatchClassification;
import com.nordedex.plugins.alignment.vectorscreening.VectorAnnotationGenerator;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;
import com.nordedex.plugins.alignment.vectorscreening.VectorScreeningOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Screens a sequence for vectors and works out how much to trim from its ends
 * [getTrimResult(), getTrimmage(), leftTrim(), rightTrim()]
 */
class VectorTrimmer {
    private final InternalContamination internalContamination;
    private final TrimOptions trimOptions;
    private final VectorAnnotationGenerator generator;
    /**
     * Built on first use in getTrimResult and kept for every later document.
     */
    private VectorScreeningOptions vectorScreeningOptions = null;

    VectorTrimmer(TrimOptions trimOptions) {
        this.trimOptions = trimOptions;
        this.internalContamination = new InternalContamination(trimOptions.getTrimAction());
        this.generator = new VectorAnnotationGenerator();
    }

    /**
     * Calls the Vector Annotation Generator to generate annotations for the document and then checks these to see whether any of them require trimming.
     *
     * @param document - the document to be trimmed.
     * @param progressListener - passed on to the annotation generator
     * @return - the TrimResult after scanning all annotations at the ends.
     * @throws DocumentOperationException - if something goes wrong running the local blast service
     */
    TrimResult getTrimResult(SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException {
        final int sequenceLength = document.getSequenceLength();
        if(vectorScreeningOptions == null) {
            vectorScreeningOptions = getOptions(generator, trimOptions.getDatabase(), trimOptions.getMinHit());
        }
        // Only one document is passed, so results.get(0) holds all of its annotations; a sequence
        // too short for BLAST yields an empty list and therefore no trim.
        List<List<SequenceAnnotation>> results = generator.generateAnnotations(Collections.singletonList(document), null, progressListener, vectorScreeningOptions);
        List<SequenceAnnotationInterval> mergedIntervals = mergeAndSortIntervals(results.get(0));
        Trimmage trimmage = getTrimmage(mergedIntervals, sequenceLength);
        return getTrimResult(results.get(0), trimmage, hasInternalContamination(sequenceLength,mergedIntervals));
    }

    private TrimResult getTrimResult(List<SequenceAnnotation> results, Trimmage trimmage, boolean hasInternalContamination) throws DocumentOperationException {
        if(hasInternalContamination) {
            // Only contaminated results carry the raw annotations and the handler for acting on
            // internal hits.
            return new TrimResult(trimmage, results, internalContamination);
        }else{
            return new TrimResult(trimmage);
        }
    }

    private boolean hasInternalContamination(int length, List<SequenceAnnotationInterval> sortedIntervals) {
        TrimmableEnds trimmableEnds = trimOptions.getTrimmableEnds();
        // No hits means nothing can be internal.
        if(sortedIntervals.isEmpty()) {
            return false;
        }

        switch (trimmableEnds) {
            case Both:
                // With both ends trimmable, every hit must touch an end: at most two merged
                // intervals, the first starting at 1 and the last ending at length.
                return !intervalsAtEnds(length, sortedIntervals);
            case Start:
                return !intervalAtStart(sortedIntervals);
            case End:
                return !intervalAtEnd(length, sortedIntervals);
            default:
                throw new RuntimeException();
        }
    }

    private static boolean intervalsAtEnds(int length, List<SequenceAnnotationInterval> sortedIntervals) {
        // Three or more merged intervals cannot all sit at the two ends.
        if(sortedIntervals.size() > 2) {
            return false;
        }
        boolean firstStartsAtStart = startsAtStart(sortedIntervals);
        boolean lastEndsAtEnd = endsAtEnd(sortedIntervals, length);
        // Two intervals must cover both ends, while a single one may touch either; for example,
        // length 100 with only [90-100] counts as at an end.
        return sortedIntervals.size() == 2 ? (firstStartsAtStart && lastEndsAtEnd) : (firstStartsAtStart || lastEndsAtEnd);
    }

    private static boolean intervalAtEnd(int length, List<SequenceAnnotationInterval> sortedIntervals) {

        // Exactly one interval, reaching the last residue; any second interval would be internal.
        return sortedIntervals.size() == 1 && endsAtEnd(sortedIntervals, length);
    }

    private static boolean intervalAtStart(List<SequenceAnnotationInterval> sortedIntervals) {
         return sortedIntervals.size() == 1 && startsAtStart(sortedIntervals);
    }

    private static boolean startsAtStart(List<SequenceAnnotationInterval> intervals) {
        // Positions are 1-based, so index 1 is the first residue.
        return intervals.get(0).getMinimumIndex() == 1;
    }

    private static boolean endsAtEnd(List<SequenceAnnotationInterval> intervals, int length) {
        return intervals.get(intervals.size() - 1).getMaximumIndex() == length;
    }



    static VectorScreeningOptions getOptions(VectorAnnotationGenerator annotationGenerator, VectorDatabase database, int minimumScore) throws DocumentOperationException {
        VectorScreeningOptions options = (VectorScreeningOptions)annotationGenerator.getOptions((AnnotatedPluginDocument[])null, null);
        // Only the Strong class thresholds, terminal and internal, are set to the user's minimum
        // score; other classes keep their defaults.
        options.setMinTerminalScore(MatchClassification.Strong, minimumScore);
        options.setMinInternalScore(MatchClassification.Strong, minimumScore);
        options.setDatabase(database);
        return options;
    }


    /**
     * Turns the merged, position-ordered intervals into left and right trim lengths for the
     * configured ends.
     */
    Trimmage getTrimmage(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        TrimmableEnds ends = trimOptions.getTrimmableEnds();
        if(allIntervals.size() == 0){
            return Trimmage.EMPTY;
        }
        if (ends == TrimmableEnds.Start) {
            return new Trimmage(leftTrim(allIntervals, sequenceLength), 0);
        } else if (ends == TrimmableEnds.End) {
            return new Trimmage(0, rightTrim(allIntervals, sequenceLength));
        } else {
            SequenceAnnotationInterval firstInterval = allIntervals.get(0);
            // With both ends trimmable, the left cut is only a first interval starting at residue
            // 1, which rightTrim skips; for example, length 100 with [1-10] and [80-100] gives 10
            // on the left and 21 on the right.
            int leftTrim = firstInterval.getFrom() == 1 ? firstInterval.getLength() : 0;
            return new Trimmage(leftTrim, rightTrim(allIntervals, sequenceLength));
        }
    }

    private static int leftTrim(List<SequenceAnnotationInterval> allIntervals, int sequenceLength){
        // Trims every residue up to and including the end of the interval chosen by getTrimLeftOf.
        return getTrimLeftOf(allIntervals, sequenceLength).getTo();
    }

    private static int rightTrim(List<SequenceAnnotationInterval> allIntervals, int sequenceLength){
        // Trims from the chosen interval's start to the end, inclusive: length 100 and start 80
        // give 100 - 80 + 1 = 21.
        return (sequenceLength - getTrimRightOf(allIntervals, sequenceLength).getFrom()) + 1;
    }

    private static SequenceAnnotationInterval getTrimLeftOf(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        // If the last hit stops short of the end, everything through it is trimmed, so length 100
        // with [1-20] and [40-60] trims 60. If the last hit reaches the end, the cut falls at the
        // hit before it, or nowhere when it is the only hit.
        if (allIntervals.get((allIntervals.size() - 1)).getTo() < sequenceLength) {
            return allIntervals.get(allIntervals.size() - 1);
        } else if (allIntervals.size() == 1) {
            // Constructed from (0, 0), so leftTrim reads an end of 0 and trims nothing.
            return new SequenceAnnotationInterval(0, 0);
        } else {
            return allIntervals.get(allIntervals.size() - 2);
        }
    }

    private static SequenceAnnotationInterval getTrimRightOf(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        // Mirrors getTrimLeftOf: a first hit starting after residue 1 is the cut point, so length
        // 100 with [30-40] and [80-90] trims 71; a first hit at residue 1 is passed over for the
        // next one.
        if (allIntervals.get(0).getFrom() > 1) {
            return allIntervals.get(0);
        } else if (allIntervals.size() == 1) {
            // Starts at length + 1, so rightTrim computes length - (length + 1) + 1 = 0.
            return new SequenceAnnotationInterval(sequenceLength + 1, sequenceLength, SequenceAnnotationInterval.Direction.leftToRight);
        } else {
            return allIntervals.get(1);
        }
    }

    private static List<SequenceAnnotationInterval> mergeAndSortIntervals(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> allIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : annotations) {
            allIntervals.addAll(annotation.getIntervals());
        }
        // Intervals from all annotations, segments of suspect origin included, are combined so
        // overlapping hits count once; the callers above rely on this list being ordered by
        // position.
        return SequenceAnnotationInterval.merge(allIntervals, true);
    }
}
