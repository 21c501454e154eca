package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * SingleMatch is what one matched annotation becomes and TotalMatch is the running fold of all of
 * them; subclasses choose both, for example Boolean/Boolean for a yes-or-no answer or
 * MatchGroup/MatchGroup for one concatenated result.
 */
abstract class AnnotationMatcher2<SingleMatch, TotalMatch> {

    /**
     * SequenceExtractor encapsulates a sequence document and provides access to convenience methods to extract subsequences.
     */
    protected final SequenceExtractor extractor;

    /**
     * flanking bases to the left and right boundaries of extracted annotations. A positive value causes the boundaries to extend left and right, a negative value shrinks boundaries
     */
    @Nullable
    protected final List<Integer> positions;

    /**
     * if true, the regions between an annotation's intervals are included when computing its intervals.
     */
    protected final boolean circular;

    /**
     * Holds the fold produced by the last collectMatches call that completed; it keeps its
     * previous value, null on a fresh instance, when collectMatches returns false.
     */
    private TotalMatch total;


    protected AnnotationMatcher2(SequenceExtractor extractor, @Nullable List<Integer> positions, boolean circular) {
        this.extractor = extractor;
        // The list is copied and wrapped so later changes to the caller's list cannot alter the
        // flanks; null stays null, which getIntervals reads as no flanking adjustment.
        this.positions = positions == null ? null : Collections.unmodifiableList(new ArrayList<Integer>(positions));
        this.circular = circular;
    }

    /**
     * Converts an annotation that matched into a single match.
     */
    protected abstract SingleMatch matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Combine a single match with subsequent matches
     * @param toAdd match to add to the total
     * @param combined total of all args previously output sent to this method
     * @return the union of all previous matches and the parameter
     */
    protected abstract TotalMatch combine(SingleMatch toAdd, TotalMatch combined);

    /**
     * @return default value to use when combining
     */
    protected abstract TotalMatch initialTotal();

