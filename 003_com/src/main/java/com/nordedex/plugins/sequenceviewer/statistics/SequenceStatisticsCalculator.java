/*
 * Computes selection statistics for a sequence viewer (character frequencies, selection length,
 * percent identity and similarity, and for proteins molecular weight and isoelectric point) on one
 * low-priority background thread, then shows them in the viewer's controls. On the Swing dispatch
 * thread, createParameters snapshots selection, settings and sequences into a
 * StatisticsParameters. startCalculation then makes that snapshot current and queues a worker loop
 * unless one is running. The worker calls getResults, then on the dispatch thread either shows the
 * results or, if a newer request arrived, loops on it. A generation counter read by each request's
 * progress listener makes outdated work report itself cancelled, and whole-alignment results are
 * cached per generation.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.RegionPairList;
import unnamed.SequenceRegion;

public final class SequenceStatisticsCalculator {
    private SequenceViewer2 sequenceViewer;
    private final ExecutorService executor;

    /**
     * Stops the executor taking new work; startCalculation checks this and then queues nothing.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Snapshot passed from the dispatch thread to the worker. regions drives character counts,
     * molecular weight and isoelectric point. intervalMap, keyed by column interval and holding
     * the sequence index intervals selected in those columns, drives identity and similarity.
     */
    static class StatisticsParameters {
        public List<SequenceRegion> regions;
        public Map<Interval, List<Interval>> intervalMap;
        //The sequences we want to calculate the statistics for
        private CharSequence[] sequences;
        boolean calculateIdentity;
        boolean ignoreGaps;
        int generation;
        boolean wholeAlignment;
        ProgressListener progressListener = ProgressListener.EMPTY;
        boolean cancelled;
        boolean trimmedGaps;
        public boolean wrapped = false;
        SequenceType sequenceType;
        /**
         * Index of the first stored sequence: sequences[0] is sequence offset, so characters(i)
         * accepts i from offset to offset + sequences.length - 1.
         */
        private int offset;

        /**
         * @return The character sequence for the 0-based sequence id.
         */
        public CharSequence characters(int i) {
            return sequences[i - offset];
        }
    }

    static class StatisticsResults {
        double similarity;
        double identity;
        int identicalCount;
        int[] charCounts;
        int selectionLength;
        int generation;
        double molecularWeight;
        double isoelectricPoint;
    }

    public SequenceStatisticsCalculator(final SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Calculate sequence viewer statistics in background");
                // One thread at minimum priority, so requests run one after another.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * What generation are we up to?  When we request statistics to be recalculated this number is incremented.
     * Background threads check if the generation they wanted to calculate for has been out-dated or not.
     */
    private int generation = 0;
    /**
     * Set by cancel and read by waitForCalculation, which returns at once while it is false.
     */
    private boolean recalculating = false;

    private StatisticsResults cachedResults = null;
    /**
     * The latest request; the worker compares the request it computed with this one to detect
     * newer requests.
     */
    StatisticsParameters currentParameters = null;
    /**
     * The request before currentParameters; it is marked cancelled when a further request
     * displaces it.
     */
    private StatisticsParameters previousParameters = null;
    /**
     * True while a worker loop is queued or running; in this class it is written only on the
     * dispatch thread.
     */
    boolean running = false;

    /**
     * Invalidates the currently shown statistics by incrementing the generation, so that calculations for an
     * older generation count as cancelled.
     */
    public void invalidate() {
        generation++;
    }

    /**
     * Requests the statistics are recalculated.  When new statistics have been calculated, the controls of the
     * viewer are updated.
     */
    public void requestStatistics() {
        startCalculation(timedCreateParameters());
    }

    /**
     * When a worker is running, this bumps the generation so the current request's listener
     * reports cancellation, then submits a cancelled request, which ends the worker loop without
     * updating the controls.
     */
    public void cancel() {
        Utils.assertIsDispatchThread();
        recalculating = false;
        if(running) {
            recalculating = true;
            invalidate();
            startCalculation(createParameters(true));
        }
    }

    /**
     * Polls calculationDone every 20 ms, ignoring interruptions, and logs if the wait exceeded 100
     * ms.
     */
    public void waitForCalculation() {
        if(!recalculating) {
            return;
        }
        long time = Logs.start();
        while (!calculationDone) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            if(!calculationDone) {
                Logs.temp("waiting for statistics calculation to complete");
            }
        }
        Logs.duration(time, 100, "Should be quick to abort calculation is this is locking up the swing thread");
    }

    private static volatile boolean warmedUp = false;

    /**
     * The check only applies after the first call, in tests or outside a distribution, when over
     * 100 ms of wall-clock time really passed and the viewer is not busy. Above 500 ms it warns,
     * logs thread stacks and throws, except in tests on a Mac, where it only warns.
     */
    StatisticsParameters timedCreateParameters() {
        long time = Logs.start();
        long timeBeforeRead = System.currentTimeMillis();
        StatisticsParameters statisticsParameters = createParameters(false);
        time = Logs.duration(time, 100, "create statistics parameters");
        if(time > 500 && (TestGeneious.isRunningTest() || !Program.isRunningFromADistribution()) && warmedUp && System.currentTimeMillis() > (timeBeforeRead + 100) &&
                !sequenceViewer.isBusy()) {
            String problem = "It should be almost instant creating statistics parameters but it took " + time + " milliseconds. " +
                    "This could be due to the CPU under heavy load for other software, or a bug. " +
                    "This check isn't made in distribution versions.";
            Logs.warning(problem);
            Logs.temp("Threads="+HangWatcher.getAllThreadStackTraces());
            if(!TestGeneious.isRunningTest() || !SystemUtilities.isMac()) {
                throw new RuntimeException(problem);
            }
        }
        warmedUp = true;
        return statisticsParameters;
    }

    /**
     * Splits an interval if the sequence viewer is wrapped and the interval crosses the wrap column.
     */
    private List<Interval> splitWrapped(Interval columns) {
        // The part beyond wrapColumn is moved to start at column 0: with wrapColumn 100, columns
        // [90, 120) become [90, 100) and [0, 20).
        if(sequenceViewer.isWrappedAt(0)) {
            int wrapColumn = sequenceViewer.wrapColumn;
            if(columns.getMaxExclusive() > sequenceViewer.wrapColumn) {
                return Arrays.asList(
                        new Interval(columns.getMin(), wrapColumn),
                        new Interval(0, columns.getMaxExclusive() - wrapColumn)
                );
            }
        }
        return Arrays.asList(columns);
     }

    /**
     * With cancelled true, only cancelled and generation are set; regions, intervalMap and
     * sequences stay null, and computeResults returns null for such a request before reading them.
     */
    StatisticsParameters createParameters(boolean cancelled) {
        final StatisticsParameters parameters = new StatisticsParameters();
        parameters.cancelled = cancelled;
        parameters.generation = generation;
        if(cancelled) {
            return parameters;
        }
        RegionPairList selected = sequenceViewer.selection.getSelection();
        int sequenceCount = sequenceViewer.columnCount();

        parameters.regions = new ArrayList<SequenceRegion>();
        parameters.intervalMap = new HashMap<Interval, List<Interval>>();

        if(selected.hasSelected()) {
            for (SequenceRegion sequenceRegion : selected.intervals()) {
                for(Interval columns : splitWrapped(sequenceRegion.columns())) {
                    Interval indices = sequenceRegion.sequenceIndices();
                    // An index range spanning both -1 and the last index is widened to
                    // 0..columnCount() and marks the result as wrapped.
                    if(indices.contains(-1) && indices.contains(sequenceCount-1)) {
                        indices = new Interval(0, sequenceViewer.columnCount());
                        parameters.wrapped = true;
                    }
                    parameters.regions.add(new SequenceRegion(indices, columns));

                    // The intervalMap entry starts again from the region's own indices, not the
                    // widened ones.
                    indices = sequenceRegion.sequenceIndices();
                    if(indices.contains(-1)) {
                        // need to convert -1 into something understandable by intervalMap
                        indices = new Interval(0, indices.getMaxExclusive());
                    }
                    List<Interval> intervals = parameters.intervalMap.get(columns);
                    if(intervals==null) {
                        intervals = new ArrayList<Interval>();
                        parameters.intervalMap.put(columns, intervals);
                    }
                    intervals.add(indices);
                }
            }
            // A column range whose single index interval covers at most one sequence is compared
            // across every sequence 0..sequenceCount instead.
            for (Map.Entry<Interval, List<Interval>> entry : parameters.intervalMap.entrySet()) {
                List<Interval> sequenceIndices = entry.getValue();
                if(sequenceIndices.size() == 1 && sequenceIndices.get(0).getLength() <= 1) {
                    sequenceIndices.clear();
                    sequenceIndices.add(new Interval(0, sequenceCount));
                }
            }
        } else {
            // nothing is selected, so just wrap the entire document in a region and statistics calculate on it
            Interval columns = new Interval(0, sequenceCount);
            // With no selection, a single region covers everything; the map gets one key
            // 0..wrapColumn with value 0..sequenceCount, the same two intervals given to the
            // region.
            Interval indices = new Interval(0, sequenceViewer.wrapColumn);
            SequenceRegion bases = new SequenceRegion(columns, indices);
            parameters.regions.add(bases);
            parameters.intervalMap.put(indices, Collections.singletonList(columns));
        }


        parameters.trimmedGaps = sequenceViewer.alignment.isAligned();
        parameters.sequenceType = sequenceViewer.getSequenceType();
        parameters.progressListener = new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
            }

            @Override
            protected void _setMessage(String message) {
            }

            @Override
            protected void _setIndeterminateProgress() {
            }

            @Override
            public boolean isCanceled() {
                // Reads the calculator's live generation, so any invalidate call after this
                // snapshot makes the request report cancellation.
                return parameters.cancelled || parameters.generation != generation;
            }
        };

        //this is the first sequence (inclusive)
        int from = sequenceViewer.loadedStart();
        //this is the last index BUT is NOT inclusive (i.e. an interval of 0,20 would go up to 19 inclusive)
        int to = sequenceCount;

        parameters.calculateIdentity = sequenceViewer.wantsIdentity();
        parameters.ignoreGaps = sequenceViewer.ignoresGaps();

        // The worker reads sequences from this array, and offset lets characters() take absolute
        // indices starting at loadedStart().
        parameters.sequences = new CharSequence[to - from];
        parameters.offset = from;
        for (int i = from; i < to; i++) {
            parameters.sequences[i - from] = sequenceViewer.sequences.getSequence(i);
        }
        // Only a selection equal to the full-alignment region counts as wholeAlignment, which
        // enables caching in getResults; it also clears wrapped.
        parameters.wholeAlignment = parameters.regions.equals(Arrays.asList(
                new SequenceRegion(0, sequenceViewer.columnCount(), 0, sequenceViewer.wrapColumn)
        ));
        if(parameters.wholeAlignment) {
            parameters.wrapped = false;
        }

        return parameters;
    }

    /**
     * Must run on the dispatch thread. If a worker is already running, it picks up the new
     * currentParameters after its current pass, so nothing more is queued.
     */
    private void startCalculation(final StatisticsParameters parameters) {
        Utils.assertIsDispatchThread();
        sequenceViewer.viewer.controls.setCalculatingStatistics(true);
        // Only the request two steps back is cancelled here; the one being replaced is dropped
        // when the worker compares it with currentParameters.
        if (previousParameters != null) {
            previousParameters.cancelled = true;
        }
        previousParameters = currentParameters;
        currentParameters = parameters;
        if (running) {
            return;
        }
        setCalculationDone(false);
        running = true;
        Runnable runnable = new Runnable() {
            public void run() {
                final AtomicBoolean done = new AtomicBoolean(false);
                final AtomicReference<StatisticsParameters> reference = new AtomicReference<StatisticsParameters>(currentParameters);
                // Each pass computes results, then on the dispatch thread shows them if that
                // request is still current and not cancelled. If the current request is cancelled,
                // the loop stops silently; otherwise it takes the newer request and computes
                // again. invokeAndWait blocks the worker until reference and done are updated.
                while (!done.get()) {
                    final StatisticsResults result = getResults(reference.get());
                    // Lets waitForCalculation return; the dispatch-thread branch clears it again
                    // when another pass follows.
                    setCalculationDone(true);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                if (reference.get() == currentParameters && !currentParameters.cancelled) {
                                    updateControls(currentParameters, result);
                                    done.set(true);
                                    running = false;
                                } else if (currentParameters.cancelled) {
                                    done.set(true);
                                    running = false;
                                } else {
                                    setCalculationDone(false);
                                    reference.set(currentParameters);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        if(!executor.isShutdown()) {
            executor.execute(runnable);
        }
    }

    /**
     * Whether the background calculation has finished its current pass. After a cancel,
     * {@link SequenceStatisticsCalculator#waitForCalculation()} waits until this is set.
     */
    private boolean calculationDone;

    /**
     * Clearing is allowed only on the dispatch thread; the worker may set it.
     */
    final void setCalculationDone(boolean done) {
        if(!done) {
            Utils.assertIsDispatchThread();
        }
        calculationDone = done;
    }

    /**
     * New results are cached only when the latest request, not necessarily this one, is the whole
     * alignment and still carries the live generation.
     */
    StatisticsResults getResults(final StatisticsParameters parameters) {
        if (parameters.wholeAlignment && cachedResults!=null && cachedResults.generation == parameters.generation) {
            // the cached results for the whole alignment are still current
            return cachedResults;
        }
        StatisticsResults results = computeResults(parameters);
        if(currentParameters.wholeAlignment && currentParameters.generation==generation) {
            cachedResults = results;
        }
        return results;
    }

    private static int[] countCharacters(StatisticsParameters parameters, ProgressListener progressListener) {
        int c = 0;
        // Maps each ASCII code to its uppercase form, so 'a' and 'A' share one counter.
        char[] toUpper = new char[128];
        while(c < toUpper.length) {
            toUpper[c] = Character.toUpperCase((char)c);
            c++;
        }
        int[] charCounts = new int[256];
        int checkCount;
        for (SequenceRegion sequenceRegion : parameters.regions) {
            Interval sequenceIndices = sequenceRegion.sequenceIndices();
            Interval columns = sequenceRegion.columns();
            for(int index : sequenceIndices) {
                if(progressListener.isCanceled()) {
                    return null;
                }
                CharSequence chars = parameters.characters(index);
                SequenceCharSequence sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(chars));
                int rangeStart = columns.getMin();
                // Example: with 5 leading gaps and a range starting at 2, 3 gap characters are
                // counted unless gaps are trimmed, and scanning starts at 5; trailing gaps are
                // handled likewise from getTrailingGapsStartIndex.
                if(rangeStart < sequence.getLeadingGapsLength()) {
                    // leading gaps in the selected range are only counted when gaps are not trimmed
                    if(!parameters.trimmedGaps) {
                        charCounts[(int)'-'] += sequence.getLeadingGapsLength() - rangeStart;
                    }
                    rangeStart = sequence.getLeadingGapsLength();
                }
                int rangeMax = columns.getMaxExclusive();
                if(rangeMax > sequence.getTrailingGapsStartIndex()) {
                    if(!parameters.trimmedGaps) {
                        charCounts[(int)'-'] += rangeMax - sequence.getTrailingGapsStartIndex();
                    }
                    rangeMax = sequence.getTrailingGapsStartIndex();
                }
                checkCount = 0;
                for (int i = rangeStart; i < rangeMax; i++) {
                    if(checkCount++==1000) {
                        // check for cancellation every 1000 characters
                        checkCount = 0;
                        if (progressListener.isCanceled()) {
                            return null;
                        }
                    }
                    char c1 = sequence.charAt(i);
                    if (c1 < 0 || c1 >= 128) {
                        // only ASCII characters are counted
                        continue;
                    }
                    charCounts[toUpper[c1]]++;
                }
            }
        }
        return charCounts;
    }

    /**
     * Returns null for a cancelled request or when counting is cancelled.
     */
    static StatisticsResults computeResults(final StatisticsParameters parameters) {
        if (parameters.cancelled) {
            return null;
        }

        StatisticsResults results = new StatisticsResults();
        // Distinct column intervals are summed, so rows 0–2 and rows 5–6 both over columns [10,
        // 30) give a length of 20, not 40.
        Set<Interval> selectedColumns = new HashSet<Interval>();
        results.selectionLength = 0;
        for (SequenceRegion sequenceRegion : parameters.regions) {
            selectedColumns.add(sequenceRegion.columns());
        }
        for (Interval sequence : selectedColumns) {
            results.selectionLength += sequence.getLength();
        }

        boolean protein = parameters.sequenceType == SequenceType.AMINO_ACID;
        // One subtask for counting, two per column interval when identity is wanted, and two for
        // proteins: a protein with three column intervals gives 1 + 6 + 2 = 9.
        CompositeProgressListener progressListener = new CompositeProgressListener(parameters.progressListener, 1 + (parameters.calculateIdentity ? 2 * parameters.intervalMap.size() : 0) + (protein ? 2 : 0));

        progressListener.beginSubtask("Countimg characters");
        results.charCounts = countCharacters(parameters, progressListener);
        if(parameters.progressListener.isCanceled()) {
            return null;
        }

        if (parameters.calculateIdentity) {
            // Inside this branch it equals trimmedGaps.
            final boolean trimmedOrHasIdentity = parameters.trimmedGaps && parameters.calculateIdentity;
            boolean ignoreGaps = parameters.ignoreGaps; 
            SequenceAlignmentStatistics.PairwiseSimilarity pairwiseSimilarity = null;
            double sumIdentity = 0;
            int columnsIncluded = 0;
            results.identicalCount = 0;
            for (Map.Entry<Interval, List<Interval>> entry : parameters.intervalMap.entrySet()) {
                Interval columns = entry.getKey();
                List<Interval> indexIntervals = entry.getValue();
                // Overlapping index intervals for the same columns are merged, so each sequence
                // appears once.
                Set<Integer> indicesSet = new HashSet<Integer>();
                for(Interval indices : indexIntervals) {
                    for (Integer i : indices) {
                        indicesSet.add(i);
                    }
                }
                SequenceCharSequence[] sequences = new SequenceCharSequence[indicesSet.size()];
                int i = 0;
                for (Integer index : indicesSet) {
                    CharSequence chars = parameters.characters(index);
                    sequences[i++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(chars));
                }
                progressListener.beginSubtask("Calculating fraction identical");
                AtomicReference<Integer> matchCount = new AtomicReference<Integer>(0);

                double fractionIdentity =
                        SequenceAlignmentStatistics.getFractionIdentical(sequences, parameters.sequenceType,
                        columns.getMin(), columns.getMaxInclusive(), ignoreGaps, matchCount, progressListener);
                // Weighted by column count: 10 columns at 0.5 and 30 at 1.0 give (5 + 30) / 40 =
                // 0.875, stored as 87.5.
                sumIdentity += fractionIdentity * columns.getLength();
                columnsIncluded += columns.getLength();
                results.identicalCount += matchCount.get();

                progressListener.beginSubtask("Calculating similarity");
                SequenceAlignmentStatistics.PairwiseSimilarity similarity = SequenceAlignmentStatistics.getSimilarityNoWraparound(sequences, parameters.sequenceType, columns.getMin(), columns.getMaxInclusive(), progressListener, trimmedOrHasIdentity);
                // Similarity for each column interval is merged into the running
                // PairwiseSimilarity.
                pairwiseSimilarity = pairwiseSimilarity == null ? similarity : new SequenceAlignmentStatistics.PairwiseSimilarity(similarity, pairwiseSimilarity);
            }

            if (columnsIncluded > 0) {
                results.identity = 100 * sumIdentity / columnsIncluded;
            }

            if (pairwiseSimilarity != null) {
                results.similarity = 100 * pairwiseSimilarity.getSimilarityFraction();
            }
        } else {
            results.similarity = 0;
            results.identity = 0;
            results.identicalCount = 0;
        }

        if(protein) {
            progressListener.beginSubtask("Calculating molecular weight");
            results.molecularWeight = MolecularWeightCalculator.molecularWeight(parameters, progressListener);

            progressListener.beginSubtask("Calculating isoelectric point");
            results.isoelectricPoint = IsoelectricPointCalculator.calculate(parameters, progressListener);
        } else {
            results.molecularWeight = 0;
            results.isoelectricPoint = 0;
        }

        results.generation = parameters.generation;
        return results;

    }


    private void updateControls(StatisticsParameters parameters, StatisticsResults results) {
        sequenceViewer.viewer.controls.setPercentageIdentical(results.identicalCount, results.identity);
        sequenceViewer.viewer.controls.setPercentageSimilarity(results.similarity);
        sequenceViewer.viewer.controls.setSelectionLength(results.selectionLength);

        // Distinct sequence index intervals are summed; molecular weight and isoelectric point are
        // flagged when the total is exactly 1.
        Set<Interval> sequences = new HashSet<Interval>();
        int count = 0;
        for (SequenceRegion sequenceRegion : parameters.regions) {
            sequences.add(sequenceRegion.sequenceIndices());
        }
        for (Interval sequence : sequences) {
            count += sequence.getLength();
        }
        sequenceViewer.viewer.controls.setNumberOfSelectedSequences(count);

        sequenceViewer.viewer.controls.setMolecularWeight(results.molecularWeight, count==1);
        sequenceViewer.viewer.controls.setIsoelectricPoint(results.isoelectricPoint, count==1);

        // Every canonical state starts at 0 in canonical order, so absent states still appear;
        // characters with no state are dropped, and characters mapping to one state add together.
        Map<State, Integer> frequencies = new LinkedHashMap<State, Integer>();
        SequenceType sequenceType = sequenceViewer.getSequenceType();
        for (State state : sequenceType.getCanonicalStates()) {
            frequencies.put(state, 0);
        }
        for (int i = 0; i < 256; i++) {
            if (results.charCounts[i] > 0) {
                char c = (char) i;
                String s = new String(new char[]{c});
                State state = sequenceType.getState(s);
                if (state != null) {
                    Integer current = frequencies.get(state);
                    if (current == null) {
                        current = 0;
                    }
                    frequencies.put(state, current + results.charCounts[i]);
                }
            }
        }
        sequenceViewer.viewer.controls.setFrequencies(frequencies, parameters.wrapped);
        // Pairs with setCalculatingStatistics(true) in startCalculation.
        sequenceViewer.viewer.controls.setCalculatingStatistics(false);
    }

}
