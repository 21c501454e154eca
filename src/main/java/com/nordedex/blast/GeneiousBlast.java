/*
 * Builds a word index over a set of sequences and searches queries against it in a BLAST-like way,
 * returning scored, optionally gapped alignments as BlastResult objects ordered by score. Calls
 * must come in this order: configure the repeat filter, similarity threshold and word extension,
 * add the sequences, call finishedAddingSequences once, then query with scoreSequence or search.
 * Indexing fills WordIndex in two passes over the same words, a counting pass and then a storing
 * pass. A query goes from findAlignments, which gathers word hits per strand and filters them by
 * exact flanking matches, to expandMatches, which groups and ranks them, to expandMatch, which
 * extends each one.
 */
package com.nordedex.blast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Fast BLAST-like search of sequences against a set of added sequences.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "ConstantConditions"})
public class GeneiousBlast {
    // Supplies the word size, word count, normalization, reverse complement and the conversion of
    // a window of bytes into integer word codes; every index lookup uses the codes it produces.
    private final WordMapper mapper;
    // Substitution matrix indexed by normalized bytes. It also decides strand handling, because
    // only a NucleotideScores instance makes searches try the reverse complement.
    private final Scores scores;
    // When above zero, both indexing and search build words through the scored wordToIntegers
    // overload, with a buffer of at least 100 entries. At zero or below, indexing can use the
    // incremental overload for consecutive positions.
    private float similarityThreshold;

    public WordMapper getMap() {
        return mapper;
    }

    // Filled by finishedAddingSequences and only read afterwards. It is sized from the mapper's
    // word count, so every word code the mapper returns is used directly as an index into its
    // arrays.
    private final WordIndex wordIndex;

    // Exactly one of pendingSequences and sequences is non-null until finishedAddingSequences. The
    // list collects sequences when no count was given, and is converted to the array and dropped
    // there.
    private List<byte[]> pendingSequences;
    // Normalized sequences by index; that index is the sequence ID stored in the word index and
    // reported in BlastResult.sequenceID.
    private byte[][] sequences;
    private boolean finishedAdding = false;
    // Count of filled entries; in the fixed-size case it must reach sequences.length before
    // finishedAddingSequences is called.
    private int sequenceCount = 0;
    private final int wordSize;
    // Fraction of the best score so far that an extension may fall to before it stops. With 0.5,
    // an extension whose best is 30 carries on while the running score stays at or above 15.
    private float expansionThresholdRatio = 0.5f;
    private boolean started; //whether any sequences have been added yet
    // When true, words are indexed only at positions wordSizeExtension, 2 * wordSizeExtension + 1
    // and so on, and the query scan may skip positions. When false, every position is used.
    private boolean extendWords = true;

    // A positive numberOfSequences requires exactly that many addSequence calls; zero or less
    // collects any number into a list. The word index is allocated here but stays empty until
    // finishedAddingSequences runs.
    public GeneiousBlast(WordMapper mapper, Scores scores, int numberOfSequences) throws DocumentOperationException {
        this.mapper = mapper;
        this.scores = scores;
        this.wordSize = mapper.getWordSize();
        if (numberOfSequences > 0) {
            sequences = new byte[numberOfSequences][];
        } else {
            this.pendingSequences = new ArrayList<byte[]>();
        }
        this.wordIndex  = new WordIndex(mapper.getNumberOfWords());
    }

    // Builds a ready-to-search index over one sequence. The threshold is set before the sequence
    // is added, as setSimilarityThreshold requires, and adding is finished at once with no
    // progress reporting.
    public GeneiousBlast(WordMapper mapper, Scores scores, CharSequence singleSequenceForSearch, float threshold) throws DocumentOperationException {
        this(mapper, scores, 1);
        setSimilarityThreshold(threshold);
        addSequence(singleSequenceForSearch);
        finishedAddingSequences(ProgressListener.EMPTY);
    }

    /**
     * @param n the number of times a word is allowed to appear in total.
     */
    public void setFilterWordsRepeatedMoreThan(int n) {
        // Words whose total count over all added sequences exceeds n are left out of the index, so
        // queries get no hits from them. The count is only known after the counting pass, which is
        // why n must be set before any sequence is added.
        if (started) {
            throw new IllegalStateException("Must setFilterWordsRepeatedMoreThan before adding sequences");
        }
        wordIndex.setMaxWordRepetitions(n);
    }

    public void setSimilarityThreshold(float similarityThreshold) {
        // The threshold changes how words are generated for indexing as well as for searching, so
        // it is locked once the first sequence has been added.
        if (started) {
            throw new IllegalStateException("Must set similarityThreshold before adding sequences");
        }
        this.similarityThreshold = similarityThreshold;
    }

    // Extra exact bases a word hit must match next to the word. It sets the indexing stride
    // (wordSizeExtension + 1) and the starting flank length in findAlignments. With word size 11
    // and extension 2, every run of 13 exactly matching bases in a stored sequence contains an
    // indexed word start.
    private int wordSizeExtension;

    public void setWordSizeExtension(int wordSizeExtension) {
        if (started) {
            throw new IllegalStateException("Must set wordSizeExtension before adding sequences");
        }
        this.wordSizeExtension = wordSizeExtension;
    }

    byte[] normalize(CharSequence s)   {
        return mapper.asNormalizedSequence(s);
    }

    public void addSequence(CharSequence seq) throws DocumentOperationException {
        // started is set before the finished check, so even a call that then throws locks the
        // setters.
        started = true;
        if (finishedAdding) {
            throw new IllegalStateException("Already finished adding sequences");
        }
        byte[] normalized = normalize(seq);
        if (pendingSequences != null) {
            pendingSequences.add(normalized);
        } else {
            // In the fixed-size case, adding more sequences than were declared throws instead of
            // growing the array.
            if (sequenceCount == sequences.length) {
                throw new IllegalStateException(sequences.length + " sequences have already been added");
            }
            sequences[sequenceCount++] = normalized;
        }
    }


