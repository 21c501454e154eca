package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.r;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

abstract class AnnotationExtractor<SingleMatch, TotalMatch> {

    /**
     * With findAnnotationGaps true, each strategy picks the side not covered by matches.
     * PresenceExtractor receives the flag as its expected presence, and the other two branches
     * swap in InverseGroupExtractor or MergedIntervalExtractor.
     */
    static AnnotationExtractor create(SequenceDocument sourceDocument, ExtractAnnotationsOptions options, boolean findAnnotationGaps) {
        if(options.isExtractEntireSequence()) {
            return new PresenceExtractor(sourceDocument, findAnnotationGaps);
        } else if(options.isConcatenate()) {
            return findAnnotationGaps ? new InverseGroupExtractor(sourceDocument) : new NamedGroupExtractor(sourceDocument);
        } else {
            return findAnnotationGaps ? new MergedIntervalExtractor(sourceDocument) : new SeparateDocumentExtractor(sourceDocument);
        }
    }

    /**
     * Written only when extract finishes without cancellation, so a cancelled run leaves it at its
     * previous value (null on a fresh instance).
     */
    private TotalMatch total;
    /**
     * Called once per annotation that passed options.matches, in ascending start-index order
     * within each batch.
     */
    protected abstract SingleMatch extractMatch(SequenceAnnotation annotation);
    /**
     * Folds one match into the running total; implementations may mutate soFar and return it, so
     * callers must use the returned value.
     */
    protected abstract TotalMatch combine(SingleMatch match, TotalMatch soFar);
    /**
     * A fresh starting value for each extract call; mutable totals must not be shared between
     * calls.
     */
    protected abstract TotalMatch emptyTotal();
    protected abstract List<SequenceDocument> toDocuments(TotalMatch total) throws DocumentOperationException;


    /**
     * Collects the matches of all annotations that satisfy the configured options
     *
     *
     * @param annotations list of all annotations on the document. A sorted copy is used.
     * @param track the track these annotations came from. May be null.
     * @param options configured by the user
     * @param progressListener for cancelations.
     * @return a list of matches for all satisfying annotations, or null if cancelled
     */
    private List<SingleMatch> collectMatches(List<SequenceAnnotation> annotations, SequenceTrack track, ExtractAnnotationsOptions options, CompositeProgressListener progressListener) {
        // The input list is copied before sorting, so the caller's list (document or track
        // annotations) is not reordered.
        List<SequenceAnnotation> sorted = new ArrayList<SequenceAnnotation>(annotations);
        Collections.sort(sorted, byStartIndex);
        List<SingleMatch> matches = new ArrayList<SingleMatch>();
        for(SequenceAnnotation annotation : sorted) {
            // Cancellation is checked before every annotation, so a cancel stops the scan within
            // one annotation and the caller sees null.
            if(progressListener.isCanceled()) {
                return null;
            }
            // One subtask is begun per annotation examined, whether or not it matches, so progress
            // tracks the scan rather than the number of matches.
            progressListener.beginSubtask();
            if(options.matches(annotation, track)) {
                SingleMatch singleMatch = extractMatch(annotation);
                matches.add(singleMatch);
            }
        }
        return matches;
    }

    void extract(SequenceDocument sourceDocument, ExtractAnnotationsOptions options, CompositeProgressListener progressListener) {
        TotalMatch totalMatch = emptyTotal();
        // Document-level annotations are matched with a null track; track annotations follow, so
        // their matches are combined after the document's own.
        List<SingleMatch> matches = collectMatches(sourceDocument.getSequenceAnnotations(), null, options, progressListener);
        // On cancellation the method returns before assigning total, dropping any partial result.
        if(matches == null) return; // cancelled
        totalMatch = combineAll(matches, totalMatch);

        for(SequenceTrack track : getTracks(sourceDocument)) {
            List<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
            matches = collectMatches(trackAnnotations, track, options, progressListener);
            if(matches == null) return; // cancelled
            totalMatch = combineAll(matches, totalMatch);
        }
        this.total = totalMatch;
    }

    private static List<SequenceTrack> getTracks(SequenceDocument document) {
        // A document without a track manager contributes only its own annotations.
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
        if(trackManager == null) {
            return Collections.emptyList();
        } else {
            return trackManager.getTracks();
        }
    }

    /**
     * Orders annotations by the minimum index of their first interval. Integer.compare avoids the
     * overflow a subtraction could hit with the Integer.MIN_VALUE sentinel.
     */
    private static final Comparator<SequenceAnnotation> byStartIndex = new Comparator<SequenceAnnotation>() {
        public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
            return Integer.compare(startIndexOf(o1), startIndexOf(o2));
        }

