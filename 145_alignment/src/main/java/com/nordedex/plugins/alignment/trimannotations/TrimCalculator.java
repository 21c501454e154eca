/*
 * Screens sequences for vector hits and turns the hits into trim offsets. The constructor runs the
 * vector screen once per configured database, each as its own progress subtask, and gathers the
 * hits by sequence position in annotationsPerSequence. getTrimResult then merges one sequence's
 * hit intervals, finds the longest hit-free stretch inside the region left by earlier trims and
 * converts it to offsets from the trimmable ends. All screening happens in the constructor, so
 * getTrimResult only reads stored state.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.B;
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Calculates the range for a particular trim
 */
class TrimCalculator {
    private final TrimOptions options;
    private final List<? extends SequenceDocument> sequences;
    /**
     * Indexed like sequences: entry i holds the hits for sequence i from every database. It is
     * null when no documents were given.
     */
    private final List<List<SequenceAnnotation>> annotationsPerSequence;

    /**
     * @param documents      all the documents that we are scanning for vector hits
     * @param sequences      the documents that we are actually calculating trims for
     */
    TrimCalculator(final TrimOptions options, AnnotatedPluginDocument[] documents, List<? extends SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        this.options = options;
        this.sequences = sequences;

        if(documents.length > 0) {
            VectorAnnotationGenerator vectorAnnotationGenerator = new VectorAnnotationGenerator();
            List<VectorScreeningOptions> allOptions = createOptionsList(vectorAnnotationGenerator, options.getVectorDatabases(), options.getVectorMinHit());


            // Immutable empty placeholders; addAnnotations swaps in a new list only for sequences
            // that got hits.
            annotationsPerSequence = emptyLists(sequences.size());

            // One subtask per database option, so each screen advances its own share of the
            // caller's progress.
            CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, allOptions.size());
            for (VectorScreeningOptions vectorOptions : allOptions) {
                overallProgress.beginSubtask();
                final List<List<SequenceAnnotation>> list = vectorAnnotationGenerator.runBlastAnnotations(documents, overallProgress, vectorOptions, sequences);
                addAnnotations(list);
            }
        } else {
            annotationsPerSequence = null;
        }
    }

    private static <E> List<List<E>> emptyLists(int size) {
        List<List<E>> toReturn = new ArrayList<List<E>>();
        for(int i = 0; i < size; i++) {
            toReturn.add(Collections.<E>emptyList());
        }
        return toReturn;
    }

    /**
     * Expects toAdd in the same sequence order, with at least one list per sequence. Entries are
     * copied into a new list before adding because the placeholders from emptyLists cannot be
     * modified.
     */
    private void addAnnotations(List<List<SequenceAnnotation>> toAdd) {
        for(int i = 0; i < annotationsPerSequence.size(); i++) {
            if(!toAdd.get(i).isEmpty()) {
                ArrayList<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(annotationsPerSequence.get(i));
                newAnnotations.addAll(toAdd.get(i));
                annotationsPerSequence.set(i, newAnnotations);
            }
        }
    }

    /**
     * @param before  current start / end offset
     */
    TrimResult getTrimResult(TrimOffsets before, int sequenceIndex) throws DocumentOperationException {
        // Combines this sequence's hits into merged intervals, computes the trim within the bounds
        // set by before, and returns it with the raw hit annotations.
        int length = sequences.get(sequenceIndex).getSequenceLength();
        List<SequenceAnnotationInterval> merged = collectIntervals(annotationsPerSequence.get(sequenceIndex));
        TrimOffsets after = computeTrim(before, merged, length);
        return newResult(annotationsPerSequence.get(sequenceIndex), after);
    }

    private TrimResult newResult(List<SequenceAnnotation> annotations, TrimOffsets range) {
        return new TrimResult(range, annotations);
    }

    static VectorScreeningOptions createOptions(VectorAnnotationGenerator generator, VectorDatabase db, int minHit) throws DocumentOperationException {
        return createOptionsList(generator, Collections.singletonList(db), minHit).get(0);
    }

    /**
     * Builds fresh options for each database, requiring a score of at least minHit for strong
     * matches both at the ends and inside a sequence.
     */
    static List<VectorScreeningOptions> createOptionsList(VectorAnnotationGenerator generator,
                                                          List<VectorDatabase> db,
                                                          int minHit) throws DocumentOperationException {
        List<VectorScreeningOptions> toReturn = new ArrayList<VectorScreeningOptions>();
        for (VectorDatabase database : db) {
            VectorScreeningOptions options = (VectorScreeningOptions)generator.getOptions((AnnotatedPluginDocument[])null, null);
            options.setTerminalMinScore(MatchClassification.Strong, minHit);
            options.setInternalMinScore(MatchClassification.Strong, minHit);
            options.setSelectedDatabase(database);
            toReturn.add(options);
        }
        return toReturn;
    }

    /**
     * Offsets count from the sequence ends, not from before, which only bounds where the kept
     * region may lie; with no hits, before is returned unchanged. Example: length 100, before 0:0
     * and hits 1-20 and 80-100 leave the gap 21-79, so both ends give 20:21, Start gives 20:0 and
     * End gives 0:21.
     */
    TrimOffsets computeTrim(TrimOffsets before, List<SequenceAnnotationInterval> intervals, int length) {
        TrimmableEnds trimmableEnds = options.getTrimmableEnds();
        if (intervals.size() == 0) {
            return before;
        }
        // A null gap means no hit-free residue remains, so the full length is trimmed from the end
        // in use, or from the start when both ends are trimmable.
        SequenceAnnotationInterval gapInterval = findLargestGap(before, intervals, length);
        if (trimmableEnds == TrimmableEnds.Start) {
            int startOffset = gapInterval == null ? (length) : (gapInterval.getMinimumIndex() - 1);
            return new TrimOffsets(startOffset, 0);
        } else if (trimmableEnds == TrimmableEnds.End) {
            int endOffset = gapInterval == null ? length : (length - gapInterval.getMaximumIndex());
            return new TrimOffsets(0, endOffset);
        } else if (gapInterval == null) {
            return new TrimOffsets(length, 0);
        } else {
            return new TrimOffsets(gapInterval.getMinimumIndex() - 1, length - gapInterval.getMaximumIndex());
        }
    }

    /**
     * Neighbouring entries of boundaries bound each candidate gap; the one-residue intervals at 0
     * and length + 1 let the stretches before the first hit and after the last compete too. On
     * ties the earliest gap wins, since only a strictly longer one replaces it.
     */
    private static SequenceAnnotationInterval findLargestGap(TrimOffsets before, List<SequenceAnnotationInterval> intervals, int length) {
        SequenceAnnotationInterval toReturn = null;
        List<SequenceAnnotationInterval> boundaries = B.a(wholeSequenceInterval(0), intervals, wholeSequenceInterval(length + 1));

        for (int i = 0; i < boundaries.size() - 1; i++) {
            // Clips the gap so it starts after before.start and ends by length - before.end; left
            // > right means nothing is left between these boundaries.
            int left = Math.max(before.start, boundaries.get(i).getMaximumIndex()) + 1;
            int right = Math.min(length - before.end, boundaries.get(i + 1).getMinimumIndex() - 1);
            if(left <= right) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(left, right);
                if(toReturn == null || toReturn.getLength() < interval.getLength()) {
                    toReturn = interval;
                }
            }
        }
        return toReturn;
    }

    private static List<SequenceAnnotationInterval> wholeSequenceInterval(int minimum) {
        return Collections.singletonList(new SequenceAnnotationInterval(minimum, minimum));
    }

    /**
     * Flattens every annotation's intervals into one list and combines them with
     * SequenceAnnotationInterval.merge.
     */
    private static List<SequenceAnnotationInterval> collectIntervals(List<SequenceAnnotation> list) {
        List<SequenceAnnotationInterval> toReturn = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : list) {
            toReturn.addAll(annotation.getIntervals());
        }
        return SequenceAnnotationInterval.merge(toReturn, true);
    }

}
