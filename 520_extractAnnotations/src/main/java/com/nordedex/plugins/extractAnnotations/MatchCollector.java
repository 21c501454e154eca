/*
 * Turns the annotations of one sequence document into derived sequence documents, in two phases.
 * process reads the annotations on the document and on each of its tracks, sorts each list by
 * start, and keeps those that lie in the sequence and pass the filter. Each kept annotation is
 * turned into a per-annotation result and folded into one running total, which is stored in
 * totalMatch. getDocuments then passes that total to extract. create picks one of five concrete
 * collectors from the options, and each supplies the per-annotation step, the fold, the starting
 * total and the extraction.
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
 * Collects zero or more {@link SequenceAnnotation}s that match given criteria,
 * and creates zero or more {@link SequenceDocument}s from them.
 *
 */
abstract class MatchCollector<SingleMatch, TotalMatch> {

    protected final ExtractionContext settings;
    @Nullable
    protected final List<Integer> positions;
    protected final boolean merge;
    /**
     * Set only when process finishes without cancellation; if getDocuments runs before that,
     * extract receives null.
     */
    private TotalMatch totalMatch;

    protected MatchCollector(ExtractionContext settings, @Nullable List<Integer> positions, boolean merge) {
        this.settings = settings;
        // Copied into an unmodifiable list, so later changes to the caller's list do not affect
        // extraction; null means intervals are used without widening.
        this.positions = positions == null ? null : Collections.unmodifiableList(new ArrayList<Integer>(positions));
        this.merge = merge;
    }
    
    /**
     * Choice by options: isAny wins over isGrouped; otherwise reversed picks the complement form.
     * For example, grouped and not reversed gives GroupedListExtractor, while neither any nor
     * grouped but reversed gives PerIntervalExtractor. Positions and merge reach only the two
     * non-reversed extractors.
     */
    static MatchCollector create(SequenceDocument doc, boolean isCircular, ExtractAnnotationsOptions opts) {
        boolean reversed = opts.isReversed();
        List<Integer> positions = opts.getPositions();

        ExtractionContext settings = opts.createContext(doc, isCircular);

        if (opts.isAny()) {
            return new AnyMatchCollector(settings, reversed);
        } else if (opts.isGrouped()) {
            return reversed ? new ReversedGroupExtractor(settings) : new GroupedListExtractor(settings, positions, opts.isMerge());
        }
        return reversed ? new PerIntervalExtractor(settings) : new PerAnnotationExtractor(settings, positions, opts.isMerge());
    }

    /**
     * Called once for each annotation that overlaps the sequence and passes the filter, in start
     * order within each annotation list.
     */
    protected abstract SingleMatch matchAnnotation(SequenceAnnotation match, ProgressListener progress) throws DocumentOperationException;
    
    /**
     * May change and return the same total object (the group and list collectors do); callers must
     * use the returned value.
     */
    protected abstract TotalMatch combine(SingleMatch match, TotalMatch grouped);

    protected abstract TotalMatch initialTotal();

    protected abstract List<SequenceDocument> extract(TotalMatch matched, ProgressListener progress) throws DocumentOperationException;

    /**
     * When true, process continues even with zero annotations, so that extract can still produce
     * output.
     */
    protected abstract boolean isSingleDocument();
    
    /**
     * Returns null if the task is cancelled before any annotation, so the caller can stop;
     * otherwise it returns matches in start order.
     */
    private List<SingleMatch> collectMatches(
            int seqLength, List<SequenceAnnotation> annotations, SequenceTrack track,
            AnnotationFilter filter, CompositeProgressListener progress) throws DocumentOperationException
    {
        // Sorting a copy leaves the caller's annotation list unchanged.
        List<SequenceAnnotation> sortedAnnotations = new ArrayList<SequenceAnnotation>(annotations);
        Collections.sort(sortedAnnotations, startComparator);
        List<SingleMatch> ret = new ArrayList<SingleMatch>();
        for(SequenceAnnotation a : sortedAnnotations) {
            if (progress.isCanceled()) {
                return null;
            }
            // A subtask is begun for every annotation, matched or not, so the subtasks add up to
            // the count given to the composite listener.
            progress.beginSubtask();

            // The filter is consulted only for annotations that touch the sequence range.
            if (!noOverlap(a.getIntervals(), seqLength) && filter.accepts(a, track)) {
                ret.add(matchAnnotation(a, progress));
            }
        }
        
        return ret;
    }

