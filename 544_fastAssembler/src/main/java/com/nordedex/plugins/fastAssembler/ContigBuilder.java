/*
 * Matches reads against each other and picks, for each read, one hit, using mate-pair evidence to
 * favour hits that agree with contigs already built. analyzeAll scores every read once in parallel
 * and stores the matches in the state's pool. alignPass fetches matches per read, from a pool
 * searcher when a pool exists or by scoring directly, chooses a hit with bestPair or single, and
 * adds results that got a hit to the caller's score-ordered TreeSet. buildContigs selects the
 * pending reads, removes them from that set before their hits change, and may run a second
 * alignPass. Workers report progress about every 100 ms under a shared lock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.SplitTask;
import com.nordedex.utilities.SplitTaskWhichThrowsDocumentOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jebl.util.ProgressListener;

public class ContigBuilder {
    /**
     * Aligns the pending results, optionally running a second pass over the remaining results.
     *
     * @param progress    destination for progress information
     * @param tree          a tree set containing all results which have been scored and aligned, in order of score.
     * @param a          state
     * @param results     results were already scored
     * @param recalcOnly  if true, only change results with newly added reads
     * @param refine      if true and the best result is not strong, run a second pass over the other results
     * @param phase       a description of the phase, which is prepended to progress messages
     * @throws DocumentOperationException if cancelled or things go wrong
     */
    public static void buildContigs(
        ProgressListener progress, TreeSet<BatchResult> tree, AssemblyState a,
        GeneiousBlast.BlastOptions options, BatchResult[] results,
        boolean recalcOnly, boolean refine, String phase
    ) throws DocumentOperationException {
        // At most two passes run, and the second runs only when the first was a recalc-only refine
        // pass whose best result in the tree is not strong.
        for (int pass=0; pass<2; pass++) {
            int count = 0;
            for (int i=0; i < results.length; i++) {
                BatchResult v =results[i];
                if (isPending(v, recalcOnly)) {
                    count++;
                }
            }
            int[] list = new int[count];

            {
                // Pending results and their mates are taken out of the tree before alignPass
                // changes their hits. The TreeSet is ordered by score, so an entry whose score
                // changed while inside it could not be found again for removal.
                int k = 0;
                for (int i=0; i < results.length; i++) {
                    BatchResult v = results[i];
                    if (isPending(v, recalcOnly)) {
                        list[k++] = i;
                        if (v.hit != null) {
                            tree.remove(v);
                        }
                        if (v.mateIndex >= 0) {
                            BatchResult v2=results[v.mateIndex];
                            if (v2.hit != null) {
                                tree.remove(v2);
                            }
                        }
                    }
                }
            }
            // The new AtomicBoolean is never set here, so only the progress listener can cancel
            // this pass.
            alignPass(progress, tree, a, options, results, recalcOnly, phase, pass, list, false, new AtomicBoolean(false));
            boolean recalc = false;
            // After a weak first pass, every result is flagged for recalculation except those just
            // aligned and their mates, so isPending on the next pass picks up the remaining pairs.
            if (pass == 0 && recalcOnly && refine) {
                if (!tree.isEmpty() && !tree.iterator().next().isStrong()) {
                    for (BatchResult r: results) {
                        r.needsRecalc = true;
                    }
                    for (int i: list) {
                        BatchResult v =results[i];
                        v.needsRecalc = false;
                        if (v.mateIndex >= 0) {
                            results[v.mateIndex].needsRecalc = false;
                        }
                    }
                    recalc = true;
                }
            }
            if (!recalc) {
                break;
            }
        }
    }

    /**
     * calculates matches for all results in a single pass; no merging into contigs is done
     */
    public static void analyzeAll(
        ProgressListener progress, final GeneiousBlast blast, final AssemblyState a,
        final GeneiousBlast.BlastOptions options, final BatchResult[] results,
        AssemblyStatistics stats
    ) throws DocumentOperationException {
        long start = Logs.start();
        // Each worker copies the options so that its statistics accumulate separately; they are
        // merged into the shared options after all workers finish.
        final AtomicInteger progressCount = new AtomicInteger(0);
        AtomicLong totalTime = new AtomicLong(0);
        AtomicLong evalConsensus = new AtomicLong(0);

        int threadCount = SplitTask.getNumberOfProcessors();
        List<GeneiousBlast.BlastStatistics> stats2 = new SplitTaskWhichThrowsDocumentOperationException<GeneiousBlast.BlastStatistics>(threadCount) {

            @Override
            public GeneiousBlast.BlastStatistics runWithPossibleException(int i, int step) throws DocumentOperationException {
                try {
                    GeneiousBlast.BlastOptions localOptions  = new GeneiousBlast.BlastOptions(options);
                    final int batchSize = 100000;

                    int progressTemp = 0;
                    long time = 0;
                    long consensusEvalTime = 0;
                    long lastTimeMessaged = System.currentTimeMillis();
                    HitWriter w = null;
                    try {
                        // Reads are striped over workers: worker i handles reads i, i+step,
                        // i+2*step and so on.
                        for (int j = i; j < results.length; j+=step) {
                            progressTemp++;
                            long thisTime = System.currentTimeMillis();
                            // Progress is pushed at most about every 100 ms. The lock keeps one
                            // worker's counter update and listener calls from interleaving with
                            // another's, and cancellation raises
                            // DocumentOperationException.Canceled.
                            if (thisTime - lastTimeMessaged > 100) {
                                synchronized (progressCount) {
                                    int nn = progressCount.addAndGet(progressTemp);
                                    double progressFrac = nn/(double)results.length;
                                    progress.setMessage(String.format("Analyzed %,d of %,d.", nn, results.length));
                                    if(progress.setProgress(progressFrac)) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    if (progress.isCanceled()) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    progressTemp = 0;
                                }
                                lastTimeMessaged = System.currentTimeMillis();
                            }
                            List<ReadMatch> reads = ReadMatch.fromResults(blast.scoreSequence(j, localOptions, batchSize));

                            long t2 = System.currentTimeMillis();

                            // Each read's matches are recorded into the state before assignMatches
                            // hands them to the pool.
                            for (ReadMatch read: reads) {
                                read.record(a, j);
                            }

                            consensusEvalTime += (System.currentTimeMillis() - t2);
                            long t3 = System.currentTimeMillis();
                            // The hit writer returned by assignMatches is passed back in on the
                            // next call and closed in the finally block, even when scoring fails
                            // or is cancelled.
                            w = a.pool.assignMatches(w, j, reads);
                            time += System.currentTimeMillis() - t3;
                        }
                    } finally {
                        if (w != null) {
                            w.close();
                        }
                    }
                    synchronized (progressCount) {
                        progressCount.addAndGet(progressTemp);
                        totalTime.addAndGet(time);
                        evalConsensus.addAndGet(consensusEvalTime);
                    }

                    return localOptions.getStatistics();
                } catch (IOException e) {
                    throw new DocumentOperationException("Failed to temporary results to disk", e);
                }
            }
        }.runWithPossibleException();
        for (GeneiousBlast.BlastStatistics s: stats2) {
            options.getStatistics().add(s);
        }
        final int minDuration = 1000;
        // Timings are summed over workers and divided by the thread count to give an average per
        // worker.
        stats.timeSpentEvaluatingConsensus = evalConsensus.get()/threadCount;
        stats.timeSpentFineTuning = totalTime.get()/threadCount;

        if (minDuration < Logs.duration(start, minDuration, String.format("analyze %,d reads and found %,d hits", results.length, progressCount.get()))) {
            Logs.temp("stats=" + options.getStatistics());
        }
        // Freezes the pool once all workers have added their matches. a.pool is dereferenced
        // throughout this method, so the state must have been built with pooled results.
        a.pool.freeze();
    }

    /**
     * finds matches for the given results, and assigns to the appropriate result.
     *
     * @return the number of good paired matches found.
     */
    public static int alignPass(
        ProgressListener progress, final TreeSet<BatchResult> tree, final AssemblyState a,
        final GeneiousBlast.BlastOptions options, final BatchResult[] results,
        boolean recalcOnly, final String phase, final int iteration, final int[] indices, boolean calibrateQualities, AtomicBoolean cancelled
    ) throws DocumentOperationException {
        long start = Logs.start();
        final AtomicInteger progressCount = new AtomicInteger(0);
        SplitTaskWhichThrowsDocumentOperationException<List<BatchResult>> alignMatches = new SplitTaskWhichThrowsDocumentOperationException<List<BatchResult>>() {
            @Override
            public List<BatchResult> runWithPossibleException(int i, int step) throws DocumentOperationException {
                // With a pool, matches come from stored results and canRecalculate is false;
                // without one, reads are rescored through blast and setHit is told it may
                // recalculate.
                ReadMatcherPool.Searcher searcher = a.pool != null ? a.pool.createSearcher() : null;
                List<BatchResult> couldWorkRes;
                try {
                    final GeneiousBlast.BlastOptions localOptions  = new GeneiousBlast.BlastOptions(options);
                    couldWorkRes = new ArrayList<BatchResult>();
                    int progressTmp = 0;
                    long lastTimeMessaged = System.currentTimeMillis();
                    boolean canRecalculate = searcher == null;
                    for (int index = i; index < indices.length; index+=step) {
                        int resultIndex = indices[index];
                        progressTmp ++;
                        long thisTime = System.currentTimeMillis();
                        if (thisTime - lastTimeMessaged > 100) {
                            synchronized (progressCount) {
                                int nn = progressCount.addAndGet(progressTmp);
                                double progressFrac = nn/(double)indices.length;
                                // In recalc-only mode the listener gets messages but no progress
                                // fraction, so only isCanceled or the cancelled flag can stop the
                                // pass.
                                String message = recalcOnly ? phase + String.format("Reanalyzed %,d of %,d reads.", nn, indices.length) : phase + String.format("Analyzed %,d of %,d.", nn, indices.length);

                                progress.setMessage(message);
                                if(!recalcOnly && progress.setProgress(progressFrac)) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                if (progress.isCanceled() || cancelled.get()) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                progressTmp = 0;
                            }
                            lastTimeMessaged = System.currentTimeMillis();
                        }
                        BatchResult v = results[resultIndex];
                        final boolean havePair = v.mateIndex >= 0 && a.pairing;
                        // A paired read asks for up to 500 candidate matches so that bestPair can
                        // weigh mate evidence; an unpaired read asks for one, which single then
                        // requires.
                        final int maxResults = havePair ? 500 : 1;
                        List<ReadMatch> reads = fetchMatches(searcher, a, resultIndex, localOptions, maxResults);

                        if (havePair) {
                            BatchResult v2 =results[v.mateIndex];
                            List<ReadMatch> reads2 = fetchMatches(searcher, a, v.mateIndex, localOptions, maxResults);
                            if (calibrateQualities) {
                                markPaired(a, reads);
                                markPaired(a, reads2);
                            }
                            // bestPair runs twice with the roles swapped, giving each mate its own
                            // hit judged against the other mate's candidates. A null hit is still
                            // set on the result, but that result is left out of the returned list.
                            ReadMatch m = bestPair(a, v, reads, v2, reads2, results);
                            v.setHit(m, a, canRecalculate);
                            if (m != null) {
                                couldWorkRes.add(v);
                            }
                            m = bestPair(a, v2, reads2, v, reads, results);
                            v2.setHit(m, a, canRecalculate);
                            if (m != null) {
                                couldWorkRes.add(v2);
                            }
                        } else {
                            ReadMatch m = single(reads);
                            v.setHit(m, a, canRecalculate);
                            if (m != null) {
                                couldWorkRes.add(v);
                            }
                        }
                    }
                    // options is shared by all workers, so merging the per-worker statistics locks
                    // on it.
                    synchronized (options) {
                        options.getStatistics().add(localOptions.getStatistics());
                    }
                } finally {
                    if (searcher != null) {
                        try {
                            searcher.close();
                        } catch (IOException e) {
                            throw new DocumentOperationException("Clean up failed", e);
                        }
                    }
                }
                return couldWorkRes;
            }
        };

        // needsRecalc is cleared for the listed reads and their mates before the workers start, so
        // that markPaired, which runs inside the workers, flags only reads whose pairing is not
        // yet strong.
        if (calibrateQualities) {
            for (int index: indices) {
                BatchResult v = results[index];
                v.needsRecalc = false;
                if (v.mateIndex >= 0 && a.pairing) {
                    results[v.mateIndex].needsRecalc = false;
                }
            }
        }

        List<List<BatchResult>> resultPieces = alignMatches.runWithPossibleException();


        int foundPairs = 0, foundTotal = 0;
        // Results are added to the tree here, on the calling thread, after all workers finish;
        // foundPairs counts the results whose hit is strong.
        for (List<BatchResult> resultPiece: resultPieces) {
            foundTotal += resultPiece.size();
            for (BatchResult v: resultPiece) {
                if (v.isStrong()) {
                    foundPairs++;
                }
            }
            tree.addAll(resultPiece);
        }
        final int minDuration = 1000;
        if (minDuration < Logs.duration(start, minDuration, String.format("analyze " + indices.length + " reads on iteration " + iteration + " and found %,d of %,d paired hits", foundPairs, foundTotal))) {
            Logs.temp("stats=" + options.getStatistics());
        }
        return foundPairs;
    }

    /**
     * Reads matches from the pool's stored results when a searcher exists, turning an IOException
     * into a DocumentOperationException; otherwise it scores the read through blast.
     */
    private static List<ReadMatch> fetchMatches(ReadMatcherPool.Searcher s, AssemblyState a, int resultIndex, GeneiousBlast.BlastOptions localOptions, int maxResults) throws DocumentOperationException {

        List<ReadMatch> reads;
        if (s != null) {
            try {
                reads = s.search(resultIndex, localOptions.getIgnoreSequenceCallback(), (ResultSkipCallback) localOptions.getIgnoreResultCallback(), maxResults);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to read results from disk", e);
            }
        } else {
            reads = ReadMatch.fromResults(a.blast.scoreSequence(resultIndex, localOptions, maxResults));
        }
        return reads;
    }

    /**
     * Selects each pair once, through its lower-indexed read: read 4 with mate 5 is pending, read
     * 5 is not. Recalc-only mode takes only paired reads flagged needsRecalc; otherwise unpaired
     * reads are always pending.
     */
    private static boolean isPending(BatchResult v, boolean recalcOnly) {
        if (recalcOnly) {
            if (v.mateIndex >= 0 && v.needsRecalc && v.mateIndex >= v.sequenceIndex) {
                return true;
            }
        } else {
            if (v.mateIndex < 0 || v.mateIndex >= v.sequenceIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * A matched read with a mate is flagged, together with its mate, unless both already hold
     * strong hits.
     */
    private static void markPaired(AssemblyState a, List<ReadMatch> reads) {
        for (ReadMatch read: reads) {
            BatchResult r1 = a.results[read.batchIndex];
            if (r1.mateIndex >= 0 ) {
                BatchResult r2 = a.results[r1.mateIndex];
                if (r1.isStrong() && r2.isStrong()) {
                    // do nothing
                } else {
                    r1.needsRecalc = true;
                    r2.needsRecalc = true;
                }
            }
        }
    }

    /**
     * Returns null when there are no matches and throws when more than one came back, since
     * unpaired reads are fetched with maxResults 1.
     */
    private static ReadMatch single(List<ReadMatch> otherResults) {
        if (otherResults.isEmpty()) {
            return null;
        }
        if (otherResults.size() > 1) {
            throw new IllegalStateException("Got " + otherResults.size() + " results");
        }
        return otherResults.get(0);
    }

    /**
     * Chooses v1's hit from reads1 by adding a pair bonus to each candidate's score. The bonus
     * comes from the first of five tests that finds the matched read's placement consistent with
     * v2 or with v2's candidates in reads2. In the first four tests the bonus is 10000 plus
     * |v1.signedOffset| times the alignScore over 2. For example, signedOffset 300 with a perfect
     * score of 10 gives 11500, which lifts a supported candidate above an unsupported one scoring
     * less than 10000 more.
     */
    private static ReadMatch bestPair(
        AssemblyState a, BatchResult v1, List<ReadMatch> reads1,  BatchResult v2, List<ReadMatch> reads2, BatchResult[] results
    ) {
        ReadMatch bestM1 = null;
        float bestScore = 0;

        for (ReadMatch m: reads1) {
            float pairBonus = 0;
            float score = m.score;
            BatchResult matchedResult = results[m.batchIndex]; // this is the read we could align

            // Test 1 checks whether the matched read already sits in v2's contig. m's expected
            // orientation is true when v1 and v2 have offsets of the same sign, and it flips when
            // v2 and the matched read have opposite reversed flags. The matched read must also lie
            // before v2 exactly when v2 is on the reverse strand.
            boolean dir = v1.signedOffset > 0;
            boolean dir2 = v2.signedOffset > 0;

            boolean expectTandemRepeat = dir != dir2;


            // try match by stitching them together
            if (matchedResult.contig != null && v2.contig == matchedResult.contig) {

                boolean expectForward = !expectTandemRepeat;
                if (v2.reversed != matchedResult.reversed) {
                    expectForward = ! expectForward;
                }
              if (m.reversed == expectForward &&
                        (matchedResult.contigStart < v2.contigStart) == v2.isReverseStrand()) {
                    // good alignment
                    int gap;

                    // The gap runs from the matched read's start to v2's end, or from v2's start
                    // to the matched read's end on the forward strand. It is corrected by m's
                    // shift and compared with |v1.signedOffset| as the expected distance.
                    if (v2.isReverseStrand()) {
                        gap = v2.getEnd() - matchedResult.getStart();
                        if (matchedResult.reversed) {
                            gap -= m.getShift(v1, matchedResult);
                        } else {
                            gap += m.getShift();
                        }
                    } else {
                        gap = matchedResult.getEnd() - v2.getStart();
                        if (matchedResult.reversed) {
                            gap += m.getShift();
                        } else {
                            gap -= m.getShift(v1, matchedResult);
                        }
                    }
                    float floatScore = alignScore(Math.abs(v1.signedOffset), gap);
                    if (floatScore > 0) {
                        pairBonus = 10000 + Math.abs(v1.signedOffset) * floatScore / 2;
                    }
                }
            }

            // if not perfect spanning, then try by matching with offsets
            if (pairBonus == 0 && v2.contig != null && matchedResult.mateIndex >= 0) {
                // Test 2 checks whether the matched read's mate lies in v2's contig. m's reversal
                // must differ from whether v1 and the matched read have offsets of the same sign,
                // and v2 and the mate must be on the same strand. v1's offset, shifted by m, is
                // then extended by the distance between the mate's and v2's outer edges and
                // compared with the matched read's own mate distance.
                BatchResult mateOfMatch = results[matchedResult.mateIndex];
                if (mateOfMatch.contig == v2.contig) {
                    boolean otherParity = v1.signedOffset > 0 == matchedResult.signedOffset > 0;
                    boolean strandsParity = m.reversed != otherParity;
                    boolean goodDirections = v2.isReverseStrand() == mateOfMatch.isReverseStrand();
                    if (strandsParity && goodDirections) {
                        int offset = Math.abs(v1.signedOffset);
                        if (v1.signedOffset > 0) {
                            offset -= m.getShift();
                        } else {
                            offset += m.getShift(v1, matchedResult);
                        }

                        // extend to extent of edge
                        if (v2.isReverseStrand()) {
                            offset += mateOfMatch.getEnd() - v2.getEnd();
                        } else {
                            offset -= mateOfMatch.getStart() - v2.getStart();
                        }

                        float floatScore = alignScore(offset, Math.abs(matchedResult.signedOffset));
                        if (floatScore > 0) {
                            pairBonus = 10000 + Math.abs(v1.signedOffset) * floatScore / 2;
                        }
                    }
                }
            }
            // Test 3 checks whether one of v2's candidates lies in the matched read's contig. Each
            // read's direction is its offset sign, flipped by its match's and its placement's
            // reversal. The two directions must be opposite, with the expected read placed first,
            // and break pair1 leaves the whole test at the first positive score.
            pair1:
            // if not perfect spanning, then try by matching *each other*
            if (pairBonus == 0 && matchedResult.contig != null) {
                for (ReadMatch other: reads2) {
                    BatchResult otherMatch = results[other.batchIndex];
                    if (matchedResult.contig != null && otherMatch.contig == matchedResult.contig) {
                        boolean forward = v1.signedOffset > 0;
                        if (m.reversed) {
                            forward = ! forward;
                        }
                        if (matchedResult.reversed) {
                            forward = ! forward;
                        }
                        boolean forward2 = v2.signedOffset > 0;
                        if (other.reversed) {
                            forward2 = ! forward2;
                        }
                        if (otherMatch.reversed) {
                            forward2 = ! forward2;
                        }

                        boolean expectBefore;
                        if (forward && ! forward2) {
                            expectBefore = otherMatch.contigStart > matchedResult.contigStart;
                        } else if (!forward && forward2) {
                            expectBefore = otherMatch.contigStart < matchedResult.contigStart;
                        } else {
                            continue; // same directions, won't work
                        }
                        if (expectBefore) {
                            int gap;
                            if (forward) {// top strand, put it on left
                                gap = otherMatch.getEnd() - matchedResult.getStart();
                            } else {
                                gap = matchedResult.getEnd() - otherMatch.getStart();
                            }
                            // The gap is then adjusted by shifts whose signs depend on each read's
                            // offset direction and on its match's reversal.
                            gap += (v1.signedOffset > 0) != m.reversed ? m.getShift() : -m.getShift(v1, matchedResult);
                            gap += (v2.signedOffset < 0) != other.reversed ? -m.getShift(v2, otherMatch) : m.getShift();
                                float floatScore = alignScore(Math.abs(v1.signedOffset), gap);
                            if (floatScore > 0) {
                                pairBonus = 10000 + Math.abs(v1.signedOffset) * floatScore / 2;
                                break pair1;
                            }
                        }
                    }
                }
            }
            // if not perfect spanning, then try by matching have one mate and that mate has a mate
            if (pairBonus == 0 && matchedResult.mateIndex >= 0) {
                // Test 4 requires the matched read's mate to be placed, and v1's offset, negated
                // when m is reversed, to be consistent with the matched read's own offset. A v2
                // candidate in the mate's contig with agreeing strands then yields a distance that
                // is compared as in test 2. No break follows a success, so the last agreeing
                // candidate in reads2 sets the bonus.
                BatchResult mateOfMatch = results[matchedResult.mateIndex];
                if (mateOfMatch.contig != null) {
                    if (isConsistent(m.reversed ? -v1.signedOffset : v1.signedOffset, matchedResult.signedOffset)) {
                        for (ReadMatch other: reads2) {
                            BatchResult otherMatch = results[other.batchIndex];
                            if (mateOfMatch.contig != otherMatch.contig) {
                                continue;
                            }
                            boolean otherParity = v1.signedOffset > 0 == matchedResult.signedOffset > 0;
                            boolean strandsParity = m.reversed != otherParity;
                            boolean my2 = v2.signedOffset < 0;
                            if (other.reversed) {
                                my2 = ! my2;
                            }
                            if (otherMatch.reversed) {
                                my2 = ! my2;
                            }
                            boolean goodDirections = my2 == mateOfMatch.isReverseStrand();
                            if (strandsParity && goodDirections) {
                                int offset = Math.abs(v1.signedOffset);
                                if (v1.signedOffset > 0) {
                                    offset -= m.getShift();
                                } else {
                                    offset += m.getShift(v1, matchedResult);
                                }
                                if ((v2.signedOffset < 0) != other.reversed) {
                                    offset += other.getShift(v2, otherMatch);
                                } else {
                                    offset -= other.getShift();
                                }

                                // extend to extent of edge
                                if (mateOfMatch.isReverseStrand()) {
                                    offset += mateOfMatch.getEnd() - otherMatch.getEnd();
                                } else {
                                    offset -= mateOfMatch.getStart() - otherMatch.getStart();
                                }

                                float floatScore = alignScore(offset, Math.abs(matchedResult.signedOffset));
                                if (floatScore > 0) {
                                    pairBonus = 10000 + Math.abs(v1.signedOffset) * floatScore / 2;
                                }
                            }
                        }
                    }
                }
            }

            // Test 5 applies when the matched read's mate is itself one of v2's candidates, so the
            // two candidates form a pair. Both candidate offsets must be consistent with v1's and
            // v2's, the gap is scored against each, and the lower score counts. Half the score
            // difference between the two candidates is added, plus 1 when m scores higher, and the
            // loop stops at the first positive bonus.
            int pairDist = m.reversed ? -v1.signedOffset : v1.signedOffset;
            if (pairBonus == 0 && matchedResult.mateIndex >= 0 && isConsistent(pairDist, matchedResult.signedOffset)) {
                for (ReadMatch other: reads2) {
                    if (matchedResult.mateIndex != other.batchIndex) {
                        continue;
                    }
                    int otherOffset = other.reversed ? - v2.signedOffset : v2.signedOffset;
                    BatchResult otherMatch = results[other.batchIndex];
                    if (isConsistent(otherOffset, otherMatch.signedOffset)) {
                        int gap = Math.abs(v1.signedOffset);
                        if (v1.signedOffset > 0) {
                            gap -= m.getShift();
                        } else {
                            gap += m.getShift(v1, matchedResult);
                        }
                        if (v2.signedOffset < 0) {
                            gap += other.getShift(v2, otherMatch);
                        } else {
                            gap -= other.getShift();
                        }
                        int pairDist2 = matchedResult.signedOffset;
                        if (m.reversed) {
                            pairDist2 = -pairDist2;
                        }
                        if (v1.signedOffset < 0) {
                            pairDist2 = -pairDist2;
                        }
                        int pairDist3 = otherMatch.signedOffset;
                        if (v2.signedOffset < 0) {
                            pairDist3 = - pairDist3;
                        }
                        if (other.reversed) {
                            pairDist3 = - pairDist3;
                        }

                        float floatScore = alignScore(gap, pairDist2);
                        float floatScore3 = alignScore(gap, pairDist3);

                        floatScore = Math.min(floatScore, floatScore3);

                        if (floatScore > 0) {
                            pairBonus = 10000 + Math.abs(v1.signedOffset) * floatScore / 2 + (other.score/2-score/2);
                            if (score > other.score) {
                                pairBonus ++;
                            }
                            if (pairBonus > 0) {
                                break;
                            }
                        }
                    }
                }
            }

            // Strictly greater keeps the earlier candidate on ties. The first candidate is always
            // taken, so negative combined scores still yield a hit.
            if (bestM1 == null  || score + pairBonus> bestScore) {
                bestM1 = m;
                bestScore = score + pairBonus;
            }
        }

        if (bestM1 == null) {
            return null;
        }
        // When a bonus applied, a new ReadMatch is built from the winner and given the combined
        // score, leaving the object in reads1 with its own score.
        if (bestM1.score != bestScore) {
            bestM1 = new ReadMatch(bestM1);
            bestM1.score = bestScore;
        }
        return bestM1;
    }

    /**
     * determines how much bonus to give an alignment which has offset that is not the same as gap.
     * @return a value from 0.0 to 10.0. 0 means contraindicated, 10 means perfect
     */
    private static float alignScore(int offset, int gap) {
        // Two negative values are mirrored to positive, while mixed signs or a zero give 0. A
        // nonzero result needs the error below half of each value, so it always lies above 5. For
        // example, offset 300 and gap 250 give error 50 and a score of 10 - 500/300 ≈ 8.33, while
        // gap 100 gives error 200, which is not below 150, and so 0.
        if (offset < 0 && gap < 0) {
            offset = - offset;
            gap = -gap;
        }
        if (offset > 0 && gap > 0) {
            int error = Math.abs(offset - gap);
            // check there is no error that is too big
            if (error < offset/2 && error < gap/2) {
                return 10.0F - 10.0F * error/offset;
            }
        }
        return 0;
    }

    /**
     * Requires both values to be nonzero with the same sign and with magnitudes close by isClose:
     * 300 and 200 pass, while 300 and 100 fail, as do -300 and 200.
     */
    private static boolean isConsistent(int pairDist, int matchedResultOffset) {
        if (pairDist == 0 || matchedResultOffset == 0) {
            return false;
        }
        if (pairDist > 0 && matchedResultOffset > 0) {
            return isClose(pairDist, matchedResultOffset);
        } else if (pairDist < 0 && matchedResultOffset < 0) {
            return isClose(-pairDist, -matchedResultOffset);
        }
        return false;
    }

    private static boolean isClose(int dist1, int dist2) {
        // Closeness means the larger value is less than twice the smaller: for 300 and 200, the
        // difference of 100 is below both.
        int diff = Math.abs(dist1 - dist2);
        // difference is less than the shorter distance
        return diff < dist1 && diff < dist2;
    }

}
