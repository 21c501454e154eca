/*
 * Finds the annotations on a sequence document that satisfy an AnnotationMatcher and turns them
 * into extracted documents in two phases. First, run walks the document's annotations and those of
 * every attached track, folds each match into a running total and stores it. Then extract turns
 * that stored total into documents, so run must have returned true before extract is called. The
 * factory picks a subclass from the options: whole-sequence output decided by whether anything
 * matched, one document joining all matches, one document per match, or inverse output built from
 * the matched intervals through invertIntervals. Each subclass fixes the per-match and total types
 * and the fold, and relies on the shared AnnotationExtractor for names, lengths and the actual
 * extraction.
 */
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
 * SingleMatch is what one matching annotation yields; TotalMatch is the result folded over all
 * matches.
 */
abstract class AnnotationMatcher2<SingleMatch, TotalMatch> {
    protected final AnnotationExtractor extractor;
    @Nullable
    protected final List<Integer> positions;
    protected final boolean circular;

    /**
     * Set only at the end of a run that completed without cancellation; extract reads it, so it is
     * null until then.
     */
    private TotalMatch total;

    protected AnnotationMatcher2(AnnotationExtractor extractor, @Nullable List<Integer> positions, boolean circular) {
        this.extractor = extractor;
        // An unmodifiable copy of the flank sizes; null means intervalsFor adds no flanking bases.
        this.positions = positions == null ? null : Collections.unmodifiableList(new ArrayList<Integer>(positions));
        this.circular = circular;
    }

    static AnnotationMatcher2 create(SequenceDocument doc, boolean gapsRemoved, ExtractAnnotationsOptions options) {
        // The inverse option is what this method calls circular: it drives BooleanMatcher's
        // keep-or-drop choice and selects the inverting matchers below.
        boolean circular = options.isInverse();

        List<Integer> positions = options.getFlankingBases();

        AnnotationExtractor extractor = options.createExtractor(doc, gapsRemoved);
        // Whole-sequence mode ignores flanking positions, because BooleanMatcher only records
        // whether anything matched.
        if(options.isEntire()) {
            return new BooleanMatcher(extractor, circular);
        }

        if (options.isConcatenate()) {
            if(circular) {
                // concatenated inverse must match all and find the spaces inbetween
                return new ReversedMatcher(extractor);
            }
            else {
                // The intergenic option fills the matcher's circular slot, which intervalsFor
                // reads.
                return new ContiguousMatcher(extractor, positions, options.isIncludeIntergenic());
            }
        }
        if(circular) {
            // Inverse without concatenation gives one document per interval returned by
            // invertIntervals.
            return new IntervalListMatcher(extractor);
        }
        // Default case: one extracted document per matched annotation.
        return new PerAnnotationExtractor(extractor, positions, options.isIncludeIntergenic());
    }