    public void finishedAddingSequences(ProgressListener progress) throws DocumentOperationException {
        if (finishedAdding) {
            throw new IllegalStateException("Already finished adding sequences");
        }
        finishedAdding = true;
        if (sequences == null) {
            // Converting the list here keeps sequence IDs in the order in which the sequences were
            // added.
            sequences = pendingSequences.toArray(new byte[pendingSequences.size()][]);
            pendingSequences = null;
            sequenceCount = sequences.length;
        } else if (sequenceCount != sequences.length) {
            throw new IllegalStateException(sequences.length + " sequences have not yet been added. numberOfSequences=" + sequenceCount);
        }

        // the first pass counts the words, the second pass stores them
        CompositeProgressListener pm = new CompositeProgressListener(progress, sequenceCount * 2);
        // The progress listener is split into sequenceCount * 2 subtasks, one per sequence per
        // pass. Both passes must generate the same words in the same order, because the second
        // pass fills slots sized by the counts from the first.
        for (int step = 0; step < 2; step++) {
            boolean add = step == 0;
            if (!add) {
                // Turns the counts into start offsets and allocates the slot arrays. It must run
                // between the passes, because addWord writes into those arrays.
                wordIndex.finishedAdding();
            }

            for (int i = 0; i < sequenceCount; i++) {
                // If we are canceled exit.
                pm.beginSubtask();
                if (pm.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                byte[] seq = sequences[i];
                // end is the last position where a full word fits. A sequence shorter than the
                // word size gives a negative end and adds no words.
                int end = seq.length - mapper.getWordSize();
                int initialWordBuffer = 0;
                if (similarityThreshold > 0) {
                    initialWordBuffer = 100;
                }
                // The buffer is sized to at least mapper.getMaximumAmbiguity() codes, or to 100
                // codes when a similarity threshold is set.
                IntArray ints = new IntArray(Math.max(mapper.getMaximumAmbiguity(), initialWordBuffer));
                IntArray words = null;
                // With extendWords, the indexed positions are start, start + inc, and so on; for
                // wordSizeExtension 2 these are 2, 5, 8. Among any 3 consecutive word starts one
                // is indexed, so any exact match of wordSize + 2 bases includes an indexed word.
                int start = extendWords ? wordSizeExtension : 0;
                int inc = extendWords ? wordSizeExtension + 1 : 1;
                for (int j = start; j <= end; j += inc) {
                    // Progress is reported only when j lands on a multiple of 1000, which with a
                    // stride above 1 can be rare. A true return from setProgress ends indexing
                    // with Canceled.
                    if (j % 1000 == 0) {
                        if (pm.setProgress(j / (double) (end + 1))) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }

                    // The incremental overload, which is given the previous word list, is used
                    // only for consecutive positions (stride 1, j above 0) with no threshold. The
                    // first window and every strided or scored window are computed from scratch.
                    if (!(inc > 1 || j == 0 || similarityThreshold > 0)) {
                        words = mapper.wordToIntegers(words, seq, j);   //faster method
                    } else {
                        words = mapper.wordToIntegers(seq, j, ints, scores, similarityThreshold);
                    }

                    // One window can yield several codes. Each is recorded with the same sequence
                    // and position, so a single window may occupy several index slots.
                    for (int k = 0; k < words.length; k++) {
                        int word = words.array[k];
                        if (add) {
                            wordIndex.countWord(word, i, j);
                        } else {
                            wordIndex.addWord(word, i, j);
                        }
                    }
                }
            }
        }
    }


    // Unlike the other setters this one is not locked after adding, since the ratio is read only
    // at search time, by expandMatch.
    public void setExpansionThresholdRatio(float expansionThresholdRatio) {
        this.expansionThresholdRatio = expansionThresholdRatio;
    }

    // One hit. The two positions are where the aligned region starts in the query and in the
    // stored sequence, matchLength counts alignment columns including gaps, and the gap arrays
    // hold positions within the aligned region, each with a matching size. The natural order is by
    // descending score.
    public static class BlastResult implements Comparable<BlastResult> {
        public int sequenceID;
        public float score;
        /**
         * search fills this with the stored bytes; the scoreSequence paths do not set it.
         */
        byte[] sequence;
        public int queryPosition;
        public int sequencePosition;
        public int matchLength;
        public boolean reverse;
        public int[] indicesOfGapsInsertedInQueryHit;
        public int[] indicesOfGapsInsertedInSequenceHit;
        public int[] sizesOfGapsInsertedInQueryHit;
        public int[] sizesOfGapsInsertedInSequenceHit;
        /**
         * Pairs scoring zero or less that were passed during extension; gaps are not counted here.
         */
        public int mismatchCount;

        /**
         * Sums a size array; for example, sizes {2, 1} give 3 gap columns.
         */
        public static int totalGaps(int[] gapSizes) {
            int total = 0;
            for (int i : gapSizes) {
                total += i;
            }
            return total;
        }


        public BlastResult() {
        }

        /**
         * Higher scores sort first. Equal scores compare as 0, and Collections.sort is stable, so
         * tied hits keep their prior order.
         */
        public int compareTo(BlastResult br) {
            if (score > br.score) {
                return -1;
            } else if (score < br.score) {
                return 1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "BlastResult seq=" + sequenceID + " queryPosition=" + queryPosition + " seqPosition=" + sequencePosition + " matchLength=" + matchLength + " reverse=" + reverse + " score=" + score +
                    " QueryGaps=" + Arrays.toString(indicesOfGapsInsertedInQueryHit) + ":" + Arrays.toString(sizesOfGapsInsertedInQueryHit) +
                    " SequenceGaps=" + Arrays.toString(indicesOfGapsInsertedInSequenceHit) + ":" + Arrays.toString(sizesOfGapsInsertedInSequenceHit);
        }

        /**
         * Copies fields, but the gap arrays and sequence bytes are shared with the source rather
         * than cloned. expandMatch builds new gap arrays on each call, apart from the shared empty
         * array, so later expansions do not overwrite a copied hit's arrays.
         */
        public BlastResult(BlastResult result) {
            this.sequenceID = result.sequenceID;
            this.score = result.score;
            this.sequence = result.sequence;
            this.queryPosition = result.queryPosition;
            this.sequencePosition = result.sequencePosition;
            this.matchLength = result.matchLength;
            this.reverse = result.reverse;
            this.indicesOfGapsInsertedInQueryHit = result.indicesOfGapsInsertedInQueryHit;
            this.indicesOfGapsInsertedInSequenceHit = result.indicesOfGapsInsertedInSequenceHit;
            this.sizesOfGapsInsertedInQueryHit = result.sizesOfGapsInsertedInQueryHit;
            this.sizesOfGapsInsertedInSequenceHit = result.sizesOfGapsInsertedInSequenceHit;
            this.mismatchCount = result.mismatchCount;
        }
    }

    public byte[] getSequence(int i) {
        return sequences[i];
    }

    public BlastResult scoreSequence(int i, BlastOptions options) throws DocumentOperationException {
        // Searches stored sequence i against the whole index, passing i so that its own exact
        // diagonal is skipped. Returns the single best hit, or null if there is none.
        return singleResult(scoreWithReverse(sequences[i], options, i, 1));
    }

    public List<BlastResult> scoreSequence(int i, BlastOptions options, int maxResults) throws DocumentOperationException {
        return scoreWithReverse(sequences[i], options, i, maxResults);
    }

    public BlastResult scoreSequence(CharSequence s) throws DocumentOperationException {
        // Default options mean no gaps, an unlimited mismatch budget, trimming to the best extent
        // and no callbacks.
        return scoreSequence(s, new BlastOptions());
    }

    public BlastResult scoreSequence(CharSequence s, BlastOptions options) throws DocumentOperationException {
        // -1 matches no sequence index, so no self-hits are skipped for an outside query.
        return singleResult(scoreWithReverse(mapper.asNormalizedSequence(s), options, -1, 1));
    }

    /**
     * @return up to maxResults hits of the query against the added sequences, on either strand for nucleotides
     */
    public List<BlastResult> scoreSequence(CharSequence s, BlastOptions options, int maxResults) throws DocumentOperationException {
        return scoreWithReverse(mapper.asNormalizedSequence(s), options, -1, maxResults);
    }

    private static BlastResult singleResult(List<BlastResult> results) {
        // maxHits of 1 is passed upstream, so an empty list becomes null and more than one result
        // throws.
        if (results.isEmpty()) {
            return null;
        }
        if (results.size() > 1) {
            throw new IllegalStateException();
        }
        return results.get(0);
    }

    private List<BlastResult> scoreWithReverse(byte[] forward, BlastOptions options, int sequenceIndex, int maxHits) throws DocumentOperationException {
        byte[] reverseComplement = null;
        // Only nucleotide matrices get a reverse-complement pass. For any other Scores the reverse
        // array stays null and findAlignments scans a single strand.
        if (scores instanceof NucleotideScores) {
            reverseComplement = mapper.reverseComplement(forward);
        }
        return findAlignments(forward, reverseComplement, options, sequenceIndex, maxHits);
    }

    // Per-search settings read by findAlignments, expandMatches and expandMatch. The gap setters
    // must be called in order, setMustExpandFully(true), then setMaxSingleBaseGaps, then
    // setMaxGapSize, or they throw.
    public static class BlastOptions {

        private IgnoreResultCallback resultCallback;

        public interface IgnoreSequenceCallback {
            /**
             * @param thisSequence the sequence we are finding hits for
             * @param hitSequence  the sequence in the database we have found a hit for
             * @return true if this hit is to be ignored.
             */
            public boolean ignoreSequence(int thisSequence, int hitSequence);
        }

        /**
         * Consulted in findAlignments before a word hit is extended; null means no sequence is
         * skipped.
         */
        private IgnoreSequenceCallback sequenceCallback = null;

        public interface IgnoreResultCallback {
            /**
             * Called in expandMatches with a scratch result that is overwritten by later hits. A
             * true return drops that hit.
             */
            public boolean ignoreResult(int thisSequence, BlastResult result);
        }

        /**
         * This is the maximum number of gaps we allow if we are using gaps.
         */
        private int maxSingleBaseGaps;

        /**
         * This is the maximum number of times we allow a single base mismatch in the sequence.
         */
        private int maxMismatches = Integer.MAX_VALUE;
        /**
         * When true, expandMatch keeps every step, even steps that lower the score. If the score
         * falls below the threshold or the mismatch budget goes negative, it rejects the whole hit
         * with score 0 instead of trimming back to the best point.
         */
        private boolean mustExpandFully;
        /**
         * When true, expandMatches skips a further hit on the same diagonal that starts less than
         * a word length after the last hit it kept there.
         */
        private boolean mustFindTwoNonOverlappingWordMatches;
        private boolean debug;
        /**
         * Largest single gap, in bases, tried at a mismatch. expandMatch tries sizes from 1 up to
         * this value and takes the first one that passes.
         */
        private int maxGapSize = 1;
        /**
         * Zero means wordSize - 1 good pairs are required after a gap.
         */
        private int matchesRequiredAfterGap = 0;
        /**
         * A gap of size i costs gapOpenCost + i * gapExtensionCost, so with the defaults a 2-base
         * gap scores -12.
         */
        private int gapOpenCost = 10;
        private int gapExtensionCost = 1;
        /**
         * Used only when a single hit is wanted. The first word hit with more than 20 exact
         * following bases is expanded on its own, and an exact full-length hit ends the search
         * early.
         */
        private boolean returnFirstGoodHit = false;

        /**
         * Optional counters; null turns off all bookkeeping.
         */
        BlastStatistics statistics = null;

        public BlastStatistics getStatistics() {
            return statistics;
        }

        public void setStatistics(BlastStatistics statistics) {
            this.statistics = statistics;
        }

        public void setMatchesRequiredAfterGap(int matchesRequiredAfterGap) {
            this.matchesRequiredAfterGap = matchesRequiredAfterGap;
        }

        public void setMaxSingleBaseGaps(int maxGaps) {
            if (maxGaps > 0 && !mustExpandFully)
                throw new IllegalArgumentException("When using single base gaps, full expansion must be on");
            this.maxSingleBaseGaps = maxGaps;
        }

        public void setMaxGapSize(int maxGapSize) {
            if (maxSingleBaseGaps <= 0) {
                throw new IllegalArgumentException("There is no point setting max gap size when gaps aren't allowed. Max Gaps=" + maxSingleBaseGaps);
            }
            this.maxGapSize = maxGapSize;
        }

        public void setMustExpandFully(boolean mustExpandFully) {
            this.mustExpandFully = mustExpandFully;
            if (!mustExpandFully && maxSingleBaseGaps > 0)
                throw new IllegalArgumentException("When using single base gaps, full expansion must be on");
        }

        public void setMustFindTwoNonOverlappingWordMatches(boolean b) {
            mustFindTwoNonOverlappingWordMatches = b;
        }

        public void setMaxMismatches(int maxMismatches) {
            this.maxMismatches = maxMismatches;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public void setGapOpenCost(int gapOpenCost) {
            this.gapOpenCost = gapOpenCost;
        }

        public void setGapExtensionCost(int gapExtensionCost) {
            this.gapExtensionCost = gapExtensionCost;
        }

        public void setIgnoreSequenceCallback(IgnoreSequenceCallback callback) {
            this.sequenceCallback = callback;
        }

        public void setIgnoreSelfCallback() {
            setIgnoreSequenceCallback(IGNORE_SELF);
        }

        public void setIgnoreResultCallback(IgnoreResultCallback callback) {
            this.resultCallback = callback;
        }

        /**
         * Skips every hit on the query's own sequence index. Outside queries pass -1, which
         * matches no stored index, so for them nothing is skipped.
         */
        private final static IgnoreSequenceCallback IGNORE_SELF = new IgnoreSequenceCallback() {
            public boolean ignoreSequence(int thisSequence, int hitSequence) {
                return thisSequence == hitSequence;
            }
        };

        public void setReturnFirstGoodHit(boolean b) {
            this.returnFirstGoodHit = b;
        }
    }

    // Counts exact byte matches walking forward from the two offsets, stopping at the first
    // difference, at the end of either array or at maxFlex. Offsets at or past an end give 0. For
    // example, ACGTT against ACGAT from offset 0 gives 3.
    private static int countForwardMatch(byte[] seqA, byte[] seqB, int offsetA, int offsetB, int maxFlex) {
        int total = 0;
        int len = Math.min(maxFlex, Math.min(seqA.length - offsetA, seqB.length - offsetB));
        while (len > 0 && seqA[offsetA] == seqB[offsetB]) {
            offsetA++;
            offsetB++;
            total++;
            len--;
        }
        return total;
    }


    // Mirror of countForwardMatch, walking toward index 0. An offset of -1 makes len 0 and returns
    // 0, which covers a word hit at the start of either array.
    private static int countBackwardMatch(byte[] seqA, byte[] seqB, int offsetA, int offsetB, int maxFlex) {
        int total = 0;
        int len = Math.min(maxFlex, Math.min(offsetA + 1, offsetB + 1));
        while (len > 0 && seqA[offsetA] == seqB[offsetB]) {
            offsetA--;
            offsetB--;
            total++;
            len--;
        }
        return total;
    }

    // Scans the query positions and looks up each word's occurrences, keeping those whose diagonal
    // matches exactly for at least the flank length; these are stored as (query position,
    // diagonal, sequence index) triples per strand. A small cache of long exact runs stops
    // repeated hits inside one run from being collected again. For single-hit searches the flank
    // length rises as better hits appear. Each strand's triples then go to expandMatches, and the
    // strands are merged.
    private List<BlastResult> findAlignments(byte[] forward, byte[] reverseComplement, BlastOptions options, int indexOfSequenceAgainstItself, int maxHits) throws DocumentOperationException {
        if (!finishedAdding) {
            throw new IllegalStateException("finishedAddingSequences has not been called yet");
        }
        boolean lookForReverseMatches = reverseComplement != null;
        int wordSize = this.wordSize;

        long startTime = System.currentTimeMillis();
        IntTripleList partialMatches = new IntTripleList();
        IntTripleList reversePartialMatches = lookForReverseMatches ? new IntTripleList() : null;

        int forwardLength = forward.length;
        // The last query position where a word fits, so the loop bound is inclusive; a query
        // shorter than a word scans nothing.
        int numberOfWords = forwardLength - wordSize;
        IntArray wordsFromQuery = new IntArray(mapper.getMaximumAmbiguity());
        IntArray wordsFromReverseQuery = lookForReverseMatches ? new IntArray(mapper.getMaximumAmbiguity()) : null;
        IntArray lastWordsFromQuery = null, lastWordsFromReverseQuery = null;
        // flanks starts at wordSizeExtension and is only ever raised during the scan.
        int flanks = wordSizeExtension;
        int totalPartialMatches = 0, extendedWordHits = 0;

        BlastResult result = null;

        BlastStatistics statistics = options.getStatistics();

        // Up to 5 long exact runs are cached in parallel arrays: the diagonal in seqPositions, the
        // sequence index in matchLengths, the query position at which the entry expires in
        // queryPositions, and the strand in isReverse.
        final int maxPartialMatches = 5;
        int[] seqPositions = new int[maxPartialMatches];
        int[] matchLengths = new int[maxPartialMatches];
        int[] queryPositions = new int[maxPartialMatches];
        boolean[] isReverse = new boolean[maxPartialMatches];
        int numPartial = 0;
        // Smallest expiry in the cache, so the prune loop runs only when some entry may have
        // expired.
        int partialQueryPositionToPrune = Integer.MAX_VALUE;
        // Starts far below any position, so the first scan never takes the incremental word path.
        int lastQueryPosition = -Integer.MAX_VALUE;

        boolean hasTriedFirstGoodHit = false;
        // value is the indexing stride minus one; nextSample counts down the positions left before
        // a skip is allowed.
        int value = extendWords ? wordSizeExtension : 0;
        int nextSample = value;
        int skip;
        // The loop also stops once result has been set by an exact full-length first hit.
        for (int i = 0; i <= numberOfWords && result == null; i += skip) {
            // Remove any partial matches that have end position past the current point.
            if (i >= partialQueryPositionToPrune - flanks) {
                partialQueryPositionToPrune = Integer.MAX_VALUE;
                // An expired entry is removed by moving the last entry into its slot and
                // rechecking that slot (j--). The minimum expiry is rebuilt from the entries that
                // remain.
                for (int j = 0; j < numPartial; j++) {
                    if (queryPositions[j] - flanks <= i) {
                        numPartial--;
                        if (j < numPartial) {
                            seqPositions[j] = seqPositions[numPartial];
                            matchLengths[j] = matchLengths[numPartial];
                            queryPositions[j] = queryPositions[numPartial];
                            isReverse[j] = isReverse[numPartial];
                        }
                        j--;
                    } else if (queryPositions[j] < partialQueryPositionToPrune) {
                        partialQueryPositionToPrune = queryPositions[j];
                    }
                }
            }
            for (int rf = 0; rf < (lookForReverseMatches ? 2 : 1); rf++) {
                boolean reverse = rf == 1;
                IntArray lastQueryWords = reverse ? lastWordsFromReverseQuery : lastWordsFromQuery;
                byte[] thisQuery = reverse ? reverseComplement : forward;
                IntArray wordIndices;
                // Consecutive positions reuse the previous word list through the incremental
                // overload. After a skip, words are computed from scratch into that strand's own
                // buffer.
                if (i == lastQueryPosition + 1) {
                    wordIndices = mapper.wordToIntegers(lastQueryWords, thisQuery, i);
                } else {
                    wordIndices = mapper.wordToIntegers(thisQuery, i, reverse ? wordsFromReverseQuery : wordsFromQuery);
                }
                if (reverse) {
                    lastWordsFromReverseQuery = wordIndices;
                } else {
                    lastWordsFromQuery = wordIndices;
                }

                IntTripleList partial = reverse ? reversePartialMatches : partialMatches;
                for (int j = 0; j < wordIndices.length; j++) {
                    int word = wordIndices.array[j];
                    int start = wordIndex.getStart(word);
                    int end = wordIndex.getEnd(word);
                    for (int index = start; index < end; index++) {
                        int sequenceIndex = wordIndex.getSequenceIndex(index);
                        int definePosition = wordIndex.getPosition(index);
                        // The diagonal is the query position minus the stored position. A hit at
                        // query 40 on stored position 25 has diagonal 15, and all hits of one
                        // ungapped alignment share it.
                        int sequenceMatchPosition = i - definePosition;
                        // Only the forward strand at diagonal 0 of the query's own sequence is
                        // skipped, so reverse self-matches and shifted repeats are still found.
                        if (sequenceIndex == indexOfSequenceAgainstItself && sequenceMatchPosition == 0 && !reverse) {
                            continue; //don't count self matches.
                        }

                        boolean matchInConsideration = false;
                        byte[] thisSequence = sequences[sequenceIndex];
                        // A hit on a cached diagonal of the same sequence and strand lies inside a
                        // run already collected, so it is not extended again.
                        for (int p = 0; p < numPartial; p++) {
                            if (seqPositions[p] == sequenceMatchPosition && matchLengths[p] == sequenceIndex && isReverse[p] == reverse) {
                                matchInConsideration = true;
                                break;
                            }
                        }
                        if (!matchInConsideration && (options.sequenceCallback == null || !options.sequenceCallback.ignoreSequence(indexOfSequenceAgainstItself, sequenceIndex))) {
                            extendedWordHits++;
                            // forwardMatches counts exact bases after the word with no limit, and
                            // before adds up to flanks exact bases in front of it. With flanks 2,
                            // one match after the word and one before give 2, which passes.
                            int forwardMatches = countForwardMatch(thisQuery, thisSequence, i + wordSize, definePosition + wordSize, Integer.MAX_VALUE);
                            int before = forwardMatches + countBackwardMatch(thisQuery, thisSequence, i - 1, definePosition - 1, flanks);

                            if (before >= flanks) {

                                // When looking for a single hit, a long word hit raises the flank length
                                // that later hits must match.
                                int wordHitValue = (wordSize + before) / 2 - wordSize;
                                // For example, word size 11 and before 41 give (52 / 2) - 11 = 15,
                                // so flanks rises from 2 to 15 and later hits need 15 exact
                                // flanking bases.
                                if (maxHits == 1 && wordHitValue > flanks) {
                                    flanks = wordHitValue;
                                }

                                // Only runs reaching more than flanks + 1 bases past the word are
                                // cached. The entry expires at i + forwardMatches + 1; for
                                // example, i 100 with 30 forward matches expires at 131 and is
                                // pruned once i reaches 131 - flanks.
                                if (forwardMatches > flanks + 1) {
                                    int positionToRemove = i + forwardMatches + 1;
                                    if (numPartial < maxPartialMatches) {
                                        seqPositions[numPartial] = sequenceMatchPosition;
                                        matchLengths[numPartial] = sequenceIndex;
                                        queryPositions[numPartial] = positionToRemove;
                                        isReverse[numPartial] = reverse;
                                        numPartial++;
                                        if (positionToRemove < partialQueryPositionToPrune) {
                                            partialQueryPositionToPrune = positionToRemove;
                                        }
                                    } else if (positionToRemove > partialQueryPositionToPrune) {
                                        //we are full so try to replace item with the lowest position in this
                                        for (int k = 0; k < numPartial; k++) {
                                            // The entry holding the earliest expiry gives way to a
                                            // new run that reaches further.
                                            if (queryPositions[k] == partialQueryPositionToPrune) {
                                                seqPositions[k] = sequenceMatchPosition;
                                                matchLengths[k] = sequenceIndex;
                                                queryPositions[k] = positionToRemove;
                                                isReverse[k] = reverse;
                                                break;
                                            }
                                        }
                                    }

                                }
                                // Counts every hit that passed the flank test, whether it was
                                // cached or not.
                                totalPartialMatches++;

                                // expand the first long hit on its own to see if it is already a full match
                                if (maxHits == 1 && options.returnFirstGoodHit) {
                                    // Only the first qualifying hit is tried. The time spent
                                    // expanding it is added back to startTime so that it is not
                                    // counted in the partial-finding time.
                                    if (forwardMatches > 20 && !hasTriedFirstGoodHit){
                                        hasTriedFirstGoodHit = true;
                                        IntTripleList individualPartialList = new IntTripleList();
                                        individualPartialList.addTriple(i, sequenceMatchPosition, sequenceIndex);
                                        long t = System.currentTimeMillis();
                                        List<BlastResult> list = expandMatches(indexOfSequenceAgainstItself, individualPartialList, thisQuery, null, options, reverse, 1);
                                        BlastResult firstHitResult = list.size() > 0? list.get(0) : null;
                                        long t2 = System.currentTimeMillis();
                                        startTime += (t2 - t);
                                        if (firstHitResult != null) {
                                            // A full match must span the whole query length with
                                            // no gaps in either sequence.
                                            if (firstHitResult.matchLength == forwardLength && firstHitResult.indicesOfGapsInsertedInQueryHit.length == 0 && firstHitResult.indicesOfGapsInsertedInSequenceHit.length == 0) {
                                                int mismatches = firstHitResult.mismatchCount;
                                                if (mismatches <= 3 && statistics != null) {
                                                    statistics.pmFullSuccess++;
                                                }
                                                // An exact full-length hit is final: result is set,
                                                // the strand loop breaks, and the outer loop
                                                // condition then ends the scan.
                                                if (mismatches == 0) {
                                                    result = firstHitResult;
                                                    break;
                                                } else {
                                                    // Otherwise the flank length rises; for example, a
                                                    // 200-base query with 3 mismatches and word size 11
                                                    // gives 200 / 4 - 11 = 39.
                                                    int newflanks = (forwardLength / (mismatches + 1)) - wordSize;
                                                    if (newflanks > flanks)
                                                        flanks = newflanks;
                                                }
                                            }
                                            // pmFullFail counts every first-hit expansion that did
                                            // not end the search, including full-length hits with
                                            // mismatches.
                                            if (statistics != null) {
                                                statistics.pmFullFail++;
                                            }
                                        }
                                    }
                                }
                                try {
                                    // Each hit that passed is stored for expansion later. Running
                                    // out of memory while the list grows is reported as a
                                    // DocumentOperationException.
                                    partial.addTriple(i, sequenceMatchPosition, sequenceIndex);
                                } catch (OutOfMemoryError e) {
                                     throw new DocumentOperationException("out of memory");
                                }
                            }
                        }
                    }
                }
            }

            lastQueryPosition = i;
            skip = 1;

            // Skipping starts only after flanks has risen above the starting extension. When
            // nextSample reaches 0 the step becomes ((flanks + 1) / (value + 1) - 1) * (value + 1)
            // + 1 and the countdown restarts; other steps are 1. For example, flanks 15 and value
            // 2 give (16 / 3 - 1) * 3 + 1 = 13.
            if (flanks - value > 0) {
                if (nextSample == 0) {   //an optimization where we skip to the next word that hits this flank score.
                    skip = ((wordSize + flanks - wordSize + 1) / (value + 1) - 1) * (value + 1) + 1;
                    nextSample = value;
                } else {
                    nextSample--;
                }
            }
        }

        long endTime = System.currentTimeMillis();
        // wordHits receives the count of hits considered for extension, and extendedWordHits the
        // count that passed the flank test.
        if (statistics != null) {
            statistics.findPartialsTime += (endTime - startTime);
            statistics.wordHits += extendedWordHits;
            statistics.extendedWordHits += totalPartialMatches;
        }

        // An early exact hit skips expansion entirely.
        if (result != null) {
            return Collections.singletonList(result);
        }
        List<BlastResult> results = new ArrayList<BlastResult>();
        // Each strand is expanded separately with its own query bytes. Only when both strands ran
        // are the lists merged, sorted by descending score and cut to maxHits.
        results.addAll(expandMatches(indexOfSequenceAgainstItself, partialMatches, forward, null, options, false, maxHits));
        if (lookForReverseMatches) {
            results.addAll(expandMatches(indexOfSequenceAgainstItself, reversePartialMatches, reverseComplement, null, options, true, maxHits));
            if (results.size() > 1) {
                Collections.sort(results);
            }
            if (results.size() > maxHits) {
                 results = results.subList(0,maxHits);
            }
        }
        return results;
    }


    // Accumulates counts and millisecond timings across every search that shares one instance
    // through BlastOptions.
    public static class BlastStatistics {
        private long findPartialsTime = 0, expandTime = 0;
        private long wordHits;
        private long extendedWordHits;
        private long sortPartialsTime;
        private long totalWordHitsExpanded;
        private int pmFullSuccess;
        private int pmFullFail;
        private long totalExpansion = 0;
        private long longExpansions = 0;

        @Override
        public String toString() {
            return String.format("wordHits=%,d extendedWordHits=%,d totalWordHitsExpanded=%,d/%,d/%,d pmFullSuccess=%,d pmFullFail=%,d\ntimes: find partials:%,d sort partials:%,d expand:%,d",
                    wordHits, extendedWordHits, totalWordHitsExpanded, longExpansions, totalExpansion, pmFullSuccess, pmFullFail, findPartialsTime, sortPartialsTime, expandTime);
        }

        /**
         * An expansion of 1000 or more bases in total, over both directions, also counts as a long
         * one.
         */
        private void recordExpansion(int totalExpanded) {
            totalExpansion+=totalExpanded;
            if (totalExpanded >= 1000) {
                longExpansions++;
            }
        }
    }

    public static CharSequence createGappedSequence(CharSequence sequence, int[] indicesOfGapsInsertedInSequenceHit, int[] sizesOfGapsInsertedInSequenceHit) {
        // Uses every entry of the gap arrays.
        return createGappedSequence(sequence, indicesOfGapsInsertedInSequenceHit, sizesOfGapsInsertedInSequenceHit, indicesOfGapsInsertedInSequenceHit.length);
    }

    // Gap indices are positions in the gapped output, so a gap is inserted when the builder length
    // reaches its index; for example, ACGT with indices {2} and sizes {1} gives AC-GT. totalGaps
    // is the number of gap entries to use, and 0 returns the input unchanged. A gap indexed past
    // the last base is never placed, and the final length check then throws.
    public static CharSequence createGappedSequence(CharSequence sequence, int[] indicesOfGapsInsertedInSequenceHit, int[] sizesOfGapsInsertedInSequenceHit, int totalGaps) {
        if (totalGaps == 0) {
            return sequence;
        }
        StringBuilder sb = new StringBuilder(sequence.length() + totalGaps);
        int nextGap = 0;
        for (int i = 0; i < sequence.length(); i++) {
            // Checked before each base is appended, so a gap at index 0 comes before the first
            // base.
            while (nextGap < totalGaps && indicesOfGapsInsertedInSequenceHit[nextGap] == sb.length()) {
                for (int y = 0; y < sizesOfGapsInsertedInSequenceHit[nextGap]; y++) {
                    sb.append('-');
                }
                nextGap++;
            }
            sb.append(sequence.charAt(i));
        }
        int gaps = 0;
        for (int i = 0; i < totalGaps; i++) {
            gaps += sizesOfGapsInsertedInSequenceHit[i];
        }
        if (sb.length() != sequence.length() + gaps)
            throw new IllegalStateException();
        return sb.toString();
    }

    // Scratch result of one expandMatch call, reused across calls by expandMatches. expandedBack1
    // and expandedBack2 are how far the alignment start lies before the word in the first and
    // second arrays passed to expandMatch. The First and Second arrays hold gaps inserted into
    // each of those arrays, as alignment positions with their sizes.
    private static class ExpandMatchResult {
        float score;
        int expandedBack1;
        int[] gapIndicesFirst;
        int expandedBack2;
        int[] gapIndicesSecond;
        int matchLength;
        int[] gapSizesFirst;
        int[] gapSizesSecond;
        int mismatchCount;

        @Override
        public String toString() {
            return "ExpandMatchResult{" +
                    "score=" + score +
                    ", expandedBack1=" + expandedBack1 +
                    ", expandedBack2=" + expandedBack2 +
                    ", matchLength=" + matchLength +
                    ", indicesOfGapsInsertedInFirstSequence=" + (gapIndicesFirst == null ? null : (Arrays.toString(gapIndicesFirst) + ":" + Arrays.toString(gapSizesFirst))) +
                    ", indicesOfGapsInsertedInSecondSequence=" + (gapIndicesSecond == null ? null : (Arrays.toString(gapIndicesSecond) + ":" + Arrays.toString(gapSizesSecond))) +
                    '}';
        }
    }

    // Extends one strand's hit triples with expandMatch, skipping hits already covered by the
    // previous extension on the same diagonal. It keeps at most maxHits results, replacing the
    // weakest when a better hit arrives, and returns them best first. When fastHits is given it
    // carries the best hit per sequence between calls: an earlier hit seeds the list and must be
    // beaten, and a new best is written back.
    private List<BlastResult> expandMatches(int indexOfSequenceAgainstItself, IntTripleList partialMatches, byte[] forward,
                                            HashMap<Integer, BlastResult> fastHits, BlastOptions options, boolean reverse, int maxHits) {
        List<BlastResult> results = new ArrayList<BlastResult>();
        if (partialMatches.sequencePositions.length == 0) {
            return results;
        }
        BlastStatistics statistics = options.getStatistics();

        BlastResult best = null;
        BlastResult result = null;
        float minHitScore = Float.MAX_VALUE;


        long sortStart = System.currentTimeMillis();
        // The three parallel arrays are sorted together. The skip checks below compare each triple
        // only with the one before it, so they expect hits of one sequence and diagonal to come
        // together in query order.
        ArrayUtilities.sortTripleIntArrays(partialMatches.matchLengths.array, partialMatches.sequencePositions.array, partialMatches.queryPositions.array, 0, partialMatches.sequencePositions.length);
        long sortEnd = System.currentTimeMillis();
        if (statistics != null) {
            statistics.sortPartialsTime += (sortEnd - sortStart);
        }
        if (options.debug) {
            Logs.temp("PartiaMatches=" + partialMatches);
        }
        // State of the last expansion, namely its sequence, its diagonal and the query span it
        // covered, used to skip hits inside that span.
        int lastSequencePosition = Integer.MIN_VALUE;
        int lastQueryPositionStart = -1;
        int lastQueryPositionEnd = -1;
        int lastMillionsPosition = -1;
        int lastSequenceID = -1;

        ExpandMatchResult erv = new ExpandMatchResult();
        long expandStart = System.currentTimeMillis();
        for (int i = 0; i < partialMatches.sequencePositions.length; i++) {
            int sequencePosition = partialMatches.sequencePositions.array[i];
            int queryPosition = partialMatches.queryPositions.array[i];
            int matchLength = partialMatches.matchLengths.array[i];
            if (options.debug) {
                Logs.temp("xMatch diag=" + sequencePosition + " offset=" + queryPosition + " prev=" + lastQueryPositionStart + "," + lastQueryPositionEnd);
            }
            if (statistics != null) {
                statistics.wordHits++;
            }

            // In these triples matchLength holds the sequence index.
            if (matchLength == lastSequenceID) {
                if (sequencePosition == lastSequencePosition) { //same diagonal of the same sequence
                    if (queryPosition >= lastQueryPositionStart && queryPosition <= lastQueryPositionEnd) { // already covered by the last expansion... skip it
                        continue;
                    }
                    // With this option a hit starting within a word length of the last kept one is
                    // skipped; for example, with word size 11 and the last kept hit at 40, hits
                    // starting before 51 are skipped.
                    if (options.mustFindTwoNonOverlappingWordMatches &&
                            queryPosition < lastMillionsPosition + wordSize) {
                        continue;
                    }
                    lastMillionsPosition = queryPosition;
                } else {
                    // On a new diagonal the tracking restarts from this hit and the covered span
                    // is cleared.
                    if (options.mustFindTwoNonOverlappingWordMatches) {
                        lastSequencePosition = sequencePosition;
                        lastMillionsPosition = queryPosition;
                        lastQueryPositionStart = -1;
                        lastQueryPositionEnd = -1;
                        if (Math.abs(lastSequencePosition - sequencePosition) > options.maxSingleBaseGaps) {
                            continue;
                        }
                    }
                }
            }
            lastSequenceID = matchLength;

            // The position in the stored sequence, because the diagonal is the query position
            // minus the stored position.
            int seqIndex = queryPosition - sequencePosition;
            assert (seqIndex >= 0);

            byte[] seqBytes = sequences[matchLength];
            // The stored sequence is passed first and the query second, so inside expandMatch the
            // first array is the stored sequence. erv is overwritten on each call.
            erv = expandMatch(seqBytes, forward, seqBytes.length, forward.length, seqIndex, queryPosition, wordSize, scores, expansionThresholdRatio, options, erv);
            if (statistics != null) {
                statistics.totalWordHitsExpanded++;
            }

            lastSequencePosition = sequencePosition;
            lastQueryPositionStart = queryPosition - erv.expandedBack2;
            // The covered end adds the number of query gaps, not their total size.
            lastQueryPositionEnd = lastQueryPositionStart + erv.matchLength + erv.gapIndicesSecond.length;
            if (options.debug) {
                Logs.temp("Expand=" + erv);
            }
            // A score of 0 marks a hit rejected under mustExpandFully; Float.MAX_VALUE is excluded
            // too.
            if (erv.score != 0 && (Float.compare(Float.MAX_VALUE, erv.score) != 0)) {
                // A best hit for this sequence from an earlier call seeds the list, so with
                // maxHits 1 a new hit is kept only if it scores higher.
                if (results.isEmpty() && fastHits != null) {
                    BlastResult fastHit = fastHits.get(matchLength);
                    if (fastHit != null) {
                        results.add(fastHit);
                        minHitScore = fastHit.score;
                    }
                }
                // A hit is kept while fewer than maxHits are held, or when it beats the weakest.
                // For example, with maxHits 3 and scores {50, 40, 30}, a 35 replaces the 30 and
                // the minimum becomes 35.
                if (results.size() < maxHits || erv.score > minHitScore) {
                    if (result == null) {
                        result = new BlastResult();
                    }
                    result.score = erv.score;
                    result.sequenceID = matchLength;
                    result.queryPosition = queryPosition - erv.expandedBack2;
                    result.sequencePosition = seqIndex - erv.expandedBack1;
                    result.matchLength = erv.matchLength;

                    result.indicesOfGapsInsertedInSequenceHit = erv.gapIndicesFirst;
                    result.indicesOfGapsInsertedInQueryHit = erv.gapIndicesSecond;
                    result.sizesOfGapsInsertedInSequenceHit = erv.gapSizesFirst;
                    result.sizesOfGapsInsertedInQueryHit = erv.gapSizesSecond;
                    result.reverse = reverse;
                    result.mismatchCount = erv.mismatchCount;

                    // The callback receives the scratch result, whose fields later hits overwrite.
                    boolean ignoreResult = options.resultCallback != null && options.resultCallback.ignoreResult(indexOfSequenceAgainstItself, result);
                    if (ignoreResult) {
                        continue;
                    }
                    // A copy is stored so the scratch object can be reused for the next hit.
                    BlastResult hit = new BlastResult(result);

                    //remember the best result
                    if (best == null || hit.score > best.score) {
                        best = hit;
                        if (fastHits != null) {
                            fastHits.put(matchLength, hit);
                        }
                    }

                    // The weakest hit is removed by moving the last entry into its slot, then the
                    // minimum is rebuilt from the hits that remain.
                    if (results.size() == maxHits) {
                        int toRemove = 0;
                        for (int index = 1; index < results.size(); index++) {
                            if (results.get(index).score < results.get(toRemove).score) {
                                toRemove = index;
                            }
                        }
                        if (toRemove < results.size() - 1) {
                            results.set(toRemove, results.get(results.size() - 1));
                        }
                        results.remove(results.size() - 1);
                        minHitScore = Float.MAX_VALUE;
                        for(BlastResult br : results) {
                            minHitScore = Math.min(minHitScore, br.score);
                        }
                    }
                    minHitScore = Math.min(minHitScore, hit.score);
                    results.add(hit);
                }
            }
        }
        long expandEnd = System.currentTimeMillis();
        if (statistics != null) {
            statistics.expandTime += expandEnd - expandStart;
        }
        if (options.debug) {
            Logs.temp("Best=" + best);
        }
        // Descending score, so index 0 holds the best hit.
        if (results.size() > 1) {
            Collections.sort(results);
        }
        return results;
    }


    // Finds the best hit per stored sequence with default options. Every word of the query, and of
    // its reverse complement for nucleotide scores, is looked up with no flank filter. Hits are
    // grouped by sequence, and each group is expanded for one hit, with hm holding the best per
    // sequence across both strands. On a cancel request each loop stops early, and the hits
    // gathered so far are returned best first, with their stored bytes attached.
    public List<BlastResult> search(CharSequence sequence, CancelAction cancelCallback) throws DocumentOperationException {
        BlastOptions blastOptions = new BlastOptions();
        HashMap<Integer, BlastResult> hm = new HashMap<Integer, BlastResult>(1000);
        HashMap<Integer, IntTripleList> sequenceToAllTriples = new HashMap<Integer, IntTripleList>();
        int max = 1;
        boolean nuc = this.scores instanceof NucleotideScores;
        if (nuc) {
            max = 2;
        }
        for (int reverse = 0; reverse < max; reverse++) {
            if (reverse > 0) {
                // The reverse pass uses the reverse complement of the text, normalized again.
                sequence = SequenceUtilities.reverseComplement(sequence);
            }
            byte[] ss = normalize(sequence);
            int length = ss.length;
            int initialWordBuffer = 0;
            if (similarityThreshold > 0) {
                initialWordBuffer = 100;
            }

            IntArray ints = new IntArray(Math.max(mapper.getMaximumAmbiguity(), initialWordBuffer));
            // Every position is used here, always through the scored overload, with no stride.
            for (int j = 0; j <= length - wordSize; j++) {
                if (cancelCallback != null && cancelCallback.getCancel()) {
                    break;
                }
                IntArray is = mapper.wordToIntegers(ss, j, ints, scores, similarityThreshold);

                for (int y = 0; y < is.length; y++) {
                    int word = is.array[y];
                    int start = wordIndex.getStart(word);
                    int end = wordIndex.getEnd(word);
                    for (int i = start; i < end; i++) {
                        int index = wordIndex.getSequenceIndex(i);
                        // The diagonal, as in findAlignments; triples are grouped by sequence
                        // index so that each group can be expanded on its own.
                        int offset = j - wordIndex.getPosition(i);
                        IntTripleList partials = sequenceToAllTriples.get(index);
                        if (partials == null) {
                            partials = new IntTripleList();
                            sequenceToAllTriples.put(index, partials);
                        }
                        partials.addTriple(j, offset, index);
                    }
                }
            }

            Set<Integer> integers = sequenceToAllTriples.keySet();
            for (Integer i : integers) {
                if (cancelCallback != null && cancelCallback.getCancel()) {
                    break;
                }
                // With maxHits 1 and hm passed as fastHits, a sequence's stored result is replaced
                // only by a higher score, so hm ends up with the best hit per sequence across both
                // strands. The returned list is not needed.
                expandMatches(-1, sequenceToAllTriples.get(i), ss, hm, blastOptions, reverse > 0, 1);
            }
        }


        Set<Integer> ids = hm.keySet();
        List<BlastResult> l = new ArrayList<BlastResult>(ids.size());
        for (Integer i : ids) {
            if (cancelCallback != null && cancelCallback.getCancel()) {
                break;
            }
            BlastResult r = hm.get(i);

            // The stored bytes are attached so callers can build the aligned text.
            r.sequence = sequences[i];
            l.add(r);
        }
        Collections.sort(l);

        return l;

    }

    // Counts steps from (ai, bi) in the given direction, 1 or -1, until either array ends or
    // maxNumberToExtend is reached. A differing pair with a negative score uses one unit of
    // maxMismatches. The first such pair beyond the allowance stops the count and is not counted.
    // With an allowance of 1, the pairs good, bad, good, bad give 3.
    private static int countScoringExtension(Scores scores, byte[] seqA, int ai, byte[] seqB, int bi, int direction, int maxNumberToExtend, int maxMismatches) {
        int total = 0;
        while (ai >= 0 && ai < seqA.length && bi >= 0 && bi < seqB.length) {
            if (total >= maxNumberToExtend) {
                break;
            }
            if (seqA[ai] != seqB[bi] && scores.score[seqA[ai]][seqB[bi]] < 0) {
                if (maxMismatches > 0) {
                    maxMismatches--;
                } else {
                    break;
                }
            }
            ai += direction;
            bi += direction;
            total++;
        }
        return total;
    }

    // A pair counts as good when its bytes are equal or the matrix scores it at zero or more.
    private static boolean scoresBetter(Scores scores, byte first, byte second) {
        if (first == second) //match
        {
            return true;
        }
        float score = scores.score[first][second];
        return score >= 0.0f;
    }

    // Checks numberToCheck pairs from the given offsets. The pair next to the gap must be good:
    // that is the first pair when extending forward, and the last when extending backward, where
    // the window ends at the gap. Apart from that, up to mismatchesAllowed poor pairs are
    // tolerated. A window of zero pairs is never accepted.
    private static boolean acceptableAdvanceGapScore(Scores scores, byte[] query, int queryStart, byte[] seq, int sequenceStart,
                                                     int numberToCheck, int mismatchesAllowed, boolean reverse) {
        if (numberToCheck == 0) return false;
        for (int i = 0; i < numberToCheck; i++) {

            if (!scoresBetter(scores, query[queryStart + i], seq[sequenceStart + i])) {
                if (!reverse && i == 0) {
                    return false;
                } else if (reverse && i == (numberToCheck - 1)) {
                    return false;
                }
                mismatchesAllowed--;
                if (mismatchesAllowed < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Steps max(mismatchesBefore, min(3, matchesRequiredAfterMismatches)) positions from the given
    // pair in the given direction, not counting the pair itself. Each poor pair, and each step
    // outside either array, adds -4; for example, 12 steps with two poor pairs give -8. Callers
    // pass the direction opposite to the extension, so the penalty looks at the side already
    // aligned.
    private static int mismatchPenalty(Scores scores, byte[] query, int queryPosition, byte[] seq, int refPosition, int mismatchesBefore, int matchesRequiredAfterMismatches, int direction) {
        int mismatchesAfter = 0;
        int mismatchPenalty = -4;
        int allowedMismatches = Math.max(mismatchesBefore, Math.min(3, matchesRequiredAfterMismatches));
        for (int i = 0; i < allowedMismatches; i++) {
            queryPosition += direction;
            refPosition += direction;
            if (queryPosition >= 0 && queryPosition < query.length && refPosition >= 0 && refPosition < seq.length) {
                if (!scoresBetter(scores, query[queryPosition], seq[refPosition])) {
                    mismatchesAfter += mismatchPenalty;
                }
            } else {
                mismatchesAfter += mismatchPenalty;
            }
        }

        return mismatchesAfter;
    }

    // Sums the matrix scores of gapSize aligned pairs from the two start offsets, with no bounds
    // checks.
    private static float sumScores(Scores scores, byte[] query, int queryStart, byte[] seq, int sequenceStart, int gapSize) {
        float score = 0f;
        for (int i = 0; i < gapSize; i++) {
            byte q = query[queryStart + i];
            byte s = seq[sequenceStart + i];
            score += scores.score[q][s];
        }
        return score;
    }

    // Parallel growable lists of gap positions and sizes, in the order the gaps were found.
    // Forward positions are column offsets from the word start; backward ones count columns back
    // from the base just before the word.
    private static class GapList {
        private IntArray indices;
        private IntArray sizes;

        private GapList(int size) {
            indices = new IntArray(size);
            sizes = new IntArray(size);
        }

        public void add(int index, int gapSize) {
            indices.add(index);
            sizes.add(gapSize);
        }

        public int size() {
            return indices.length;
        }

        public int getIndex(int i) {
            return indices.array[i];
        }

        public int getSize(int i) {
            return sizes.array[i];
        }
    }

    // Extends one word hit both ways along its diagonal, scoring pairs with the matrix and, when
    // allowed, opening gaps of 1 to maxGapSize. The first array is read at queryPosition and the
    // second at sequencePosition. Forward and backward passes alternate: a pass stops at its first
    // mismatch or gap if the other direction has not run yet, and improving the score reopens the
    // other pass. Without mustExpandFully the result is trimmed to the best-scoring extent.
    private static ExpandMatchResult expandMatch(byte[] query, byte[] seq, int queryLength, int sequenceLength, int queryPosition, int sequencePosition, int wordSize, Scores scores, float expansionThresholdRatio, BlastOptions options, ExpandMatchResult erv) {
        BlastStatistics statistics = options.getStatistics();
        ExpandMatchResult re = erv;
        if (re == null) {
            re = new ExpandMatchResult();
        }

        boolean expand2 = true;   // expand forwards
        boolean expand1 = true;   // expand backwards

        double currentScore = 0;

        // The starting score is the matrix score of the word's own pairs.
        for (int i = 0; i < wordSize; i++) {
            byte queryBase = query[queryPosition + i];
            byte seqBase = seq[sequencePosition + i];
            currentScore += scores.score[queryBase][seqBase];      //we want the score to be derived from score matrix
        }

        re.score = (float) currentScore;
        re.mismatchCount = 0;

        // For example, a best score of 55 with ratio 0.5 stops extension once the running score
        // falls under 27.5.
        double goodThreshold = re.score * expansionThresholdRatio;
        // Good pairs wanted after a gap, by default wordSize - 1, which is 10 for 11-base words.
        int matchesRequiredAfterMismatches = options.matchesRequiredAfterGap == 0 ? wordSize - 1 : options.matchesRequiredAfterGap;

        float beginNewGapScore = -options.gapOpenCost;
        float extendCurrentGapScore = -options.gapExtensionCost;


        // Gap bookkeeping per direction and per array. The Seq2 lists and Gap2 totals are gaps
        // that skip bases of the first array, meaning gaps inserted into the second; Seq1 and Gap1
        // are the reverse. The totals shift the read positions so that later pairs stay aligned.
        GapList forwardGapsSeq2 = null;
        int forwardGap2 = 0;
        GapList forwardGapsSeq1 = null;
        int forwardGap1 = 0;
        GapList backwardGapsSeq2 = null;
        int backwardGap2 = 0;
        GapList backwardGapsSeq1 = null;
        int backwardGap1 = 0;

        int forwardExpansion = 0;
        int backwardExpansion = 0;
        // Budgets as of the last committed extent. Each pass starts from these copies, so steps it
        // takes past its best point do not use them up.
        int currentGaps = options.maxSingleBaseGaps;
        int currentMismatches = options.maxMismatches;
        // scoringmismatches is the number of poor pairs tolerated when measuring a run with
        // countScoringExtension. maxGapExtension caps the run required after larger gaps, and
        // gapMismatchesAllowed is the tolerance within the window checked after a gap.
        int scoringmismatches = 1;
        int maxGapExtension = 8;
        int gapMismatchesAllowed = 1;

        // Each flag is set once its direction has run. Until both are set, the first mismatch or
        // gap in a direction hands over to the other, so both sides of the word are extended
        // before either side crosses a mismatch.
        boolean hasBackwardFailed = false;
        boolean hasForwardFailed = false;
        while (expand2 || expand1) {
            if (expand2) {
                hasForwardFailed = true;
                int gapsRemaining = currentGaps;
                int mismatchesRemaining = currentMismatches;
                int mismatchesNumber = re.mismatchCount;
                expand2 = false;
                double score = re.score;

                int extension = forwardExpansion + 1;
                // Read positions are the word end plus extension plus each array's gap total; the
                // pass ends at the end of either array.
                while (queryPosition + (wordSize - 1) + extension + forwardGap2 < queryLength && sequencePosition + (wordSize - 1) + extension + forwardGap1 < sequenceLength) {
                    int queryIndex = queryPosition + (wordSize - 1) + extension + forwardGap2;
                    int seqIndex = sequencePosition + (wordSize - 1) + extension + forwardGap1;
                    byte queryByte = query[queryIndex];
                    byte seqByte = seq[seqIndex];
                    boolean advanceGapSuccess = false;

                    //can we open a gap? do we have enough gaps and mismatches left
                    if (mismatchesRemaining > 0 && gapsRemaining > 0 && queryByte != seqByte) {
                        int queryRemaining = queryLength - queryIndex;
                        int refRemaining = sequenceLength - seqIndex;
                        // minBounded returns the smallest of its arguments, so advance is at most
                        // 20 and stays within both arrays.
                        int advance = minBounded(20, queryRemaining, refRemaining);

                        // If the diagonal continues through the whole advance window with at most
                        // one poor pair, no gap is tried and the mismatch is scored where it
                        // stands.
                        int matchingSequenceAdvance = countScoringExtension(scores, query, queryIndex + 1, seq, seqIndex + 1, 1, advance, scoringmismatches);

                        if (matchingSequenceAdvance < advance) {
                            int extendableDistanceRequired = Math.max(matchesRequiredAfterMismatches, matchingSequenceAdvance);
                            // Gap sizes are tried from 1 upward and the first acceptable size
                            // wins. A larger gap needs a longer good run after it, at least 2 * i
                            // but capped at 8, unless the requirement is already 8 or more. For
                            // example, a requirement of 3 becomes 4 at i = 2 and 6 at i = 3.
                            for (int i = 1; i <= options.maxGapSize; i++) {
                                if (extendableDistanceRequired < maxGapExtension && extendableDistanceRequired < 2 * i) {
                                    extendableDistanceRequired = Math.min(2 * i, maxGapExtension);
                                }

                                // deletedSize is the window checked after skipping i bases of the
                                // first array, and insertSize the window after skipping i bases of
                                // the second. Both are capped by what remains in each array, and
                                // when neither is positive no larger gap fits either.
                                int deletedSize = minBounded(queryRemaining - i, refRemaining, extendableDistanceRequired);
                                int insertSize = minBounded(refRemaining - i, queryRemaining, extendableDistanceRequired);

                                if (insertSize <= 0 && deletedSize <= 0) {
                                    break;
                                }
                                float gapScore = beginNewGapScore + i * extendCurrentGapScore;
                                // Skipping the first array requires that the window after the gap
                                // is good next to the gap. The gapped score over the longer of
                                // that window and the run found there must be positive, and after
                                // the penalty for poor pairs behind the gap it must beat the same
                                // span scored with no gap.
                                if (deletedSize > 0 && acceptableAdvanceGapScore(scores, query, queryIndex + i, seq, seqIndex, deletedSize, gapMismatchesAllowed, false)) {
                                    int scoredSize = Math.max(deletedSize, countScoringExtension(scores, query, queryIndex + i, seq, seqIndex, 1, advance, scoringmismatches));
                                    float scoreForward = gapScore + sumScores(scores, query, queryIndex + i, seq, seqIndex, scoredSize);
                                    if (scoreForward > 0) {
                                        scoreForward += mismatchPenalty(scores, query, queryIndex, seq, seqIndex, scoredSize, matchesRequiredAfterMismatches, -1);
                                        float currentWorstPutativeScore = sumScores(scores, query, queryIndex, seq, seqIndex, scoredSize);
                                        boolean betterThanNotGapping = scoreForward > 0 && scoreForward > currentWorstPutativeScore;
                                        if (betterThanNotGapping) {
                                            advanceGapSuccess = true;
                                            if (options.debug) {
                                                Logs.temp("Forward Gap size=" + i + " in Seq 2 @ index " + queryIndex + "," + seqIndex);
                                            }
                                            if (forwardGapsSeq2 == null) {
                                                forwardGapsSeq2 = new GapList(i);
                                            }
                                            // The gap is recorded at its column offset from the
                                            // word start, counting earlier gaps in both arrays.
                                            forwardGapsSeq2.add(extension + (wordSize - 1) + forwardGap1 + forwardGap2, i);
                                            forwardGap2 += i;

                                            // Only the gap cost is added here; the bases after the
                                            // gap are scored as the loop continues.
                                            score += gapScore;
                                            gapsRemaining--;
                                            mismatchesRemaining--;
                                            break;
                                        }
                                    }
                                }
                                // Tried only if skipping the first array failed for this size: the
                                // same tests, with the second array skipped by i instead.
                                if (!advanceGapSuccess && insertSize > 0 && acceptableAdvanceGapScore(scores, query, queryIndex, seq, seqIndex + i, insertSize, gapMismatchesAllowed, false)) {
                                    int scoredSize = Math.max(insertSize, countScoringExtension(scores, query, queryIndex, seq, seqIndex + i, 1, advance, scoringmismatches));
                                    float scoreForward = gapScore + sumScores(scores, query, queryIndex, seq, seqIndex + i, scoredSize);
                                    if (scoreForward > 0) {
                                        scoreForward += mismatchPenalty(scores, query, queryIndex, seq, seqIndex, scoredSize, matchesRequiredAfterMismatches, -1);
                                        float currentWorstPutativeScore = sumScores(scores, query, queryIndex, seq, seqIndex, scoredSize);
                                        boolean betterThanNotGapping = scoreForward > 0 && scoreForward > currentWorstPutativeScore;
                                        if (betterThanNotGapping) {
                                            advanceGapSuccess = true;
                                            if (options.debug) {
                                                Logs.temp("Forward Gap size=" + i + " in Seq 1 @ index " + queryIndex + "," + seqIndex);
                                            }
                                            if (forwardGapsSeq1 == null) {
                                                forwardGapsSeq1 = new GapList(i);
                                            }
                                            forwardGapsSeq1.add(extension + (wordSize - 1) + forwardGap1 + forwardGap2, i);
                                            forwardGap1 += i;
                                            score += gapScore;
                                            gapsRemaining--;
                                            mismatchesRemaining--;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    boolean failure = false;
                    if (!advanceGapSuccess) {
                        // With no gap, the pair's matrix score is added, and a score of zero or
                        // less counts as a mismatch.
                        float ss = scores.score[queryByte][seqByte];
                        score += ss;
                        if (ss <= 0) {
                            failure = true;
                        }
                    }

                    // a mismatch or gap before the other direction has been tried: expand the other direction first
                    if (failure || advanceGapSuccess) {
                        // Handing over at this point leaves this step's score, extent and budgets
                        // uncommitted.
                        if (!hasBackwardFailed) {
                            expand2 = true;
                            expand1 = true;
                            break;
                        }
                    }

                    if (failure) {
                        mismatchesRemaining--;
                        mismatchesNumber++;
                    }

                    // we have found our best score, remember it and reset the threshold
                    if (score > re.score || options.mustExpandFully) {
                        // Committing the new extent also raises the stop threshold in step with
                        // the new best, and reopens the backward pass so that it continues from
                        // its own best point.
                        re.score = (float) score;
                        re.mismatchCount = mismatchesNumber;
                        goodThreshold = re.score * expansionThresholdRatio;
                        forwardExpansion = extension;
                        currentMismatches = mismatchesRemaining;
                        currentGaps = gapsRemaining;
                        expand1 = true; //flag the opposite direction to carry on
                    }

                    if (failure || advanceGapSuccess) {
                        // Under mustExpandFully, each mismatch or gap with budget left hands
                        // control to the other direction, so the two sides advance by turns.
                        if (mismatchesRemaining > 0 && options.mustExpandFully) {
                            expand2 = true;
                            expand1 = true;
                            break;
                        }
                    }

                    // Without full expansion the pass just ends and the last committed extent
                    // stands; with full expansion the whole hit is rejected.
                    if (score < goodThreshold || mismatchesRemaining < 0) {
                        if (options.mustExpandFully) {
                            if (options.debug) {
                                Logs.temp("Fail1");
                            }
                            if (statistics != null) {
                                statistics.recordExpansion(backwardExpansion + forwardExpansion);
                            }
                            //we fail this threshold
                            re.score = 0;
                            // Even a rejected hit reports its extents, which expandMatches uses to
                            // skip later hits inside this span.
                            re.expandedBack1 = backwardExpansion + backwardGap2;
                            re.expandedBack2 = backwardExpansion + backwardGap1;
                            re.matchLength = backwardExpansion + forwardExpansion + wordSize + forwardGap1 + forwardGap2 + backwardGap1 + backwardGap2;
                            re.gapIndicesFirst = EMPTY_INTS;
                            re.gapIndicesSecond = EMPTY_INTS;

                            re.gapSizesFirst = EMPTY_INTS;
                            re.gapSizesSecond = EMPTY_INTS;
                            return re;
                        } else {
                            break;
                        }
                    }
                    extension++;
                }
            }
            if (expand1) {
                // The backward pass mirrors the forward one: it reads before the word start and
                // moves each array's position back by its gap total.
                hasBackwardFailed = true;
                int gapsRemaining = currentGaps;
                int mismatchesRemaining = currentMismatches;
                int mismatchesNumber = re.mismatchCount;
                expand1 = false;
                double score = re.score;
                int extension = backwardExpansion + 1;

                //have we gone past the beginning of the query / seq?
                while (queryPosition - extension - backwardGap2 >= 0 && sequencePosition - extension - backwardGap1 >= 0) {
                    int queryIndex = queryPosition - extension - backwardGap2;
                    int seqIndex = sequencePosition - extension - backwardGap1;
                    byte queryByte = query[queryIndex];
                    byte seqByte = seq[seqIndex];
                    boolean advanceGapSuccess = false;

                    //can we open a gap? do we have enough gaps and mismatches left
                    if (mismatchesRemaining > 0 && gapsRemaining > 0 && queryByte != seqByte) {
                        // Bases left toward index 0, counting the current one.
                        int queryRemaining = queryIndex + 1;
                        int seqRemaining = seqIndex + 1;

                        int advance = minBounded(20, queryRemaining, seqRemaining);

                        int matchingSequenceAdvance = countScoringExtension(scores, query, queryIndex - 1, seq, seqIndex - 1, -1, advance, scoringmismatches);

                        if (matchingSequenceAdvance < advance) {
                            int extendableDistanceRequired = Math.max(matchesRequiredAfterMismatches, matchingSequenceAdvance);
                            for (int i = 1; i <= options.maxGapSize; i++) {

                                //increasing the gap size requires a longer run of matches after it
                                if (extendableDistanceRequired < maxGapExtension && extendableDistanceRequired < 2 * i) {
                                    extendableDistanceRequired = Math.min(2 * i, maxGapExtension);
                                }
                                int deletedSize = minBounded(queryRemaining - i, seqRemaining, extendableDistanceRequired);
                                int insertSize = minBounded(seqRemaining - i, queryRemaining, extendableDistanceRequired);

                                if (insertSize <= 0 && deletedSize <= 0) {
                                    break;
                                }


                                float gapScorePenalty = beginNewGapScore + i * extendCurrentGapScore;
                                // The windows lie just beyond the gap on the far side, so the pair
                                // checked last is the one next to the gap.
                                if (deletedSize > 0 && acceptableAdvanceGapScore(scores, query, queryIndex - deletedSize - i + 1, seq, seqIndex - deletedSize + 1, deletedSize, gapMismatchesAllowed, true)) {
                                    int scoredSize = Math.max(deletedSize, countScoringExtension(scores, query, queryIndex - i, seq, seqIndex, -1, advance, scoringmismatches));
                                    float scoreBack = gapScorePenalty + sumScores(scores, query, queryIndex - scoredSize - i + 1, seq, seqIndex - scoredSize + 1, scoredSize);
                                    if (scoreBack > 0) {
                                        scoreBack += mismatchPenalty(scores, query, queryIndex, seq, seqIndex, scoredSize, matchesRequiredAfterMismatches, 1);
                                        float currentWorstPutativeScore = sumScores(scores, query, queryIndex - scoredSize + 1, seq, seqIndex - scoredSize + 1, scoredSize);
                                        boolean betterThanNotGapping = scoreBack > 0 && scoreBack > currentWorstPutativeScore;
                                        if (betterThanNotGapping) {
                                            advanceGapSuccess = true;
                                            if (options.debug) {
                                                Logs.temp("Backward Gap size=" + i + " in Seq 2 at index" + queryIndex + "," + seqIndex);
                                            }
                                            if (backwardGapsSeq2 == null) {
                                                backwardGapsSeq2 = new GapList(i);
                                            }
                                            // extendPastGaps slides the new gap toward the word
                                            // while the shifted bases score at least as well,
                                            // without crossing the end of the last recorded
                                            // backward gap. The result is the gap's column
                                            // position counted back from the word.
                                            int fixPosition = extendPastGaps(extension - 1 + backwardGap1 + backwardGap2, query, queryIndex, backwardGapsSeq1, seq, seqIndex, backwardGapsSeq2, scores, i);
                                            backwardGapsSeq2.add(fixPosition, i);
                                            backwardGap2 += i;

                                            score += gapScorePenalty;
                                            gapsRemaining--;
                                            mismatchesRemaining--;
                                            break;
                                        }
                                    }
                                }
                                if (!advanceGapSuccess && insertSize > 0 && acceptableAdvanceGapScore(scores, query, queryIndex - insertSize + 1, seq, seqIndex - insertSize - i + 1, insertSize, gapMismatchesAllowed, true)) {
                                    int scoredSize = Math.max(insertSize, countScoringExtension(scores, query, queryIndex, seq, seqIndex - i, -1, advance, scoringmismatches));
                                    float scoreBack = gapScorePenalty + sumScores(scores, query, queryIndex - scoredSize + 1, seq, seqIndex - scoredSize - i + 1, scoredSize);
                                    if (scoreBack > 0) {
                                        scoreBack += mismatchPenalty(scores, query, queryIndex, seq, seqIndex, scoredSize, matchesRequiredAfterMismatches, 1);
                                        float currentWorstPutativeScore = sumScores(scores, query, queryIndex - scoredSize + 1, seq, seqIndex - scoredSize + 1, scoredSize);
                                        boolean betterThanNotGapping = scoreBack > 0 && scoreBack > currentWorstPutativeScore;
                                        if (betterThanNotGapping) {
                                            advanceGapSuccess = true;
                                            if (options.debug) {
                                                Logs.temp("Backward Gap size=" + i + " in Seq 1 at index" + queryIndex + "," + seqIndex);
                                            }
                                            if (backwardGapsSeq1 == null) {
                                                backwardGapsSeq1 = new GapList(i);
                                            }
                                            // The same adjustment with the roles of the arrays
                                            // swapped, since here the second array is the one
                                            // skipped.
                                            int fixPosition = extendPastGaps(extension - 1 + backwardGap1 + backwardGap2, seq, seqIndex, backwardGapsSeq2, query, queryIndex, backwardGapsSeq1, scores, i);
                                            backwardGapsSeq1.add(fixPosition, i);
                                            backwardGap1 += i;
                                            score += gapScorePenalty;
                                            gapsRemaining--;
                                            mismatchesRemaining--;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    boolean failure = false;
                    if (!advanceGapSuccess) {
                        float ss = scores.score[queryByte][seqByte];
                        score += ss;
                        if (ss <= 0) {
                            failure = true;
                        }
                    }

                    // a mismatch or gap before the other direction has been tried: expand the other direction first
                    if (failure || advanceGapSuccess) {
                        if (!hasForwardFailed) {
                            expand2 = true;
                            expand1 = true;
                            break;
                        }
                    }

                    if (failure) {
                        mismatchesRemaining--;
                        mismatchesNumber++;
                    }

                    // we have found our best score, remember it and reset the threshold
                    if (score > re.score || options.mustExpandFully) {
                        re.score = (float) score;
                        re.mismatchCount = mismatchesNumber;
                        goodThreshold = re.score * expansionThresholdRatio;
                        backwardExpansion = extension;
                        currentMismatches = mismatchesRemaining;
                        currentGaps = gapsRemaining;
                        // Only outside full expansion does an improvement behind the word reopen
                        // the forward pass; under full expansion, handovers come from the mismatch
                        // and gap breaks.
                        if (!options.mustExpandFully) {
                            expand2 = true;         //keep expanding forwards while the result gets better
                        }
                    }

                    if (failure || advanceGapSuccess) {
                        if (mismatchesRemaining > 0 && options.mustExpandFully) {
                            expand2 = true;
                            expand1 = true;
                            break;
                        }
                    }

                    if (score < goodThreshold || mismatchesRemaining < 0) {
                        if (options.mustExpandFully) {
                            if (options.debug) {
                                Logs.temp("Fail2");
                            }
                            if (statistics != null) {
                                statistics.recordExpansion(backwardExpansion + forwardExpansion);
                            }
                            //we fail this threshold
                            re.score = 0;
                            re.expandedBack1 = backwardExpansion + backwardGap2;
                            re.expandedBack2 = backwardExpansion + backwardGap1;
                            re.matchLength = backwardExpansion + forwardExpansion + wordSize + forwardGap1 + forwardGap2 + backwardGap1 + backwardGap2;
                            re.gapIndicesFirst = EMPTY_INTS;
                            re.gapIndicesSecond = EMPTY_INTS;

                            re.gapSizesFirst = EMPTY_INTS;
                            re.gapSizesSecond = EMPTY_INTS;
                            return re;
                        } else {
                            break;
                        }
                    }
                    extension++;
                }
            }
        }

        if (statistics != null) {
            statistics.recordExpansion(backwardExpansion + forwardExpansion);
        }

        // The alignment starts backwardExpansion bases plus the gaps skipped in each array before
        // the word. matchLength adds both extensions, the word and every gap length.
        re.expandedBack1 = backwardExpansion + backwardGap2;
        re.expandedBack2 = backwardExpansion + backwardGap1;
        re.matchLength = backwardExpansion + forwardExpansion + wordSize + forwardGap1 + forwardGap2 + backwardGap1 + backwardGap2;

        // backwardcut is the number of columns before the word start; gapIndices uses it to turn
        // gap positions from both directions into positions from the alignment start.
        int backwardcut = backwardExpansion + backwardGap1 + backwardGap2;
        re.gapIndicesFirst = gapIndices(backwardGapsSeq1, forwardGapsSeq1, backwardcut, false);
        re.gapIndicesSecond = gapIndices(backwardGapsSeq2, forwardGapsSeq2, backwardcut, false);
        re.gapSizesFirst = gapIndices(backwardGapsSeq1, forwardGapsSeq1, backwardcut, true);
        re.gapSizesSecond = gapIndices(backwardGapsSeq2, forwardGapsSeq2, backwardcut, true);

        if (options.debug) {
            Logs.temp("result=" + re);
        }
        return re;
    }

    // Returns the smallest of the three values; for example, (20, 7, 12) gives 7.
    private static int minBounded(int word, int remaining1, int remaining2) {
        if (word < remaining1) {
            return Math.min(word, remaining2);
        } else {
            return Math.min(remaining1, remaining2);
        }
    }

    // Merges the backward list, reversed so that it reads from the alignment start, with the
    // forward list. With getGapSize the sizes come back in that order. Otherwise positions are
    // returned: a backward gap at distance d with size s maps to expansion - 1 - d - (s - 1), and
    // a forward gap at offset f maps to expansion + f. For example, expansion 10 turns a backward
    // gap at 3 of size 2 into 5, and a forward gap at 14 into 24.
    private static int[] gapIndices(GapList gaps1, GapList gaps2, int expansion, boolean getGapSize) {
        if (gaps1 == null && gaps2 == null) {
            return EMPTY_INTS;
        }

        int size1 = gaps1 != null ? gaps1.size() : 0;
        int size2 = gaps2 != null ? gaps2.size() : 0;

        int[] deletions = new int[size1 + size2];

        if (gaps1 != null) {
            for (int i = 0; i < size1; i++) {
                int index = size1 - 1 - i;
                int gapSize = gaps1.getSize(index);
                if (getGapSize) {
                    deletions[i] = gapSize;
                } else {
                    deletions[i] = expansion - 1 - gaps1.getIndex(size1 - 1 - i) - (gapSize - 1);         //backward gap indices need to be flipped and adjusted so they appear before the cut not after
                }
            }
        }
        if (gaps2 != null) {
            for (int i = 0; i < size2; i++) {
                if (getGapSize) {
                    deletions[size1 + i] = gaps2.getSize(i);
                } else {
                    deletions[size1 + i] = expansion + gaps2.getIndex(i);
                }
            }
        }
        return deletions;
    }

    // Shared zero-length array returned for results without gaps.
    private static final int[] EMPTY_INTS = {};


    // Starts one base toward the word from the gap. It compares the pair as aligned now with the
    // pair whose first array is offset back by gapsize. While the shifted pair scores at least as
    // well, the gap moves one column toward the word and its distance shrinks. It stops at the end
    // of either array, or once the distance reaches the far end of the latest recorded gap.
    private static int extendPastGaps(int expansion, byte[] query, int queryIndex, GapList gaps1, byte[] seq, int sequenceIndex, GapList gaps2, Scores scores, int gapsize) {
        // move the gap towards the word while the bases shifted by the gap score at least as well, without passing earlier gaps
        queryIndex++;
        sequenceIndex++;
        // right is the far end (position plus size) of the latest gap in either list, or
        // Integer.MIN_VALUE when neither list has a gap.
        int right = Integer.MIN_VALUE;
        if (gaps2 != null && gaps2.size() > 0) {
            right = gaps2.getIndex(gaps2.size() - 1) + gaps2.getSize(gaps2.size() - 1);
        }
        if (gaps1 != null && gaps1.size() > 0) {
            right = Math.max(right, gaps1.getIndex(gaps1.size() - 1) + gaps1.getSize(gaps1.size() - 1));
        }
        for (int i = 0; queryIndex < query.length && sequenceIndex < seq.length; i++) {
            if (expansion <= right) {
                break;
            }
            float s1 = scores.score[query[queryIndex]][seq[sequenceIndex]];
            float s2 = scores.score[query[queryIndex - gapsize]][seq[sequenceIndex]];
            if (s2 < s1) {
                break;
            }
            expansion--;
            queryIndex++;
            sequenceIndex++;
        }
        return expansion;
    }
}