    /**
     * Returns true when no interval touches positions 1 to seqLength. For seqLength 100, an
     * annotation whose only interval is 120..130 returns true and is skipped.
     */
    private static boolean noOverlap(List<SequenceAnnotationInterval> intervals, int seqLength) {
        // -1 marks a circular sequence, where any annotation with at least one interval counts as
        // overlapping.
        if (seqLength == -1)
            return intervals.isEmpty();
        
        final SequenceAnnotationInterval seqRange = new SequenceAnnotationInterval(1, seqLength);
        for (SequenceAnnotationInterval i : intervals)
            if (seqRange.intersectsWith(i))
                return false;
        return true;
    }


    /**
     * Processes the current {@link SequenceDocument} and associated tracks, collecting annotations that match {@code filter}
     * and performing any aggregation required.
     * <p>
     * Subtasks may be begun, one per annotation considered.
     * @param doc The current sequence document
     * @param filter The annotation filter
     * @param progress A progress listener
     * @return false if there was nothing to process or the operation was cancelled; otherwise true (then call
     * {@link #getDocuments(ProgressListener)} to use the collected annotations to create derived sequence documents)
     *
     * @throws DocumentOperationException If creation of any derived sequence failed.
     */
    boolean process(SequenceDocument doc, AnnotationFilter filter, ProgressListener progress) throws DocumentOperationException {
        // The count covers the document's own annotations plus those on every track; it sizes the
        // composite progress below.
        List<SequenceAnnotation> docAnnotations = SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(doc);
        int numAnnotations = docAnnotations.size();
        List<SequenceTrack> tracks = getTracks(doc);
        for (SequenceTrack track : tracks) {
            numAnnotations += track.getSequenceAnnotationCount();
        }
        // For AnyMatchCollector with wantMatch true, or for either reversed collector, zero
        // annotations still continue, so extract can report no match or build the complement.
        if (numAnnotations == 0 && !(isSingleDocument())) {
            // can't possibly match 0 annotations
            return false;
        }
        TotalMatch grouped = initialTotal();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, numAnnotations);
        // A circular document has its range check replaced by the non-empty test in noOverlap.
        int seqLen = doc.isCircular() ? -1 : doc.getSequenceLength();
        // Document annotations are passed a null track and are folded before any track's
        // annotations; each list is sorted separately, never merged with another.
        List<SingleMatch> matches = collectMatches(seqLen, docAnnotations, null, filter, compositeProgress);
        if (matches == null) {
            return false;
        }
        grouped = foldMatches(matches, grouped);
        for (SequenceTrack track : tracks) {
            matches = collectMatches(seqLen, track.getSequenceAnnotations(ProgressListener.EMPTY), track, filter, compositeProgress);
            if (matches == null) {
                return false;
            }
            
            grouped = foldMatches(matches, grouped);
        }
        // Stored only after every list was processed; a cancelled run leaves the previous value.
        totalMatch = grouped;
        return true;
    }

    /**
     * A document without a track manager has no tracks.
     */
    private static List<SequenceTrack> getTracks(SequenceDocument doc) {
        SequenceTrack.Manager m = SequenceTrack.getTrackManager(doc);
        return m == null ? Collections.<SequenceTrack>emptyList() : m.getTracks();
    }

    private static final Comparator<SequenceAnnotation> startComparator = new Comparator<SequenceAnnotation>() {
        @Override
        public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
            // Integer.compare avoids the overflow a subtraction could cause with
            // Integer.MIN_VALUE.
            return Integer.compare(startIndex(o1), startIndex(o2));
        }

        private int startIndex(SequenceAnnotation a1) {
            List<SequenceAnnotationInterval> intervals = a1.getIntervals();
            // Annotations with no intervals sort before all others.
            if (intervals.isEmpty()) {
                return Integer.MIN_VALUE;
            }
            // Uses the first interval's minimum index as the start.
            return intervals.get(0).getMinimumIndex();
        }
    };

    private TotalMatch foldMatches(List<SingleMatch> singles, TotalMatch grouped) {
        for (SingleMatch s : singles) {
            grouped = combine(s, grouped);
        }
        return grouped;
    }

    /**
     * After {@link #process(SequenceDocument, AnnotationFilter, ProgressListener)} is called,
     * this method will create and return a list of appropriate {@link SequenceDocument}s.
     * <p>
     * Subtasks may be begun, one per created document.
     * @throws DocumentOperationException If a document could not be created, or if the inverse to extract is empty
     */
    @SuppressWarnings("SameParameterValue")
    List<SequenceDocument> getDocuments(ProgressListener progress) throws DocumentOperationException {
        return extract(totalMatch, progress);
    }

    /**
     * Produces either nothing or a single document from settings, depending on whether any
     * annotation matched. The factory passes the reversed option as freeze.
     */
    static class AnyMatchCollector extends MatchCollector<Boolean, Boolean> {
        private final boolean wantMatch;

        AnyMatchCollector(ExtractionContext settings, boolean freeze) {
            super(settings, null, false);
            this.wantMatch = freeze;
        }

        @Override
        protected Boolean matchAnnotation(SequenceAnnotation match, ProgressListener progress) {
            return true;
        }

        @Override
        protected Boolean combine(Boolean match, Boolean grouped) {
            return match || grouped;
        }

        @Override
        protected Boolean initialTotal() {
            return false;
        }

        @Override
        protected List<SequenceDocument> extract(Boolean matched, ProgressListener progress) {
            // Output appears when the match result differs from wantMatch. With wantMatch false,
            // one match gives true, which is not false, so one document is returned; with
            // wantMatch true, a document is returned only when nothing matched.
            return matched.booleanValue() == wantMatch ? Collections.<SequenceDocument>emptyList() : Collections.singletonList(settings.createDocument());
        }

        @Override
        protected boolean isSingleDocument() {
            return wantMatch;
        }
    }

    /**
     * Gathers every matched annotation into one AnnotationGroup, named from settings, which starts
     * with no annotations.
     */
    abstract static class GroupedMatchCollector extends MatchCollector<AnnotationGroup, AnnotationGroup> {
        GroupedMatchCollector(ExtractionContext settings, @Nullable List<Integer> positions, boolean merge) {
            super(settings, positions, merge);
        }

        @Override
        protected AnnotationGroup matchAnnotation(SequenceAnnotation match, ProgressListener progress) {
            return new AnnotationGroup(match);
        }

        @Override
        protected AnnotationGroup combine(AnnotationGroup match, AnnotationGroup grouped) {
            // The running group absorbs each new one-annotation group and returns itself.
            return grouped.merge(match);
        }

        @Override
        protected AnnotationGroup initialTotal() {
            return new AnnotationGroup(settings.getName());
        }
    }

    /**
     * Collects a list of all matched annotations and extracts them to create one output document.
     */
    static class GroupedListExtractor extends GroupedMatchCollector {
        GroupedListExtractor(ExtractionContext settings, List<Integer> positions, boolean merge) {
            super(settings, positions, merge);
        }

        @Override
        protected List<SequenceDocument> extract(AnnotationGroup matched, ProgressListener progress) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = matched.getAnnotations();
            List<SequenceAnnotationInterval> intervals = toIntervals(annotations, positions, merge, settings.getTrimDistance());
            // No document is made when the matched annotations yield no intervals.
            if (intervals.size() > 0) {
                return Collections.singletonList(settings.createDocument(annotations, intervals, matched.getName(), progress));
            }
            return Collections.emptyList();
        }

        @Override
        protected boolean isSingleDocument() {
            return false;
        }
    }

    /**
     * Collects a list of all matched annotations and extracts the complement to create one output document.
     */
    static class ReversedGroupExtractor extends GroupedMatchCollector {
        ReversedGroupExtractor(ExtractionContext settings) {
            super(settings, null, false);
        }

        @Override
        protected List<SequenceDocument> extract(AnnotationGroup matched, ProgressListener progress) throws DocumentOperationException {
            // Positions are null and merge is false here, so this concatenates the matched
            // annotations' intervals unchanged.
            List<SequenceAnnotationInterval> includes = toIntervals(matched.getAnnotations(), positions, merge, settings.getTrimDistance());
            // getAnnotations has already reversed the order for a reversed group; the interval
            // list is reversed again before the complement is taken.
            if (matched.isReversed()) {
                Collections.reverse(includes);
            }
            // Always yields exactly one document with no annotations, or throws from invert.
            return Collections.singletonList(settings.createDocument(Collections.<SequenceAnnotation>emptyList(), invert(includes), null, progress));
        }

        @Override
        protected boolean isSingleDocument() {
            return true;
        }
    }

    /**
     * Computes the complement of matched within 1..sequence length through
     * SequenceAnnotationIntervalUtilities. An empty result becomes an exception, so callers never
     * receive an empty inverse.
     */
    List<SequenceAnnotationInterval> invert(List<SequenceAnnotationInterval> matched) throws DocumentOperationException {
        List<SequenceAnnotationInterval> inverse = SequenceAnnotationIntervalUtilities.a(Collections.singletonList(new SequenceAnnotationInterval(1, settings.getSequenceLength())), matched);
        if (inverse.isEmpty()) {
            throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
        }
        return inverse;
    }

    /**
     * Holds the ordered annotations, a combined name and a flag that stays true only while every
     * interval seen is right-to-left.
     */
    static class AnnotationGroup {
        /**
         * Starts true, so a group built from a name alone, or from an annotation with no
         * intervals, counts as reversed until it merges a non-reversed group.
         */
        private boolean reversed = true;
        private StringBuilder name;
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        AnnotationGroup(SequenceAnnotation base) {
            annotations.add(base);
            for(SequenceAnnotationInterval i : base.getIntervals()) {
                // One left-to-right interval makes the whole annotation, and any group that merges
                // it, non-reversed.
                reversed &= SequenceAnnotationInterval.Direction.rightToLeft == i.getDirection();
            }
            name = new StringBuilder(base.getName());
        }

        private boolean joined = false;
        AnnotationGroup merge(AnnotationGroup other) {
            annotations.addAll(other.annotations);
            reversed &= other.reversed;
            // The first merge adds " - " and later merges add a space. A group named "Seq" that
            // merges "A" and then "B" becomes "Seq - A B".
            name.append(joined ? " " : " - ").append(other.name);
            joined = true;
            return this;
        }

        AnnotationGroup(String name) {
            this.name = new StringBuilder(name);
        }

        boolean isReversed() {
            return reversed;
        }

        String getName() {
            return name.toString();
        }

        /**
         * Returns a copy, so callers may reorder or change it without affecting the group.
         */
        public List<SequenceAnnotation> getAnnotations() {
            ArrayList<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>(annotations);
            if (reversed) {
                Collections.reverse(ret);
            }
            return ret;
        }
    }

    /**
     * Returns a fresh list of intervals for the annotations, in annotation order. With merge, each
     * annotation first contributes one interval computed from all its intervals and trimDistance.
     * With positions, each interval is then widened by expand.
     */
    static List<SequenceAnnotationInterval> toIntervals(
            List<SequenceAnnotation> annotations,
            @Nullable List<Integer> positions, boolean merge, @Nullable Integer trimDistance)
    {
        List<SequenceAnnotationInterval> rawIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation a : annotations) {
            List<SequenceAnnotationInterval> addedIntervals = a.getIntervals();
            if (merge) {
                addedIntervals = Collections.singletonList(SequenceAnnotationIntervalUtilities.a(addedIntervals, trimDistance));
            }
            
            if (positions == null) {
                rawIntervals.addAll(addedIntervals);
            } else {
                for (SequenceAnnotationInterval interval : addedIntervals) {
                    rawIntervals.add(expand(interval, positions));
                }
            }
        }
        // Copied into a new list, so callers such as ReversedGroupExtractor can reverse it in
        // place.
        return new ArrayList<SequenceAnnotationInterval>(rawIntervals);
    }

    /**
     * Needs at least two entries in positions: the first widens the start side and the second the
     * end side, swapped for right-to-left intervals. Forward 10..20 with positions [3, 5] becomes
     * 7..25; right-to-left, it becomes 5..23.
     */
    private static SequenceAnnotationInterval expand(SequenceAnnotationInterval base, List<Integer> positions) {
        int startBase, endBase;
        if (base.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            startBase = positions.get(1);
            endBase = positions.get(0);
        } else {
            startBase = positions.get(0);
            endBase = positions.get(1);
        }
        // The widened bounds are not limited to the sequence length, and the direction is kept.
        return new SequenceAnnotationInterval(base.getMinimumIndex() - startBase, base.getMaximumIndex() + endBase, base.getDirection());
    }

    /**
     * Extracts each annotation individually to create one output document per annotation. 
     */
    static class PerAnnotationExtractor extends MatchCollector<SequenceDocument, List<SequenceDocument>> {
        PerAnnotationExtractor(ExtractionContext settings, List<Integer> positions, boolean merge) {
            super(settings, positions, merge);
        }

        @Override
        protected SequenceDocument matchAnnotation(SequenceAnnotation match, ProgressListener progress) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = Collections.singletonList(match);
            SequenceDocument doc = settings.createDocument(
                    annotations, toIntervals(annotations, positions, merge, settings.getTrimDistance()), settings.getName() + " - " + match.getName(),
                    progress);

            // Only a DefaultSequenceDocument is passed with the annotation's region to
            // ExtractionFromPrimerAnnotation; other document types are returned as created.
            if (doc instanceof DefaultSequenceDocument) {
                DefaultSequenceDocument ds = (DefaultSequenceDocument) doc;
                return new ExtractionFromPrimerAnnotation().a(ds, settings.getAnnotationRegion(match), null);
            }

            return doc;
        }

        @Override
        protected List<SequenceDocument> combine(SequenceDocument match, List<SequenceDocument> grouped) {
            // The list from initialTotal is appended to in place, in processing order.
            grouped.add(match);
            return grouped;
        }

        @Override
        protected List<SequenceDocument> initialTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected List<SequenceDocument> extract(List<SequenceDocument> matched, ProgressListener progress) throws DocumentOperationException {
            // The documents already exist, so extraction only returns the list gathered by
            // process.
            return matched;
        }

        @Override
        protected boolean isSingleDocument() {
            return false;
        }
    }

    /**
     * Collects the intervals of all matched annotations and extracts each interval of their inverse
     * as a separate output document.
     */
    static class PerIntervalExtractor extends MatchCollector<List<SequenceAnnotationInterval>, List<SequenceAnnotationInterval>> {
        PerIntervalExtractor(ExtractionContext settings) {
            super(settings, null, false);
        }

        @Override
        protected List<SequenceAnnotationInterval> matchAnnotation(SequenceAnnotation match, ProgressListener progress) {
            // The annotation's own interval list is returned without copying; combine only reads
            // it.
            return match.getIntervals();
        }

        @Override
        protected List<SequenceAnnotationInterval> combine(List<SequenceAnnotationInterval> match, List<SequenceAnnotationInterval> grouped) {
            // Adds into the shared total list; the annotation's own list is not changed.
            grouped.addAll(match);
            return grouped;
        }

        @Override
        protected List<SequenceAnnotationInterval> initialTotal() {
            return Lists.newArrayList();
        }

        @Override
        protected List<SequenceDocument> extract(List<SequenceAnnotationInterval> matched, ProgressListener progress) throws DocumentOperationException {
            List<SequenceDocument> toReturn = new ArrayList<SequenceDocument>();
            // Throws before any document is made when the inverse is empty.
            List<SequenceAnnotationInterval> intervals = invert(matched);

            // One subtask per interval of the inverse, begun before each document is created.
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, intervals.size());
            for (int i=0; i<intervals.size(); ++i) {
                subProgress.beginSubtask();
                SequenceAnnotationInterval subIt = intervals.get(i);
                // Numbering starts at 1 in inverse order, so the second interval is named with the
                // settings name followed by " extraction 2".
                toReturn.add(settings.createDocument(Collections.<SequenceAnnotation>emptyList(), Collections.singletonList(subIt), settings.getName() + " extraction " + (i+1), subProgress));
            }
            return toReturn;
        }

        @Override
        protected boolean isSingleDocument() {
            // True so that a document with no annotations still reaches extract, where the inverse
            // covers 1 to the full sequence length.
            return true;
        }
    }
}