    protected abstract SingleMatch matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException;
    /**
     * Called in sorted annotation order, document annotations first and then each track's.
     */
    protected abstract TotalMatch combine(SingleMatch a, TotalMatch b);
    protected abstract TotalMatch initialTotal();
    /**
     * Reached only through extract, after run has stored the total.
     */
    protected abstract List<SequenceDocument> extractDocuments(TotalMatch total, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @return {@code true} if the match would have produced results even if zero annotations matched
     */
    protected abstract boolean producesWithoutMatch();

    /**
     * Orders annotations by the lowest index of their first interval; an annotation without
     * intervals gets Integer.MIN_VALUE, so it sorts first.
     */
    private static final Comparator<SequenceAnnotation> byStart = new Comparator<SequenceAnnotation>() {
        public int compare(SequenceAnnotation sequenceAnnotation, SequenceAnnotation sequenceAnnotation2) {
            return Integer.compare(startOf(sequenceAnnotation), startOf(sequenceAnnotation2));
        }

        private int startOf(SequenceAnnotation annotation) {
        	final List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();
            return annotationIntervals.isEmpty() ? Integer.MIN_VALUE : annotationIntervals.get(0).getMinimumIndex();
        }
    };

    private List<SingleMatch> collectMatches(int sequenceLength, List<SequenceAnnotation> annotations,
                                             SequenceTrack trackIfApplicable, AnnotationMatcher matcher,
                                             CompositeProgressListener progressListener) throws DocumentOperationException {
        // Copies the list before sorting, so the caller's list from the document or a track is not
        // reordered.
        annotations = new ArrayList<SequenceAnnotation>(annotations);
        Collections.sort(annotations, byStart);
        List<SingleMatch> matches = new ArrayList<SingleMatch>();
        for (SequenceAnnotation annotation : annotations) {
            // A null result tells run that the work was cancelled, and run then returns false.
            if(progressListener.isCanceled()) {
                return null;
            }
            // A subtask begins for every annotation, skipped or not, so progress advances once per
            // entry that run counted.
            progressListener.beginSubtask();
            // Annotations that lie wholly outside the residues are skipped before the matcher is
            // consulted.
            if (noIntersection(annotation.getIntervals(), sequenceLength)) {
                continue;
            }
            if (matcher.matches(annotation, trackIfApplicable)) {
                // For PerAnnotationExtractor this step already performs an extraction, so it can
                // be slow and can throw.
                SingleMatch match = matchAnnotation(annotation, progressListener);
                matches.add(match);
            }
        }
        return matches;
    }

    private static boolean noIntersection(List<SequenceAnnotationInterval> intervals, int sequenceLength) {
        // -1 marks a circular sequence; there, any annotation with at least one interval counts as
        // intersecting.
        if(sequenceLength == -1) {
            return intervals.isEmpty();
        }
        // Only the range 1..length is tested; an annotation with no intervals falls through the
        // loop and is skipped.
        SequenceAnnotationInterval sequenceInterval = new SequenceAnnotationInterval(1, sequenceLength);
        for (SequenceAnnotationInterval interval : intervals) {
            if(sequenceInterval.intersectsWith(interval)) {
                return false;
            }
        }
        return true;
    }

    boolean run(SequenceDocument doc, AnnotationMatcher matcher, ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(doc);
        int count = annotations.size();
        final List<SequenceTrack> tracks = getTracks(doc);
        for (SequenceTrack track : tracks) {
            count += track.getSequenceAnnotationCount();
        }

        // When there is nothing to match, matchers whose output needs a match report false here.
        // BooleanMatcher in inverse mode, ReversedMatcher and IntervalListMatcher carry on and
        // still produce output.
        if(count == 0 && !producesWithoutMatch()) {
            return false;
        }

        TotalMatch totalMatch = initialTotal();

        // Progress is split into one subtask per annotation across the document and all tracks,
        // matching the beginSubtask calls in collectMatches.
        CompositeProgressListener subprogress = new CompositeProgressListener(progressListener, count);

        // Circular documents use -1, so noIntersection skips the range test.
        int sequenceLength = doc.isCircular() ? -1 : doc.getSequenceLength();
        List<SingleMatch> matches = collectMatches(
            sequenceLength, annotations, null, matcher, subprogress);
        if(matches == null) {
            return false;
        }
        totalMatch = combineAll(matches, totalMatch);

        for (SequenceTrack track : tracks) {
            matches = collectMatches(
                sequenceLength, track.getSequenceAnnotations(ProgressListener.EMPTY), track, matcher, subprogress);
            if(matches == null) {
                return false;
            }
            totalMatch = combineAll(matches, totalMatch);
        }
        // The total is stored only after the document and every track were processed without
        // cancellation.
        total = totalMatch;

        return true;
    }

    private static List<SequenceTrack> getTracks(SequenceDocument doc) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(doc);
        return trackManager == null ? Collections.<SequenceTrack>emptyList() : trackManager.getTracks();
    }

    private TotalMatch combineAll(List<SingleMatch> matches, TotalMatch current) {
        for(SingleMatch match : matches) {
            current = combine(match, current);
        }
        return current;
    }

    /**
     * Needs an earlier run that returned true; otherwise total is still null.
     */
    List<SequenceDocument> extract(ProgressListener progressListener) throws DocumentOperationException {
        return extractDocuments(total, progressListener);
    }

    /**
     * keepMatching is the inverse flag. The total becomes true once any annotation matches, and
     * the whole gap-free sequence is produced only when the total differs from keepMatching.
     * Example: in normal mode (false), one match yields the sequence and no match yields nothing;
     * in inverse mode (true), one match yields nothing and no match yields the sequence.
     */
    static class BooleanMatcher extends AnnotationMatcher2<Boolean, Boolean> {
        private final boolean keepMatching;

