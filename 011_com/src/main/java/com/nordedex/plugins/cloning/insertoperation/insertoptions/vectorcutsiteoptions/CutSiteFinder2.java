/*
 * Finds restriction cut sites in a vector sequence and keeps the cut site options that an insert
 * can use. findCutSites copies the vector as a circular sequence and searches it for sites of the
 * enzyme set outside the chosen regions. It merges sites that differ only in their intervals, then
 * filters them against the insert, forward or reverse complemented. Progress goes to a dialog that
 * can be cancelled there or by clearing the shared running flag. The results stay empty or null
 * until findCutSites has run, and each later call replaces them.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.options.Range;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Finds cut site options in a sequence that are compatible with an insert.
 */
class CutSiteFinder2 {
    /**
     * Empty until findCutSites replaces it with the filtered options.
     */
    private List<CutSiteOptionValue> cutSiteValues = new ArrayList<CutSiteOptionValue>();
    private final NucleotideSequenceDocument sequenceDocument;
    private final List<Range> ranges;
    private final EnzymeSet enzymeSet;
    private final NucleotideSequenceDocument insertDocument;
    /**
     * Null until findCutSites runs, so getCutSites returns null before then.
     */
    private List<SequenceAnnotation> cutSites = null;
    /**
     * Shared with the caller; when it is false, the progress listener reports cancellation and the
     * search can stop.
     */
    private final AtomicBoolean running;
    private final JDialog parentDialog;

    /**
     * Used only under tests: the assert trips if assertions are enabled outside a test run. It
     * leaves every final field null, so findCutSites cannot be called on this instance.
     */
    CutSiteFinder2() {
        assert TestGeneious.isRunningTest();
        sequenceDocument = null;
        ranges = null;
        enzymeSet = null;
        insertDocument = null;
        running = null;
        parentDialog = null;
    }

    CutSiteFinder2(NucleotideSequenceDocument sequenceDocument, List<Range> ranges,
                   EnzymeSet enzymeSet, NucleotideSequenceDocument insertDocument,
                   AtomicBoolean running, JDialog parentDialog) {
        this.sequenceDocument = sequenceDocument;
        this.ranges = ranges;
        this.enzymeSet = enzymeSet;
        this.insertDocument = insertDocument;
        this.running = running;
        this.parentDialog = parentDialog;
    }

    /**
     * Finds the cut sites in the sequence and the cut site options that are
     * compatible with the insert (reverse complemented unless {@code forward}).
     */
    void findCutSites(boolean forward) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        // The search runs on a circular copy built from the bases alone, so sites that span the
        // origin can be found and the original document's annotations play no part.
        NucleotideSequenceDocument document = toCircularSequence(sequenceDocument);
        Range maxRange = new Range(1, Integer.MAX_VALUE);
        // Cut sites are searched for in the gaps between the chosen regions, which are worked out
        // from the original document's length.
        List<Range> inverseRanges = complementRanges(ranges, sequenceDocument.getSequenceLength());
        RestrictionSiteAnnotationGenerator restrictionSiteAnnotationGenerator = new RestrictionSiteAnnotationGenerator();
        ProgressListener progressListener = cancellableListener(createProgressListener(forward), running);
        // The two subtasks are weighted 1 and 10, so the site search fills about one eleventh of
        // the progress bar and the compatibility check fills the rest.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1, 10);
        compositeProgressListener.beginSubtask("Finding cut sites");
        cutSites = mergeIntervals(restrictionSiteAnnotationGenerator.findSiteAnnotations(
                document,
                enzymeSet,
                maxRange,
                inverseRanges,
                compositeProgressListener));

