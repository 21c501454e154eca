/*
 * Places reads by choosing one hit per read and giving a large bonus to hits whose placement
 * agrees with where the read's mate sits. analyzeReads and analyzeReadsWithTempStorage find and
 * score the hits of every read in parallel, and the second of them also sorts the hits and writes
 * them to the repeat tracker. analyzeInPartitions and reanalyzeReads read the stored hits back in
 * buckets grouped by minStart and record them. runPairedIterations picks candidate reads and hands
 * them to analyzeSubset, which fetches hits for each read and its mate and chooses a placement
 * through findBestPairedHit. Every parallel stage gives each worker its own copy of the fetch
 * options, adds its counters to shared totals under a lock on the shared counter, and turns
 * listener cancellation into DocumentOperationException.Canceled.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.utilities.ParallelTask;
import com.nordedex.utilities.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;
import unnamed.BlastOutput;

/**
 * Finds the hits of reads and chooses the best placement for each read, taking its mate into account.
 */
public class ReadPairAnalyzer {

    /**
     * Number of hits fetched for a read and for its mate when analyzeSubset handles them as a
     * pair; a read handled on its own fetches only one hit.
     */
    private static final int BATCH_SIZE = 500;


    /**
     * Analyze the candidate reads, optionally repeating the analysis once with the reads marked as dirty
     *
     * @param listener          for progress updates / cancellation
     * @param fine              reads ordered by their alignments, updated with the analyzed reads
     * @param state             parameters for the process
     * @param options           options used to fetch hits
     * @param reads             the reads to analyze
     * @param dirty             only analyze paired reads that are marked as dirty
     * @param retry             repeat the analysis once if the best read is not high scoring after the first pass
     * @param prefix            for progress messages
     * @param ignoreConstraints analyze every read and also consider overlaps when choosing paired hits
     * @param searchForOverlaps place reads by overlap search only
     * @param reanalyze         report progress as a re-analysis
     * @throws DocumentOperationException E.g. if canceled
     */
    public static void runPairedIterations(ProgressListener listener, TreeSet<ContigRead> fine, AssemblyState state,
                                           BlastOutput.Options options, ContigRead[] reads, boolean dirty,
                                           boolean retry, String prefix, boolean ignoreConstraints, boolean searchForOverlaps,
                                           boolean reanalyze) throws DocumentOperationException {
        // Progress is split 9 to 1 between the first pass and the optional retry pass, so the
        // retry gets a tenth of the bar; during re-analysis no subtask is begun.
        CompositeProgressListener progress = new CompositeProgressListener(listener, new double[]{9.0, 1.0});
        
        // At most two passes run: the loop breaks after the first unless that pass asks for a
        // retry, and the second pass always breaks because isThoroughAndRelevant requires i == 0.
        for (int i = 0; i < 2; i++) {
            if (!reanalyze) {
                progress.beginSubtask();
            }

            // Candidates are counted first so the index array can be allocated at its exact size
            // in the second scan; both scans must apply the same test, or the array is either
            // overrun or left with unused zero entries.
            int count = 0;
            for (int readIndex = 0; readIndex < reads.length; readIndex++) {
                ContigRead read = reads[readIndex];
                if (ignoreConstraints || isCandidateRead(read, dirty)) {
                    count++;
                }
            }

            int[] indexes = new int[count];
            int index = 0;
            for (int readIndex = 0; readIndex < reads.length; readIndex++) {
                ContigRead read = reads[readIndex];
                if (ignoreConstraints || isCandidateRead(read, dirty)) {
                    indexes[index++] = readIndex;
                    // A read about to be placed again leaves the ordered set before its alignment
                    // changes, and analyzeSubset adds it back once it has a new alignment; reads
                    // without an alignment are not removed.
                    if (read.alignment != null) {
                        fine.remove(read);
                    }
                    // The mate is taken out too, because analyzeSubset places both members of a
                    // pair together.
                    if (read.mateIndex >= 0) {
                        ContigRead mate = reads[read.mateIndex];
                        if (mate.alignment != null) {
                            fine.remove(mate);
                        }
                    }
                }
            }

            // storeHits is false and the cancel flag is a fresh AtomicBoolean that nothing sets,
            // so this pass leaves the dirty flags to this method and stops only through the
            // listener.
            analyzeSubset(progress, fine, state, options, reads, reanalyze, prefix, i, indexes, false, new AtomicBoolean(false), ignoreConstraints, searchForOverlaps);

            // A retry is only considered on the first pass, in dirty mode, with retry requested
            // and at least one placed read, and it is triggered when the first read in the set's
            // order is not high scoring.
            boolean isThoroughAndRelevant = i == 0 && dirty && retry && !fine.isEmpty();
            boolean retryNextIteration = false;
            if (isThoroughAndRelevant) {
                ContigRead bestFine = fine.iterator().next();
                retryNextIteration = !bestFine.isHighScoring();
            }
            if (retryNextIteration) {
                // For the second pass every read is marked dirty and then the reads just analyzed
                // and their mates are cleared again, so isCandidateRead in dirty mode selects only
                // pairs this pass did not touch. Example: with pairs (0,1) and (2,3), where only
                // read 0 was analyzed, the second pass takes read 2 together with its mate 3.
                for (ContigRead read : reads) {
                    read.dirty = true;
                }
                for (int readIndex : indexes) {
                    ContigRead read = reads[readIndex];
                    read.dirty = false;
                    if (read.mateIndex >= 0) {
                        ContigRead mate = reads[read.mateIndex];
                        mate.dirty = false;
                    }
                }
            } else {
                // Without a retry the method ends after this pass.
                break;
            }
        }
    }