        BooleanMatcher(AnnotationExtractor extractor, boolean keepMatching) {
            super(extractor, null, false);
            this.keepMatching = keepMatching;
        }

        protected Boolean initialFlag() {
            return false;
        }

        protected Boolean matchFlag(SequenceAnnotation annotation, ProgressListener progressListener) {
            // Any annotation that reaches this point has already passed the matcher, so each one
            // counts as a match.
            return true;
        }

        protected Boolean combineFlags(Boolean a, Boolean b) {
            return a || b;
        }

        protected List<SequenceDocument> extractFlagDocuments(Boolean totalMatch, ProgressListener listener) {
            if(totalMatch == keepMatching) {
                return Collections.emptyList();
            }
            return Collections.singletonList(extractor.getResiduesWithoutGaps());
        }

        @Override
        protected boolean producesWithoutMatch() {
            return keepMatching;
        }

        @Override
        protected Boolean initialTotal() {
            return initialFlag();
        }

        @Override
        protected Boolean matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {
            return matchFlag(annotation, progressListener);
        }

        @Override
        protected Boolean combine(Boolean match, Boolean total) {
            return combineFlags(match, total);
        }

        @Override
        protected List<SequenceDocument> extractDocuments(Boolean total, ProgressListener progressListener) throws DocumentOperationException {
            return extractFlagDocuments(total, progressListener);
        }
    }

    /**
     * Folds all matches into a single MatchGroup that starts from the document name.
     */
    static abstract class MergingMatcher extends AnnotationMatcher2<MatchGroup, MatchGroup>{
        MergingMatcher(AnnotationExtractor extractor, @Nullable List<Integer> positions, boolean circular) {
            super(extractor, positions, circular);
        }

        protected MatchGroup matchGroup(SequenceAnnotation annotation, ProgressListener progressListener) {
            return new MatchGroup(annotation);
        }

        protected MatchGroup combineGroups(MatchGroup a, MatchGroup b) {
            // Merges each match into the running total, so the group from initialGroup collects
            // the annotations in fold order.
            return b.merge(a);
        }

        protected MatchGroup initialGroup() {
            // Starts with no annotations, so even an empty result carries the document name as its
            // label.
            return new MatchGroup(extractor.getName());
        }

        @Override
        protected MatchGroup initialTotal() {
            return initialGroup();
        }

        @Override
        protected MatchGroup matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {
            return matchGroup(annotation, progressListener);
        }

        @Override
        protected MatchGroup combine(MatchGroup match, MatchGroup total) {
            return combineGroups(match, total);
        }
    }

    static class ContiguousMatcher extends MergingMatcher {
        ContiguousMatcher(AnnotationExtractor extractor, List<Integer> positions, boolean circular) {
            super(extractor, positions, circular);
        }

        @Override
        protected List<SequenceDocument> extractDocuments(MatchGroup total, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = total.getAnnotations();
            // Intervals follow the order from getAnnotations, which reverses the annotations when
            // all of them run right to left.
            List<SequenceAnnotationInterval> intervals = intervalsFor(annotations, positions, circular, extractor.getCircularLength());
            // No intervals means nothing matched, so no document is produced.
            if(intervals.size() > 0) {
                // The joined document takes the merged label as its name, for example "Seq1 - A B"
                // for matches A and B on document Seq1.
                return Collections.singletonList(extractor.extractWithAnnotations(annotations, intervals, total.getLabel(), progressListener));
            }
            return Collections.emptyList();
        }

        @Override
        protected boolean producesWithoutMatch() {
            return false;
        }
    }

    static class ReversedMatcher extends MergingMatcher {
        ReversedMatcher(AnnotationExtractor extractor) {
            // No flank sizes and no circular handling: the raw annotation intervals go to
            // invertIntervals.
            super(extractor, null, false);
        }

        @Override
        protected List<SequenceDocument> extractDocuments(MatchGroup total, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = total.getAnnotations();
            List<SequenceAnnotationInterval> intervals = intervalsFor(annotations, positions, circular, extractor.getCircularLength());
            // When every match runs right to left, this reverses again the list that was built
            // from the already reversed annotation order.
            if(total.isAllRightToLeft()) {
                Collections.reverse(intervals);
            }
            // The result carries no annotations and a null name override.
            return Collections.singletonList(extractor.extractWithAnnotations(Collections.<SequenceAnnotation>emptyList(),
                    invertIntervals(intervals), null, progressListener));
        }