        compositeProgressListener.beginSubtask("Found " + cutSites.size() + " cut sites. Eliminating those incompatible with insert fragment");
        // The compatibility check sees the merged sites and the circular copy, not the original
        // document.
        cutSiteValues = CutSiteFinder.findCutSiteOptions(document, getInsertDocument(forward), cutSites, compositeProgressListener);
        compositeProgressListener.setComplete();
    }

    ProgressListener createProgressListener(boolean forward) {
        // The reverse pass shows a message that the forward pass found nothing, while the forward
        // pass shows none.
        String message = forward ? "" : "No cut sites found.  Checking with insert reversed.";
        return new ProgressFrame(
                "Finding compatible cut sites",
                message,
                1500,
                true,
                parentDialog);
    }

    NucleotideSequenceDocument getInsertDocument(boolean forward) {
        // For the reverse pass the insert is replaced by its reverse complement, so the same check
        // runs against the other strand.
        return forward ? insertDocument : (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(insertDocument);
    }

    List<SequenceAnnotation> getCutSites() {
        return cutSites;
    }

    List<CutSiteOptionValue> getCutSiteValues() {
        return cutSiteValues;
    }

    private static NucleotideSequenceDocument toCircularSequence(NucleotideSequenceDocument document) {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(
                "name",
                "desc",
                document.getSequenceString(),
                new Date());
        sequence.setCircular(true);
        return sequence;
    }

    /**
     * Returns the parts of 1..sequenceLength that no range covers, using 1-based inclusive ends.
     * For example, ranges (8,10) and (3,5) with length 12 are sorted and give (1,2), (6,7) and
     * (11,12). An empty list gives (1,sequenceLength).
     */
    private static List<Range> complementRanges(List<Range> ranges, int sequenceLength) {
        List<Range> newRanges = new ArrayList<Range>();
        // Sorts a copy, so the caller's list keeps its order.
        List<Range> rangesCopy = new ArrayList<Range>(ranges);
        Collections.sort(rangesCopy);
        // A sentinel that ends at 0, so a gap before the first range starts at base 1.
        Range lastRange = new Range(0, 0);
        for (Range range : rangesCopy) {
            // Adds a gap only if at least one base lies between the previous range's end and this
            // range's start. Touching ranges such as (3,5) and (6,8) add nothing.
            if (range.getStart() > lastRange.getEnd() + 1) {
                newRanges.add(new Range(lastRange.getEnd() + 1, range.getStart() - 1));
            }
            lastRange = range;
        }
        // Adds the tail after the last range, unless that range reaches the end of the sequence.
        if (lastRange.getEnd() < sequenceLength) {
            newRanges.add(new Range(lastRange.getEnd() + 1, sequenceLength));
        }
        return newRanges;
    }

    /**
     * Passes progress and messages through to the wrapped listener unchanged. Cancellation is
     * reported if the wrapped listener is cancelled or if the running flag has been cleared.
     */
    private static ProgressListener cancellableListener(final ProgressListener listener, final AtomicBoolean running) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
                listener.setProgress(fractionComplete);
            }

            @Override
            protected void _setIndeterminateProgress() {
                listener.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
                listener.setMessage(message);
            }

            public boolean isCanceled() {
                return listener.isCanceled() || !running.get();
            }
        };
    }


    /**
     * Groups annotations that compare equal once their intervals are removed, and gives each group
     * one copy carrying all of the group's intervals. For example, two results for the same site
     * with one interval each come back as one annotation with two intervals. The order of the
     * result follows the HashMap, not the input.
     */
    private static List<SequenceAnnotation> mergeIntervals(List<SequenceAnnotation> list) {
        Map<SequenceAnnotation, List<SequenceAnnotationInterval>> intervalMap = new HashMap<SequenceAnnotation, List<SequenceAnnotationInterval>>();

        for (SequenceAnnotation annotation : list) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            // The stripped copy serves as the map key, so grouping depends on how
            // SequenceAnnotation defines equality without its intervals.
            SequenceAnnotation newAnno = annotation.copyWithoutIntervals();
            List<SequenceAnnotationInterval> intervalsToMerge = intervalMap.get(newAnno);
            if (intervalsToMerge == null) {
                intervalsToMerge = new ArrayList<SequenceAnnotationInterval>();
                intervalMap.put(newAnno, intervalsToMerge);
            }
            intervalsToMerge.addAll(intervals);
        }
        // Intervals are added only after every annotation has been grouped. This keeps each key's
        // intervals unchanged while it sits in the map.
        for (SequenceAnnotation annotation : intervalMap.keySet()) {
            annotation.addIntervals(intervalMap.get(annotation));
        }
        return new ArrayList(intervalMap.keySet());
    }


}
