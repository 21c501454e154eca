/*
 * Screens one sequence document for vector contamination with VectorAnnotationGenerator and turns
 * the hits into a TrimResult. getTrimResult runs the generator and merges the hit intervals. It
 * then derives how many bases to cut from each end, according to which ends may be trimmed. It
 * also reports internal contamination when hits are not confined to those ends. The screening
 * options are built on the first call from the database and score in TrimOptions, then reused for
 * every later document.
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
import java.util.List;

import jebl.util.ProgressListener;

class VectorTrimmer {

    private final InternalContamination internalContamination;
    private final TrimOptions trimOptions;
    private final VectorAnnotationGenerator generator;
    /**
     * Built lazily on the first getTrimResult call and cached, so later changes to the database or
     * minimum score in trimOptions are not picked up.
     */
    private VectorScreeningOptions vectorScreeningOptions = null;

    VectorTrimmer(TrimOptions trimOptions) throws DocumentOperationException {
        this.trimOptions = trimOptions;
        internalContamination = new InternalContamination(trimOptions.getTrimAction());
        generator = new VectorAnnotationGenerator();
    }

    TrimResult getTrimResult(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        int sequenceLength = ((SequenceDocument) document.getDocument()).getSequenceLength();
        AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[]{document};

        if(vectorScreeningOptions == null) {
            vectorScreeningOptions = getOptions(generator, trimOptions.getDatabase(), trimOptions.getMinHit());
        }

        // Only one document is passed in, so the first entry of the result list holds all of its
        // vector annotations.
        List<List<SequenceAnnotation>> results = generator.generateAnnotations(documents, null, progressListener, vectorScreeningOptions);
        List<SequenceAnnotationInterval> mergedIntervals = mergeAndSortIntervals(results.get(0));
        Trimmage trimmage = getTrimmage(mergedIntervals, sequenceLength);
        return getTrimResult(results.get(0), trimmage, hasInternalContamination(sequenceLength, mergedIntervals));
    }

    /**
     * When internal contamination is found, the raw annotations travel with the trimmage, together
     * with the InternalContamination handler built from the trim action; otherwise only the end
     * trims are returned.
     */
    private TrimResult getTrimResult(List<SequenceAnnotation> results, Trimmage trimmage, boolean hasInternalContamination) throws DocumentOperationException {
        if (hasInternalContamination) {
            return new TrimResult(trimmage, results, internalContamination);
        } else {
            return new TrimResult(trimmage);
        }
    }

    /**
     * Contamination counts as internal when any merged hit lies outside what the trimmable ends
     * can remove. With length 500 and Both, hits [1-30] and [480-500] are not internal, while
     * [1-30] and [200-250] are. An empty list is never internal.
     */
    private boolean hasInternalContamination(int length, List<SequenceAnnotationInterval> sortedIntervals) {
        TrimmableEnds trimmableEnds = trimOptions.getTrimmableEnds();
        if(sortedIntervals.isEmpty()) {
            return false;
        }
        switch (trimmableEnds) {
            case Both:
                return !intervalsAtEnds(length, sortedIntervals);
            case Start:
                return !intervalAtStart(sortedIntervals);
            case End:
                return !intervalAtEnd(length, sortedIntervals);
            default:
                throw new RuntimeException();
        }
    }

    /**
     * For Both, at most two hits are allowed. With two hits, the first must start at base 1 and
     * the last must end at length. With one hit, touching either end is enough.
     */
    private static boolean intervalsAtEnds(int length, List<SequenceAnnotationInterval> sortedIntervals) {
        if(sortedIntervals.size() > 2) {
            return false;
        }
        boolean firstStartsAtStart = startsAtStart(sortedIntervals);
        boolean lastEndsAtEnd = endsAtEnd(sortedIntervals, length);
        if(sortedIntervals.size() == 2) {
            return firstStartsAtStart && lastEndsAtEnd;
        }
        return firstStartsAtStart || lastEndsAtEnd;
    }

    /**
     * With a single trimmable end, only exactly one hit touching that end is allowed.
     */
    private static boolean intervalAtEnd(int length, List<SequenceAnnotationInterval> sortedIntervals) {
        return sortedIntervals.size() == 1 && endsAtEnd(sortedIntervals, length);
    }

    private static boolean intervalAtStart(List<SequenceAnnotationInterval> sortedIntervals) {
        return sortedIntervals.size() == 1 && startsAtStart(sortedIntervals);
    }

    /**
     * Positions are 1-based: the first base is 1 and the last base is length.
     */
    private static boolean startsAtStart(List<SequenceAnnotationInterval> intervals) {
        return intervals.get(0).getMinimumIndex() == 1;
    }

    private static boolean endsAtEnd(List<SequenceAnnotationInterval> intervals, int length) {
        return intervals.get(intervals.size() - 1).getMaximumIndex() == length;
    }

    static VectorScreeningOptions getOptions(VectorAnnotationGenerator annotationGenerator, VectorDatabase database, int minimumScore) throws DocumentOperationException {
        VectorScreeningOptions options = (VectorScreeningOptions)annotationGenerator.getOptions((AnnotatedPluginDocument[])null, null);
        // The user's minimum score becomes the strong-match threshold for both terminal and
        // internal hits.
        options.setMinTerminalScore(MatchClassification.Strong, minimumScore);
        options.setMinInternalScore(MatchClassification.Strong, minimumScore);
        options.setDatabase(database);
        return options;
    }

    /**
     * Returns the number of bases to cut from the left and from the right. For Start only the left
     * is cut, and for End only the right. For Both, the left cut is just the first hit's length
     * when it starts at base 1. For example, hits [1-30] and [480-500] on length 500 give a left
     * trim of 30 and a right trim of 21.
     */
    Trimmage getTrimmage(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        TrimmableEnds ends = trimOptions.getTrimmableEnds();
        
        if(allIntervals.size() == 0) {
            return Trimmage.EMPTY;
        }
        if(ends == TrimmableEnds.Start) {
            return new Trimmage(leftTrim(allIntervals, sequenceLength), 0);
        } else if(ends == TrimmableEnds.End) {
            return new Trimmage(0, rightTrim(allIntervals, sequenceLength));
        }

        SequenceAnnotationInterval firstInterval = allIntervals.get(0);
        int leftTrim = firstInterval.getFrom() == 1 ? firstInterval.getLength() : 0;
        return new Trimmage(leftTrim, rightTrim(allIntervals, sequenceLength));
    }

    private static int leftTrim(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        // Cuts everything up to the end of the chosen hit. With length 500 and hits [1-30] and
        // [100-120], the last hit ends before 500, so the trim is 120. If the last hit reaches
        // 500, the hit before it is used instead. A lone hit touching the end gives the (0,0)
        // interval and a trim of 0.
        return getTrimLeftOf(allIntervals, sequenceLength).getTo();
    }

    private static int rightTrim(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        // Counts the bases from the chosen hit's start to the sequence end, inclusive: a hit
        // starting at 400 on length 500 trims 500 - 400 + 1 = 101.
        return sequenceLength - getTrimRightOf(allIntervals, sequenceLength).getFrom() + 1;
    }

    private static SequenceAnnotationInterval getTrimLeftOf(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        if(allIntervals.get(allIntervals.size() - 1).getTo() < sequenceLength) {
            return allIntervals.get(allIntervals.size() - 1);
        } else if (allIntervals.size() == 1) {
            return new SequenceAnnotationInterval(0, 0);
        }
        return allIntervals.get(allIntervals.size() - 2);
    }

    private static SequenceAnnotationInterval getTrimRightOf(List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        // A first hit that starts after base 1 is the cut point; a hit at base 1 belongs to the
        // left end, so the next hit is used instead.
        if(allIntervals.get(0).getFrom() > 1) {
            return allIntervals.get(0);
        } else if(allIntervals.size() == 1) {
            // Starting at sequenceLength + 1 makes rightTrim evaluate to 0.
            return new SequenceAnnotationInterval(sequenceLength + 1, sequenceLength, SequenceAnnotationInterval.Direction.leftToRight);
        }
        return allIntervals.get(1);
    }

    private static List<SequenceAnnotationInterval> mergeAndSortIntervals(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> allIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : annotations) {
            allIntervals.addAll(annotation.getIntervals());
        }
        // The other methods treat index 0 as the leftmost hit and the last index as the rightmost,
        // so they depend on the order of this merged list.
        return SequenceAnnotationInterval.merge(allIntervals, true);
    }
    
}