        @Override
        protected boolean producesWithoutMatch() {
            // Must produce a document even when nothing matched.
            return true;
        }
    }

    List<SequenceAnnotationInterval> invertIntervals(List<SequenceAnnotationInterval> intervals) throws DocumentOperationException {
        List<SequenceAnnotationInterval> invertedIntervals = SequenceAnnotationIntervalUtilities.a(Collections.singletonList(new SequenceAnnotationInterval(1, extractor.getLength())), intervals);
        // An empty result is treated as an error, whose message reports that the whole sequence
        // matched.
        if(invertedIntervals.isEmpty()) {
            throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
        }
        return invertedIntervals;
    }

    /**
     * Collects matched annotations, a combined label, and whether every interval seen runs right
     * to left.
     */
    static class MatchGroup {
        /**
         * Starts true, so an empty group, or one built from annotations without intervals, counts
         * as right to left; any interval with another direction clears the flag for good.
         */
        private boolean allRightToLeft = true;
        private StringBuilder label;
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        MatchGroup(SequenceAnnotation annotation) {
            this.annotations.add(annotation);
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                allRightToLeft &= SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection();
            }
            this.label = new StringBuilder(annotation.getName());
        }

        private boolean hasMerged = false;
        MatchGroup merge(MatchGroup other) {
            this.annotations.addAll(other.annotations);
            this.allRightToLeft &= other.allRightToLeft;
            // The first merge joins with " - " and later ones with a space: "Seq1", then "Seq1 -
            // A", then "Seq1 - A B".
            label.append(hasMerged ? " " : " - ").append(other.label);
            hasMerged = true;
            return this;
        }

        /**
         * Used for the initial group: it holds no annotations, and allRightToLeft stays true until
         * a merge ANDs in a group where it is false.
         */
        MatchGroup(String label) {
            this.label = new StringBuilder(label);
        }

        boolean isAllRightToLeft() {
            return allRightToLeft;
        }

        String getLabel() {
            return label.toString();
        }

