/*
 * Searches each read for hits against the other reads and records, sorts, writes or applies those
 * hits, choosing for paired reads the hit whose placement best agrees with where the mate's hits
 * place the mate. The bulk passes run one search per read across worker partitions.
 * runPairedIterations picks candidate reads with isCandidateEnd and hands them to
 * analyzeIteration, which applies the best hit to each read and adds reads that received one to
 * the shared candidateEnds set. partitionReads splits the work so that reads sharing a partition
 * number, their own or their mate's, land on one worker. Each worker keeps its own hit collector
 * and result-store session and folds its counts, timings and search stats into shared totals under
 * a lock. pickBestPairedHit ranks hits by checking, in turn, five ways a hit and the mate's hits
 * can agree on a separation, scored by pairingScore and isSameOrientation.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.PartitionedTask;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds no mutable state of its own; everything shared lives in AssemblyParams, the Read objects
 * and the caller's candidateEnds set, so callers must not run two of these passes over the same
 * reads at once.
 */
public class PairedReadAssembler {

    /**
     * Runs one analysis pass over the candidate reads and, only in the paired case described
     * below, a second pass over the reads the first pass skipped; the number of reads that ended
     * up complete is added to params.stats.pairedCount after each pass.
     */
    public static void runPairedIterations(ProgressListener progress, TreeSet<Read> candidateEnds, AssemblyParams params, GeneiousBlast.HitCollector collector, Read[] reads, boolean pairedIteration, boolean lastIterationPaired, final String prefix, final boolean useScaffolding, boolean scaffoldOnly, boolean noProgressListeners) throws DocumentOperationException {
        // Splits the caller's progress 9 to 1, so the first pass fills 90% of the bar and a
        // possible second pass the rest.
        CompositeProgressListener compositePL = new CompositeProgressListener(progress, new double[] { 9, 1 });
        final int MAX_ITERATIONS = 2;
        // At most two passes; the check at the bottom of the loop breaks out after the first
        // unless a second pass is wanted.
        for(int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            if(!noProgressListeners) {
                compositePL.beginSubtask();
            }
            // Counts first so the index array can be sized exactly; the fill loop below must use
            // the very same test, or it would write past the array end or leave trailing zeros
            // that point at read 0.
            int candidateCount = 0;
            for(int i=0; i < reads.length; i++) {
                Read read = reads[i];
                // With scaffoldOnly every read is a candidate; otherwise the paired form of the
                // test, which also needs the flagged bit, is used only when pairing is on and
                // scaffolding is off.
                if(scaffoldOnly || isCandidateEnd(read, pairedIteration && !useScaffolding)) {
                    candidateCount++;
                }
            }
            int[] candidateEndIndices = new int[candidateCount];
            int randomIndex = 0;
            FastDeNovoAssembly.resetScratch(params);

            for(int i=0; i < reads.length; i++) {
                Read read = reads[i];
                if(scaffoldOnly || isCandidateEnd(read, pairedIteration && !useScaffolding)) {
                    // create an array of reads we will analyze this iteration
                    candidateEndIndices[randomIndex++] = i;
                    // Touches each candidate and its mate so both are prepared before
                    // analyzeIteration reads them; analyzeIteration touches them again itself.
                    params.touch(read);
                    if(read.mateIndex >= 0) {
                        params.touch(reads[read.mateIndex]);
                    }
                }
            }
            // Passes false for pairedIteration, so analyzeIteration neither clears flags nor calls
            // markPairedReads here; the fresh AtomicBoolean is never set, so cancelling comes only
            // from the progress listener or a failed partition.
            int analyzedPaired = analyzeIteration(compositePL, candidateEnds, params, collector, reads, noProgressListeners, prefix, iteration, candidateEndIndices, false, new AtomicBoolean(false), useScaffolding, scaffoldOnly);
            params.stats.pairedCount += analyzedPaired;
            FastDeNovoAssembly.resetScratch(params);

            boolean analyzeUnpairedReads = false;
            // A second pass is wanted only after a first paired pass of the final paired round,
            // when some reads were placed and the first read of the set, in its sort order, is
            // still not complete.
            if(iteration == 0 && pairedIteration && lastIterationPaired && !candidateEnds.isEmpty() && !candidateEnds.iterator().next().isComplete()) {
                // Flags every read, then unflags this pass's candidates and their mates; since the
                // paired candidate test needs the flag, the second pass then picks only paired
                // reads the first pass did not cover.
                for(Read read : reads) {
                    read.flagged = true;    // flag all of the reads, then unflag this iteration's candidates and their mates
                }
                for(int i : candidateEndIndices) {
                    Read read = reads[i];
                    read.flagged = false;
                    if(read.mateIndex >= 0) {
                        reads[read.mateIndex].flagged = false;
                    }
                }
                analyzeUnpairedReads = true;
            }
            if(!analyzeUnpairedReads) {
                break;
            }

        }
    }

    /**
     * Cap on how many hits are fetched for each read of a pair, giving the pair scoring a choice;
     * unpaired reads ask for one hit only.
     */
    private static final int pairedBlockSize = 500;

    /**
     * Picks one thread for fewer than 3 reads, or for fewer than 100 reads whose weights total
     * under 10000; otherwise one thread per read up to the processor count. For example, 50 reads
     * of total weight 5000 use 1 thread, while 50 reads of total weight 20000 use min(50,
     * processors).
     */
    public static int chooseThreadCount(List<Integer> readWeights) {
        int threadCount;
        if(readWeights.size() < 3) {
            threadCount = 1;
        }
        else if(readWeights.size() < 100) {
            long sum = 0;
            for(Integer weight : readWeights) {
                sum += weight;
            }
            if(sum < 10000) {
                threadCount = 1;
            }
            else {
                threadCount = Math.min(readWeights.size(), MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors());
            }
        }
        else {
            threadCount = Math.min(readWeights.size(), MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors());
        }
        return threadCount;
    }