    /**
     * Regenerate all matched subsequences.
     * @param match combined matches
     * @return documents representing the match
     * @throws DocumentOperationException
     */
    protected abstract List<SequenceDocument> toDocuments(TotalMatch match, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * If true then extraction proceeds even if the sequence has no annotations.
     * When we are extracting the inverse of the matches, this should always be true.
     * @return true if extraction should always proceed
     */
    protected abstract boolean alwaysProduces();

    /**
     * Returns the strategy values for matching annotations in start order, or null if the listener
     * was canceled, which collectMatches treats as a stop. The input is copied before sorting so
     * the caller's list keeps its order.
     */
    private List<SingleMatch> matchAll(int sequenceLength, List<SequenceAnnotation> annotations, SequenceTrack track, AnnotationMatcher annotationMatcher, CompositeProgressListener progressListener) throws DocumentOperationException {
        List<SequenceAnnotation> copy = new ArrayList<SequenceAnnotation>(annotations);
        Collections.sort(copy, startOrder);
        List<SingleMatch> toReturn = new ArrayList<SingleMatch>();
        for (SequenceAnnotation annotation : copy) {
            if (progressListener.isCanceled()) {
                return null;
            }
            // One subtask is begun per annotation, matched or not, so the subtask count equals the
            // annotationCount the composite listener was sized with.
            progressListener.beginSubtask();
            // The range check runs first, so the matcher is only asked about annotations with at
            // least one interval touching the sequence; for example an annotation at 120..150 on a
            // 100-base linear sequence is skipped.
            if (!doesNotIntersect(annotation.getIntervals(), sequenceLength) && annotationMatcher.matches(annotation, track)) {
                toReturn.add(matchAnnotation(annotation, progressListener));
            }
        }
        return toReturn;
    }

    /**
     * A length of -1 marks a circular sequence, where any annotation with at least one interval
     * counts as intersecting; otherwise an annotation intersects if any interval overlaps
     * 1..sequenceLength.
     */
    private static boolean doesNotIntersect(List<SequenceAnnotationInterval> intervals, int sequenceLength) {
        if (sequenceLength == -1) {
            return intervals.isEmpty();
        }
        SequenceAnnotationInterval sequenceInterval = new SequenceAnnotationInterval(1, sequenceLength);
        for (SequenceAnnotationInterval interval : intervals) {
            if (sequenceInterval.intersectsWith(interval)) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param document that possibly contains matching annotations
     * @param annotationMatcher determines if an annotation 'matches' this sequence in some way
     * @throws DocumentOperationException
     * @return true if extraction should proceed, false if it should stop
     */
    boolean collectMatches(SequenceDocument document, AnnotationMatcher annotationMatcher, ProgressListener progressListener) throws DocumentOperationException {
        // Annotations on the document itself are counted first, then each track's count is added,
        // so the progress total covers every annotation matchAll will visit.
        List<SequenceAnnotation> documentAnnotations = SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(document);
        int annotationCount = documentAnnotations.size();

        List<SequenceTrack> allTracks = getTracks(document);
        for (SequenceTrack track : allTracks) {
             annotationCount += track.getSequenceAnnotationCount();
        }
        // With no annotations at all, only strategies that still yield output continue; the rest
        // stop here and leave the stored total untouched.
        if (annotationCount == 0 && !alwaysProduces()) {
            return false;
        }

        TotalMatch total = initialTotal();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, annotationCount);

        // Circular documents pass -1 so doesNotIntersect rejects only annotations with no
        // intervals.
        int documentLength = document.isCircular() ? -1 : document.getSequenceLength();
        // Document-level annotations are matched with a null track, then each track's annotations
        // with that track, all folded into one total; a cancel at any stage returns false before
        // the field is overwritten.
        List<SingleMatch> documentMatches = matchAll(documentLength, documentAnnotations, null, annotationMatcher, compositeProgressListener);
        if (documentMatches == null) {
            return false;
        }
        total = combineAll(documentMatches, total);

        for (SequenceTrack track : allTracks) {
            // Track annotations are fetched with the empty listener, so only the matching work
            // reports progress.
            List<SingleMatch> trackMatches = matchAll(documentLength, track.getSequenceAnnotations(ProgressListener.EMPTY), track, annotationMatcher, compositeProgressListener);
            if (trackMatches == null) {
                return false;
            }
            total = combineAll(trackMatches, total);
        }

        // Assigned only after every part succeeded, so a canceled run cannot leave a half-built
        // total for getDocuments.
        this.total = total;
        return true;
    }

    /**
     * A document without a track manager is treated as having no tracks.
     */
    private static List<SequenceTrack> getTracks(SequenceDocument document) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
        return trackManager == null ? Collections.<SequenceTrack>emptyList() : trackManager.getTracks();
    }

    /**
     * Orders annotations by the minimum index of their first interval; those with no intervals get
     * Integer.MIN_VALUE and sort first. First intervals starting at 40, 5 and none sort as none,
     * 5, 40. Integer.compare avoids the overflow that subtracting MIN_VALUE would cause.
     */
    private static final Comparator<SequenceAnnotation> startOrder = new Comparator<SequenceAnnotation>() {
        @Override
        public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
            return Integer.compare(startIndex(o1), startIndex(o2));
        }

        private int startIndex(SequenceAnnotation annotation) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if (intervals.isEmpty()) {
                return Integer.MIN_VALUE;
            }
            return intervals.get(0).getMinimumIndex();
        }
    };

    /**
     * Folds left to right, so combine sees matches in the order matchAll produced.
     */
    private TotalMatch combineAll(List<SingleMatch> matches, TotalMatch total) {
        for (SingleMatch match : matches) {
            total = combine(match, total);
        }
        return total;
    }

    List<SequenceDocument> getDocuments(ProgressListener progressListener) throws DocumentOperationException {
        return toDocuments(total, progressListener);
    }


    /**
     * Whole-document extraction takes precedence: entire gives BooleanMatcher; concatenate gives
     * DirectionalMatcher when inverse, else ConcatenatedMatcher; otherwise PerIntervalMatcher when
     * inverse, else PerAnnotationMatcher. The inverse matchers are built without the flanking
     * positions or the intergenic-region flag, so those options only affect the forward
     * strategies.
     */
    static AnnotationMatcher2 create(SequenceDocument document, boolean partialMatch, ExtractAnnotationsOptions options) {
        boolean inverse = options.isInverse();
        List<Integer> positions = options.getFlankingBases();
        SequenceExtractor extractor = options.createExtractor(document, partialMatch);
        if (options.isEntire()) {
            return new BooleanMatcher(extractor, inverse);
        }
        if (options.isConcatenate()) {
            return inverse ? new DirectionalMatcher(extractor) :
                    new ConcatenatedMatcher(extractor, positions, options.isIncludeIntergenicRegions());
        } else { // Each annotation separately
            return inverse ? new PerIntervalMatcher(extractor) :
                    new PerAnnotationMatcher(extractor, positions, options.isIncludeIntergenicRegions());
        }
    }

    /**
     * Answers only whether any annotation matched, yielding either the whole gapless document or
     * nothing.
     */
    static class BooleanMatcher extends AnnotationMatcher2<Boolean, Boolean> {

        private final boolean inverse;

        BooleanMatcher(SequenceExtractor doc, boolean inverse) {
            super(doc, null, false);
            this.inverse = inverse;
        }

        @Override
        protected Boolean matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) {
            return true;
        }

        @Override
        protected Boolean combine(Boolean next, Boolean combined) {
            // Logical OR, so one match keeps the total true for the rest of the fold.
            return next || combined;
        }

        @Override
        protected Boolean initialTotal() {
            return false;
        }

        @Override
        protected List<SequenceDocument> toDocuments(Boolean anyMatch, ProgressListener progressListener) {
            // Output happens when the match result differs from the inverse flag: a match without
            // inverse, or no match with inverse, returns the gapless document; the other two cases
            // return an empty list.
            if (anyMatch == inverse) {
                return Collections.emptyList();
            }
            return Collections.singletonList(extractor.getGaplessDocument());
        }

        @Override
        protected boolean alwaysProduces() {
            // In inverse mode a document with no annotations must still be processed, since having
            // no matches is what produces output.
            return inverse;
        }
    }

    /**
     * Produces one document per matched annotation; the folded total is simply the list of those
     * documents in match order.
     */
    static class PerAnnotationMatcher extends AnnotationMatcher2<SequenceDocument, List<SequenceDocument>> {

        PerAnnotationMatcher(SequenceExtractor extractor, List<Integer> positions, boolean includeIntergenicRegions) {
            super(extractor, positions, includeIntergenicRegions);
        }

        @Override
        protected SequenceDocument matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {

            List<SequenceAnnotation> annotations = Collections.singletonList(annotation);
            // The value stored in circular is passed as the include-intergenic-regions flag, and
            // positions supplies the flanks.
            List<SequenceAnnotationInterval> intervals = getIntervals(annotations, positions, circular, extractor.getCircularLength());
            SequenceDocument sequenceDocument = extractor.extractDocument(annotations, intervals, extractor.getName() + " - " + annotation.getName(), progressListener);
            // Only DefaultSequenceDocument results are passed, together with the annotation from
            // adjustAnnotation, to the ExtractionFromPrimerAnnotation call, whose return value
            // replaces the extracted document.
            if (sequenceDocument instanceof DefaultSequenceDocument) {
                sequenceDocument = new ExtractionFromPrimerAnnotation().a((DefaultSequenceDocument)  sequenceDocument, extractor.adjustAnnotation(annotation), null);
            }
            return sequenceDocument;
        }

        @Override
        protected List<SequenceDocument> combine(SequenceDocument document, List<SequenceDocument> documents) {
            // Appends in place to the list from initialTotal, which is a fresh mutable list for
            // each collectMatches call.
            documents.add(document);
            return documents;
        }

        @Override
        protected List<SequenceDocument> initialTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected List<SequenceDocument> toDocuments(List<SequenceDocument> matches, ProgressListener progressListener) throws DocumentOperationException {
            return matches;
        }

        @Override
        protected boolean alwaysProduces() {
            return false;
        }
    }

    /**
     * Folds every match into one MatchGroup seeded with the document name, so subclasses build a
     * single output from all matched annotations.
     */
    static abstract class GroupingMatcher extends AnnotationMatcher2<MatchGroup, MatchGroup> {

        GroupingMatcher(SequenceExtractor extractor, @Nullable List<Integer> positions, boolean circular) {
            super(extractor, positions, circular);
        }

        @Override
        protected MatchGroup matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) {
            return new MatchGroup(annotation);
        }

        @Override
        protected MatchGroup combine(MatchGroup next, MatchGroup combined) {
            // The accumulated group is mutated and returned, with next's annotations and name
            // appended to it.
            return combined.merge(next);
        }

        @Override
        protected MatchGroup initialTotal() {
            return new MatchGroup(extractor.getName());
        }
    }

    /**
     * Concatenates the intervals of all matched annotations, with flanks applied, into one
     * document named after the merged group.
     */
    static class ConcatenatedMatcher extends GroupingMatcher {

        ConcatenatedMatcher(SequenceExtractor extractor, List<Integer> positions, boolean circular) {
            super(extractor, positions, circular);
        }

        @Override
        protected List<SequenceDocument> toDocuments(MatchGroup total, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = total.getAnnotations();
            List<SequenceAnnotationInterval> intervals = getIntervals(annotations, positions, circular, extractor.getCircularLength());
            // No matched intervals means no document rather than an empty extraction.
            if (intervals.size() > 0) {
                return Collections.singletonList(extractor.extractDocument(annotations, intervals, total.getName(), progressListener));
            } else {
                return Collections.emptyList();
            }
        }

        @Override
        protected boolean alwaysProduces() {
            return false;
        }
    }

    /**
     * Inverse of concatenation: extracts one document from the inverted interval list of all
     * matches, offering no annotations to carry over.
     */
    static class DirectionalMatcher extends GroupingMatcher {

        DirectionalMatcher(SequenceExtractor extractor) {
            super(extractor, null, false);
        }

        @Override
        protected List<SequenceDocument> toDocuments(MatchGroup total, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = total.getAnnotations();
            List<SequenceAnnotationInterval> intervals = getIntervals(annotations, positions, circular, extractor.getCircularLength());
            // When every matched interval runs right to left, the interval list is reversed before
            // inverting.
            if (total.isRightToLeft()) {
                Collections.reverse(intervals);
            }
            return Collections.singletonList(extractor.extractDocument(Collections.<SequenceAnnotation>emptyList(), invert(intervals), null, progressListener));
        }

        @Override
        protected boolean alwaysProduces() {
            return true;
        }
    }

    /**
     * Inverse of per-annotation extraction: pools every matched interval, inverts the pool, and
     * writes one document per resulting interval.
     */
    static class PerIntervalMatcher extends AnnotationMatcher2<List<SequenceAnnotationInterval>, List<SequenceAnnotationInterval>> {

        PerIntervalMatcher(SequenceExtractor extractor) {
            super(extractor, null, false);
        }

        @Override
        protected List<SequenceAnnotationInterval> matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) {
            // Intervals are taken as they are, without flanks or intergenic joining, since this
            // matcher is built with no positions.
            return annotation.getIntervals();
        }

        @Override
        protected List<SequenceAnnotationInterval> combine(List<SequenceAnnotationInterval> next, List<SequenceAnnotationInterval> combined) {
            // Mutates the accumulated list; the annotation's own interval list is only read.
            combined.addAll(next);
            return combined;
        }

        @Override
        protected List<SequenceAnnotationInterval> initialTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected List<SequenceDocument> toDocuments(List<SequenceAnnotationInterval> matches, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceDocument> toReturn = new ArrayList<SequenceDocument>();
            List<SequenceAnnotationInterval> allIntervals = invert(matches);
            // Sized to the interval count so each extraction gets one subtask.
            CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, allIntervals.size());
            for (int i = 0; i < allIntervals.size(); i++) {
                progressListener1.beginSubtask();
                SequenceAnnotationInterval interval = allIntervals.get(i);
                // Names are numbered from 1 in the order invert returns, for example "Seq
                // extraction 1", "Seq extraction 2".
                toReturn.add(extractor.extractDocument(Collections.<SequenceAnnotation>emptyList(), Collections.singletonList(interval), extractor.getName() + " extraction " + (i + 1), progressListener1));
            }
            return toReturn;
        }

        @Override
        protected boolean alwaysProduces() {
            // Inverse output exists even with zero annotations, so extraction must proceed.
            return true;
        }
    }

    /**
     * Accumulates all matched annotations together with a combined name
     */
    static class MatchGroup {
        /**
         * Starts true and is ANDed with each interval's direction, so one left-to-right interval
         * anywhere makes the group left to right; a group with no intervals stays true.
         */
        private boolean allRightToLeft = true;
        private StringBuilder name;

        MatchGroup(SequenceAnnotation annotation) {
            // Field initializers, including annotations declared further down, run before this
            // body, so the list exists here.
            annotations.add(annotation);
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                allRightToLeft &= SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection();
            }
            name = new StringBuilder(annotation.getName());
        }

        /**
         * Tracks whether anything was merged yet so the separator after the seed name differs from
         * later ones.
         */
        private boolean merged = false;
        MatchGroup merge(MatchGroup matchGroup) {
            this.annotations.addAll(matchGroup.annotations);
            allRightToLeft &= matchGroup.allRightToLeft;
            // The first merge uses " - ", later ones a space: seed "Seq" merged with A, B and C
            // gives "Seq - A B C".
            name.append(merged ? " " : " - ").append(matchGroup.name);
            merged = true;
            return this;
        }

        /**
         * Seed group with no annotations, used as the initial total; having no intervals it leaves
         * allRightToLeft true.
         */
        MatchGroup(String defaultName) {
            this.name = new StringBuilder(defaultName);
        }

        boolean isRightToLeft() {
            return allRightToLeft;
        }

        String getName() {
            return name.toString();
        }

        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        /**
         * Returns a copy, reversed when all intervals run right to left, so such groups list
         * annotations in the reverse of the order they were merged.
         */
        public List<SequenceAnnotation> getAnnotations() {
            ArrayList<SequenceAnnotation> toReturn = new ArrayList<SequenceAnnotation>(annotations);
            if (allRightToLeft) {
                Collections.reverse(toReturn);
            }
            return toReturn;
        }
    }

    /**
     * Flattens the intervals of the annotations in list order. With includeIntergenicRegions each
     * annotation's intervals are first replaced by the single interval the utility call returns
     * for them and length, which is null for linear sequences. With positions, each interval gets
     * flanks through adjustInterval, which sees only neighbours within the same annotation.
     */
    static List<SequenceAnnotationInterval> getIntervals(List<SequenceAnnotation> annotations, @Nullable List<Integer> positions, boolean includeIntergenicRegions, @Nullable Integer length) {
        List<SequenceAnnotationInterval> all = new ArrayList<SequenceAnnotationInterval>();
        List<SequenceAnnotationInterval> intervals;
        for (SequenceAnnotation annotation : annotations) {
            intervals = annotation.getIntervals();
            if (includeIntergenicRegions) {
                intervals = Collections.singletonList(SequenceAnnotationIntervalUtilities.a(intervals, length));
            }
            if (positions == null) {
                all.addAll(intervals);
            } else {
                for (int i = 0; i < intervals.size(); i++) {
                    all.add(adjustInterval(intervals.get(i), positions, i > 0 ? intervals.get(i - 1) : null, i < intervals.size() - 1 ? intervals.get(i +1) : null));
                }
            }
        }
        // Returned as a fresh ArrayList, so callers such as DirectionalMatcher can reverse it in
        // place.
        return new ArrayList<SequenceAnnotationInterval>(all);
    }

    /**
     * positions.get(0) is the flank before the interval and positions.get(1) the flank after it,
     * in the interval's own direction: left to right puts get(0) below the minimum and get(1)
     * above the maximum, right to left swaps them. Positive values widen, negative narrow.
     * Interval 100..200 left to right with [10, 5] and no neighbours becomes 90..205.
     */
    private static SequenceAnnotationInterval adjustInterval(SequenceAnnotationInterval subject,
                                                             List<Integer> positions,
                                                             SequenceAnnotationInterval prev, SequenceAnnotationInterval next) {

        // A neighbour running the other way is ignored, so flanks only compete with same-direction
        // neighbours.
        if (prev != null && !prev.getDirection().equals(subject.getDirection())) {
            prev = null;
        }
        if (next != null && !next.getDirection().equals(subject.getDirection())) {
            next = null;
        }


        int startShrink;
        int endShrink;

        if (subject.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            startShrink = positions.get(1);
            endShrink = positions.get(0);
            if (prev != null) {
                // For right-to-left intervals the previous one is taken to lie at higher indices,
                // so the gap runs from this interval's maximum up to prev's minimum, whose flank
                // is positions.get(1).
                int gaplessPrevDist = prev.getMinimumIndex() - subject.getMaximumIndex() - 1;
                endShrink = shrink(endShrink, positions.get(1), gaplessPrevDist, true);
            }
            if (next != null) {
                int gaplessNextDist = subject.getMinimumIndex() - next.getMaximumIndex() - 1;
                startShrink = shrink(startShrink, positions.get(0), gaplessNextDist, false);
            }
        } else {
            startShrink = positions.get(0);
            endShrink = positions.get(1);
            if (prev != null) {
                // The gap excludes both endpoints: a previous interval ending at 80 and this one
                // starting at 100 leave 19 bases between them.
                int gaplessPrevDist = subject.getMinimumIndex() - prev.getMaximumIndex() - 1;
                startShrink = shrink(startShrink, positions.get(1), gaplessPrevDist, true);
            }
            if (next != null) {
                int gaplessNextDist = next.getMinimumIndex() - subject.getMaximumIndex() - 1;
                endShrink = shrink(endShrink, positions.get(0), gaplessNextDist, false);
            }
        }

        // The minimum moves down by startShrink and the maximum up by endShrink; direction is
        // kept.
        return new SequenceAnnotationInterval(subject.getMinimumIndex() - startShrink, subject.getMaximumIndex() + endShrink, subject.getDirection());
    }

    /**
     * Reduces a flank that, together with the neighbouring interval's flank, would overrun the gap of dist bases
     * between the two intervals, so that the two flanks share the gap.
     *
     * @param fromSubject flank requested on this side of the interval
     * @param fromOther flank requested on the facing side of the neighbouring interval
     * @param dist number of bases between the two intervals
     * @param round if true, this side gives up the odd base when the overlap cannot be split evenly
     * @return the flank to use on this side
     */
    private static int shrink(int fromSubject, int fromOther, int dist, boolean round) {
        // Touching or overlapping neighbours leave no room, so this side gets no flank.
        if (dist <= 0) {
            return 0;
        }
        // A zero or trimming flank never competes for gap space and is kept.
        if (fromSubject <= 0) {
            return fromSubject;
        }
        // flankingSpace is how far the two flanks together overrun the gap; zero or less means
        // both fit.
        int flankingSpace = fromSubject + fromOther - dist;
        if (flankingSpace <= 0) {
            return fromSubject;
        }
        // The larger flank gives up its excess first. With 10 here, 4 facing and a gap of 12, the
        // overrun of 2 is covered by the excess of 6, so this side gets 8 and the facing side
        // keeps 4.
        if (fromOther > fromSubject) {
            flankingSpace -= fromOther - fromSubject;
        } else if (fromSubject > fromOther) {
            int shrinkage = fromSubject - fromOther;
            if (shrinkage >= flankingSpace) {
                return fromSubject - flankingSpace;
            } else {
                flankingSpace -= shrinkage;
                fromSubject -= shrinkage;
            }
        }
        if (flankingSpace <= 0) {
            return fromSubject;
        }

        // What remains is split between equal flanks. With 10 and 10 over a gap of 15 the overrun
        // is 5: the rounding side, which adjustInterval uses for the previous neighbour, gives up
        // 3 and keeps 7, the other gives up 2 and keeps 8, filling 15 exactly.
        int toAdd = flankingSpace/2;
        if (round && flankingSpace % 2 != 0) {
            toAdd++;
        }

        return fromSubject - toAdd;

    }

    /**
     * Passes a single interval spanning the whole sequence, 1 to its length, together with the
     * given intervals to the utility call; an empty result aborts with a
     * DocumentOperationException instead of producing a document.
     */
    List<SequenceAnnotationInterval> invert(List<SequenceAnnotationInterval> intervals) throws DocumentOperationException {
        List<SequenceAnnotationInterval> inverted = SequenceAnnotationIntervalUtilities.a(Collections.singletonList(new SequenceAnnotationInterval(1, extractor.getLength())), intervals);
        if (inverted.isEmpty()) {
            throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
        }
        return inverted;
    }
}