        /**
         * Returns a copy, reversed when all annotations run right to left, so callers can change
         * it without touching the stored order.
         */
        public List<SequenceAnnotation> getAnnotations() {
            ArrayList<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>(annotations);
            if(allRightToLeft) {
                Collections.reverse(ret);
            }
            return ret;
        }
    }

    /**
     * Builds the extraction intervals for the annotations in the given order. When the circular
     * flag is set, each annotation's intervals are replaced by a single interval from the utility
     * before any flanking is applied.
     */
    static List<SequenceAnnotationInterval> intervalsFor(List<SequenceAnnotation> annotations, @Nullable List<Integer> positions, boolean circular, @Nullable Integer circularLength) {
        List<SequenceAnnotationInterval> ret = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(circular) {
                intervals = Collections.singletonList(SequenceAnnotationIntervalUtilities.a(intervals, circularLength));
            }
            // Without flank sizes, the intervals are taken unchanged.
            if(positions == null) {
                ret.addAll(intervals);
            }
            else {
                for (int i = 0; i < intervals.size(); i++) {
                    // Neighbours come only from the same annotation's interval list, so flanks are
                    // trimmed against sibling intervals, not against other annotations.
                    final SequenceAnnotationInterval previous = i > 0 ? intervals.get(i - 1) : null;
                    final SequenceAnnotationInterval next = i < intervals.size() - 1 ? intervals.get(i + 1) : null;

                    SequenceAnnotationInterval expandedInterval = expandInterval(intervals.get(i), positions, previous, next);
                    ret.add(expandedInterval);
                }
            }
        }
        return new ArrayList<SequenceAnnotationInterval>(ret);
    }

    private static SequenceAnnotationInterval expandInterval(SequenceAnnotationInterval interval, List<Integer> positions, SequenceAnnotationInterval previous, SequenceAnnotationInterval next) {
        // A neighbour that runs the other way is ignored, so the flank extends toward it
        // untrimmed.
        if (previous != null && !previous.getDirection().equals(interval.getDirection())) {
            previous = null;
        }
        if (next != null && !next.getDirection().equals(interval.getDirection())) {
            next = null;
        }

        int beforeLength;
        int afterLength;
        if (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            // For right-to-left intervals the two flank sizes swap sides, so positions[0] always
            // lands upstream in the interval's own direction and positions[1] downstream.
            beforeLength = positions.get(1);
            afterLength = positions.get(0);

            // this interval is "RIGHT" so "Downstream" bases are on the lower side (index 0) of the interval
            if (previous != null) {
                // The gap counts the bases strictly between the two intervals; it is zero or
                // negative when they touch or overlap, and shrink then gives no flank.
                int downstreamIntergenic = previous.getMinimumIndex() - interval.getMaximumIndex() - 1;
                // The neighbour's own flank into this gap is positions[1], mirroring how that
                // neighbour computes its side of the gap.
                afterLength = shrink(afterLength, positions.get(1), downstreamIntergenic, true);
            }
            if (next != null) {
                int upstreamIntergenic = interval.getMinimumIndex() - next.getMaximumIndex() - 1;
                beforeLength = shrink(beforeLength, positions.get(0), upstreamIntergenic, false);
            }
        }
        else {
            beforeLength = positions.get(0);
            afterLength = positions.get(1);
            // this interval is "LEFT" so "Downstream" bases are on the higher side of the interval
            if (previous != null) {
                int upstreamIntergenic = interval.getMinimumIndex() - previous.getMaximumIndex() - 1;
                beforeLength = shrink(beforeLength, positions.get(1), upstreamIntergenic, true);
            }
            if (next != null) {
                int downstreamIntergenic = next.getMinimumIndex() - interval.getMaximumIndex() - 1;
                // Example with positions [20,20], this interval at 100..200 and next at 230..300:
                // the gap is 230-200-1 = 29. This call gives shrink(20, 20, 29, false) = 15, while
                // next computes shrink(20, 20, 29, true) = 14 for its lower flank, and 15 + 14
                // fills the 29 bases exactly.
                afterLength = shrink(afterLength, positions.get(0), downstreamIntergenic, false);
            }
        }

        return new SequenceAnnotationInterval(
                interval.getMinimumIndex() - beforeLength,
                interval.getMaximumIndex() + afterLength,
                interval.getDirection()
        );
    }

    // reduces newX to shrink the interval so as to not overlap with an annotation <distance> downstream.
    // The previous/next annotation has length "otherLength" that's added to the newX before deciding how much of an overlap there is
    // <roundUpFavorsNewX> indicates whether a 1-bp conflict for an odd distance should be counted on the newX
    private static int shrink(int newX, int otherLength, int distance, boolean roundUpFavorsNewX) {
        if (distance <= 0) {
            // no room between the intervals, so no flanking bases
            return 0;
        }
        // A flank request of zero or less is returned unchanged.
        if (newX <= 0) {
            return newX;
        }

        // The overhang is how far the two requested flanks together exceed the gap.
        int overhang = newX + otherLength - distance;
        if (overhang <= 0) {
            // not shrinking if we don't have to
            return newX;
        }

        // Example: newX 10, otherLength 30, distance 25 gives overhang 15, which drops by 20 to
        // -5, so 10 is kept; the other side shrinks from 30 to 15.
        if (otherLength > newX) {
            // the "other" interval has already been cut, so even if newX >= overhang, we have to reduce the size here
            overhang -= (otherLength - newX);
        }
        else if (newX > otherLength) {
            // Bite off whatever we can from the side that's still *too* big
            int tooLong = newX - otherLength;
            // Example: newX 30, otherLength 10, distance 25 gives overhang 15 and tooLong 20, so
            // the result is 15, leaving exactly the 10 bases the neighbour asks for.
            if (tooLong >= overhang) {
                return newX - overhang;
            }
            // Otherwise trim down to the neighbour's size first, then split what remains.
            newX -= tooLong;
            overhang -= tooLong;
        }

        if (overhang <= 0) {
            return newX;
        }

        // Equal sides share the remaining overhang. With an odd overhang, the extra base comes off
        // newX only when roundUpFavorsNewX is set; the two neighbours' calls pass opposite flags,
        // so together they remove exactly the overhang.
        int bite = overhang / 2;

        if (roundUpFavorsNewX && overhang % 2 != 0) {
            bite += 1;
        }
        return newX - bite;
    }

    /**
     * Extracts eagerly: each matching annotation becomes its own document during run, and
     * extractDocuments just returns the collected list.
     */
    static class PerAnnotationExtractor extends AnnotationMatcher2<SequenceDocument, List<SequenceDocument>> {
        PerAnnotationExtractor(AnnotationExtractor extractor, List<Integer> positions, boolean circular) {
            super(extractor, positions, circular);
        }

        protected SequenceDocument matchDocument(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceAnnotation> toExtract = Collections.singletonList(annotation);
            List<SequenceAnnotationInterval> intervals = intervalsFor(toExtract, positions, circular, extractor.getCircularLength());
            // The name joins the source name and the annotation name with " - ", for example "Seq1
            // - geneA".
            SequenceDocument doc = extractor.extractWithAnnotations(toExtract, intervals, extractor.getName() + " - " + annotation.getName(), progressListener);
            if(doc instanceof DefaultSequenceDocument) {
                // A default document is passed, with the annotation moved to gap-free coordinates
                // when gaps were removed, to a further step whose result replaces the extracted
                // document.
                return new ExtractionFromPrimerAnnotation().a((DefaultSequenceDocument)doc, extractor.adjustForGaps(annotation), null, false);
            }
            return doc;
        }

        protected List<SequenceDocument> combine(SequenceDocument single, List<SequenceDocument> total) {
            // Adds to and returns the list from initialTotal, which is a fresh list for each run.
            total.add(single);
            return total;
        }

        protected List<SequenceDocument> emptyTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected boolean producesWithoutMatch() {
            return false;
        }

        @Override
        protected List<SequenceDocument> initialTotal() {
            return emptyTotal();
        }

        @Override
        protected SequenceDocument matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {
            return matchDocument(annotation, progressListener);
        }

        @Override
        protected List<SequenceDocument> extractDocuments(List<SequenceDocument> total, ProgressListener progressListener) throws DocumentOperationException {
            return total;
        }
    }

    /**
     * Gathers the raw intervals of every matched annotation, then extracts one document per
     * interval returned by invertIntervals.
     */
    static class IntervalListMatcher extends AnnotationMatcher2<List<SequenceAnnotationInterval>, List<SequenceAnnotationInterval>> {
        IntervalListMatcher(AnnotationExtractor extractor) {
            super(extractor, null, false);
        }

        protected List<SequenceAnnotationInterval> matchIntervals(SequenceAnnotation annotation, ProgressListener progressListener) {
            return annotation.getIntervals();
        }

        protected List<SequenceAnnotationInterval> combine(List<SequenceAnnotationInterval> intervals, List<SequenceAnnotationInterval> total) {
            total.addAll(intervals);
            return total;
        }

        protected List<SequenceAnnotationInterval> emptyTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected boolean producesWithoutMatch() {
            // Zero annotations must still lead to extraction.
            return true;
        }

        @Override
        protected List<SequenceAnnotationInterval> initialTotal() {
            return emptyTotal();
        }

        @Override
        protected List<SequenceAnnotationInterval> matchAnnotation(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {
            return matchIntervals(annotation, progressListener);
        }

        @Override
        protected List<SequenceDocument> extractDocuments(List<SequenceAnnotationInterval> total, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceDocument> ret = new ArrayList<SequenceDocument>();
            List<SequenceAnnotationInterval> intervals = invertIntervals(total);
            // Progress is split evenly across the output intervals.
            CompositeProgressListener subprogress = new CompositeProgressListener(progressListener, intervals.size());
            for(int i = 0; i < intervals.size(); i++) {
                subprogress.beginSubtask();
                SequenceAnnotationInterval interval = intervals.get(i);
                // Names are numbered from 1, for example "Seq1 extraction 1" and "Seq1 extraction
                // 2", and no annotations are offered for carrying over.
                ret.add(extractor.extractWithAnnotations(Collections.<SequenceAnnotation>emptyList(), Collections.singletonList(interval), extractor.getName() + " extraction " + (i + 1), subprogress));
            }
            return ret;
        }
    }
}