    /**
     * Finds the hits of every read, scores them and passes them on for analysis
     *
     * @param listener for progress updates
     * @param repeats  source of the hits
     * @param state    parameters for the process
     * @param options  options used to fetch hits
     * @param reads    the reads to analyze
     * @param stats    public output
     * @throws DocumentOperationException E.g. if canceled
     */
    public static void analyzeReads(ProgressListener listener, BlastOutput repeats, AssemblyState state, final BlastOutput.Options options, final ContigRead[] reads, AssemblyStatistics stats) throws DocumentOperationException {
        long startTime = DebugLog.startTimer();
        final AtomicInteger count = new AtomicInteger(0);
        final AtomicLong scoringRepeats = new AtomicLong(0);
        final AtomicLong analyzingRepeats = new AtomicLong(0);
        // The per-worker times added up below are divided by this number to give an approximate
        // elapsed time per worker.
        int threads = MultiThreadedTask.getNumberOfProcessors();
        ParallelTask<BlastOutput.Statistics> analyzeInParallel = new ParallelTask<BlastOutput.Statistics>(threads) {
            @Override
            public BlastOutput.Statistics compute(int startAtIndex, int skipSpaces) throws DocumentOperationException {
                // Each worker copies the fetch options so it can collect statistics without
                // locking; the copies' statistics are returned from compute and added to the
                // shared options once run returns.
                BlastOutput.Options optionsThread = new BlastOutput.Options(options);
                int localCount = 0;
                long localScoring = 0;
                long localAnalyzing = 0;
                long lastCheck = System.currentTimeMillis();
                // Reads are visited in a stride: with a stride of 4, the worker starting at 1
                // handles reads 1, 5, 9 and so on.
                for (int index = startAtIndex; index < reads.length; index += skipSpaces) {
                    localCount++;
                    // Progress is reported at most about every 100 ms per worker; the reads
                    // counted locally are added to the shared total under the lock on count, so
                    // the message and progress come from one total, and the local count is reset
                    // only after it has been added.
                    if (System.currentTimeMillis() - lastCheck > 100) {
                        synchronized (count) {
                            int done = count.addAndGet(localCount);
                            double percent = ((double) done) / reads.length;
                            listener.setMessage(String.format("Analyzed %,d of %,d.", done, reads.length));
                            // A true return from setProgress is treated as a cancel request, as is
                            // isCanceled, and either one aborts this worker with Canceled.
                            if (listener.setProgress(percent)) {
                                throw new DocumentOperationException.Canceled();
                            }
                            if (listener.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            localCount = 0;
                        }
                        lastCheck = System.currentTimeMillis();
                    }
                    // Up to 100000 hits are requested per read through this worker's options copy,
                    // so the fetch statistics land in the worker's own counters.
                    List<ContigBlastResult> results = ContigBlastResult.fromHits(repeats.findHits(index, optionsThread, 100000));

                    // Scoring and hit processing are timed separately in local sums, which reach
                    // the shared counters only once at the end of the worker.
                    long startScore = System.currentTimeMillis();
                    for (ContigBlastResult result : results) {
                        result.scoreAgainst(state, index);
                    }
                    localScoring += System.currentTimeMillis() - startScore;

                    long startAnalyzing = System.currentTimeMillis();
                    HitProcessor.processHits(state, index, results);
                    localAnalyzing += System.currentTimeMillis() - startAnalyzing;
                }
                // The count left over from the last partial interval and this worker's times are
                // published together, under the same lock used for progress.
                synchronized (count) {
                    count.addAndGet(localCount);
                    scoringRepeats.addAndGet(localScoring);
                    analyzingRepeats.addAndGet(localAnalyzing);
                }
                return optionsThread.getStatistics();
            }

        };
        // run yields one statistics object per worker; adding them into the caller's options
        // leaves the totals of all fetches there.
        List<BlastOutput.Statistics> list = analyzeInParallel.run();
        for (BlastOutput.Statistics audit : list) {
            options.getStatistics().add(audit);
        }

        int second = 1000;
        // The summed milliseconds are divided by the thread count, so 8000 ms spent across 4
        // threads is stored as 2000 ms.
        stats.fineTuningAnalysisTime = scoringRepeats.get() / threads;
        stats.analyzingRepeats1Time = analyzingRepeats.get() / threads;
        // The statistics are only logged when logIfSlow returns a value above 1000.
        if (second < DebugLog.logIfSlow(startTime, second, String.format("analyze %,d reads and found %,d hits", reads.length, count.get()))) {
            DebugLog.log("stats=" + options.getStatistics());
        }

        // Flushed once run has returned, when no worker is using the tracker any more.
        state.tracker.flush();
    }

    /**
     * Orders hits from highest to lowest score. The sign of the float difference is used instead
     * of casting the difference itself, which would turn any gap below 1 into 0: for scores 5.0
     * and 5.4 the difference is 0.4, the sign gives 1, and the 5.4 hit sorts first.
     */
    private static Comparator<ContigBlastResult> HIT_SCORE_DESCENDING = new Comparator() {
        public int scoreOrder(ContigBlastResult result1, ContigBlastResult result2) {
            return (int) Math.signum(result2.score - result1.score);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return scoreOrder((ContigBlastResult) o1, (ContigBlastResult) o2);
        }
    };

    /**
     * Finds, scores and sorts the hits of every read and writes them to the repeat tracker
     *
     * @param listener for progress updates
     * @param blast    source of the hits
     * @param state    parameters for the process
     * @param options  options used to fetch hits
     * @param reads    the reads to analyze
     * @param stats    public output
     * @throws DocumentOperationException E.g. if canceled or writing fails
     */
    public static void analyzeReadsWithTempStorage(ProgressListener listener, BlastOutput blast, AssemblyState state, final BlastOutput.Options options, final ContigRead[] reads, AssemblyStatistics stats) throws DocumentOperationException {
        long startTime = DebugLog.startTimer();
        final AtomicInteger count = new AtomicInteger(0);
        // Unlike analyzeReads, this version also times the writing of each read's sorted hits into
        // the repeat tracker, on which analyzeInPartitions, reanalyzeReads and analyzeSubset later
        // open readers.
        final AtomicLong savingTime = new AtomicLong(0);
        final AtomicLong scoringRepeats = new AtomicLong(0);
        final AtomicLong analyzingRepeats = new AtomicLong(0);
        int threads = MultiThreadedTask.getNumberOfProcessors();
        ParallelTask<BlastOutput.Statistics> analyzeInParallel = new ParallelTask<BlastOutput.Statistics>(threads) {
            @Override
            public BlastOutput.Statistics compute(int startAtIndex, int skipSpaces) throws DocumentOperationException {

                // An IOException from writing becomes a DocumentOperationException at the outer
                // catch; the inner finally runs first, so the open batch is finished even when a
                // write failure or a cancellation ends the loop.
                try {
                    BlastOutput.Options optionsThread = new BlastOutput.Options(options);

                    int localCount = 0;
                    long localSaving = 0;
                    long localScoring = 0;
                    long localAnalyzing = 0;
                    long lastCheck = System.currentTimeMillis();
                    // The batch starts as null and every tracker.write call returns the batch to
                    // pass in for the next read, so a single batch is carried through all the
                    // reads of this worker.
                    HitWriteBatch results = null;
                    try {
                        for (int index = startAtIndex; index < reads.length; index += skipSpaces) {
                            localCount++;
                            if (System.currentTimeMillis() - lastCheck > 100) {
                                synchronized (count) {
                                    int done = count.addAndGet(localCount);
                                    double percent = ((double) done) / reads.length;
                                    listener.setMessage(String.format("Analyzed %,d of %,d.", done, reads.length));
                                    if (listener.setProgress(percent)) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    if (listener.isCanceled()) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    localCount = 0;
                                }
                                lastCheck = System.currentTimeMillis();
                            }
                            List<ContigBlastResult> contigResults = ContigBlastResult.fromHits(blast.findHits(index, optionsThread, 100000));

                            long startScore = System.currentTimeMillis();
                            for (ContigBlastResult result : contigResults) {
                                result.scoreAgainst(state, index);
                            }
                            localScoring += System.currentTimeMillis() - startScore;

                            long startAnalyzing = System.currentTimeMillis();
                            // After the first scoring pass each hit is rescored from its current
                            // score using the read and the hit's target read, and the list is then
                            // sorted so the highest scoring hit is stored first.
                            for (ContigBlastResult result : contigResults) {
                                result.rescore(result.score, state, state.reads[index], state.reads[result.sequenceNumber], true);
                            }
                            GeneralUtilities.sort(contigResults, HIT_SCORE_DESCENDING);
                            localAnalyzing += System.currentTimeMillis() - startAnalyzing;

                            long startSaving = System.currentTimeMillis();
                            results = state.tracker.write(results, index, contigResults);
                            localSaving += System.currentTimeMillis() - startSaving;
                        }
                    } finally {
                        // Only a batch that was actually created is finished; a worker with no
                        // reads never called write, so its batch is still null.
                        if (results != null) {
                            results.finish();
                        }
                    }

                    synchronized (count) {
                        count.addAndGet(localCount);
                        savingTime.addAndGet(localSaving);
                        scoringRepeats.addAndGet(localScoring);
                        analyzingRepeats.addAndGet(localAnalyzing);
                    }
                    return optionsThread.getStatistics();
                } catch (IOException ex) {
                    throw new DocumentOperationException("Failed to write temporary results to disk", ex);
                }
            }
        };
        List<BlastOutput.Statistics> list = analyzeInParallel.run();
        for (BlastOutput.Statistics audit : list) {
            options.getStatistics().add(audit);
        }

        int second = 1000;
        stats.fineTuningAnalysisTime = scoringRepeats.get() / threads;
        stats.analyzingRepeats1Time = analyzingRepeats.get() / threads;
        stats.savingAnalysisTime = savingTime.get() / threads;
        if (second < DebugLog.logIfSlow(startTime, second, String.format("analyze %,d reads and found %,d hits", reads.length, count.get()))) {
            DebugLog.log("stats=" + options.getStatistics());
        }

        state.tracker.flush();
        
        // Unless the flag keeps them, read positions are released once all hits are stored, so
        // code that runs later has to allow for null positions.
        if (!AssemblyFlags.keepReadPositions) {
            for (ContigRead read : state.reads) {
                read.positions = null;
            }
        }
    }

    /**
     * Reads the stored hits of the reads grouped by fragment, selects and records the good hits and writes them back.
     *
     * @param listener for progress
     * @param state    for calculating results
     * @param options  options used to fetch hits
     * @param reads    the reads being analyzed
     * @param stats    to update with processing time
     * @throws DocumentOperationException if canceled or an I/O error occurs
     */
    public static void analyzeInPartitions(ProgressListener listener, AssemblyState state, BlastOutput.Options options, final ContigRead[] reads, AssemblyStatistics stats) throws DocumentOperationException {
        final AtomicInteger count = new AtomicInteger(0);
        final AtomicLong savingTime = new AtomicLong(0);
        final AtomicLong scoringRepeats = new AtomicLong(0);
        int processors = MultiThreadedTask.getNumberOfProcessors();
        // Passing null builds the buckets from every read, but reads with a negative minStart are
        // left out of all buckets and are therefore neither read back nor rewritten here.
        final int[][] buckets = partitionByFragment(state, null, processors);

        // The first argument of compute is used as the bucket index, and buckets has one entry per
        // processor; skipSpaces is not used.
        ParallelTask<BlastOutput.Statistics> processInParallel = new ParallelTask<BlastOutput.Statistics>(processors) {
            @Override
            public BlastOutput.Statistics compute(int bucketNumber, int skipSpaces) throws DocumentOperationException {

                try {
                    BlastOutput.Options optionsThread = new BlastOutput.Options(options);
                    // Each worker opens its own reader on the tracker and closes it in the finally
                    // block below, after its write batch has been finished.
                    RepeatTracker.Reader results = state.tracker.openReader();
                    int localCount = 0;
                    long localSaving = 0;
                    long localScoring = 0;
                    long lastCheck = System.currentTimeMillis();
                    HitWriteBatch futureGroup = null;
                    try {
                        for (int index : buckets[bucketNumber]) {
                            localCount++;
                            if (System.currentTimeMillis() - lastCheck > 100) {
                                synchronized (count) {
                                    int done = count.addAndGet(localCount);
                                    double percent = ((double) done) / reads.length;
                                    listener.setMessage(String.format("Analyzed %,d of %,d.", done, reads.length));
                                    if (listener.setProgress(percent)) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    if (listener.isCanceled()) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    localCount = 0;
                                }
                                lastCheck = System.currentTimeMillis();
                            }
                            // Stored hits are read back, up to 100000 per read; the statistics of
                            // the options copy are used both as statistics and as the hit filter.
                            List<ContigBlastResult> hits = fetchHits(results, state, index, optionsThread, 100000);

                            long startAnalyzing = System.currentTimeMillis();
                            // Only the hits that selectGoodHits keeps are recorded on the state
                            // and written back, so the tracker ends up holding the reduced list.
                            List<ContigBlastResult> goodHits = HitProcessor.selectGoodHits(state, index, hits);
                            HitProcessor.recordHits(state, index, goodHits);
                            localScoring += System.currentTimeMillis() - startAnalyzing;

                            long startSaving = System.currentTimeMillis();
                            futureGroup = state.tracker.write(futureGroup, index, goodHits);
                            localSaving += System.currentTimeMillis() - startSaving;
                        }
                    } finally {
                        // The batch is finished before the reader is closed; if closing fails, it
                        // is wrapped as Clean up failed, and by Java rules that exception replaces
                        // any exception already leaving the loop.
                        if (futureGroup != null) {
                            futureGroup.finish();
                        }

                        if (results != null) {
                            try {
                                results.close();
                            } catch (IOException ex) {
                                throw new DocumentOperationException("Clean up failed", ex);
                            }
                        }
                    }

                    synchronized (count) {
                        count.addAndGet(localCount);
                        savingTime.addAndGet(localSaving);
                        scoringRepeats.addAndGet(localScoring);
                    }
                    return null;
                } catch (IOException ex) {
                    throw new DocumentOperationException("Failed to write temporary results to disk", ex);
                }
            }
        };
        processInParallel.run();

        // The time spent selecting and recording hits, averaged over the processors, is stored as
        // the second analysis time.
        stats.analyzingRepeats2Time = scoringRepeats.get() / processors;
        stats.savingAnalysisTime = savingTime.get() / processors;
        
        // Bitmaps and positions of every read are dropped after this stage, so later code cannot
        // use them.
        for (ContigRead read : state.reads) {
            read.bitmap = null;
            read.positions = null;
        }

    }

    /**
     * Recalculate best hits
     *
     * @param state   for calculating results
     * @param options options used to fetch hits
     * @param listener onto which to set progress and check for cancelation
     * @throws DocumentOperationException if canceled or an I/O error occurs
     */
    public static void reanalyzeReads(AssemblyState state, BlastOutput.Options options, ProgressListener listener) throws DocumentOperationException {
        int processors = MultiThreadedTask.getNumberOfProcessors();
        final AtomicInteger count = new AtomicInteger(0);
        final ContigRead[] reads = state.reads;
        final AtomicLong savingTime = new AtomicLong(0);
        // The buckets follow the same minStart split as analyzeInPartitions; each index is placed
        // in exactly one bucket, so every read with a non-negative minStart is handled by a single
        // worker.
        final int[][] buckets = partitionByFragment(state, null, MultiThreadedTask.getNumberOfProcessors());

        ParallelTask<BlastOutput.Statistics> processInParallel = new ParallelTask<BlastOutput.Statistics>(processors) {
            @Override
            public BlastOutput.Statistics compute(int bucketNumber, int skipSpaces) throws DocumentOperationException {
                BlastOutput.Options optionsThread = new BlastOutput.Options(options);
                RepeatTracker.Reader results = state.tracker.openReader();
                int localCount = 0;
                long localSaving = 0;
                long lastCheck = System.currentTimeMillis();
                try {
                    for (int index : buckets[bucketNumber]) {
                        localCount++;
                        // Only a message is set here, not progress, and cancellation is checked
                        // through isCanceled alone.
                        if (System.currentTimeMillis() - lastCheck > 100) {
                            synchronized (count) {
                                int done = count.addAndGet(localCount);
                                listener.setMessage(String.format("Reanalyzed %,d of %,d.", done, reads.length));
                                if (listener.isCanceled()) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                localCount = 0;
                            }
                            lastCheck = System.currentTimeMillis();
                        }
                        List<ContigBlastResult> hits = fetchHits(results, state, index, optionsThread, 100000);
                        long startSaving = System.currentTimeMillis();
                        // Every stored hit is passed to recordHits; no selectGoodHits step is
                        // applied in this pass.
                        HitProcessor.recordHits(state, index, hits);
                        localSaving += System.currentTimeMillis() - startSaving;
                    }
                } finally {
                    if (results != null) {
                        try {
                            results.close();
                        } catch (IOException ex) {
                            throw new DocumentOperationException("Clean up failed", ex);
                        }
                    }
                }
                synchronized (count) {
                    count.addAndGet(localCount);
                    savingTime.addAndGet(localSaving);
                }
                return null;
            }
        };
        processInParallel.run();
    }

    /**
     * Analyze a subset of the reads in the database
     *
     * @param listener          for progress
     * @param best              updated with the reads that received an alignment
     * @param state             to update
     * @param options           options used to fetch hits
     * @param reads             database/query of reads
     * @param reanalyze         is this a re-analysis
     * @param prefix            for progress messages
     * @param iteration         for logging
     * @param toAnalyze         which reads to analyze
     * @param storeHits         clear the dirty flags of the analyzed reads and mark the pairs of their hits as dirty
     * @param cancelAfter       external signal for canceling
     * @param ignoreConstraint  also consider overlaps when choosing paired hits
     * @param searchForOverlaps place reads by overlap search only
     * @return # of high scoring reads
     * @throws DocumentOperationException E.g. if canceled
     */
    public static int analyzeSubset(final ProgressListener listener, TreeSet<ContigRead> best, final AssemblyState state, final BlastOutput.Options options, final ContigRead[] reads, final boolean reanalyze, final String prefix, final int iteration, final int[] toAnalyze, final boolean storeHits, final AtomicBoolean cancelAfter, final boolean ignoreConstraint, final boolean searchForOverlaps) throws DocumentOperationException {
        long startTime = DebugLog.startTimer();
        final AtomicInteger count = new AtomicInteger(0);
        int processors = MultiThreadedTask.getNumberOfProcessors();
        // The worker count is capped at the number of reads to analyze and raised to one when
        // there are none, so partitionByFragment never takes a remainder by zero. Example: 8
        // processors and 3 reads give 3 workers, while 0 reads give one worker with an empty
        // bucket.
        if (processors > toAnalyze.length) {
            processors = toAnalyze.length;
        }
        if (processors == 0) {
            processors = 1;
        }
        final int[][] buckets = partitionByFragment(state, toAnalyze, processors);
        // A single overlap cache is shared by all workers of this call and is passed to every
        // findOverlap and findBestPairedHit call.
        final OverlapFinder.OverlapCache cache = new OverlapFinder.OverlapCache();

        ParallelTask<List<ContigRead>> analyzeInParallel = new ParallelTask<List<ContigRead>>(processors) {
            @Override
            public List<ContigRead> compute(int bucketNumber, int skipSpaces) throws DocumentOperationException {

                // Without a tracker there is no reader, so fetchHits computes hits directly from
                // state.scoreParams, and fastMatch tells setAlignment which of the two sources is
                // in use.
                RepeatTracker.Reader results = state.tracker != null ? state.tracker.openReader() : null;
                try {
                    BlastOutput.Options optionsThread = new BlastOutput.Options(options);
                    List<ContigRead> updated = new ArrayList<ContigRead>();
                    int localCount = 0;
                    long lastCheck = System.currentTimeMillis();
                    final boolean fastMatch = results == null;
                    for (int toCheck: buckets[bucketNumber]) {
                        localCount++;
                        if (System.currentTimeMillis() - lastCheck > 100) {
                            synchronized (count) {
                                int done = count.addAndGet(localCount);
                                // Progress here is a fraction of the subset, not of all reads;
                                // during re-analysis only the message is updated and progress is
                                // not set.
                                double percent = ((double) done) / toAnalyze.length;
                                if (reanalyze) {
                                    listener.setMessage(prefix + String.format("Reanalyzed %,d of %,d reads.", done, toAnalyze.length));
                                } else {
                                    listener.setMessage(prefix + String.format("Analyzed %,d of %,d.", done, toAnalyze.length));
                                    if (listener.setProgress(percent)) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                }
                                // cancelAfter lets another thread stop this analysis, but it is
                                // only checked at the 100 ms progress points.
                                if (listener.isCanceled() || cancelAfter.get()) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                localCount = 0;
                            }
                            lastCheck = System.currentTimeMillis();
                        }
                        ContigRead read = reads[toCheck];
                        
                        // A read is handled as a pair only when it has a mate and state.markReads
                        // is set; otherwise it is placed on its own hit even if a mate exists.
                        final boolean meantToBePaired = read.mateIndex >= 0 && state.markReads;
                        
                        // In overlap-search mode no hits are fetched and only the read itself is
                        // placed, not its mate.
                        if (searchForOverlaps) {
                            ContigBlastResult result = OverlapFinder.findOverlap(state, read, cache);
                            read.setAlignment(result, state, fastMatch);
                            if (result != null) {
                                updated.add(read);
                            }
                        } else {
                            // A paired read fetches up to BATCH_SIZE hits so that the pair checks
                            // can choose among them; a read on its own fetches one, which is what
                            // selectSingleHit expects.
                            List<ContigBlastResult> hits = fetchHits(results, state, toCheck, optionsThread, meantToBePaired ? BATCH_SIZE : 1);

                            if (meantToBePaired) {
                                ContigRead mate = reads[read.mateIndex];
                                List<ContigBlastResult> mateHits = fetchHits(results, state, read.mateIndex, optionsThread, BATCH_SIZE);
                                // When hits are stored, the pairs of the reads targeted by both
                                // hit lists are marked dirty; the subset's own flags were cleared
                                // before run started, so the marks set here survive into the next
                                // pass.
                                if (storeHits) {
                                    markPairedReads(state, hits);
                                    markPairedReads(state, mateHits);
                                }
                                // The read's hits are the candidates and the mate's hits serve as
                                // mate hits; a null result still goes to setAlignment but the read
                                // is not reported as updated.
                                ContigBlastResult result = findBestPairedHit(state, read, hits, mate, mateHits, reads, ignoreConstraint, cache);
                                read.setAlignment(result, state, fastMatch);
                                if (result != null) {
                                    updated.add(read);
                                }
                                // The mate is then evaluated with the roles swapped: its own hits
                                // are the candidates and the read's hits serve as mate hits.
                                result = findBestPairedHit(state, mate, mateHits, read, hits, reads, ignoreConstraint, cache);
                                mate.setAlignment(result, state, fastMatch);
                                if (result != null) {
                                    updated.add(mate);
                                }
                            } else {
                                ContigBlastResult result = selectSingleHit(hits);
                                read.setAlignment(result, state, fastMatch);
                                if (result != null) {
                                    updated.add(read);
                                }
                            }
                        }
                    }
                    // Each worker's fetch statistics are merged into the shared options under a
                    // lock on options, because several workers can finish at the same time.
                    synchronized (options) {
                        options.getStatistics().add(optionsThread.getStatistics());
                    }
                    return updated;
                } finally {
                    if (results != null) {
                        try {
                            results.close();
                        } catch (IOException ex) {
                            throw new DocumentOperationException("Clean up failed", ex);
                        }
                    }
                }
            }
        };

        // The dirty flags of the subset and of paired mates are cleared before the workers start,
        // so markPairedReads can set them again during the run; clearing them afterwards would
        // erase those marks.
        if (storeHits) {
            for (int toCheck : toAnalyze) {
                ContigRead read = reads[toCheck];
                read.dirty = false;
                if (read.mateIndex >= 0 && state.markReads) {
                    ContigRead mate = reads[read.mateIndex];
                    mate.dirty = false;
                }
            }
        }
        List<List<ContigRead>> updatedPerThread = analyzeInParallel.run();

        int good = 0;
        int totalHits = 0;
        // good counts placed reads that are high scoring, and totalHits counts every read that
        // received an alignment, so the log reports good out of total.
        for (List<ContigRead> updated : updatedPerThread) {
            totalHits += updated.size();
            for (ContigRead read : updated) {
                if (read.isHighScoring()) {
                    good++;
                }
            }
            // Updated reads are removed before addAll inserts them again with their new
            // alignments.
            for (ContigRead read : updated) {
                best.remove(read);
            }
            best.addAll(updated);
        }

        int second = 1000;
        if (second < DebugLog.logIfSlow(startTime, second, String.format("analyze " + toAnalyze.length + " reads on iteration " + iteration + " and found %,d of %,d paired hits", good, totalHits))) {
            DebugLog.log("stats=" + options.getStatistics());
        }

        return good;

    }

    /**
     * Splits read indexes into one bucket per worker by minStart modulo the worker count, so reads
     * that share a minStart value start in the same bucket; reads with a negative minStart are
     * left out, and a null toAnalyze stands for all reads of the state.
     */
    private static int[][] partitionByFragment(AssemblyState state, int[] toAnalyze, int processors) {
        IntList[] buckets = new IntList[processors];
        for (int i = 0; i < processors; i++) {
            buckets[i] = new IntList(10);
        }
        int count = 0;
        if (toAnalyze == null) {
            for (int i = 0; i < state.reads.length; i++) {
                int fragment = state.reads[i].minStart;
                if (fragment >= 0) {
                    count++;
                    // Example: with 4 workers, minStart 10 and minStart 14 both give 2 and go to
                    // bucket 2.
                    buckets[fragment % processors].add(i);
                }
            }
        } else {
            for (int i : toAnalyze) {
                int fragment = state.reads[i].minStart;
                if (fragment >= 0) {
                    count++;
                    buckets[fragment % processors].add(i);
                }
            }
        }
        //move entries from overfull buckets into buckets below the average
        int average = count / processors;
        int maximum = average * 2;
        for (int proc1 = 0; proc1 < processors; proc1++) {
            IntList group1 = buckets[proc1];
            if (group1.size > maximum) {
                for (int proc2 = 0; proc2 < processors; proc2++) {
                    if (proc1 == proc2) {
                        continue;
                    }
                    IntList group2 = buckets[proc2];
                    if (group2.size < average) {
                        // Entries are moved from the end of the overfull bucket, no more than
                        // brings it down to maximum and no more than fills the receiving bucket up
                        // to maximum. Example: sizes 7,1,1,1 with maximum 4 give change = min(7-4,
                        // 4-1) = 3, so bucket 1 takes three entries, bucket 0 drops to 4, the
                        // search stops, and the sizes become 4,4,1,1. Moved reads no longer share
                        // a bucket with the other reads of their minStart.
                        int change = Math.min(group1.size - maximum, maximum - group2.size);
                        for (int i = group1.size - change; i < group1.size; i++) {
                            group2.add(group1.values[i]);
                        }
                        group1.size -= change;
                        if (group1.size <= maximum) {
                            break;
                        }
                    }
                }
            }
        }
        int[][] remap = new int[processors][];
        for (int i = 0; i < processors; i++) {
            remap[i] = buckets[i].toArray();
        }
        return remap;
    }

    /**
     * Reads the stored hits from the tracker when a reader is open, wrapping an IOException, and
     * otherwise computes the hits on the fly from state.scoreParams; in both cases at most limit
     * hits are requested.
     */
    private static List<ContigBlastResult> fetchHits(RepeatTracker.Reader results, AssemblyState state, int contigRead, BlastOutput.Options optionsThread, int limit) throws DocumentOperationException {
        if (results != null) {
            try {
                return results.readHits(contigRead, optionsThread.getStatistics(), (HitFilter) optionsThread.getStatistics(), limit);
            } catch (IOException ex) {
                throw new DocumentOperationException("Failed to read results from disk", ex);
            }
        }
        return ContigBlastResult.fromHits(state.scoreParams.findHits(contigRead, optionsThread, limit));
    }

    /**
     * In dirty mode only paired, dirty reads qualify; otherwise unpaired reads qualify as well. In
     * both modes a paired read qualifies only when its mateIndex is not below its own
     * sequenceIndex, so only one member of each pair is picked and its mate is handled with it.
     * Example: reads with sequenceIndex 4 and 7 paired with each other: 4 qualifies because 7 >=
     * 4, and 7 does not because 4 < 7.
     */
    private static boolean isCandidateRead(ContigRead read, boolean dirty) {
        if (dirty) {
            if (read.mateIndex >= 0 && read.dirty && read.mateIndex >= read.sequenceIndex) {
                return true;
            }
        } else {
            if (read.mateIndex < 0 || read.mateIndex >= read.sequenceIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each hit, the target read and its mate are both marked dirty unless both are already
     * high scoring; targets without a mate are skipped.
     */
    private static void markPairedReads(AssemblyState state, List<ContigBlastResult> hits) {
        for (ContigBlastResult hit : hits) {
            ContigRead read = state.reads[hit.sequenceNumber];
            if (read.mateIndex >= 0) {
                ContigRead mate = state.reads[read.mateIndex];
                if (read.isHighScoring() && mate.isHighScoring()) {
                    continue;
                }
                read.dirty = true;
                mate.dirty = true;
            }
        }
    }

    /**
     * An empty list leaves the read unplaced, and more than one hit is rejected with
     * IllegalStateException, because callers ask for at most one.
     */
    private static ContigBlastResult selectSingleHit(List<ContigBlastResult> hits) {
        if (hits.isEmpty()) {
            return null;
        }
        if (hits.size() > 1) {
            throw new IllegalStateException("Got " + hits.size() + " results");
        }
        return hits.get(0);
    }

    /**
     * For each hit, pairedBetter is the bonus from the first of five pair checks that scores, and
     * each later check runs only while pairedBetter is still 0. A scoring check gives
     * BASE_PAIR_SCORE plus half of the absolute strand value times the similarity score, so a
     * consistent pair outranks an unpaired hit unless the raw scores differ by more than the
     * bonus. The hit with the highest raw score plus bonus wins.
     */
    private static ContigBlastResult findBestPairedHit(AssemblyState state, ContigRead read, List<ContigBlastResult> hits, ContigRead mate, List<ContigBlastResult> mateHits, ContigRead[] reads, boolean ignoreConstraint, OverlapFinder.OverlapCache cache) {
        ContigBlastResult best = null;
        // bestScore starts at 0, but the first hit is taken anyway because best is still null, so
        // a hit with a combined score of 0 or less can still be returned.
        float bestScore = 0;
        for (ContigBlastResult hit : hits) {
            float pairedBetter = 0;
            float currentBestScore = hit.score;
            ContigRead candidate = reads[hit.sequenceNumber];

            //candidate lies on the same contig as the mate
            boolean outward;
            {
                // First check, when the candidate's target read and the mate lie on the same
                // contig: outward starts true when read and mate have the same strand sign and
                // flips when the mate and the candidate differ in reversal. The hit's reverse flag
                // must equal outward, and the candidate must lie before the mate exactly when the
                // mate is reversed.
                boolean readPositiveStrand = read.strand > 0;
                boolean mateDifferentStrand = readPositiveStrand != (mate.strand > 0);
                outward = !mateDifferentStrand;
                if (mate.contig != null && mate.contig == candidate.contig) {
                    if (mate.reversed != candidate.reversed) {
                        outward = !outward;
                    }
                    if (hit.isReverseHit == outward && (candidate.start < mate.start) == mate.isReversed()) {
                        int offsetBetweenReads;
                        if (mate.isReversed()) {
                            // The gap is measured between the outer edges of the two reads along
                            // the contig and then corrected by where the hit lies within the
                            // candidate, through getOffsetBetween or getRelativeOffset depending
                            // on the candidate's reversal.
                            offsetBetweenReads = mate.getEnd() - candidate.getStart();
                            if (candidate.reversed) {
                                offsetBetweenReads -= hit.getOffsetBetween(read, candidate);
                            } else {
                                offsetBetweenReads += hit.getRelativeOffset();
                            }
                        } else {
                            offsetBetweenReads = candidate.getEnd() - mate.getStart();
                            if (candidate.reversed) {
                                offsetBetweenReads += hit.getRelativeOffset();
                            } else {
                                offsetBetweenReads -= hit.getOffsetBetween(read, candidate);
                            }
                        }
                        // The gap is compared with the absolute strand value of the read as the
                        // expected distance. Example: expected 300, gap 320 and weightedLength 5
                        // give a similarity of 10 - 10*20/300 - 5 ≈ 4.33 and a bonus of 10000 +
                        // 300*4.33/2 ≈ 10650.
                        float score = similarityScore(Math.abs(read.strand), offsetBetweenReads, hit.weightedLength());
                        if (score > 0) {
                            pairedBetter = adjustScore(hit, BASE_PAIR_SCORE + Math.abs(read.strand) * score / 2, null);
                        }
                    }
                }
            }
            //the candidate's mate lies on the same contig as the mate
            if (pairedBetter == 0 && mate.contig != null && candidate.mateIndex >= 0) {
                // Second check, when the candidate's own mate lies on the mate's contig: the
                // read's expected distance is shifted by the hit's offset and by the distance
                // between candidateMate and the mate, and then compared with the absolute strand
                // value of the candidate.
                ContigRead candidateMate = reads[candidate.mateIndex];
                if (candidateMate.contig == mate.contig) {
                    outward = (read.strand > 0) == (candidate.strand > 0);
                    boolean candidateOutward = hit.isReverseHit != outward;
                    boolean mateSwapped = mate.isReversed() == candidateMate.isReversed();
                    if (candidateOutward && mateSwapped) {
                        int offsetBetweenReads = Math.abs(read.strand);
                        if (read.strand > 0) {
                            offsetBetweenReads -= hit.getRelativeOffset();
                        } else {
                            offsetBetweenReads += hit.getOffsetBetween(read, candidate);
                        }
                        if (mate.isReversed()) {
                            offsetBetweenReads += (candidateMate.getEnd() - mate.getEnd());
                        } else {
                            offsetBetweenReads -= (candidateMate.getStart() - mate.getStart());
                        }
                        int paired = Math.abs(candidate.strand);
                        float score = similarityScore(offsetBetweenReads, paired, hit.weightedLength());
                        if (score > 0) {
                            pairedBetter = adjustScore(hit, BASE_PAIR_SCORE + Math.abs(read.strand) * score / 2, null);
                        }
                    }
                }
            }
            //a hit of the mate lies on the same contig as the candidate
            if (pairedBetter == 0 && candidate.contig != null) {
                // Third check, when some mate hit targets a read on the candidate's contig; the
                // first mate hit that scores ends the loop.
                for (ContigBlastResult mateHit : mateHits) {
                    ContigRead candidateMate = reads[mateHit.sequenceNumber];
                    if (candidate.contig == null || candidateMate.contig != candidate.contig) {
                        continue;
                    }
                    // Each facing flag starts from the strand sign and flips once for a reverse
                    // hit and once for a reversed target, so two flips cancel. The pair counts
                    // only when one faces out and the other faces in, with the mate's target on
                    // the matching side of the candidate.
                    boolean readFacesOut = read.strand > 0;
                    if (hit.isReverseHit) {
                        readFacesOut = !readFacesOut;
                    }
                    if (candidate.reversed) {
                        readFacesOut = !readFacesOut;
                    }
                    boolean mateFacesOut = mate.strand > 0;
                    if (mateHit.isReverseHit) {
                        mateFacesOut = !mateFacesOut;
                    }
                    if (candidateMate.reversed) {
                        mateFacesOut = !mateFacesOut;
                    }
                    boolean distinct = false;
                    if (readFacesOut && !mateFacesOut) {
                        distinct = candidateMate.start > candidate.start;
                    } else if (!readFacesOut && mateFacesOut) {
                        distinct = candidateMate.start < candidate.start;
                    }
                    if (distinct) {
                        int offsetBetweenReads;
                        if (readFacesOut) {
                            offsetBetweenReads = candidateMate.getEnd() - candidate.getStart();
                        } else {
                            offsetBetweenReads = candidate.getEnd() - candidateMate.getStart();
                        }

                        //turn into an offset between the start of the read and the start of the mate
                        boolean readInward = read.strand > 0;
                        if (hit.isReverseHit) {
                            readInward = !readInward;
                        }
                        if (readInward) {
                            offsetBetweenReads += hit.getRelativeOffset();
                        } else {
                            offsetBetweenReads -= hit.getOffsetBetween(read, candidate);
                        }
                        boolean mateInward = mate.strand < 0;
                        if (mateHit.isReverseHit) {
                            mateInward = !mateInward;
                        }
                        if (mateInward) {
                            offsetBetweenReads -= hit.getOffsetBetween(mate, candidateMate);
                        } else {
                            offsetBetweenReads += hit.getRelativeOffset();
                        }

                        // The distance is compared with the read's expected distance, and the
                        // weighted lengths of both hits are subtracted from the similarity, so
                        // longer weighted hits earn a smaller bonus, down to the floor of 1.
                        float score = similarityScore(Math.abs(read.strand), offsetBetweenReads, hit.weightedLength() + mateHit.weightedLength());
                        if (score > 0) {
                            pairedBetter = adjustScore(hit, BASE_PAIR_SCORE + Math.abs(read.strand) * score / 2, mateHit);
                        }
                    }
                    if (pairedBetter > 0) {
                        break;
                    }
                }
            }
            //a hit of the mate lies on the same contig as the candidate's mate
            if (pairedBetter == 0 && candidate.mateIndex >= 0) {
                // Fourth check, when a mate hit targets a read on the same contig as the
                // candidate's mate and the read's strand value, negated for a reverse hit, passes
                // isConsistentInsertSize against candidate.strand. This loop does not stop at the
                // first mate hit that scores, so the last one that scores sets the bonus.
                ContigRead candidateMate = reads[candidate.mateIndex];
                if (candidateMate.contig != null && isConsistentInsertSize(hit.isReverseHit ? -read.strand : read.strand, candidate.strand)) {
                    for (ContigBlastResult mateHit : mateHits) {
                        ContigRead candidateMate2 = reads[mateHit.sequenceNumber];
                        if (candidateMate.contig == candidateMate2.contig) {
                            boolean sameStrand = (read.strand > 0) == (candidate.strand > 0);
                            boolean candidateOutward = hit.isReverseHit != sameStrand;
                            boolean mateReversedRelative = mate.strand < 0;
                            if (mateHit.isReverseHit) {
                                mateReversedRelative = !mateReversedRelative;
                            }
                            if (candidateMate2.reversed) {
                                mateReversedRelative = !mateReversedRelative;
                            }
                            boolean mateOrientationMatches = mateReversedRelative == candidateMate.isReversed();
                            if (candidateOutward && mateOrientationMatches) {
                                int offsetBetweenReads = Math.abs(read.strand);
                                if (read.strand > 0) {
                                    offsetBetweenReads -= hit.getRelativeOffset();
                                } else {
                                    offsetBetweenReads += hit.getOffsetBetween(read, candidate);
                                }
                                boolean mateInward = mate.strand < 0;
                                if (mateHit.isReverseHit) {
                                    mateInward = !mateInward;
                                }
                                if (mateInward) {
                                    offsetBetweenReads += mateHit.getOffsetBetween(mate, candidateMate2);
                                } else {
                                    offsetBetweenReads -= mateHit.getRelativeOffset();
                                }
                                // Shifting by the distance between the candidate's mate and the
                                // mate hit's target carries the distance over to the candidate's
                                // mate.
                                if (candidateMate.isReversed()) {
                                    offsetBetweenReads += (candidateMate.getEnd() - candidateMate2.getEnd());
                                } else {
                                    offsetBetweenReads -= (candidateMate.getStart() - candidateMate2.getStart());
                                }
                                float score = similarityScore(offsetBetweenReads, Math.abs(candidate.strand), hit.weightedLength() + mateHit.weightedLength());
                                if (score > 0) {
                                    pairedBetter = adjustScore(hit, BASE_PAIR_SCORE + Math.abs(read.strand) * score / 2, mateHit);
                                }
                            }
                        }
                    }
                }
            }
            //does the mate map to the candidate's mate
            int readComplementStrand = hit.isReverseHit ? -read.strand : read.strand;
            // Fifth check, when a mate hit targets exactly the candidate's mate, so that read and
            // mate hit a known pair; both pairs must pass the insert-size check, with each strand
            // value negated for a reverse hit.
            if (pairedBetter == 0 && candidate.mateIndex >= 0 && isConsistentInsertSize(readComplementStrand, candidate.strand)) {
                for (ContigBlastResult mateHit : mateHits) {
                    if (candidate.mateIndex == mateHit.sequenceNumber) {
                        int matecomplementStrand = mateHit.isReverseHit ? -mate.strand : mate.strand;
                        ContigRead candidateMate = reads[mateHit.sequenceNumber];
                        if (isConsistentInsertSize(matecomplementStrand, candidateMate.strand)) {
                            int offsetBetweenReads = Math.abs(read.strand);
                            if (read.strand > 0) {
                                offsetBetweenReads -= hit.getRelativeOffset();
                            } else {
                                offsetBetweenReads += hit.getOffsetBetween(read, candidate);
                            }
                            if (mate.strand < 0) {
                                offsetBetweenReads += mateHit.getOffsetBetween(mate, candidateMate);
                            } else {
                                offsetBetweenReads -= mateHit.getRelativeOffset();
                            }
                            // The expected sizes keep their sign here, flipped for a reverse hit
                            // and for a negative strand, and similarityScore only scores when
                            // distance and expected size share a sign.
                            int candidatePaired = candidate.strand;
                            if (hit.isReverseHit) {
                                candidatePaired *= -1;
                            }
                            if (read.strand < 0) {
                                candidatePaired *= -1;
                            }
                            int mateCandidatePaired = candidateMate.strand;
                            if (mate.strand < 0) {
                                mateCandidatePaired *= -1;
                            }
                            if (mateHit.isReverseHit) {
                                mateCandidatePaired *= -1;
                            }
                            float candidateScore = similarityScore(offsetBetweenReads, candidatePaired, hit.weightedLength() + mateHit.weightedLength());
                            float gappedScore = similarityScore(offsetBetweenReads, mateCandidatePaired, hit.getLengthWithGaps() + mateHit.getLengthWithGaps());
                            // Both the weighted-length score and the gapped-length score have to
                            // pass, and the smaller one is used.
                            float score = Math.min(candidateScore, gappedScore);
                            if (score > 0) {
                                //also add half the difference between the mate hit score and this hit's score
                                pairedBetter = BASE_PAIR_SCORE + Math.abs(read.strand) * score / 2 + (mateHit.score / 2 - currentBestScore / 2);
                                // Half of the mate hit's score is added and half of this hit's
                                // score is taken away, and a hit that outscores its mate hit gets
                                // one more. Example: absolute strand value 300, similarity 4, mate
                                // hit score 60 and hit score 40 give 10000 + 600 + (30 - 20) =
                                // 10610, with no tie-breaker because 40 < 60.
                                if (currentBestScore > mateHit.score)  //tie breaker
                                {
                                    pairedBetter += 1;
                                }
                                pairedBetter = adjustScore(hit, pairedBetter, mateHit);
                            }
                        }
                    }
                    if (pairedBetter > 0) {
                        break;
                    }
                }
            }
            //keep the hit with the highest combined score
            if (best == null || currentBestScore + pairedBetter > bestScore) {
                // The comparison is strictly greater, so when combined scores are equal the
                // earlier hit is kept.
                best = hit;
                bestScore = currentBestScore + pairedBetter;
            }
        }
        // With ignoreConstraint an overlap placement competes on its own score, which carries no
        // pair bonus, against the best combined score.
        ContigBlastResult overlap = ignoreConstraint ? OverlapFinder.findOverlap(state, read, cache) : null;
        if (overlap != null) {
            if (best == null || overlap.score > bestScore) {
                best = overlap;
                bestScore = overlap.score;
            }
        }

        if (best == null) {
            return null;
        }
        // A winner that carries a bonus is copied with the combined score, so the hit object in
        // the caller's list keeps its raw score; a winner without a bonus is returned as it is.
        if (best.score != bestScore) {
            best = new ContigBlastResult(best);
            best.score = bestScore;
        }
        return best;
    }

    private static float adjustScore(ContigBlastResult hit, float score, ContigBlastResult mateHit) {
        // A hit or mate hit with any quality mismatch loses the pair bonus and gets a token 0.01,
        // or 0.015 when there is no mate hit or this hit outscores it. The value stays above 0, so
        // the later checks in findBestPairedHit are skipped for this hit.
        if (hit.qualityMismatches >= 1 || mateHit != null && mateHit.qualityMismatches >= 1) {
            score = 0.01f;
            if (mateHit == null || hit.score > mateHit.score) {
                score += 0.005f;
            }
        }
        return score;
    }

    /**
     * Scores how close an insert size is to the reference insert size.  The smaller the difference,
     * the higher the score.
     *
     * @param referenceValue the reference insert size
     * @param pairedValue    the insert size to compare
     * @param weightedLength subtracted from the score
     * @return similarity score (if 0, it should be disqualified)
     */
    private static float similarityScore(int referenceValue, int pairedValue, float weightedLength) {
        // Two negative values are compared by their magnitudes; mixed signs or a zero on either
        // side score 0.
        if (referenceValue < 0 && pairedValue < 0) {
            referenceValue = -referenceValue;
            pairedValue = -pairedValue;
        }
        if (referenceValue > 0 && pairedValue > 0) {
            int difference = Math.abs(referenceValue - pairedValue);
            // Both halves use integer division: reference 300 and paired 320 differ by 20, which
            // is below 150 and below 160.
            if (difference < referenceValue / 2 && difference < pairedValue / 2) {
                // SIMILARITY_SCALE is a float, so the ratio is not truncated: 10 - 10*20/300 ≈
                // 9.33 before weightedLength is taken off. An exact match therefore scores at most
                // 10 minus weightedLength.
                float score = SIMILARITY_SCALE - SIMILARITY_SCALE * difference / referenceValue - weightedLength;
                if (score < 1.0f) {
                    score = 1.0f; //if it passes the paired criteria score should be at least 1
                }
                return score;
            }
        }
        return 0;
    }

    private static boolean isConsistentInsertSize(int referenceStrand, int pairedStrand) {
        // A zero on either side, or opposite signs, counts as inconsistent; two negative values
        // are compared by their magnitudes.
        if (referenceStrand == 0 || pairedStrand == 0) {
            return false;
        }
        if (referenceStrand > 0 && pairedStrand > 0) {
            return isWithinLengthDifference(referenceStrand, pairedStrand);
        } else if (referenceStrand < 0 && pairedStrand < 0) {
            return isWithinLengthDifference(-referenceStrand, -pairedStrand);
        }
        return false;
    }

    /**
     * Checks that two insert sizes differ by less than either of them
     *
     * @param referenceStrand   reference insert size
     * @param pairedStrand      insert size to compare
     * @return true if insert size is consistent
     */
    private static boolean isWithinLengthDifference(int referenceStrand, int pairedStrand) {
        // This test is looser than the one in similarityScore, which needs the difference below
        // half of each value: 300 and 500 differ by 200 and pass here, while 300 and 700 differ by
        // 400 and fail.
        int difference = Math.abs(referenceStrand - pairedStrand);
        return difference < referenceStrand && difference < pairedStrand;
    }

    /**
     * Every pair bonus starts at this base value, which the raw hit score and the weighted
     * similarity term are added to.
     */
    public static final float BASE_PAIR_SCORE = 10000; //added to the score of hits whose mate placement is consistent
    /**
     * Upper end of the similarity scale, reached when the distance matches the expected value
     * exactly and before weightedLength is subtracted.
     */
    public static final float SIMILARITY_SCALE = 10;
    public static final float SCORE_SCALE = 10;

}
