/*
 * Finds regions of one or more nucleotide sequences that recur elsewhere in the same sequences and
 * returns them as one annotation track per sequence. generate loads the sequences and calls
 * findRepeats, which indexes them with GeneiousBlast, searches each sequence (or only the selected
 * region) for hits of at least the minimum length, then re-searches every hit's span until no new
 * spans appear. The hits become a map from RepeatLocation to RepeatInfo, which is grouped into
 * numbered repeats, optionally filtered, capped and turned into per-sequence annotation lists. The
 * RepeatInfo objects are shared across those stages, each stage filling in fields such as
 * partners, group and reversed that later stages read, so the stages must run in the order
 * findRepeats calls them.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordEncoding;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds no instance fields: every run builds its own index, hit lists and maps inside findRepeats,
 * so nothing carries over between calls to generate.
 */
public class RepeatFindingAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Also serves as the colouring qualifier in createTrack, whose colour map is keyed by the
     * frequency values 2, 3 and 4; renaming it changes both the annotation qualifier and the track
     * colouring.
     */
    static final String FREQUENCY_QUALIFIER = "Frequency";
    public static final String IDENTICAL_BASES_QUALIFIER = "Identical Bases";
    public static final String MISMATCHED_BASES_QUALIFIER = "Mismatched Bases";
    public static final String PERCENT_IDENTICAL_QUALIFIER = "Percent Identical";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Repeats...",
                "Identifies regions in one or more sequences that are repeated elsewhere in the sequences").
                setInPopupMenu(false).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.031).setProOnly(true);
    }

    public String getHelp() {
        return null;
    }

    /**
     * Accepts one or more nucleotide sequences with no upper bound; findRepeats relies on there
     * being at least one when it divides the repeat limit by the sequence count.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    /**
     * The selection range is handed to the options here; findRepeats later reads the restricted
     * region back only through options.getSearchRegion().
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange)
            throws DocumentOperationException {
        return new RepeatFindingOptions(selectionRange, documents);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new RepeatFindingOptions();
    }

    /**
     * Returns exactly one result per loaded sequence, in the same order as the sequences, so
     * results line up with the input documents even when a sequence has no repeats.
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange,
                                                    ProgressListener progressListener, Options _options)
            throws DocumentOperationException {
        long start = DebugLog.currentTime();

        // Progress is weighted 5 for loading, 90 for the repeat search and 5 for building tracks.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 5, 90, 5);
        progress.setMessage("Loading Sequences");

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        progress.beginNextSubtask();

        RepeatFindingOptions options = (RepeatFindingOptions) _options;

        // Both are filled in by findRepeats: reachedLimit when hits or groups were cut off by a
        // limit, trackNameRef with the text describing the selected repeats.
        AtomicBoolean reachedLimit = new AtomicBoolean();
        AtomicReference<String> trackNameRef = new AtomicReference<String>();
        List<List<SequenceAnnotation>> annotationLists = findRepeats(progress, options, sequences,
                reachedLimit, trackNameRef);

        List<AnnotationGeneratorResult> resultsList = new ArrayList<AnnotationGeneratorResult>();

        // This is the user's minimum repeat length, not the possibly smaller word size used for
        // indexing; it only appears in the track name.
        int wordSize = options.getMinimumLength();
        progress.beginNextSubtask();
        ProgressListener createTrackProgress = new StatusProgressListener(progress,
                "Generating track for " + trackNameRef.get());
        for (int i = 0; i < sequences.size(); i++) {
            if(createTrackProgress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            List<SequenceAnnotation> annotations = annotationLists.get(i);
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            // Sequences without repeats still get a result, just without a track, which keeps the
            // result list aligned with the sequences.
            if (annotations.size() > 0) {
                result.addSequenceTrackToAdd(createTrack(annotations, wordSize, reachedLimit.get(),
                        options.getMismatchPercent()));
            }
            resultsList.add(result);
        }
        DebugLog.logElapsedTime(start, 1000, "Find repeats on " + sequences.size() + " sequences");
        return resultsList;
    }

    /**
     * Builds the track name from the limit flag, mismatch percent and minimum length. For example,
     * mismatches 0, length 20, no limit gives "Identical Repeats (20bp+)"; mismatches 10 with the
     * limit reached gives "Subset of Repeats (MM:10%, 20bp+)". Annotations are then coloured by
     * their Frequency qualifier.
     */
    private SequenceTrack createTrack(List<SequenceAnnotation> annotations, int minimumLength,
                                      boolean isSubset, int mismatches) {
        String trackName = "Repeats";
        String description = minimumLength + "bp+";
        if (mismatches == 0) {
            trackName = "Identical " + trackName;
        }
        else {
            description = "MM:" + mismatches + "%, " + description;
        }
        SequenceTrack trackToAdd = new SequenceTrack((isSubset ? "Subset of " : "") + trackName + " (" + description + ")");
        trackToAdd.setAnnotations(annotations);
        String qualifier = FREQUENCY_QUALIFIER;
        trackToAdd.setAnnotationColoringQualifier(qualifier);
        Map<Double, Color> qualifierColors = new HashMap<Double, Color>();

        // Colour keys are doubles because the track maps qualifier values to colours numerically;
        // only frequencies 2, 3 and 4 are given explicit colours here.
        qualifierColors.put(2d, new Color(255, 255, 80));
        qualifierColors.put(3d, new Color(231, 150,10));
        qualifierColors.put(4d, new Color(255, 80, 80));
        trackToAdd.setAnnotationColoringQualifierColors(qualifier, qualifierColors);
        return trackToAdd;
    }

    /**
     * For exact searches the word size equals the minimum length. With mismatches allowed it is
     * capped at MAX_WORD_SIZE and then at half the minimum length. For example, minimum 40 gives
     * 16 (the cap, already below 20); minimum 20 gives 20, then 10 because 20 exceeds half of 20.
     * findRepeats may shrink the result further to the indexed size.
     */
    private static int wordSizeFor(RepeatFindingOptions options) {
        int selectedWordSize = options.getMinimumLength();
        int wordSize = selectedWordSize;
        if(options.getMismatchPercent() > 0) {
            if(wordSize > MAX_WORD_SIZE) {
                wordSize = MAX_WORD_SIZE;
            }
            if(wordSize > selectedWordSize / 2) {
                wordSize = selectedWordSize / 2;
            }
        }
        return wordSize;
    }

    /**
     * A 0-based, end-exclusive range of residues within a single sequence, identified by its
     * position in the selected documents.
     */
    public static class SearchRegion {
        int sequenceIndex;
        int start;
        int end;

        /**
         * Selection range is start inclusive, end exclusive
         *
         * @param sequenceIndex Which sequence in selection it is
         * @param start 0 based start index
         * @param end 0 based end index (not inclusive)
         */
        public SearchRegion(int sequenceIndex, int start, int end) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.end = end;
        }

        /**
         * Returns null, meaning search everything, when there is no selection, more than one
         * selected range, a range spanning several sequences or a negative sequence index. The
         * residues may be given in either order; min and max normalise them and end + 1 turns the
         * inclusive last residue into an exclusive end. For example, first residue 30 and last
         * residue 10 give start 10 and end 31.
         */
        public static SearchRegion fromSelection(SelectionRange selectionRange) {
            if(selectionRange == null) {
                return null;
            }
            if(selectionRange.getNext() != null) {
                return null;
            }
            if(selectionRange.getFirstSelectedSequence() != selectionRange.getLastSelectedSequence() || selectionRange.getFirstSelectedSequence() < 0) {
                return null;
            }
            int start = Math.min(selectionRange.getFirstSelectedResidue(), selectionRange.getLastSelectedResidue());
            int end = Math.max(selectionRange.getFirstSelectedResidue(), selectionRange.getLastSelectedResidue());
            return new SearchRegion(selectionRange.getFirstSelectedSequence(), start, end + 1);
        }
    }

    /**
     * Runs the whole search pipeline and returns one annotation list per sequence, indexed like
     * the sequences list. Side effects go through the two out-parameters: reachedLimit records
     * truncation and trackNameRef the description of the kept repeats.
     */
    private static List<List<SequenceAnnotation>> findRepeats(
            ProgressListener progress, RepeatFindingOptions options, List<? extends SequenceDocument> sequences,
            AtomicBoolean reachedLimit, AtomicReference<String> trackNameRef)
            throws DocumentOperationException {
        int numSequences = sequences.size();
        // Nine subtasks, in the order beginNextSubtask moves through them: indexing part 1 (5),
        // indexing part 2 (5), first search (40), subsequence search (40), collating (1), grouping
        // and containing filter (3), contained filter (3), limiting and verifying (2), creating
        // annotations (1).
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 5, 5, 40, 40, 1, 3, 3, 2, 1);
        int wordSize = wordSizeFor(options);
        int minLength = options.getMinimumLength();
        int wordExtension = 0;
        // Upper bound on the word size actually held in the index; exact searches get one more
        // when over 3,000,000,000 bytes of memory are free.
        int maxIndexedWordSize = 13;

        if (options.getMismatchPercent() == 0 && SystemUtilities.getAvailableMemory() > 3000000000L) {
            maxIndexedWordSize++;
            DebugLog.log("There is plenty of free memory (" +
                    StringUtilities.commaFormat(SystemUtilities.getAvailableMemory()) +
                    ") so increasing word size to " + maxIndexedWordSize);
        }
        // words longer than the indexed size are covered by the extension
        if (wordSize > maxIndexedWordSize) {
            // For example, an exact search with minimum length 20 and an indexed size of 13
            // indexes 13-base words and sets an extension of 7, so 13 + 7 still covers the
            // requested 20 bases.
            wordExtension = wordSize - maxIndexedWordSize;
            wordSize = maxIndexedWordSize;
        }
        // Scores a match as 1 and a mismatch as -3; the index is sized for the number of sequences
        // added below.
        GeneiousBlast geneiousBlast = new GeneiousBlast(WordEncoding.forWordSize(wordSize),
                new NucleotideScores(1, -3), numSequences);
        geneiousBlast.setWordExtension(wordExtension);

        List<String> names = new ArrayList<String>();
        boolean[] circulars = new boolean[numSequences];
        int[] lengths = new int[numSequences];
        for(int i = 0; i < numSequences; i++) {
            String msg = "Indexing. Part 1 of 2";
            if (numSequences > 1) {
                msg += ". Sequence " + (i + 1) + " of " + numSequences;
            }
            subProgress.setMessage(msg);
            if(subProgress.setProgress(i, numSequences)) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceDocument sequence = sequences.get(i);
            circulars[i] = sequence.isCircular();
            // Circular sequences store their length and linear ones -1; the value becomes each
            // RepeatLocation's shift, which overlaps() uses to test wrapped coordinates only when
            // it is positive.
            lengths[i] = sequence.isCircular() ? sequence.getSequenceLength() : -1;
            // Sequences are added in list order, so index i in the GeneiousBlast index is sequence
            // i everywhere downstream, including in circulars, lengths and names.
            geneiousBlast.addSequence((CharSequence) sequence.getCharSequence(), sequence.isCircular());
            names.add(sequence.getName());
        }

        subProgress.beginNextSubtask();
        subProgress.setMessage("Indexing. Part 2 of 2");
        geneiousBlast.buildIndex(subProgress);

        subProgress.beginNextSubtask();

        GeneiousBlast.SearchOptions search = new GeneiousBlast.SearchOptions();
        // Drops hits shorter than the minimum length, which matters because the indexed word can
        // be shorter than that length.
        search.setHitFilter(new GeneiousBlast.SearchOptions.HitFilter() {
            public boolean isFiltered(int sequenceIndex, GeneiousBlast.Hit hit) {
                return hit.length < minLength;
            }
        });
        search.setCullLimit(0);
        search.setMismatchPercent(options.getMismatchPercent());

        int maxRepeats = options.getMaximumRepeats();
        // Splits the repeat limit across sequences and clamps it to at least 10 and at most the
        // limit itself. For example, limit 100 over 25 sequences gives 4, raised to 10; limit 5
        // over one sequence gives 5, raised to 10, then lowered back to 5. Three times that value
        // caps the hits fetched per sequence, e.g. limit 100 over 2 sequences allows 150.
        int maxPerSequence = maxRepeats / numSequences;
        if (maxPerSequence < 10) {
            maxPerSequence = 10;
        }
        if(maxPerSequence > maxRepeats) {
            maxPerSequence = maxRepeats;
        }
        int maxResultsForSequence = maxPerSequence * 3;

        List<GeneiousBlast.Hit> hits = new ArrayList<GeneiousBlast.Hit>();
        CompositeProgressListener sequenceSearchProgress = new CompositeProgressListener(subProgress, numSequences);
        SearchRegion searchRegion = options.getSearchRegion();
        for(int currSequence = 0; currSequence < numSequences; currSequence++) {
            // With a search region, only the region's sequence is searched, and only between the
            // region's start and end.
            if(searchRegion != null && currSequence != searchRegion.sequenceIndex) {
                continue;
            }
            sequenceSearchProgress.beginSubtask();
            if (sequenceSearchProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            String msg = "Searching (part 1 of 2)";
            if (numSequences > 1) {
                msg += ". Sequence " + (currSequence + 1) + " of " + numSequences;
            }
            List<GeneiousBlast.Hit> blastHits;
            if(searchRegion != null) {
                blastHits = geneiousBlast.searchSequence(currSequence, search, maxResultsForSequence,
                        new StatusProgressListener(sequenceSearchProgress, msg), searchRegion.start, searchRegion.end);
            }
            else {
                blastHits = geneiousBlast.searchSequence(currSequence, search, maxResultsForSequence,
                        new StatusProgressListener(sequenceSearchProgress, msg));
            }
            // A sequence that returns exactly the cap is treated as cut off; the flag later adds
            // "Subset of" to the track name.
            if (blastHits.size() == maxResultsForSequence) {
                reachedLimit.set(true);
            }
            hits.addAll(blastHits);
        }

        subProgress.beginNextSubtask();
        subProgress.setMessage("Searching (part 2 of 2)");
        // The returned list holds only the hits of the subsequence searches; the first-pass hits
        // serve as seeds and are replaced rather than kept.
        hits = searchSubsequences(geneiousBlast, search, hits, circulars, new StatusProgressListener(subProgress, "Searching (part 2 of 2)"), searchRegion);

        subProgress.beginNextSubtask();
        // Collates both ends of every hit into a position-sorted map keyed by 1-based locations,
        // restricted to the search region when there is one.
        Map<RepeatLocation, RepeatInfo> repeats = buildRepeatMap(geneiousBlast, hits, lengths, new StatusProgressListener(subProgress, "Collating results"), searchRegion);

        subProgress.beginNextSubtask();
        // Group ids must be assigned before the filters and limitGroups, which keep or renumber
        // entries by group.
        int numGroups = assignGroupIds(repeats, searchRegion);

        // Both filters change the repeats map in place, the containing filter first; the
        // descriptions passed to the listeners are built from the map as it stands when each
        // filter starts.
        if (options.isRemoveContainingRepeats()) {
            removeContainingRepeats(repeats, options.getContainingLengthWiggle(), new StatusProgressListener(subProgress, "Filtering containing repeats from " + describeRepeats(repeats, numGroups)));
        }

        subProgress.beginNextSubtask();
        if (options.isRemoveContainedRepeats()) {
            removeContainedRepeats(repeats, options.getContainedMinimumFrequency(), new StatusProgressListener(subProgress, "Filtering contained repeats from " + describeRepeats(repeats, numGroups)));
        }

        subProgress.beginNextSubtask();
        // Keeps at most maxRepeats groups, ordered so the longest repeats come first, and sets
        // reachedLimit if any group is dropped.
        Map<RepeatLocation, RepeatInfo> selectedRepeats = limitGroups(repeats, maxRepeats, reachedLimit);

        String repeatsDescription = describeRepeats(selectedRepeats, numGroups);
        trackNameRef.set(repeatsDescription);
        // A consistency check that throws if a longer exact repeat is not rarer than an exact
        // repeat it contains; it is skipped for maps over 10,000 entries.
        checkContainment(selectedRepeats, new StatusProgressListener(subProgress, "Verifying " + repeatsDescription));

        subProgress.beginNextSubtask();
        return groupAnnotations(selectedRepeats, numSequences, names, new StatusProgressListener(subProgress, "Creating " + repeatsDescription));
    }

    /**
     * For example, 1234 groups over 5000 entries gives "1,234 repeats over 5,000 annotations".
     */
    private static String describeRepeats(Map<RepeatLocation, RepeatInfo> repeats, int numGroups) {
        return String.format("%,d repeats over %,d annotations", numGroups, repeats.size());
    }

    /**
     * Writes "description [percent] message" onto the wrapped listener's message, e.g. "Collating
     * results [25.6%]" for fraction 0.256 with no message. Progress-driven updates are throttled
     * to one per more than 10 ms, while message changes publish at once.
     */
    private static class StatusProgressListener extends ProgressListener.Wrapper {
        private final String description;
        private ProgressListener delegate;
        private long lastUpdateTime = -1;
        private double progress;
        private String _message;

        public StatusProgressListener(ProgressListener delegate, String description) {
            super(delegate);
            this.delegate = delegate;
            this.description = description;
            // Shows the bare description immediately, before any progress has been reported.
            delegate.setMessage(description);
        }

        @Override
        protected void _setProgress(double fractionComplete) {
            // Forward this method to update fractionComplete variable which is used to build status message
            super._setProgress(fractionComplete);
            progress = fractionComplete;
            long time = System.currentTimeMillis();
            // lastUpdateTime starts at -1 so the first progress call always publishes.
            if(time > lastUpdateTime + 10) {
                lastUpdateTime = time;
                publishStatus();
            }
        }

        @Override
        protected void _setMessage(String message) {
            _message = message;
            publishStatus();
        }

        private void publishStatus() {
            String fullMessage = description + " [" + String.format("%1.1f", progress * 100) + "%]";
            if (_message != null && _message.length() > 0) {
                fullMessage += " " + _message;
            }
            delegate.setMessage(fullMessage);
        }
    }

    /**
     * Compares every pair of entries, so the cost is quadratic; that is why it returns early above
     * 10,000 entries. For each exact outer entry, every other entry whose location lies inside it
     * must, if also exact, have a higher frequency than the outer one.
     */
    private static void checkContainment(Map<RepeatLocation, RepeatInfo> selectedRepeats, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        Set<Entry<RepeatLocation, RepeatInfo>> entries = selectedRepeats.entrySet();
        int progress = 0;
        if(entries.size() > 10000) {
            return;
        }
        for (Entry<RepeatLocation, RepeatInfo> outer : entries) {
            if(progressListener.setProgress(progress++, entries.size())) {
                throw new DocumentOperationException.Canceled();
            }
            if(outer.getValue().mismatches > 0) {
                continue;
            }
            for (Entry<RepeatLocation, RepeatInfo> inner : entries) {
                // overlaps() is a containment test, so this pairs an outer location with the
                // locations it contains; entries are compared by identity to skip the entry
                // itself.
                if (outer != inner && outer.getKey().overlaps(inner.getKey())) {
                    RepeatInfo repeatInfo1 = outer.getValue();
                    RepeatInfo repeatInfo2 = inner.getValue();
                    // A positive shift marks a circular sequence, where containment can come from
                    // wrapped coordinates, so such outer repeats are not checked.
                    if(repeatInfo1.location.shift > 0) {
                        continue;
                    }
                    if(repeatInfo2.mismatches != 0) {
                        continue;
                    }
                    if(repeatInfo1.frequency >= repeatInfo2.frequency) {
                        // These should not happen
                        throw new IllegalStateException("Longer repeat should have lower frequency than contained repeat: " + repeatInfo1 + " and " + repeatInfo2);
                    }
                }
            }
        }
    }

    /**
     * A 0-based, end-exclusive span of one indexed sequence; value equality and hashing let the
     * span sets below drop duplicates.
     */
    private static class Span {
        int sequenceIndex;
        int start;
        int end;

        public Span(int sequenceIndex, int start, int end) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Span span = (Span) o;

            if (end != span.end) return false;
            if (start != span.start) return false;
            if (sequenceIndex != span.sequenceIndex) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + start;
            result = 31 * result + end;
            return result;
        }
    }

    /**
     * Breadth-first expansion: the subject spans of the first-pass hits are searched as queries,
     * every hit is recorded with its query coordinates rewritten into the span's sequence, and
     * each new subject span not yet searched and inside the region seeds the next round.
     * alreadySearched only grows, so a span is searched at most once and the loop ends when a
     * round finds nothing new. Each round takes 90% of the remaining progress and leaves 10% for
     * later rounds.
     */
    private static List<GeneiousBlast.Hit> searchSubsequences(GeneiousBlast geneiousBlast,
                                                                            GeneiousBlast.SearchOptions search, List<GeneiousBlast.Hit> initialRepeats,
                                                                            boolean[] sequencesAreCircular, ProgressListener progressListener,
                                                                            SearchRegion searchRegion)
            throws DocumentOperationException {
        Set<Span> spans = new HashSet<Span>();
        for (GeneiousBlast.Hit initialRepeat : initialRepeats) {
            spans.add(new Span(initialRepeat.subjectSequence, initialRepeat.subjectStart, initialRepeat.subjectStart + initialRepeat.length));
        }
        List<GeneiousBlast.Hit> allRepeats = new ArrayList<GeneiousBlast.Hit>();
        // Switches the shared search options into subsequence mode; the first-pass searches that
        // used the same object have already finished.
        search.setSubsequenceSearch(true);
        Set<Span> alreadySearched = new HashSet<Span>();
        while(!spans.isEmpty()) {
            CompositeProgressListener subsequenceSearchProgress = new CompositeProgressListener(progressListener, new double[] {90, 10});
            alreadySearched.addAll(spans);
            Set<Span> nextSpans = new HashSet<Span>();
            CompositeProgressListener subsubProgress = new CompositeProgressListener(subsequenceSearchProgress, spans.size());
            for (Span span : spans) {
                subsubProgress.beginSubtask();
                if (subsubProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                byte[] sequence = geneiousBlast.getSequence(span.sequenceIndex);
                CharSequence wrappedSequence = new ByteBackedCharSequence(sequence);
                // A span on a circular sequence can run past its end; doubling the text lets
                // subSequence read the wrapped part. For example, length 100 and span 90 to 110
                // read bases 90 to 109 of the 200-base doubled text.
                if(sequencesAreCircular[span.sequenceIndex] && span.end > wrappedSequence.length()) {
                    //handle case where a repeat encompasses the whole circular sequence.  Need to repeat whole sequence!
                    wrappedSequence = CharSequenceUtilities.repeatedCharSequence(wrappedSequence, 2);
                }
                CharSequence initialRepeat = wrappedSequence.subSequence(span.start, span.end);
                // The query length is reset for every span because each span is a different
                // length.
                search.setQueryLength(initialRepeat.length());
                List<GeneiousBlast.Hit> someRepeats = geneiousBlast.search(initialRepeat, search, subsubProgress);
                for (GeneiousBlast.Hit subseqRepeat : someRepeats) {
                    // Hits of a subsequence search are expected to start at the query's first
                    // base; any other start throws.
                    if (subseqRepeat.queryStart != 0) throw new IllegalStateException();
                    if (subseqRepeat.reverse) {
                        // The first two terms cancel, as the query is exactly the span, so this is
                        // the span's start counted from the end of the text. For example, length
                        // 100 and span 10 to 30 give 70; buildRepeatMap later turns it back into
                        // 100 - 70 - 20 = 10.
                        subseqRepeat.queryStart = initialRepeat.length() - (span.end - span.start) + (wrappedSequence.length() - span.end);
                    }
                    else {
                        subseqRepeat.queryStart = span.start;
                    }
                    subseqRepeat.querySequence = span.sequenceIndex;

                    allRepeats.add(subseqRepeat);
                    Span subseqSpan = new Span(subseqRepeat.subjectSequence, subseqRepeat.subjectStart, subseqRepeat.subjectStart + subseqRepeat.length);
                    // Spans outside the search region are still recorded as hits but are not
                    // searched further.
                    if(!alreadySearched.contains(subseqSpan) && isInSelection(searchRegion, subseqRepeat)) {
                        nextSpans.add(subseqSpan);
                    }
                }

            }
            spans = nextSpans;
            subsequenceSearchProgress.beginNextSubtask();
            // The next round reports into this round's remaining 10% subtask, so progress never
            // runs past the outer listener's share.
            progressListener = subsequenceSearchProgress;
        }
        return allRepeats;
    }

    /**
     * Accepts a hit only if its whole subject span lies in the region's sequence between start and
     * the exclusive end. For example, region 10 to 31 accepts a hit at 10 of length 21 (ending at
     * 31) but not one of length 22.
     */
    private static boolean isInSelection(SearchRegion selectionRange, GeneiousBlast.Hit hit) {
        if(selectionRange == null) {
            return true;
        }
        if(hit.subjectSequence != selectionRange.sequenceIndex) {
            return false;
        }
        if(hit.subjectStart < selectionRange.start || (hit.subjectStart + hit.length) > selectionRange.end) {
            return false;
        }
        return true;
    }

    /**
     * Builds one list per sequence index, empty when a sequence has no selected repeats. Each map
     * entry gives one annotation whose direction comes from the group orientation in
     * info.reversed.
     */
    private static List<List<SequenceAnnotation>> groupAnnotations(Map<RepeatLocation, RepeatInfo> selectedRepeats,
                                                                   int numSequences, List<String> names,
                                                                   ProgressListener progressListener) throws DocumentOperationException.Canceled {
        List<List<SequenceAnnotation>> groups = new ArrayList<List<SequenceAnnotation>>();
        for(int i = 0; i < numSequences; i++) {
            groups.add(new ArrayList<SequenceAnnotation>());
        }
        int progress = 0;
        for (Entry<RepeatLocation, RepeatInfo> entry : selectedRepeats.entrySet()) {
            if(progressListener.setProgress(progress++, selectedRepeats.size())) {
                throw new DocumentOperationException.Canceled();
            }
            RepeatInfo info = entry.getValue();
            RepeatLocation location = entry.getKey();
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(location.getMinIndex(), location.getMaxIndex(),
                    info.reversed ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);

            SequenceAnnotation annotation = createAnnotation(interval, info.group, info.frequency, info.mismatches,
                    info.location, info.occurrences, names, info.reversed);

            List<SequenceAnnotation> group = groups.get(location.sequenceIndex);
            group.add(annotation);

            // When the same coordinates also occur among the entry's occurrences in the opposite
            // direction, a second annotation with the reversed interval is added at the same
            // place.
            if (info.hasReverseOccurrence()) {
                annotation = createAnnotation(interval.getReverse(), info.group, info.frequency, info.mismatches,
                        info.location, info.occurrences, names, info.reversed);
                group.add(annotation);
            }
        }
        return groups;
    }

    /**
     * Builds a repeat_region annotation named and grouped by the repeat id. Identical bases are
     * the interval length minus the mismatch count; for example, length 50 with 2 mismatches gives
     * 48 identical and "96.00%".
     */
    static SequenceAnnotation createAnnotation(SequenceAnnotationInterval interval,
                                               int id, int frequency, int mismatches, RepeatLocation location, List<RepeatLocation> partners,
                                               List<String> sequenceNames, boolean isReversedGroup) {
        int length = interval.getLength();
        SequenceAnnotation annotation = new SequenceAnnotation(repeatLabel(id), "repeat_region", new SequenceAnnotationInterval[] { interval });
        int identicalBases = length - mismatches;
        annotation.addQualifier(IDENTICAL_BASES_QUALIFIER, StringUtilities.commaFormat(identicalBases));
        annotation.addQualifier(MISMATCHED_BASES_QUALIFIER, "" + mismatches);
        annotation.addQualifier(FREQUENCY_QUALIFIER, "" + frequency);
        annotation.addQualifier(PERCENT_IDENTICAL_QUALIFIER, formatPercent(identicalBases /(double) length));
        annotation.addQualifier("annotation group", "Repeat " + id);

        // The location list is only written for repeats with at most 9 partners, i.e. at most 10
        // listed locations including this one.
        if(location != null && partners.size() <= 9) {
            List<RepeatLocation> combined = new ArrayList<RepeatLocation>(partners);
            combined.add(location);
            // In a reversed group every direction is flipped so the list reads relative to the
            // group's orientation.
            if(isReversedGroup) {
                List<RepeatLocation> reversedCombined = new ArrayList<RepeatLocation>();
                for (RepeatLocation r : combined) {
                    reversedCombined.add(r.withDirection(!r.getDirection().isDirectedLeft()));
                }
                combined = reversedCombined;
            }
            // Orders by sequence, then start position, then forward before reverse.
            GeneralUtilities.sort(combined, new Comparator<RepeatLocation>() {
                public int compareLocations(RepeatLocation location1, RepeatLocation location2) {
                    int firstSequenceDiff = location1.sequenceIndex - location2.sequenceIndex;
                    if(firstSequenceDiff != 0) {
                        return firstSequenceDiff;
                    }
                    int firstPositionDiff = location1.interval.getMinimumIndex() - location2.interval.getMinimumIndex();
                    if(firstPositionDiff != 0) {
                        return firstPositionDiff;
                    }
                    return (location1.interval.getDirection().isDirectedLeft() ? 1 : 0) - (location2.interval.getDirection().isDirectedLeft() ? 1 : 0);
                }

                @Override
                public int compare(RepeatLocation location1, RepeatLocation location2) {
                    return compareLocations(location1, location2);
                }
            });
            List<String> occStrings = new ArrayList<String>();
            for (RepeatLocation combo : combined) {
                String occString;
                // Reverse locations are written by their maximum index with "-", forward ones by
                // their minimum index with "+", e.g. "1,204+"; with several sequences each gets
                // the sequence name as a prefix, e.g. "chr2:3,050-".
                if(combo.interval.getDirection().isDirectedLeft()) {
                    occString = StringUtilities.commaFormat(combo.interval.getMaximumIndex()) + "-";
                }
                else {
                    occString = StringUtilities.commaFormat(combo.interval.getMinimumIndex()) + "+";
                }
                if(sequenceNames.size() > 1) {
                    occString = sequenceNames.get(combo.sequenceIndex) + ":" + occString;
                }
                occStrings.add(occString);
            }
            String occurrencesString = StringUtilities.join("; ", occStrings);
            annotation.addQualifier("All Locations", occurrencesString);
        }
        return annotation;
    }



    /**
     * Renumbers groups 1 to maxGroups in the order each group first appears in the sorted repeats,
     * so the longest repeats get the lowest ids, and drops every entry of a group left unnumbered.
     * For example, with maxGroups 2 and groups first met in the order 7, 3, 5, group 7 becomes 1,
     * group 3 becomes 2 and group 5 is dropped, setting truncated. The RepeatInfo objects are
     * rewritten in place.
     */
    private static Map<RepeatLocation, RepeatInfo> limitGroups(
            Map<RepeatLocation, RepeatInfo> allRepeats, int maxGroups, AtomicBoolean truncated) {
        Map<RepeatLocation, RepeatInfo> sortedRepeats = sortRepeats(allRepeats);
        List<RepeatLocation> locations = new ArrayList<RepeatLocation>(sortedRepeats.keySet());
        Map<Integer, Integer> newGroupIds = new HashMap<Integer, Integer>();
        int currentId = 1;
        for(RepeatLocation location : locations) {
            RepeatInfo info = sortedRepeats.get(location);
            Integer newId = newGroupIds.get(info.group);
            if(newId == null && currentId <= maxGroups) {
                newGroupIds.put(info.group, currentId);
                currentId++;
            }
        }
        Map<RepeatLocation, RepeatInfo> selectedRepeats = new LinkedHashMap<RepeatLocation, RepeatInfo>();
        for (Entry<RepeatLocation, RepeatInfo> entry : sortedRepeats.entrySet()) {
            RepeatInfo info = entry.getValue();
            Integer newId = newGroupIds.get(info.group);
            if(newId != null) {
                info.group = newId;
                selectedRepeats.put(entry.getKey(), info);
            }
            else {
                truncated.set(true);
                continue;
            }
        }
        return selectedRepeats;
    }

    /**
     * Orders by length descending, then frequency ascending, then sequence index and start. The
     * result is keyed by each RepeatInfo's own location, the same object used as its key when the
     * map was built.
     */
    private static Map<RepeatLocation, RepeatInfo> sortRepeats(Map<RepeatLocation, RepeatInfo> map) {
        List<RepeatInfo> repeats = new ArrayList<RepeatInfo>(map.values());
        Collections.sort(repeats, new Comparator<RepeatInfo>() {
            public int compareRepeats(RepeatInfo o1, RepeatInfo o2) {
                RepeatLocation loc1 = o1.location;
                RepeatLocation loc2 = o2.location;
                int lengthDiff = loc2.getLength() - loc1.getLength();
                if (lengthDiff != 0) {
                    return lengthDiff;
                }
                int freqDiff = o1.frequency - o2.frequency;
                if (freqDiff != 0) {
                    return freqDiff;
                }
                int firstSequenceDiff = loc1.sequenceIndex - loc2.sequenceIndex;
                if (firstSequenceDiff != 0) {
                    return firstSequenceDiff;
                }
                int firstPositionDiff = loc1.getMinIndex() - loc2.getMinIndex();
                return firstPositionDiff;
            }

            @Override
            public int compare(RepeatInfo o1, RepeatInfo o2) {
                return compareRepeats(o1, o2);
            }
        });
        Map<RepeatLocation, RepeatInfo> sortedMap = new LinkedHashMap<RepeatLocation, RepeatInfo>();
        for (RepeatInfo repeat : repeats) {
            sortedMap.put(repeat.location, repeat);
        }
        return sortedMap;
    }

    /**
     * Removes a location when it contains another location whose length plus wiggle reaches its
     * own length. For example, with wiggle 3 a 50-base location containing a 48-base one is
     * removed, since 50 <= 51, but one containing only a 45-base location is kept.
     */
    private static void removeContainingRepeats(Map<RepeatLocation, RepeatInfo> targets, int wiggle,
                                                ProgressListener progressListener)
            throws DocumentOperationException.Canceled {

        List<RepeatLocation> targetsByLength = sortedByLength(targets.keySet());
        List<RepeatLocation> targetsByLengthDescending = sortedByLengthDescending(targets.keySet());
        Set<RepeatLocation> goodTargets = new HashSet<RepeatLocation>();
        Set<RepeatLocation> cullTargets = new HashSet<RepeatLocation>();

        // Walks from the longest location down; removals are deferred to the end so both sorted
        // lists stay valid during the scan.
        for (int i = 0; i < targetsByLengthDescending.size(); i++) {
            if(progressListener.setProgress(i, targetsByLengthDescending.size())) {
                throw new DocumentOperationException.Canceled();
            }
            RepeatLocation outerTarget = targetsByLengthDescending.get(i);
            if(goodTargets.contains(outerTarget)) {
                //if this is a maximal target, then everything it contains isn't
                continue;
            }
            int longestTarget = -1;
            // Scans contained candidates shortest first; once a match is found, only candidates of
            // that same length are still examined, and those are marked as kept so they are not
            // themselves removed when they come up as outer locations.
            for (RepeatLocation target : targetsByLength) {
                if(longestTarget != -1 && target.getLength() > longestTarget ) {
                    break;
                }
                if (outerTarget != target
                        && outerTarget.overlaps(target)
                        && outerTarget.getLength() <= (target.getLength() + wiggle)
                        ) {
                    cullTargets.add(outerTarget);
                    if(longestTarget == -1) {
                        longestTarget = target.getLength();
                    }
                    if(target.getLength() == longestTarget) {
                        goodTargets.add(target);
                    }
                }
            }
        }
        for(RepeatLocation goodTarget : cullTargets) {
            targets.remove(goodTarget);
        }
    }

    /**
     * Sorts ascending by length, breaking ties by sequence index and then start position.
     */
    private static List<RepeatLocation> sortedByLength(Collection<RepeatLocation> locations) {
        List<RepeatLocation> sorted = new ArrayList<RepeatLocation>(locations);
        GeneralUtilities.sort(sorted, new Comparator<RepeatLocation>() {
            public int compareByLength(RepeatLocation loc1, RepeatLocation loc2) {
                int lengthDiff = loc1.getLength() - loc2.getLength();
                if(lengthDiff != 0) {
                    return lengthDiff;
                }
                int firstSequenceDiff = loc1.sequenceIndex - loc2.sequenceIndex;
                if(firstSequenceDiff != 0) {
                    return firstSequenceDiff;
                }
                int firstPositionDiff = loc1.getMinIndex() - loc2.getMinIndex();
                return firstPositionDiff;
            }

            @Override
            public int compare(RepeatLocation o1, RepeatLocation o2) {
                return compareByLength(o1, o2);
            }
        });
        return sorted;
    }

    /**
     * Same tie-breaks as sortedByLength but with length descending.
     */
    private static List<RepeatLocation> sortedByLengthDescending(Collection<RepeatLocation> locations) {
        List<RepeatLocation> sorted = new ArrayList<RepeatLocation>(locations);
        GeneralUtilities.sort(sorted, new Comparator<RepeatLocation>() {
            public int compareByLengthDescending(RepeatLocation loc1, RepeatLocation loc2) {
                int lengthDiff = loc2.getLength() - loc1.getLength();
                if(lengthDiff != 0) {
                    return lengthDiff;
                }
                int firstSequenceDiff = loc1.sequenceIndex - loc2.sequenceIndex;
                if(firstSequenceDiff != 0) {
                    return firstSequenceDiff;
                }
                int firstPositionDiff = loc1.getMinIndex() - loc2.getMinIndex();
                return firstPositionDiff;
            }

            @Override
            public int compare(RepeatLocation o1, RepeatLocation o2) {
                return compareByLengthDescending(o1, o2);
            }
        });
        return sorted;
    }

    /**
     * Removes any location that lies inside another location whose frequency is at least the given
     * factor. For example, with factor 5 a 20-base repeat inside a 100-base repeat of frequency 6
     * is removed, but kept if that frequency is 4. Removal is deferred so the scan sees the full
     * set.
     */
    private static void removeContainedRepeats(Map<RepeatLocation, RepeatInfo> targets, int factor,
                                               ProgressListener progressListener) throws DocumentOperationException.Canceled {
        Set<RepeatLocation> badTargets =  new HashSet<RepeatLocation>();
        List<RepeatLocation> repeats = new ArrayList<RepeatLocation>(targets.keySet());

        for (int i = 0; i < repeats.size(); i++) {
            if (progressListener.setProgress(i, repeats.size())) {
                throw new DocumentOperationException.Canceled();
            }
            RepeatLocation outerRepeat = repeats.get(i);
            for(RepeatLocation otherRepeat : repeats) {
                if (outerRepeat != otherRepeat && otherRepeat.overlaps(outerRepeat)) {
                    final RepeatInfo info = targets.get(otherRepeat);
                    if(info.frequency >= factor) {
                        badTargets.add(outerRepeat);
                        break;
                    }
                }
            }
        }
        for(RepeatLocation badTarget : badTargets) {
            targets.remove(badTarget);
        }
    }

    /**
     * First adds each location, in forward direction, to its own partner set so samePartners
     * compares complete sets. Then walks entries in map order, gives each still ungrouped entry
     * the next id and floods that id through its occurrences. Returns the next unused id.
     */
    private static int assignGroupIds(Map<RepeatLocation, RepeatInfo> repeatMap, SearchRegion searchRegion) {
        int currentGroup = 1;
        for(RepeatInfo info : repeatMap.values()) {
            info.partners.add(info.location.withDirection(false));
        }
        for (Entry<RepeatLocation, RepeatInfo> repeat : repeatMap.entrySet()) {
            RepeatInfo info = repeat.getValue();
            if(info.group != 0) continue;
            info.group = currentGroup;
            info.assignGroup(repeatMap, searchRegion);
            currentGroup++;
        }
        return currentGroup;
    }

    /**
     * Converts each 0-based hit into two 1-based, inclusive, undirected locations, one per end,
     * and records each end as an occurrence of the other. Reverse hits have their query start
     * flipped back to forward coordinates; for example, query length 100, queryStart 70 and length
     * 20 give start1 10 and interval 11 to 30.
     */
    private static Map<RepeatLocation, RepeatInfo> buildRepeatMap(GeneiousBlast geneiousBlast, List<GeneiousBlast.Hit> repeats,
                                                                               int[] lengths, ProgressListener progressListener,
                                                                               SearchRegion searchRegion)
            throws DocumentOperationException.Canceled {
        LinkedHashMap<RepeatLocation, RepeatInfo> repeatMap = new LinkedHashMap<RepeatLocation, RepeatInfo>();
        for(int i = 0; i < repeats.size(); i++) {
            if(progressListener.setProgress(i, repeats.size())) {
                throw new DocumentOperationException.Canceled();
            }
            GeneiousBlast.Hit hit = repeats.get(i);
            int start1 = (hit.queryStart);
            if (hit.reverse) {
                // Uses the length of the stored byte sequence of the query, which must match the
                // coordinates searchSubsequences wrote into queryStart.
                start1 = geneiousBlast.getSequence(hit.querySequence).length - start1 - hit.length;
            }
            RepeatLocation location1 = new RepeatLocation(hit.querySequence, lengths[hit.querySequence],
                    new SequenceAnnotationInterval(start1+1, start1+hit.length, SequenceAnnotationInterval.Direction.none));
            RepeatLocation location2 = new RepeatLocation(hit.subjectSequence, lengths[hit.subjectSequence],
                    new SequenceAnnotationInterval(hit.subjectStart + 1, hit.subjectStart + hit.length, SequenceAnnotationInterval.Direction.none));
            addOccurrence(repeatMap, hit, location1, location2, hit.reverse, searchRegion);
            addOccurrence(repeatMap, hit, location2, location1, hit.reverse, searchRegion);
        }
        return sortByPosition(repeatMap);
    }

    /**
     * Records occurrence as a partner of repeat, creating the entry on first sight. The 1-based
     * interval is turned back to 0-based before the region test; for example, region 10 to 31
     * accepts interval 11 to 31. A forward hit of a location on itself is ignored, while a reverse
     * hit on itself is kept as an inverted occurrence.
     */
    private static void addOccurrence(Map<RepeatLocation, RepeatInfo> repeatMap, GeneiousBlast.Hit hit,
                                      RepeatLocation repeat, RepeatLocation occurrence, boolean occurrenceIsReversed,
                                      SearchRegion selectionRange) {
        if(selectionRange != null) {
            if(repeat.sequenceIndex != selectionRange.sequenceIndex) {
                return;
            }
            if(repeat.getMinIndex()-1 < selectionRange.start || repeat.getMaxIndex()-1 >= selectionRange.end) {
                return;
            }
        }

        if(!occurrenceIsReversed && repeat.equals(occurrence)) {
            return;
        }

        RepeatInfo repeat1Info = repeatMap.get(repeat);
        if(repeat1Info == null) {
            repeat1Info = new RepeatInfo(repeat);
            repeatMap.put(repeat, repeat1Info);
        }
        RepeatLocation reverseRepeat2 = occurrence.withDirection(occurrenceIsReversed);
        // The partner set removes duplicates, so frequency (1 for the location itself plus one per
        // distinct partner), mismatches (the largest over those hits) and the occurrences list
        // change only for a new partner.
        boolean newPartner = repeat1Info.partners.add(reverseRepeat2);
        if(newPartner) {
            repeat1Info.mismatches = Math.max(hit.getMismatches(), repeat1Info.mismatches);
            repeat1Info.frequency++;
            repeat1Info.occurrences.add(reverseRepeat2);
        }
    }

    /**
     * Orders by start and then end position only, ignoring the sequence index; Collections.sort is
     * stable, so equal intervals in different sequences keep their insertion order.
     */
    private static Map<RepeatLocation, RepeatInfo> sortByPosition(Map<RepeatLocation, RepeatInfo> repeatMap) {
        List<RepeatLocation> locations = new ArrayList<RepeatLocation>(repeatMap.keySet());
        Collections.sort(locations, new Comparator<RepeatLocation>() {
            public int compareByPosition(RepeatLocation location1, RepeatLocation location2) {
                int firstPositionDiff = location1.getMinIndex() - location2.getMinIndex();
                if(firstPositionDiff != 0) {
                    return firstPositionDiff;
                } else {
                    int lastPositionDiff = location1.getMaxIndex() - location2.getMaxIndex();
                    return lastPositionDiff;
                }
            }

            @Override
            public int compare(RepeatLocation location1, RepeatLocation location2) {
                return compareByPosition(location1, location2);
            }
        });
        Map<RepeatLocation, RepeatInfo> newMap = new LinkedHashMap<RepeatLocation, RepeatInfo>();
        for(RepeatLocation location : locations) {
            RepeatInfo info = repeatMap.get(location);
            newMap.put(location, info);
        }
        return newMap;
    }

    /**
     * Equality and hashing use the sequence index and interval but not shift. Map keys are built
     * with undirected intervals, which is why lookups from directed occurrences go through
     * stripDirection first.
     */
    private static class RepeatLocation {
        private final int sequenceIndex;
        private final SequenceAnnotationInterval interval;
        /**
         * Length of a circular sequence or -1 for a linear one, as set up in findRepeats.
         */
        private final int shift;

        public RepeatLocation(int sequenceIndex, int shift, SequenceAnnotationInterval interval) {
            this.shift = shift;
            this.sequenceIndex = sequenceIndex;
            this.interval = interval;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RepeatLocation that = (RepeatLocation) o;

            if (sequenceIndex != that.sequenceIndex) return false;
            if (!interval.equals(that.interval)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + interval.hashCode();
            return result;
        }

        public RepeatLocation stripDirection() {
            return new RepeatLocation(sequenceIndex, shift, withoutDirection(interval));
        }

        public RepeatLocation withDirection(boolean reversed) {
            return new RepeatLocation(sequenceIndex, shift, RepeatFindingAnnotationGenerator.withDirection(interval, reversed));
        }

        public SequenceAnnotationInterval.Direction getDirection() {
            return interval.getDirection();
        }

        public int getLength() {
            return interval.getLength();
        }

        public int getMinIndex() {
            return interval.getMinimumIndex();
        }

        /**
         * True only when this location contains other in the same sequence. On a circular sequence
         * it also tries this interval shifted by one full length either way; for example, with
         * length 100, an interval 95 to 110 shifted back to -5 to 10 contains 5 to 8.
         */
        public boolean overlaps(RepeatLocation other) {
            if(sequenceIndex != other.sequenceIndex) {
                return false;
            }
            if(interval.contains(other.interval)) {
                return true;
            }
            if(shift > 0) {
                return interval.offsetBy(shift).contains(other.interval) ||
                        interval.offsetBy(-shift).contains(other.interval);
            }
            return false;
        }

        public int getMaxIndex() {
            return interval.getMaximumIndex();
        }

        @Override
        public String toString() {
            return interval.toString();
        }
    }

    /**
     * Keeps the same bounds and sets the direction to reverse or forward; neither helper changes
     * the interval it is given.
     */
    private static SequenceAnnotationInterval withDirection(SequenceAnnotationInterval interval,
                                                            boolean reverse) {
        return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(),
                reverse ? SequenceAnnotationInterval.Direction.rightToLeft :
                        SequenceAnnotationInterval.Direction.leftToRight);
    }

    private static SequenceAnnotationInterval withoutDirection(SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(),
                SequenceAnnotationInterval.Direction.none);
    }

    /**
     * Collected data for one location. partners is the set of directed partner locations (plus the
     * location itself once assignGroupIds runs) and occurrences lists them in discovery order
     * without the location itself. Frequency starts at 1 for the location itself, group 0 means
     * not yet grouped, and reversed is the orientation relative to the group.
     */
    private static class RepeatInfo {
        final RepeatLocation location;
        final Set<RepeatLocation> partners = new HashSet<RepeatLocation>();
        final List<RepeatLocation> occurrences = new ArrayList<RepeatLocation>();
        int frequency;
        int mismatches;
        int group;
        boolean reversed;

        public RepeatInfo(RepeatLocation location) {
            this.location = location;
            frequency = 1;
        }

        /**
         * Depth-first flood through occurrences: each partner found in the map that has no group
         * yet gets an orientation, flipped when the occurrence runs right to left. Exact-match
         * repeats always pull the partner into this group; with mismatches, only a partner whose
         * partner set matches this one is pulled in. A partner missing from the map throws unless
         * a search region is set, since region filtering can leave partners unrecorded.
         */
        public void assignGroup(Map<RepeatLocation, RepeatInfo> repeatInfoMap, SearchRegion searchRegion) {
            for (RepeatLocation partner : occurrences) {
                RepeatInfo partnerInfo = repeatInfoMap.get(partner.stripDirection());
                if(partnerInfo == null) {
                    if(searchRegion == null) throw new IllegalStateException();
                    //It is probably outside the search range
                    continue;
                }
                if(partnerInfo.group > 0) {
                    continue;
                }
                if(partner.getDirection().isDirectedLeft()) {
                    partnerInfo.reversed = !reversed;
                }
                else {
                    partnerInfo.reversed = reversed;
                }
                if(mismatches == 0 || samePartners(partnerInfo, partner.getDirection().isDirectedLeft())) {
                    partnerInfo.group = group;

                    //having assigned a group and reverse to it, we should now recursively ascend the repeat's branches.
                    partnerInfo.assignGroup(repeatInfoMap, searchRegion);
                }
            }
        }

        /**
         * returns true if the RepeatInfo parameter has the same partners (including inverted) as this does,
         * subject to the condition that the direction of the partner must be in the same sense as the parameter passed.
         *
         * @param info the repeat info in question
         * @param directionSensitive if true then the directions of the parameter's partners are flipped before comparing
         * @return if the RepeatInfos have the same partners
         */
        private boolean samePartners(RepeatInfo info, boolean directionSensitive) {
            // Compares whole sets, so both must hold exactly the same locations; after
            // assignGroupIds each set also contains its own location, so the two sets can only be
            // equal when each location appears among the other's partners.
            Set<RepeatLocation> partners = info.partners;
            if(directionSensitive) {
                Set<RepeatLocation> normalized = new HashSet<RepeatLocation>();
                for (RepeatLocation l : partners) {
                    normalized.add(l.withDirection(!l.getDirection().isDirectedLeft()));
                }
                partners = normalized;
            }
            return partners.equals(this.partners);
        }
        @Override
        public String toString() {
            return location + ": freq=" + frequency + " mismatches=" + mismatches;
        }

        /**
         * True when an occurrence lies in the same sequence at the same coordinates as this
         * location but in the direction opposite to this repeat's orientation.
         */
        public boolean hasReverseOccurrence() {
            SequenceAnnotationInterval reverseInterval = withDirection(location.interval, !reversed);
            for (RepeatLocation location : occurrences) {
                if (location.sequenceIndex == this.location.sequenceIndex && location.interval.equals(reverseInterval)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns "100%" only for values of at least 99.9999999 percent; otherwise it starts with two
     * decimals and adds one whenever rounding would print "100.". For example, 0.99996 gives
     * "100.00" at two decimals, so three are used: "99.996%".
     */
    public static String formatPercent(double frac) {
        double percent = frac * 100;
        int numSigFigs = 2;
        if (percent >= 99.9999999) {
            return "100%";
        }
        while(true) {
            String formatted = String.format("%1." + numSigFigs + "f", percent);
            if (formatted.startsWith("100.")) {
                numSigFigs ++;
            }
            else {
                return formatted + "%";
            }
        }
    }

    /**
     * Caps the indexed word size in wordSizeFor, and only when mismatches are allowed.
     */
    static final int MAX_WORD_SIZE = 16;

    /**
     * For example, index 7 gives "Repeat 7", which createAnnotation uses as the annotation name
     * and separately as the annotation group value.
     */
    static String repeatLabel(int index) {
        return String.format("Repeat %d", index);
    }
}