    /**
     * Wraps the listed reads' weights in a list view that looks each weight up in params.reads on
     * demand, so no weight list is built; when params.threaded is false the answer is always 1.
     */
    private static int threadCountForIndices(final int[] reads, final AssemblyParams params) {
        return params.threaded ? chooseThreadCount(new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return params.reads[reads[index]].weight;
            }

            @Override
            public int size() {
                return reads.length;
            }
        }) : 1;
    }

    /**
     * Same as threadCountForIndices but over every read in params.reads.
     */
    private static int threadCountForAllReads(final AssemblyParams params) {
        return params.threaded ? chooseThreadCount(new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return params.reads[index].weight;
            }

            @Override
            public int size() {
                return params.reads.length;
            }
        }) : 1;
    }

    /**
     * Searches every read, attaches each hit to the read that was searched and records the hits,
     * then flushes the read writer. Workers stride through the reads and merge their search stats
     * into moreCollector2 on the calling thread.
     */
    static public void analyzeReads(final ProgressListener progress, final GeneiousBlast blast, final AssemblyParams params, final GeneiousBlast.HitCollector moreCollector2, final Read[] reads, AnalysisStats stats) throws DocumentOperationException {
        long time = Logs.start();
        final AtomicInteger completed = new AtomicInteger(0);
        final AtomicLong attachMillis = new AtomicLong(0);
        final AtomicLong recordMillis = new AtomicLong(0);
        // Chosen from read weights, so small inputs run on one thread.
        int nThreads = threadCountForAllReads(params);

        for(GeneiousBlast.SearchStats statsCollector :
                new PartitionedTask<GeneiousBlast.SearchStats>(nThreads) {
                    @Override
                    public GeneiousBlast.SearchStats processPartition(int partition, int numPartitions)
                            throws DocumentOperationException
                    {
                        // Each worker gets its own collector built from the shared one, so
                        // searches never touch shared counters; its stats are handed back as the
                        // partition's result.
                        GeneiousBlast.HitCollector moreCollector = new GeneiousBlast.HitCollector(moreCollector2);
                        int localCount = 0;
                        long attach = 0;
                        long record = 0;
                        long lastProgressUpdate = System.currentTimeMillis();
                        // Strided split: with 3 partitions and 10 reads, partition 0 takes reads
                        // 0, 3, 6 and 9, partition 1 takes 1, 4 and 7, and partition 2 takes 2, 5
                        // and 8.
                        for(int read = partition; read < reads.length; read += numPartitions) {
                            localCount++;
                            // Reports at most about every 100 ms per worker, adding only the reads
                            // done since the last report to the shared counter.
                            if(System.currentTimeMillis() - lastProgressUpdate > 100) {
                                // The lock makes the count update, the progress call and the
                                // failure check one step, so progress totals never go backwards
                                // between workers.
                                synchronized (completed) {
                                    int safeCopy = completed.addAndGet(localCount);
                                    progress.setProgressOrThrow(safeCopy, reads.length, "Analyzed "+ StringUtilities.commaFormat(safeCopy) +" of "+ StringUtilities.commaFormat(reads.length) +".");
                                    // Stops this worker early once another partition has failed,
                                    // instead of searching the rest of its reads.
                                    if(hasAnyPartThrownAnException()) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    localCount = 0;
                                }
                                lastProgressUpdate = System.currentTimeMillis();
                            }
                            // Asks for at most 100000 hits per read, with no progress reporting
                            // from the search itself.
                            List<ContigBlastResult> results = ContigBlastResult.fromBlastHits(blast.search(read, moreCollector, 100000, ProgressListener.EMPTY));
                            long s = System.currentTimeMillis();
                            for(ContigBlastResult result : results) {
                                result.attach(params, read);
                            }
                            attach += (System.currentTimeMillis() - s);

                            s = System.currentTimeMillis();
                            HitRecorder.recordHits(params, read, results);
                            record += (System.currentTimeMillis() - s);
                        }
                        // Adds the reads counted since the last report and this worker's timings
                        // to the shared totals.
                        synchronized (completed) {
                            completed.addAndGet(localCount);
                            attachMillis.addAndGet(attach);
                            recordMillis.addAndGet(record);
                        }
                        return moreCollector.getStats();
                    }
                }.execute()) {
            // Runs on the calling thread after every partition has finished, so the shared
            // collector's stats are summed without a lock.
            moreCollector2.getStats().add(statsCollector);
        }
        // Timings are summed over all workers and divided by the thread count, giving a rough
        // per-thread figure; 4 threads totalling 2000 ms report 500 ms.
        stats.attachMillis = attachMillis.get() / nThreads;
        stats.sortMillis = recordMillis.get() / nThreads;
        final int minToReport = 1000;
        // Logs the collector stats only when the whole pass took longer than 1000 ms.
        if(minToReport < Logs.duration(time, minToReport, "analyze "+StringUtilities.commaFormat(reads.length)+" reads and found "+ StringUtilities.commaFormat(completed.get()) +" hits")) {
            Logs.info("stats="+ moreCollector2.getStats());
        }

        params.readWriter.flush();
    }

    /**
     * Sorts by score from high to low. Taking the sign keeps small float gaps intact: scores 5.4
     * and 5.0 differ by 0.4, which a plain int cast would turn into 0 and treat as a tie, while
     * the sign gives 1 and puts 5.4 first.
     */
    private static Comparator<ContigBlastResult> scoreDescending = new Comparator<ContigBlastResult>() {
        @Override
        public int compare(ContigBlastResult a, ContigBlastResult b) {
            return (int) Math.signum(b.score - a.score);
        }
    };

    /**
     * Like analyzeReads, but after attaching the hits it rescores each hit against the pair of
     * reads involved, sorts them by descending score and writes them through params.readWriter
     * instead of recording them in memory. Hit caches are cleared at the end unless debugging is
     * on.
     */
    static public void analyzeAndSortReads(final ProgressListener progress, final GeneiousBlast blast, final AssemblyParams params, final GeneiousBlast.HitCollector moreCollector2, final Read[] reads, AnalysisStats stats) throws DocumentOperationException {

        long time = Logs.start();
        final AtomicInteger completed = new AtomicInteger(0);
        final AtomicLong writeMillis = new AtomicLong(0);
        final AtomicLong attachMillis = new AtomicLong(0);
        final AtomicLong sortMillis = new AtomicLong(0);

        int nThreads = threadCountForAllReads(params);

        for(GeneiousBlast.SearchStats statsCollector :
                new PartitionedTask<GeneiousBlast.SearchStats>(nThreads) {
                    @Override
                    public GeneiousBlast.SearchStats processPartition(int partition, int numPartitions)
                            throws DocumentOperationException
                    {
                        // Any IOException from writing, flushing or closing a batch is turned into
                        // a DocumentOperationException for the caller.
                        try {
                            GeneiousBlast.HitCollector moreCollector = new GeneiousBlast.HitCollector(moreCollector2);
                            int localCount = 0;
                            long attach = 0;
                            long record = 0;
                            long sort = 0;
                            long lastProgressUpdate = System.currentTimeMillis();
                            // The writer may start or replace the batch on any write, so the
                            // current one is carried from call to call and handed back each time.
                            ResultBatch batch = null;
                            try {
                                for(int read = partition; read < reads.length; read += numPartitions) {
                                    localCount++;
                                    if(System.currentTimeMillis() - lastProgressUpdate > 100) {
                                        synchronized (completed) {
                                            int safeCopy = completed.addAndGet(localCount);
                                            progress.setProgressOrThrow(safeCopy, reads.length, String.format("Analyzed %,d of %,d.", safeCopy, reads.length));
                                            if(hasAnyPartThrownAnException()) {
                                                throw new DocumentOperationException.Canceled();
                                            }
                                            localCount = 0;
                                        }
                                        lastProgressUpdate = System.currentTimeMillis();
                                    }
                                    List<ContigBlastResult> results = ContigBlastResult.fromBlastHits(blast.search(read, moreCollector, 100000, ProgressListener.EMPTY));
                                    long s = System.currentTimeMillis();
                                    for(ContigBlastResult result : results) {
                                        result.attach(params, read);
                                    }
                                    record += (System.currentTimeMillis() - s);

                                    // rescore each hit, then sort by descending score
                                    s = System.currentTimeMillis();
                                    for(ContigBlastResult result : results) {
                                        // Rescores using the searched read and the hit read, so
                                        // the sort below orders hits by the adjusted score rather
                                        // than the raw search score.
                                        result.rescore(result.score, params, params.reads[read], params.reads[result.readIndex], true);
                                    }
                                    GeneralUtilities.sort(results, scoreDescending);
                                    sort += (System.currentTimeMillis() - s);

                                    s = System.currentTimeMillis();
                                    // The batch returned here must be kept, because the next write
                                    // and the final flush and close all use it.
                                    batch = params.readWriter.write(batch, read, results);
                                    attach += (System.currentTimeMillis() - s);
                                }
                                // Flushes only on normal completion; on an exception the batch is
                                // still closed below but not flushed.
                                if(batch != null) {
                                    batch.flush();
                                }
                            }
                            finally {
                                // Closing in the finally block releases the batch even when a
                                // search, the cancel check or a write throws.
                                if(batch != null) {
                                    batch.close();
                                }
                            }
                            synchronized (completed) {
                                completed.addAndGet(localCount);
                                attachMillis.addAndGet(attach);
                                writeMillis.addAndGet(record);
                                sortMillis.addAndGet(sort);
                            }
                            return moreCollector.getStats();
                        }
                        catch(IOException e) {
                            throw new DocumentOperationException("Failed to write temporary results to disk", e);
                        }
                    }
                }.execute()) {
            moreCollector2.getStats().add(statsCollector);
        }
        // Each time bucket is divided by the thread count to get a rough per-thread figure, as in
        // analyzeReads.
        stats.attachMillis = writeMillis.get() / nThreads;
        stats.sortMillis = sortMillis.get() / nThreads;
        stats.writeMillis = attachMillis.get() / nThreads;
        final int minToReport = 1000;
        if(minToReport < Logs.duration(time, minToReport, "analyze "+StringUtilities.commaFormat(reads.length)+" reads and found "+ StringUtilities.commaFormat(completed.get()) +" hits")) {
            Logs.info("stats="+ moreCollector2.getStats());
        }

        params.readWriter.flush();
        // The per-read hit caches are kept only in debug mode; otherwise they are dropped once
        // every partition's results have been written.
        if(AssemblyDebug.enabled) {
            // keep hit cache
        }
        else {
            for(Read read : params.reads) {
                read.hitCache = null;
            }
        }
    }

    /**
     * Reads each read's stored results back through a per-thread session, merges and stores the
     * hits, and writes the merged list back out. Uses one partition per processor regardless of
     * input size, and clears each read's pair and hit caches when done.
     */
    public static void analyzeReadsToDisk(final ProgressListener progress, final AssemblyParams params, final GeneiousBlast.HitCollector moreCollector2, final Read[] reads, AnalysisStats stats) throws DocumentOperationException {

        final AtomicInteger completed = new AtomicInteger(0);
        final AtomicLong mergeMillis = new AtomicLong(0);
        final AtomicLong writeMillis = new AtomicLong(0);

        // Ignores read weights and params.threaded, so even a small input is split across every
        // processor.
        int threadCount = MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors();
        // Partitions every read in params.reads; the reads argument sets only the total shown in
        // progress messages.
        final int[][] chunks = partitionReads(params, null, threadCount);

        new PartitionedTask<GeneiousBlast.SearchStats>(threadCount) {
            @Override
            public GeneiousBlast.SearchStats processPartition(int partition, int numPartitions)
                    throws DocumentOperationException
            {
                try {
                    GeneiousBlast.HitCollector moreCollector = new GeneiousBlast.HitCollector(moreCollector2);
                    // Each worker opens its own session on the shared writer and must close it,
                    // which the finally block below does.
                    ResultStore.Session forThread = params.readWriter.openSession();
                    int localCount = 0;
                    long mergeCount = 0;
                    long writeCount = 0;
                    long lastProgressUpdate = System.currentTimeMillis();
                    ResultBatch batch = null;
                    try {
                        for(int read : chunks[partition]) {
                            localCount++;
                            if(System.currentTimeMillis() - lastProgressUpdate > 100) {
                                synchronized (completed) {
                                    int safeCopy = completed.addAndGet(localCount);
                                    progress.setProgressOrThrow(safeCopy, reads.length, String.format("Analyzed %,d of %,d.", safeCopy, reads.length));
                                    if(hasAnyPartThrownAnException()) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    localCount = 0;
                                }
                                lastProgressUpdate = System.currentTimeMillis();
                            }
                            // Reads at most 100000 stored hits for this read through the worker's
                            // session instead of searching again.
                            List<ContigBlastResult> results = fetchBlastResults(forThread, params, read, moreCollector, 100000);
                            long s = System.currentTimeMillis();
                            // Merges the read's hits before storing them, so the list stored and
                            // the list written below are the same merged list.
                            results = HitRecorder.mergeHits(params, read, results);
                            HitRecorder.storeHits(params, read, results);
                            mergeCount += (System.currentTimeMillis() - s);

                            s = System.currentTimeMillis();
                            batch = params.readWriter.write(batch, read, results);
                            writeCount += (System.currentTimeMillis() - s);
                        }
                        if(batch != null) {
                            batch.flush();
                        }
                        // finishWriting runs only after the last batch has flushed successfully;
                        // close always runs, even on failure.
                        forThread.finishWriting();
                    }
                    finally {
                        if(batch != null) {
                            batch.close();
                        }
                        forThread.close();
                    }
                    synchronized (completed) {
                        completed.addAndGet(localCount);
                        mergeMillis.addAndGet(mergeCount);
                        writeMillis.addAndGet(writeCount);
                    }
                    // Returns no stats, so nothing is merged into moreCollector2 from this pass.
                    return null;
                }
                catch(IOException e) {
                    throw new DocumentOperationException("Failed to write temporary results to disk", e);
                }
            }
        }.execute();
        stats.mergeMillis = mergeMillis.get() / threadCount;
        stats.writeMillis = writeMillis.get() / threadCount;

        // Drops both caches for every read once all partitions are done, since the merged hits are
        // now on disk.
        for(Read read : params.reads) {
            read.pairCache = null;
            read.hitCache = null;
        }
    }

    /**
     * Reloads each read's stored hits through per-thread sessions and stores them on the reads
     * again, with no searching, merging or writing. Progress is reported as a message only, and
     * the pass stops when p2 is cancelled or another partition fails.
     */
    public static void reanalyzeReads(final AssemblyParams params, final GeneiousBlast.HitCollector moreCollector2, final ProgressListener p2) throws DocumentOperationException {
        final int nThreads = MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors();
        final AtomicInteger completed = new AtomicInteger(0);
        final Read[] reads = params.reads;
        final AtomicLong writeMillis = new AtomicLong(0);

        final int nPartitions = MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors();
        // Both counts come from the same processor figure, so the number of chunks matches the
        // number of tasks.
        final int[][] chunks = partitionReads(params, null, nPartitions);

        new PartitionedTask<GeneiousBlast.SearchStats>(nThreads) {
            @Override public GeneiousBlast.SearchStats processPartition(int i, int numPartitions) throws DocumentOperationException {
                GeneiousBlast.HitCollector moreCollector =  new GeneiousBlast.HitCollector(moreCollector2);

                ResultStore.Session forThread = params.readWriter.openSession();

                int localCount = 0;
                long writeCount = 0;
                long lastProgressUpdate = System.currentTimeMillis();
                try {
                    for(int read : chunks[i]) {
                        localCount++;
                        if(System.currentTimeMillis() - lastProgressUpdate > 100) {
                            synchronized (completed) {
                                int safeCopy = completed.addAndGet(localCount);
                                // Only the message changes; no progress fraction is set in this
                                // pass.
                                p2.setMessage(String.format("Reanalyzed %,d of %,d.", safeCopy, reads.length));
                                // Unlike the other passes, cancellation is polled from the
                                // listener directly, and only at the same 100 ms reporting points.
                                if(p2.isCanceled() || hasAnyPartThrownAnException()) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                localCount = 0;
                            }
                            lastProgressUpdate = System.currentTimeMillis();
                        }
                        List<ContigBlastResult> results = fetchBlastResults(forThread, params, read, moreCollector, 100000);

                        long s = System.currentTimeMillis();
                        HitRecorder.storeHits(params, read, results);
                        writeCount += (System.currentTimeMillis() - s);
                    }
                    // finishReading is skipped when a read throws; the session is still closed in
                    // the finally block.
                    forThread.finishReading();
                }
                finally {
                    forThread.close();
                }

                synchronized (completed) {
                    completed.addAndGet(localCount);
                    writeMillis.addAndGet(writeCount);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Applies a hit to every candidate read, and to its mate when pairing is used, then adds every
     * read that received a hit to candidateEnds and returns how many of them are complete. Results
     * come from stored sessions when params.readWriter is set, otherwise from live searches.
     */
    public static int analyzeIteration(final ProgressListener progress, TreeSet<Read> candidateEnds, final AssemblyParams params, final GeneiousBlast.HitCollector moreCollector2, final Read[] reads, final boolean noProgressListeners, final String prefix, final int iteration, final int[] candidateEndIndices, final boolean pairedIteration, final AtomicBoolean cancel, final boolean useScaffolding, final boolean scaffoldOnly) throws DocumentOperationException {
        long start = Logs.start();
        // Precondition: no candidate read, nor the mate of a paired one, may already be in
        // candidateEnds; adding it twice would break the set bookkeeping, so the pass fails fast
        // with IllegalStateException.
        for(int read : candidateEndIndices) {
            Read r = reads[read];
            params.touch(r);
            if(r.mateIndex >= 0 && params.usePairs) {
                Read mate = reads[r.mateIndex];
                params.touch(mate);
                if(candidateEnds.contains(mate)) {
                    throw new IllegalStateException();
                }
            }
            if(candidateEnds.contains(r)) {
                throw new IllegalStateException();
            }
        }

        final AtomicInteger completed = new AtomicInteger(0);
        // The thread count is weighted by the candidates' own weights, not by every read.
        int threadCount = threadCountForIndices(candidateEndIndices, params);
        final int[][] chunks = partitionReads(params, candidateEndIndices, threadCount);
        // One scaffold context is shared by every worker in this pass.
        final FastDeNovoAssemblyScaffolding.ScaffoldContext sc = new FastDeNovoAssemblyScaffolding.ScaffoldContext();
        PartitionedTask<List<Read>> task = new PartitionedTask<List<Read>>(threadCount) {
                @Override public List<Read> processPartition(int partition, int numPartitions) throws DocumentOperationException {
                    // Without a read writer there is no session, and hits are searched live in
                    // fetchBlastResults.
                    ResultStore.Session forThread = params.readWriter != null ? params.readWriter.openSession() : null;
                    // we use a linked hashset to preserve iteration order
                    Set<Read> tieredPairedReads;
                    try {
                        GeneiousBlast.HitCollector moreCollector = new GeneiousBlast.HitCollector(moreCollector2);
                        // A read can be added twice, for example as a candidate and again as
                        // another candidate's mate in the same partition, so the set keeps each
                        // read once and in the order results were applied.
                        tieredPairedReads = new LinkedHashSet<Read>();
                        int localComplete = 0;
                        long lastProgressUpdate = System.currentTimeMillis();
                        // Live searching (no session) is passed to applyResult as the first-run
                        // case.
                        boolean firstRun = forThread == null;
                        for(int readIndex : chunks[partition]) {
                            localComplete++;

                            if(System.currentTimeMillis() - lastProgressUpdate > 100) {
                                synchronized (completed) {
                                    int safeCopy = completed.addAndGet(localComplete);
                                    // With noProgressListeners only the message changes; otherwise
                                    // the bar advances against the number of candidates.
                                    if(noProgressListeners) {
                                        progress.setMessageOrThrow(prefix+String.format("Reanalyzed %,d of %,d reads.", safeCopy, candidateEndIndices.length));
                                    }
                                    else {
                                        progress.setProgressOrThrow(safeCopy, candidateEndIndices.length, prefix+String.format("Analyzed %,d of %,d.", safeCopy, candidateEndIndices.length));
                                    }
                                    // Stops on the caller's cancel flag or when another partition
                                    // has already failed.
                                    if(cancel.get() || hasAnyPartThrownAnException()) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    localComplete = 0;
                                }
                                lastProgressUpdate = System.currentTimeMillis();
                            }
                            Read read = reads[readIndex];
                            // A read counts as paired only if it has a mate and pairing is
                            // switched on.
                            boolean paired = read.mateIndex >= 0 && params.usePairs;
                            // In scaffold-only mode no hits are fetched; the scaffold hit alone,
                            // possibly null, is applied.
                            if(scaffoldOnly) {
                                ContigBlastResult scaffoldResult = FastDeNovoAssemblyScaffolding.findScaffoldHit(params, read, sc);
                                read.applyResult(scaffoldResult, params, firstRun);
                                if(scaffoldResult != null) {
                                    tieredPairedReads.add(read);
                                }
                            } else {
                                // Paired reads fetch up to 500 hits so the pair scoring can choose
                                // among them; unpaired reads fetch 1, which singleResultOrNull
                                // requires.
                                List<ContigBlastResult> results = fetchBlastResults(forThread, params, readIndex, moreCollector, paired ? pairedBlockSize : 1);
                                if(paired) {
                                    Read mate = reads[read.mateIndex];
                                    List<ContigBlastResult> mateResults = fetchBlastResults(forThread, params, read.mateIndex, moreCollector, pairedBlockSize);
                                    // Flags the reads hit by either mate, together with their
                                    // mates, unless both of a hit pair are already complete.
                                    if(pairedIteration) {
                                        // mark reads with results
                                        markPairedReads(params, results);
                                        markPairedReads(params, mateResults);
                                    }
                                    // Scores in both directions: the read's hits judged against
                                    // the mate's hits, then the mate's hits judged against the
                                    // read's, and each side gets its own best hit.
                                    ContigBlastResult best = pickBestPairedHit(params, read, results, mate, mateResults, reads, useScaffolding, sc);
                                    read.applyResult(best, params, firstRun);
                                    if(best != null) {
                                        tieredPairedReads.add(read);
                                    }
                                    ContigBlastResult mateBest = pickBestPairedHit(params, mate, mateResults, read, results, reads, useScaffolding, sc);
                                    mate.applyResult(mateBest, params, firstRun);
                                    if(mateBest != null) {
                                        tieredPairedReads.add(mate);
                                    }
                                }
                                else {
                                    // A single-hit fetch must give zero or one result; more than
                                    // one throws.
                                    ContigBlastResult result = singleResultOrNull(results);
                                    read.applyResult(result, params, firstRun);
                                    if(result != null) {
                                        tieredPairedReads.add(read);
                                    }
                                }
                            }
                        }
                        // Several workers merge into the shared collector, so the merge is locked
                        // on it.
                        synchronized (moreCollector2) {
                            moreCollector2.getStats().add(moreCollector.getStats());
                        }
                        if(forThread != null) {
                            forThread.finishReading();
                        }
                    }
                    finally {
                        if(forThread != null) {
                            forThread.close();
                        }
                    }
                    return new ArrayList<Read>(tieredPairedReads);
                }
            };
        // Flags are cleared before the workers start, so the flags markPairedReads sets during the
        // pass survive to the next round.
        if(pairedIteration) {
            for (int readIndex : candidateEndIndices) {
                Read read = reads[readIndex];
                read.flagged = false;
                if (read.mateIndex >= 0 && params.usePairs) {
                    reads[read.mateIndex].flagged = false;
                }
            }
        }
        List<List<Read>> resultsByPartition = task.execute();
        int foundPartnerCount = 0;
        int totalChecked = 0;
        // totalChecked counts reads that received a hit; foundPartnerCount counts those among them
        // that are now complete.
        for(List<Read> result : resultsByPartition) {
            totalChecked += result.size();
            for(Read r : result) {
                if(r.isComplete()) {
                    foundPartnerCount++;
                }
            }
            // When set checking is on, a read that is already in candidateEnds here is a
            // bookkeeping error and throws.
            if(Read.verifySets) {
                for(Read r : result) {
                    if(candidateEnds.remove(r)) {
                        throw new IllegalStateException();
                    }
                }
            }
            candidateEnds.addAll(result);
        }
        final int minToReport = 1000;
        if(minToReport < Logs.duration(start, minToReport,
                "analyze "+StringUtilities.commaFormat(candidateEndIndices.length)+" reads on iteration "+iteration+" and found "+ StringUtilities.commaFormat(foundPartnerCount) +" of "+ StringUtilities.commaFormat(totalChecked) +" paired hits")) {
            Logs.info("stats="+ moreCollector2.getStats());
        }
        // This count is what runPairedIterations adds to params.stats.pairedCount.
        return foundPartnerCount;
    }

    /**
     * Builds one read-index array per partition. Reads with a known partition, their own or their
     * mate's, go to that partition modulo the count; overfull lists are then trimmed into
     * underfull ones; finally reads with no partition are dealt out round robin. A null
     * readsToInclude means every read in params.reads.
     */
    static private int[][] partitionReads(final AssemblyParams params, final int[] readsToInclude, int nPartitions) {
        IntList[] toCheck = new IntList[nPartitions];
        IntList allStartReads = new IntList(10);
        for(int i=0; i < nPartitions; i++) {
            toCheck[i] = new IntList(10);
        }
        int nChecking = 0;
        if(readsToInclude == null) {
            for(int r=0; r < params.reads.length; r++) {
                nChecking = assignReadToPartition(params, nPartitions, toCheck, allStartReads, nChecking, r);
            }
        }
        else {
            for(int r : readsToInclude) {
                nChecking = assignReadToPartition(params, nPartitions, toCheck, allStartReads, nChecking, r);
            }
        }

        // move reads from overfull partitions into underfull ones
        int idealCount = nChecking / nPartitions;
        // Only reads with a known partition count towards the ideal; a list may hold up to twice
        // the ideal before it gives reads away.
        int maxExpectedCount = idealCount * 2;
        // Example: 4 partitions and 100 placed reads give ideal 25 and maximum 50; if partition 0
        // holds 70 and partition 1 holds 10, then min(70-50, 50-10) = 20 reads move, leaving 50
        // and 30.
        for(int i=0; i < nPartitions; i++) {
            IntList curr = toCheck[i];
            if(curr.size > maxExpectedCount) {
                for(int j=0; j < nPartitions; j++) {
                    if(i != j) {
                        IntList other = toCheck[j];
                        if(other.size < idealCount) {
                            // Moves no more than the donor's excess, and no more than would take
                            // the receiver past the maximum.
                            int toMove = Math.min(curr.size - maxExpectedCount, maxExpectedCount - other.size);
                            // Moves the donor's last entries, then drops them by lowering its size
                            // count.
                            for(int k=curr.size-toMove; k < curr.size; k++) {
                                other.add(curr.values[k]);
                            }
                            curr.size -= toMove;
                            // Stops looking for receivers once this list is back within the
                            // maximum.
                            if(curr.size <= maxExpectedCount) {
                                break;

                            }
                        }
                    }
                }
            }
        }
        // Reads with no partition are dealt out after rebalancing, so they never count towards the
        // ideal: 6 such reads over 4 partitions give partitions 0 and 1 two each and partitions 2
        // and 3 one each.
        for(int i=0; i < allStartReads.size; i++) {
            toCheck[i % nPartitions].add(allStartReads.values[i]);
        }
        int resultCount[][] = new int[nPartitions][];
        for(int i=0; i < nPartitions; i++) {
            resultCount[i] = toCheck[i].toArray();
        }
        return resultCount;
    }

    /**
     * Files read r under its own partition, or its mate's when it has none, keeping mates on one
     * worker; a read with no partition from either goes to allStartReads. Returns the running
     * count of reads filed by partition.
     */
    private static int assignReadToPartition(AssemblyParams params, int nPartitions, IntList[] toCheck, IntList allStartReads, int nChecking, int r) {
        Read read = params.reads[r];
        int partition = read.partition;
        if(partition < 0 && read.mateIndex >= 0) {
            partition = params.reads[read.mateIndex].partition;
        }
        if(partition < 0) {
            allStartReads.add(r);
        }
        else {
            nChecking++;
            // The modulo folds any partition number onto the available lists; with 4 lists,
            // partition 6 goes to list 2.
            toCheck[partition % nPartitions].add(r);
        }
        return nChecking;
    }

    /**
     * Gives up to the requested number of hits for a read: read back from the worker's session
     * when one is open, otherwise found by a live search. Read failures become
     * DocumentOperationException.
     */
    private static List<ContigBlastResult> fetchBlastResults(ResultStore.Session forThread, AssemblyParams params, int read, GeneiousBlast.HitCollector moreCollector, int pairedBlockSize) throws DocumentOperationException {
        List<ContigBlastResult> results;
        if(forThread != null) {
            try {
                // Reuses the collector's options and hit filter so stored hits are filtered like
                // fresh searches.
                results = forThread.read(read, moreCollector.getOptions(), (HitFilter) moreCollector.getHitFilter(), pairedBlockSize);
            }
            catch(IOException e) {
                throw new DocumentOperationException("Failed to read results from disk", e);
            }
        }
        else {
            results = ContigBlastResult.fromBlastHits(params.blast.search(read, moreCollector, pairedBlockSize, ProgressListener.EMPTY));
        }
        return results;
    }

    /**
     * With paired set, a read qualifies only if it has a mate, is flagged and its mate index is at
     * or past its boundary. Otherwise a read qualifies if it has no mate or its mate index is at
     * or past its boundary: with boundary 1000, mate index 1500 qualifies and mate index 200 does
     * not.
     */
    private static boolean isCandidateEnd(Read read, boolean paired) {
        if(paired) {
            return read.mateIndex >= 0 && read.flagged && read.mateIndex >= read.boundary;
        }
        return read.mateIndex < 0 || read.mateIndex >= read.boundary;
    }

    /**
     * For every hit, flags the hit read and its mate so a later paired pass picks them up; pairs
     * where both reads are already complete are left alone, and hits on reads without a mate are
     * skipped.
     */
    private static void markPairedReads(final AssemblyParams params, List<ContigBlastResult> results) {
        for(ContigBlastResult result : results) {
            Read read = params.reads[result.readIndex];
            int mateIndex = read.mateIndex;
            if(mateIndex >= 0) {
                Read mate = params.reads[mateIndex];
                if(read.isComplete() && mate.isComplete()) {
                    // both reads are already complete
                }
                else {
                    read.flagged = true;
                    mate.flagged = true;
                }
            }
        }
    }

    /**
     * Returns null for no results and the only result for one; more than one means the fetch cap
     * was not honoured, so it throws.
     */
    private static ContigBlastResult singleResultOrNull(List<ContigBlastResult> results) {
        if(results.isEmpty()) {
            return null;
        }
        if(results.size() > 1) {
            throw new IllegalStateException("Got "+results.size()+" results");
        }
        return results.get(0);
    }

    /**
     * Any pairing that scores gets at least this bonus before adjustHitScore, which lifts it far
     * above a hit's own score in the ranking below.
     */
    public static final float baseScore = 10000;
    /**
     * Penalty per unit of relative separation error in pairingScore.
     */
    public static final float penaltyScale = 10;
    /**
     * Starting score in pairingScore before penalties.
     */
    public static final float defaultPenalty = 10;

    /**
     * Returns the hit of a_curr whose own score plus a pairing bonus is highest, a scaffold hit
     * when useScaffolding is set and it scores higher, or null when there is neither. The
     * magnitude of a read's orientation is used as the expected separation, and each hit tries up
     * to five pairing checks in turn, each running only while no bonus has yet been found.
     */
    private static ContigBlastResult pickBestPairedHit(
            final AssemblyParams params,
            final Read a_curr, List<ContigBlastResult> a_currHits,
            final Read b_mate, List<ContigBlastResult> b_mateHits,
            final Read[] reads,
            final boolean useScaffolding,
            final FastDeNovoAssemblyScaffolding.ScaffoldContext scaffoldContext)
    {
        ContigBlastResult bestResult = null;
        // The first hit is always taken, since bestResult starts null, even if its combined score
        // is zero or below.
        float bestScore = 0;

        for(ContigBlastResult a_result : a_currHits) {
            float correctPairing = 0;

            float originalScore = a_result.score;
            Read other = reads[a_result.readIndex];
            boolean aForward = a_curr.orientation > 0;
            // True when the read and its mate have orientation values of opposite sign; an
            // orientation of zero counts as not forward.
            boolean mateDirectionDiffers = aForward != (b_mate.orientation > 0);

            // the hit read is in the same group as my mate
            if(other.group != null && b_mate.group == other.group) {
                // The hit direction to expect starts from whether the read and mate share a
                // direction and flips when the mate and the hit read differ in reversal.
                boolean intended = !mateDirectionDiffers;
                if(b_mate.reversed != other.reversed) {
                    intended = !intended;
                }
                // The hit read must lie before a forward mate or after a reverse mate: with the
                // mate forward, a hit read at position 100 and the mate at 400 pass.
                if(a_result.reversedHit == intended && (other.position < b_mate.position) == b_mate.isForward()) {
                    int mateSeparation;
                    if(b_mate.isForward()) {
                        int f = b_mate.endPos() - other.startPos();
                        // The span from the hit read's start to the mate's end is corrected by the
                        // part of this read that hangs past the hit read, on the side its reversal
                        // decides.
                        mateSeparation = other.reversed ? f - a_result.trailingOverhang(a_curr, other) : f + a_result.leadingOverhang();
                    }
                    else {
                        // if mate is reverse:
                        int f = other.endPos() - b_mate.startPos();
                        mateSeparation = other.reversed ? f + a_result.leadingOverhang() : f - a_result.trailingOverhang(a_curr, other);
                    }
                    // Compares the read's expected separation with the measured one, allowing for
                    // the hit's error potential.
                    float errorRate = pairingScore(Math.abs(a_curr.orientation), mateSeparation, a_result.errorPotential());
                    if(errorRate > 0) {
                        // With orientation magnitude 300 and a pairing score of 7 the bonus is
                        // 10000 + 300 * 7 / 2 = 11050; adjustHitScore shrinks it to 0.01 or 0.015
                        // if the hit has conflicts.
                        correctPairing = baseScore + Math.abs(a_curr.orientation) * errorRate / 2;
                        correctPairing = adjustHitScore(a_result, correctPairing, null);
                    }
                }
            }

            // the hit read's mate is in the same group as my mate
            if(correctPairing == 0 && b_mate.group != null && other.mateIndex >= 0) {
                Read otherMate = reads[other.mateIndex];
                if(otherMate.group == b_mate.group) {
                    boolean strandIntended = aForward == (other.orientation > 0);
                    boolean oppositeStrands = a_result.reversedHit != strandIntended;
                    boolean forwardDirections = b_mate.isForward() == otherMate.isForward();
                    // Only counts when the hit runs on the opposite strand to the one the two
                    // orientations predict, and the two mates face the same way.
                    if(oppositeStrands && forwardDirections) {

                        // the signed difference of myself and my pair partner
                        int sep = Math.abs(a_curr.orientation);

                        if(a_curr.orientation > 0) {
                            sep -= a_result.leadingOverhang();
                        } else {
                            sep += a_result.trailingOverhang(a_curr, other);
                        }

                        // now compensate with signed difference of my mate and its partner
                        if(b_mate.isForward()) {
                            int bd = otherMate.endPos() - b_mate.endPos();
                            sep += bd;
                        }
                        else {
                            int bd = otherMate.startPos() - b_mate.startPos();
                            sep -= bd;
                        }
                        // Here the measured figure comes first and the hit read's own expected
                        // separation second, so both pairs have to agree.
                        float errorRate = pairingScore(sep, Math.abs(other.orientation), a_result.errorPotential());
                        if(errorRate > 0) {
                            correctPairing = baseScore + Math.abs(a_curr.orientation) * errorRate / 2;
                            correctPairing = adjustHitScore(a_result, correctPairing, null);
                        }
                    }
                }
            }

            // a hit of my mate on a read in the same group as my hit
            if(correctPairing == 0 && other.group != null) {
                for(ContigBlastResult b_result : b_mateHits) {
                    Read partner = reads[b_result.readIndex];
                    if(other.group != null && partner.group == other.group) {
                        boolean mateForward = a_curr.orientation > 0;
                        // Each direction starts from the read's orientation sign and flips once
                        // for a reversed hit and once for a reversed target read.
                        if(a_result.reversedHit) {
                            mateForward = !mateForward;
                        }
                        if(other.reversed) {
                            mateForward = !mateForward;
                        }
                        boolean bForward = b_mate.orientation > 0;
                        if(b_result.reversedHit) {
                            bForward = !bForward;
                        }
                        if(partner.reversed) {
                            bForward = !bForward;
                        }
                        boolean positionOkay = false;
                        // The two ends must face each other: a forward end needs the partner
                        // further along, and a reverse end needs it earlier.
                        if(mateForward && !bForward && partner.position > other.position) {
                            positionOkay = true;
                        }
                        if(!mateForward && bForward && partner.position < other.position) {
                            positionOkay = true;
                        }
                        if(positionOkay) {
                            int sep;
                            if(mateForward) {
                                sep = partner.endPos() - other.startPos();
                            }
                            else {
                                sep = other.endPos() - partner.startPos();
                            }
                            boolean myForward = a_curr.orientation > 0;
                            if(a_result.reversedHit) {
                                myForward = !myForward;
                            }

                            if(myForward) {
                                sep += a_result.leadingOverhang();
                            }
                            else {
                                sep -= a_result.trailingOverhang(a_curr, other);
                            }

                            boolean mateReversed = b_mate.orientation < 0;
                            if(b_result.reversedHit) {
                                mateReversed = !mateReversed;
                            }
                            if(mateReversed) {
                                sep -= a_result.trailingOverhang(b_mate, partner);
                            }
                            else {
                                sep += a_result.leadingOverhang();
                            }

                            // Both hits' error potentials are added, since the measured separation
                            // rests on two placements.
                            float se = a_result.errorPotential() + b_result.errorPotential();
                            float errorRate = pairingScore(Math.abs(a_curr.orientation), sep, se);
                            if(errorRate > 0) {
                                correctPairing = baseScore + Math.abs(a_curr.orientation) * errorRate / 2;
                                correctPairing = adjustHitScore(a_result, correctPairing, b_result);
                            }
                        }
                    }
                    // Stops at the first mate hit that gives a bonus.
                    if(correctPairing > 0) {
                        break;
                    }
                }
            }

            // a hit of my mate on a read in the same group as my hit's mate
            if(correctPairing == 0 && other.mateIndex >= 0) {
                Read partner = reads[other.mateIndex];
                if(partner.group != null && isSameOrientation(a_result.reversedHit ? -a_curr.orientation : a_curr.orientation, other.orientation)) {
                    for(ContigBlastResult b_result : b_mateHits) {
                        Read partner2 = reads[b_result.readIndex];
                        if(partner.group == partner2.group) {
                            boolean strandIntended = aForward == (other.orientation > 0);
                            boolean oppositeStrands = a_result.reversedHit != strandIntended;
                            boolean mateReversed = b_mate.orientation < 0;
                            if(b_result.reversedHit) {
                                mateReversed = !mateReversed;
                            }
                            if(partner2.reversed) {
                                mateReversed = !mateReversed;
                            }
                            // The mate's direction on its hit read must match the direction of the
                            // hit read's mate.
                            boolean rightOrientation = mateReversed == partner.isForward();
                            if(oppositeStrands && rightOrientation) {

                                // the signed difference of myself and my mate
                                int sep = Math.abs(a_curr.orientation);
                                if(a_curr.orientation > 0) {
                                    sep -= a_result.leadingOverhang();
                                } else {
                                    sep += a_result.trailingOverhang(a_curr, other);
                                }

                                // now compensate with signed difference of my mate and this partner
                                boolean mateHitReversed = b_mate.orientation < 0;
                                if(b_result.reversedHit) {
                                    mateHitReversed = !mateHitReversed;
                                }
                                if(mateHitReversed) {
                                    sep += b_result.trailingOverhang(b_mate, partner2);
                                }
                                else {
                                    sep -= b_result.leadingOverhang();
                                }

                                if(partner.isForward()) {
                                    int bd = partner.endPos() - partner2.endPos();
                                    sep += bd;
                                }
                                else {
                                    int bd = partner.startPos() - partner2.startPos();
                                    sep -= bd;
                                }
                                // Each matching mate hit in this loop is scored in turn, with no
                                // early exit, so the last one that scores sets the bonus.
                                float errorRate = pairingScore(sep, Math.abs(other.orientation), a_result.errorPotential() + b_result.errorPotential());
                                if(errorRate > 0) {
                                    correctPairing = baseScore + Math.abs(a_curr.orientation) * errorRate / 2;
                                    correctPairing = adjustHitScore(a_result, correctPairing, b_result);
                                }
                            }
                        }
                    }
                }
            }

            // my mate hit the mate of my hit read
            int expectedMateOrientation = a_result.reversedHit ? -a_curr.orientation : a_curr.orientation;
            // The read's orientation, flipped for a reversed hit, must be of the same sign and
            // similar size as the hit read's.
            if(correctPairing == 0 && other.mateIndex >= 0 && isSameOrientation(expectedMateOrientation, other.orientation)) {
                for(ContigBlastResult b_result : b_mateHits) {
                    if(other.mateIndex == b_result.readIndex) {
                        int bOrientation = b_result.reversedHit ? -b_mate.orientation : b_mate.orientation;
                        Read mateMate = reads[b_result.readIndex];
                        if(isSameOrientation(bOrientation, mateMate.orientation)) {
                            // the signed difference of myself and my mate

                            int sep = Math.abs(a_curr.orientation);
                            if(a_curr.orientation > 0) {
                                sep -= a_result.leadingOverhang();
                            } else {
                                sep += a_result.trailingOverhang(a_curr, other);
                            }

                            // now compensate with signed difference of my mate and this partner

                            if(b_mate.orientation < 0) {
                                sep += b_result.trailingOverhang(b_mate, mateMate);
                            }
                            else {
                                sep -= b_result.leadingOverhang();
                            }

                            // o and p are the two pairs' orientations brought onto this read's and
                            // its mate's strand, so one separation can be checked against both.
                            int o = other.orientation;
                            if(a_result.reversedHit) {
                                o *= -1;
                            }
                            if(a_curr.orientation < 0) {
                                o *= -1;
                            }

                            int p = mateMate.orientation;
                            if(b_mate.orientation < 0) {
                                p *= -1;
                            }
                            if(b_result.reversedHit) {
                                p *= -1;
                            }

                            float errorRate = pairingScore(sep, o, a_result.errorPotential() + b_result.errorPotential());
                            float errorRate2 = pairingScore(sep, p, a_result.mateErrorPotential() + b_result.mateErrorPotential());
                            // both pairs have to match
                            errorRate = Math.min(errorRate, errorRate2);
                            if(errorRate > 0) {
                                correctPairing = baseScore + Math.abs(a_curr.orientation) * errorRate / 2;
                                // Adds half the gap between the mate's hit score and this hit's
                                // score: 10000 + 300 * 7 / 2 = 11050, then with scores 80 and 60
                                // adds 10 for 11060; a higher own score adds 1 more to break ties.
                                correctPairing += (b_result.score / 2 - originalScore / 2);
                                if(originalScore > b_result.score) {
                                    // if we have a higher score, sort ahead of ties
                                    correctPairing += 1;
                                }
                                correctPairing = adjustHitScore(a_result, correctPairing, b_result);
                            }
                        }
                    }
                    if(correctPairing > 0) {
                        break;
                    }
                }
            }
            // Keeps the highest own score plus bonus; a later hit with an equal total does not
            // replace an earlier one. A hit scoring 50 with no bonus loses to one scoring 40 with
            // a bonus of 11050.
            if(bestResult == null || (originalScore + correctPairing) > bestScore) {
                // keep the highest combined score
                bestResult = a_result;
                bestScore = originalScore + correctPairing;
            }
        }

        ContigBlastResult scaffoldResult = null;
        if(useScaffolding) {
            scaffoldResult = FastDeNovoAssemblyScaffolding.findScaffoldHit(params, a_curr, scaffoldContext);
        }
        // A scaffold hit is judged by its own score alone against the best combined score, and
        // wins only if strictly higher or if there was no hit.
        if(scaffoldResult != null && (bestResult == null || scaffoldResult.score > bestScore)) {
            bestResult = scaffoldResult;
            bestScore = scaffoldResult.score;
        }

        if(bestResult == null) {
            // we have not found an acceptable merge
            return null;
        }
        // When a bonus was added, a new result built from the winner carries the combined score,
        // and the object in the hit list keeps its own score.
        if((bestResult.score != bestScore)) {
            bestResult = new ContigBlastResult(bestResult);
            bestResult.score = bestScore;
        }

        return bestResult;
    }

    /**
     * Returns the bonus unchanged unless the candidate, or the mate's hit when given, has at least
     * one conflict. Then the bonus drops to 0.01, or 0.015 when there is no mate hit or the
     * candidate outscores it; it stays above zero, so the caller still counts a pairing and skips
     * the later checks.
     */
    private static float adjustHitScore(ContigBlastResult candidate, float weight, ContigBlastResult other) {
        if(candidate.conflicts >= 1 || (other != null && other.conflicts >= 1)) {
            // conflicting hits get a small score, the higher scoring hit sorts first
            weight = 0.01f;
            if(other == null || candidate.score > other.score) {
                weight += .005f;
            }
        }
        return weight;
    }

    // returns 0 when the separations disagree, otherwise a score of at least 1
    private static float pairingScore(int a, int b, float errorPotential) {
        // Two negative values are compared as positive; mixed signs, or any zero, give 0.
        if(a < 0 && b < 0) {
            a = -a; b = -b;
        }
        if(a <= 0 || b <= 0) {
            return 0;
        }

        // Example: a 300 and b 320 with error potential 2 differ by 20, under half of each, giving
        // 10 - 10 * 20 / 300 - 2, about 7.33; a 100 and b 200 differ by 100, not under 50, so the
        // result is 0.
        int difference = Math.abs(a - b);

        if(difference < (a/2) && difference < (b/2)) {
            // we can deal with small errors
            float errorRate = defaultPenalty - penaltyScale * difference / a - errorPotential;
            // Agreeing separations always score at least 1: an error potential of 9 would give
            // about 0.33 here, which is raised to 1.
            if(errorRate < 1) {
                errorRate = 1;
            }
            return errorRate;
        }

        return 0;
    }

    /**
     * True only for two non-zero values of the same sign whose magnitudes overlap, so 300 and 500
     * match, while 300 and 650, or 300 and -300, do not.
     */
    private static boolean isSameOrientation(int a, int b) {
        if(a == 0 || b == 0) {
            return false;
        }
        else if(a > 0 && b > 0) {
            return isOverlapping(a, b);
        }
        else if(a < 0 && b < 0) {
            return isOverlapping(-a, -b);
        }
        return false;
    }

    /**
     * True when the gap is smaller than both values, so the larger value is under twice the
     * smaller one: 100 and 150 pass, 100 and 250 fail.
     */
    private static boolean isOverlapping(int a, int b) {
        int difference = Math.abs(a - b);
        return difference < a && difference < b;
    }

}