        private int startIndexOf(SequenceAnnotation annotation) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.isEmpty()) {
                // Annotations with no intervals sort before all others.
                return Integer.MIN_VALUE;
            } else {
                return intervals.get(0).getMinimumIndex();
            }
        }
    };

    private TotalMatch combineAll(List<SingleMatch> songs, TotalMatch total) {
        for (SingleMatch match : songs) {
            total = combine(match, total);
        }
        return total;
    }

    List<SequenceDocument> getDocuments() throws DocumentOperationException {
        return toDocuments(total);
    }

    /**
     * Yields either the source document unchanged or nothing, depending on whether any annotation
     * matched. For example, with expected false and one match the total becomes true, so the
     * document is returned.
     */
    static class PresenceExtractor extends AnnotationExtractor<Boolean, Boolean> {
        private final SequenceDocument document;
        private final boolean expected;

        /**
         * @param document document returned when the presence of matching annotations differs from expected
         * @param expected presence of matching annotations for which no document is returned
         */
        PresenceExtractor(SequenceDocument document, boolean expected) {
            this.document = document;
            this.expected = expected;
        }

        @Override
        protected Boolean extractMatch(SequenceAnnotation annotation) {
            // Any matching annotation counts; its content is irrelevant.
            return true;
        }

        @Override
        protected Boolean combine(Boolean match, Boolean soFar) {
            return match || soFar;
        }

        @Override
        protected Boolean emptyTotal() {
            return false;
        }

        @Override
        protected List<SequenceDocument> toDocuments(Boolean hasAnnotations) {
            // The Boolean total is unboxed for the comparison. If nothing matched, the total stays
            // false from emptyTotal.
            if(hasAnnotations == expected) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(document);
            }
        }
    }

    /**
     * Both concatenating strategies accumulate every matched interval and name into one MatchGroup
     * seeded with the source document's name.
     */
    static abstract class GroupedExtractor extends AnnotationExtractor<MatchGroup, MatchGroup> {
        protected final SequenceDocument document;

        GroupedExtractor(SequenceDocument document) {
            this.document = document;
        }

        @Override
        protected MatchGroup extractMatch(SequenceAnnotation annotation) {
            return new MatchGroup(annotation.getIntervals(), annotation.getName());
        }

        @Override
        protected MatchGroup combine(MatchGroup match, MatchGroup soFar) {
            // Mutates the group created by emptyTotal, so every match ends up in that single
            // group.
            soFar.merge(match);
            return soFar;
        }

        @Override
        protected MatchGroup emptyTotal() {
            return new MatchGroup(document);
        }

    }

    static class NamedGroupExtractor extends GroupedExtractor {
        NamedGroupExtractor(SequenceDocument document) {
            super(document);
        }

        protected List<SequenceDocument> toDocuments(MatchGroup group) {
            String name = group.getName();
            List<SequenceAnnotationInterval> intervals1 = group.getIntervals();
            // getIntervals returns a copy, so reversing here does not alter the group. When every
            // interval runs right to left, the list, collected in ascending start order, is
            // reordered to start from the highest start.
            if(group.isReversed()) {
                Collections.reverse(intervals1);
            }
            // With no matched intervals, no document is produced.
            if(intervals1.size() > 0) {
                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(intervals1);
                // The name is the document name followed by each matched annotation name,
                // space-separated, for example "doc geneA geneB".
                options.setOverrideName(name);
                return Collections.singletonList(SequenceExtractionUtilities.extractIntervals(document, options));

            } else {
                return Collections.emptyList();
            }
        }
    }

    static class InverseGroupExtractor extends GroupedExtractor {
        InverseGroupExtractor(SequenceDocument document) {
            super(document);
        }

        protected List<SequenceDocument> toDocuments(MatchGroup group) throws DocumentOperationException {
            List<SequenceAnnotationInterval> intervals1 = group.getIntervals();
            if (group.isReversed()) {
                Collections.reverse(intervals1);
            }
            if(intervals1.size() > 0) {
                // The whole sequence is expressed as the interval from 1 to the sequence length,
                // and it is passed to r.a together with the matched intervals.
                SequenceAnnotationInterval entireDocument = new SequenceAnnotationInterval(1, document.getSequenceLength());
                List<SequenceAnnotationInterval> inverse = r.a(
                        Collections.singletonList(entireDocument),
                        intervals1
                );
                // An empty result from r.a is reported as an error rather than as an empty
                // document list.
                if(inverse.isEmpty()) {
                    throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                }
                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(inverse);
                return Collections.singletonList(SequenceExtractionUtilities.extractIntervals(document, options));
            } else {
                // When nothing matched, no document is produced at all.
                return Collections.emptyList();
            }
        }
    }

    /**
     * Accumulates intervals, a right-to-left flag and a space-joined name across merges.
     */
    static class MatchGroup {
        private final List<SequenceAnnotationInterval> intervals;
        /**
         * Starts true and is ANDed with every interval's direction, so it stays true only if all
         * intervals are right to left. A group with no intervals also keeps it true.
         */
        private boolean reversed = true;
        private StringBuilder nameBuilder;

        MatchGroup(List<SequenceAnnotationInterval> intervals, String firstName) {
            // The given list is stored directly and later extended by merge, not copied.
            this.intervals = intervals;
            for(SequenceAnnotationInterval interval : intervals) {
                reversed &= SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection();
            }
            nameBuilder = new StringBuilder(firstName);
        }

        MatchGroup merge(MatchGroup other) {
            intervals.addAll(other.intervals);
            // The merged group is reversed only if both parts were. The document-seeded group
            // starts true, so only the merged matches decide the result.
            reversed &= other.reversed;
            // Appends with a single space separator, for example "doc" merged with "geneA" gives
            // "doc geneA".
            nameBuilder.append(" ").append(other.nameBuilder);
            return this;
        }

        MatchGroup(SequenceDocument document) {
            this.nameBuilder = new StringBuilder(document.getName());
            // Its own mutable list, so merges into the total never write into an annotation's
            // interval list.
            intervals = Lists.newArrayList();
        }

        boolean isReversed() {
            return reversed;
        }

        List<SequenceAnnotationInterval> getIntervals() {
            // A copy, so callers can reorder it without affecting later merges.
            return new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        String getName() {
            return nameBuilder.toString();
        }
    }

    /**
     * Produces one new document per matching annotation, in the order they were matched.
     */
    static class SeparateDocumentExtractor extends AnnotationExtractor<SequenceDocument, List<SequenceDocument>> {
        private final SequenceDocument document;

        SeparateDocumentExtractor(SequenceDocument sourceDocument) {
            this.document = sourceDocument;
        }

        @Override
        protected SequenceDocument extractMatch(SequenceAnnotation annotation) {
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
            options.setMustGenerateDefaultSequenceDocument(true);
            // Each output is named after the source document plus the annotation name, so two
            // matches with the same annotation name get the same document name.
            options.setOverrideName(document.getName() + " " + annotation.getName());
            options.setIntervals(annotation.getIntervals());
            return SequenceExtractionUtilities.extractIntervals(document, options);
        }

        @Override
        protected List<SequenceDocument> combine(SequenceDocument match, List<SequenceDocument> soFar) {
            soFar.add(match);
            return soFar;
        }


        @Override
        protected List<SequenceDocument> emptyTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected List<SequenceDocument> toDocuments(List<SequenceDocument> total) throws DocumentOperationException {
            return total;
        }
    }

    static class MergedIntervalExtractor extends AnnotationExtractor<List<SequenceAnnotationInterval>, List<SequenceAnnotationInterval>> {

        private final SequenceDocument document;

        MergedIntervalExtractor(SequenceDocument sourceDocument) {
            document = sourceDocument;
        }

        protected List<SequenceAnnotationInterval> extractMatch(SequenceAnnotation annotation) {
            return annotation.getIntervals();
        }

        protected List<SequenceAnnotationInterval> combine(List<SequenceAnnotationInterval> annotationIntervals, List<SequenceAnnotationInterval> currentIntervals) {
            currentIntervals.addAll(annotationIntervals);
            return currentIntervals;
        }

        protected List<SequenceAnnotationInterval> emptyTotal() {
            return Lists.newArrayList();
        }

        protected List<SequenceDocument> toDocuments(List<SequenceAnnotationInterval> total) throws DocumentOperationException {
            // Unlike InverseGroupExtractor, r.a is called even when no interval matched, and the
            // result is checked for emptiness the same way.
            SequenceAnnotationInterval entireDocument = new SequenceAnnotationInterval(1, document.getSequenceLength());
            List<SequenceDocument> dots = new ArrayList<SequenceDocument>();
            List<SequenceAnnotationInterval> inverse = r.a(
                    Collections.singletonList(entireDocument),
                    total);
            if (inverse.isEmpty()) {
                throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
            }
            // One options object is reused across the loop, with its intervals replaced for each
            // element of the r.a result.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(Collections.<SequenceAnnotationInterval>emptyList());
            options.setMustGenerateDefaultSequenceDocument(true);
            // Each interval in the r.a result becomes its own document, in list order.
            for (SequenceAnnotationInterval interval : inverse) {
                options.setIntervals(Collections.singletonList(interval));
                dots.add(SequenceExtractionUtilities.extractIntervals(document, options));
            }
            return dots;
        }
    }
}
