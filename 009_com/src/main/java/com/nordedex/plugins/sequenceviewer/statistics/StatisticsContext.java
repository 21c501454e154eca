/*
 * Computes the figures for the sequence viewer's statistics panel on one low-priority background
 * thread: character counts, base totals, pairwise identity and similarity, sequence length and
 * coverage figures, codon translation frequencies and sections supplied by extensions. On the
 * Swing thread, buildParameters copies the viewer model and selection into a Context, and publish
 * hands that Context to the executor inside a CalculationRunnable. On the background thread,
 * calculateStatistics first turns the selection into selectedRegions and a map from residue
 * intervals to row intervals. It then runs the counting, similarity, length, translation, coverage
 * and extension steps, checking for cancellation between steps and inside them. Cancellation works
 * through statisticsVersion: invalidate increments it, and each Context's progress listener
 * reports cancelled once its captured version no longer matches or its cancelled flag is set.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerExtensions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPropertyRetriever;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.HangWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * All the statistics functionality for SequenceViewer
 * Designed to be used as follows:
 *  1. After the data model is updated, call invalidate()
 * 2. If the UI needs updating ASAP, call update().
 * 3. If the UI does NOT need updating ASAP:
 *    a) in the Swing thread, call scheduleRefresh()
 *    b) SelectionListener calls invalidate()
 * 4. If control needs to return when the calculation is complete, call update() and then waitForCalculation();
 */
public final class StatisticsContext {
    /**
     * Owning viewer manager; every model and selection read, and the edtRunner used for
     * scheduling, goes through it.
     */
    SequenceViewerManager viewer;

    /** Single background thread for the calculations */
    private final ExecutorService backgroundExecutor;

    /**
     * Creates the one executor that publish uses; its worker thread is named and set to minimum
     * priority so statistics work yields to other threads.
     */
    public StatisticsContext(SequenceViewerManager sequenceViewer) {
        this.viewer = sequenceViewer;
        backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()  {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Calculate sequence viewer statistics in background");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * shutdown stops further submissions, which publish checks with isShutdown, but it does not
     * interrupt a running task; the following invalidate flags the current Context so a running
     * calculation stops at its next cancellation check.
     */
    public void dispose() {
        backgroundExecutor.shutdown();
        invalidate();
    }

    private Runnable refreshTask = new Runnable() {
        public void run() {
            // The refresh can run after the viewer is gone, so a disposed viewer gets no
            // recalculation.
            if(!viewer.isDisposed()) {
                recalculate();
            }
        }
    };

    /**
     * Schedules the current statistics to be recalculated on the swing thread - should always be scheduled AFTER the
     * UI has been updated. Eg. selection.
     */
    public void scheduleRefresh() {
        viewer.edtRunner.schedule(refreshTask);
    }
    /**
     * Computes the residue-interval to row-interval mapping for the given selection state without
     * starting a background calculation; it is only valid when viewer.isAlignment() is true, and a
     * contig that has alignment data yields an empty map.
     */
    public Map<Interval, List<Interval>> getSelectionForAlignmentStatistics(SequenceViewerSelectionState state) {
        if(!viewer.isAlignment()) {
            throw new IllegalStateException("Can't call getSelectionForAlignmentStatistics if isAlignmentOrContig()==false");
        }
        if(viewer.isContig() && viewer.getAlignmentData() != null) {
            return Collections.emptyMap();
        }
        // Passing a non-null state skips the Swing thread assertion in buildParameters;
        // computeSelectedIntervals then fills intervalMap, and each set is copied into a list in
        // the map's iteration order.
        Context context = createParameters(state);
        computeSelectedIntervals(context);
        Map<Interval, List<Interval>> map = new LinkedHashMap<Interval, List<Interval>>();
        for (Map.Entry<Interval, Set<Interval>> entry : context.intervalMap.entrySet()) {
            map.put(entry.getKey(), new ArrayList<Interval>(entry.getValue()));            
        }
        return map;
    }

    /**
     * Everything needed to calculate the statistics without reading from the sequence viewer's data model
     */
    static class Context {
        public SequenceViewerManager viewer;
        public SequenceViewerSelectionState selectionState;
        public List<SelectedRegion> selectedRegions;
        /**
         * Keyed by a selected residue interval after wrap splitting and circular clamping; each
         * value holds the row intervals selected over that range, with any interval that includes
         * the consensus row widened to start at 0. computeSelectedIntervals fills it and
         * simplifyIntervals may merge, expand or clear it.
         */
        public Map<Interval, Set<Interval>> intervalMap;

        /**
         * Consensus row returned by getSequence(-1); it is only set when the viewer is an
         * alignment, so index -1 otherwise yields null.
         */
        private CharSequence alignmentSequence;
        private List<SequenceCharSequence> sequences;
        boolean isAlignmentOrContig;
        boolean isAlignment;
        /**
         * Copy of statisticsVersion taken when the Context is built; the progress listener treats
         * any later change as cancellation, and the results are stamped with it so calculate can
         * match the cache.
         */
        int version;
        boolean isFullSelection;
        ProgressListener progressListener = ProgressListener.EMPTY;
        /**
         * Volatile because cancelRunning and publish set it on the Swing thread while the
         * background thread polls it.
         */
        volatile boolean cancelled;
        boolean includeEndGaps;
        /**
         * Set by computeSelectedIntervals when a region spans from the consensus row to the last
         * row, and cleared again for a full selection.
         */
        public boolean wrapsOrigin = false;
        SequenceType sequenceType;
        int totalColumns;
        int referenceIndex;
        /**
         * Holds viewer.getSequenceCount(), so every comparison against it elsewhere is in units of
         * rows, not residues.
         */
        int alignmentLength;
        SequenceViewerPropertyRetriever propertyRetriever;
        public EndGapsManager endGapsManager;
        /**
         * summary is the viewer's summary of the whole list; selectionSummary is set to it only
         * when nothing is selected, and that switches countCharacters and calculateLengthStats to
         * their summary-based paths.
         */
        public SequenceListSummary summary;
        public SequenceListSummary selectionSummary;

        /**
         * Index -1 is the consensus row; every other index goes straight to the sequence list, so
         * an index outside the list fails in List.get.
         */
        public CharSequence getSequence(int index) {
            if(index == -1) {
                return alignmentSequence;
            }
            return sequences.get(index);
        }
        
        /**
         * Residue count of a row: its full length minus every '-' in it, so both end gaps and
         * internal gaps are excluded. Example: "--AC-G--" gives 8 - 5 = 3.
         */
        public int getUngappedLength(int index) {
            CharSequence sequence = getSequence(index);
            return sequence.length() - CharSequenceUtilities.count('-', sequence);
        }

        /**
         * Throws when the end gaps manager's column count differs from viewer.maxSequenceLength;
         * it is called while the Context is built and again before intervals are computed on the
         * background thread.
         */
        private void checkEndGapsColumns() {
            if(endGapsManager != null && endGapsManager.getNumberOfColumns() != viewer.maxSequenceLength) {
                throw new IllegalStateException(
                        "parameters.endGapsManager.getNumberOfColumns()=" + endGapsManager.getNumberOfColumns()
                        + " but manager.maximumSequenceLength=" + viewer.maxSequenceLength
                        + " circularAlignmentLength=" + viewer.getCircularLength());
            }
        }

        /**
         * For alignments only, rejects a region whose residue interval ends past
         * viewer.maxSequenceLength, and puts the circular length into the message.
         */
        private void checkRegionBounds(SelectedRegion region) {
            if(viewer.isAlignment() && region.getResidueInterval().getMaxExclusive() > viewer.maxSequenceLength) {
                throw new IllegalStateException("maximumSequenceLength=" + viewer.maxSequenceLength
                        + " but region=" + region
                        + " circularAlignmentLength=" + viewer.getCircularLength());
            }
        }

    }

    /**
     * Full-selection result that calculate reuses when its version equals the Context's version;
     * reset clears it.
     */
    CalculationResults cachedStatistics = null;

    /**
     * Incremented by invalidate; every Context captures it, and a mismatch makes that Context's
     * listener report cancelled. Volatile so the background thread sees increments made on the
     * Swing thread.
     */
    private volatile int statisticsVersion = 0;

    /**
     * Marks the current statistics as invalid. Cancels the current calculation if any
     */
    public void invalidate() {
        // Incrementing the version already cancels every outstanding Context through its listener;
        // cancelRunning also sets the flag that some loops read directly from
        // parameters.cancelled.
        statisticsVersion++;
        cancelRunning();
    }

    private void cancelRunning() {
        // Only the latest published Context is flagged here; publish flags the one before it.
        if(currentParameters != null) {
            currentParameters.cancelled = true;
        }
    }

    /**
     * Kick off the computation in the background.<br>
     * This method is non-blocking. It will throw an exception if called out of the swing thread due to race conditions
     */
    private void recalculate() {
        if (SequenceViewer.isDisposing()) {
            //no need to deal with this: if they are disposing then stats won't matter.
            return;
        }
        // The running calculation is flagged first; the view is then flushed, and only after that
        // is a fresh Context built from the live selection and published.
        cancelRunning();
        viewer.view.flushUpdates();
        publish(createDefaultParameters());
    }

    /**
     * Set by update only when it found a calculation running, and read by waitForCalculation;
     * false means there is nothing to wait for.
     */
    private boolean calculationQueued = false;
    /**
     * If a calculation is running, cancels it and publishes a replacement.
     *
     * @param block true to also schedule a refresh
     */
    public void update(boolean block) {
        // The queued flag is cleared first, so a call that finds nothing running makes
        // waitForCalculation return at once.
        Utils.assertSwingThread();
        calculationQueued = false;
        // Nothing is published unless a calculation is already running.
        if(calculationRunning) {
            calculationQueued = true;
            // invalidate increments the version and flags the running Context; the Context
            // published next is built with cancelled=true and carries only the new version, so
            // calculateStatistics returns null for it at once.
            invalidate();
            //we have to cancel the currently running job, otherwise two will be run in parallel.
            // We don't cancel all jobs for a given thread, because this will keep starting, which means
            // no calculate could ever complete.
            publish(buildParameters(true, null));
            // With block set, refreshTask is also scheduled on the Swing thread to recalculate
            // from the current selection.
            if(block) {
                scheduleRefresh();
            }
        }
    }

    public void waitForCalculation() {
        // Returns at once unless update found a running calculation; otherwise it busy-waits on
        // the calling thread until calculationFinished is true.
        if(!calculationQueued) {
            return;
        }
        // Polls every 20 ms and ignores interrupts; a message is logged on polls 1 to 9 and then
        // on every tenth poll (10, 20, 30...), and the total wait goes to Logs.duration with a
        // threshold of 100.
        int i = 0;
        long start = Logs.start();
        while(!calculationFinished) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignore) {
            }
            i++;
            if(!calculationFinished && (i<10 || i % 10 == 0)) {
                Logs.info("waiting for statistics calculation to complete");
            }
        }
        Logs.duration(start, 100, "Should be quick to abort calculation as this is locking up the swing thread");
    }


    /**
     * Static, so the timing warning in createParameters is skipped on the first call in the
     * process and checked on every call after it.
     */
    private static volatile boolean timingChecked = false;

    Context createDefaultParameters() {
        return createParameters((SequenceViewerSelectionState)null);
    }

    /**
     * Wraps buildParameters in a timing check, since building the Context is expected to be near
     * instant.
     */
    Context createParameters(SequenceViewerSelectionState state) {
        long start = Logs.start();
        long startMillis = System.currentTimeMillis();
        Context parameters = buildParameters(false, state);
        long duration = Logs.duration(start, 100, "create statistics parameters");
        // A warning needs all of these: a reported duration over 1000, a test run or
        // non-distribution build, a call that is not the first, a wall clock that also moved more
        // than 100 ms, and a viewer still live. Example: a first call taking 2 s only sets
        // timingChecked.
        if(duration > 1000 && (TestGeneious.isRunningTest() || !BuildInfo.isDistribution()) && timingChecked && System.currentTimeMillis() > startMillis+100 && !viewer.isDisposed()) {
            String message = "It should be almost instant creating statistics parameters but it took " + duration + " milliseconds. This could be due to the CPU under heavy load for other software, or a bug. This check isn't made in distribution versions.";
            Logs.warning(message);
            Logs.info("Threads=" + HangWatcher.getAllThreadStackTraces());

            if(TestGeneious.isRunningTest() && SystemUtilities.isMac()) {
               //not thrown on Mac test runs
            }
            else {
                // The exception is thrown from a later Swing-thread task rather than here, so the
                // caller still gets its parameters; test runs on Mac skip it.
                viewer.edtRunner.invokeLater(new Runnable() {
                    public void run() {
                        throw new RuntimeException(message);
                    }
                });
            }
        }
        timingChecked = true;
        return parameters;
    }

    /**
     * Splits a residue interval that runs past the end of a single circular row into two pieces.
     * Example: maxSequenceLength 100, one circular row and residues [90,110) give [90,100) and
     * [0,10). Any other input, including a selection of several rows, comes back as a one-element
     * list.
     */
    private static List<Interval> splitWrappingInterval(Interval originalSequences, Interval relativeSequences, SequenceViewerManager viewer) {
        if(originalSequences.getLength() == 1 && viewer.isCircularSequence(originalSequences.getMin())){
            int length = viewer.maxSequenceLength;
            if(relativeSequences.getMaxExclusive() > viewer.maxSequenceLength) {
                return Arrays.asList(
                        new Interval(relativeSequences.getMin(), length),
                        new Interval(0, relativeSequences.getMaxExclusive()-length));
            }
        }
        return Arrays.asList(relativeSequences);
    }

    /**
     * Export the current state of the model so that it can be passed to the calculation in the background
     * Must be called from the Swing thread so that there are no race conditions!
     *
     * @param selectionState If non-null, we would like statistics based on this selection. If null, the current viewer
     * selection is used.
     */
    Context buildParameters(boolean cancelled, SequenceViewerSelectionState selectionState) {
        // Only the flag and the version are set on a cancelled Context; every other field keeps
        // its default.
        final Context parameters = new Context();
        parameters.cancelled = cancelled;
        parameters.version = statisticsVersion;

        if(cancelled) {
            return parameters;
        }

        if(selectionState == null) {
            Utils.assertSwingThread(); //this is here to ensure that if we are scheduling on the Swing thread, there are no race conditions.
        }
        final SequenceViewerSelectionState state = selectionState != null ? selectionState : viewer.selection.getSelectionState();

        parameters.viewer = viewer;
        parameters.selectionState = state;

        if(viewer.isAlignment()) {
            // Region bounds are checked here on the original regions, and again in
            // computeSelectedIntervals on the background thread.
            for (SelectedRegion region : state.getSelectedRegions()) {
                parameters.checkRegionBounds(region);
            }
        }

        // selectedRegions and intervalMap start empty; computeSelectedIntervals fills them later
        // on the background thread.
        parameters.selectedRegions = new ArrayList<SelectedRegion>();
        parameters.intervalMap = new LinkedHashMap<Interval, Set<Interval>>();
        parameters.summary = viewer.getSequenceListSummary();
        parameters.includeEndGaps = viewer.displayOptions.includeEndGaps();
        parameters.sequenceType = viewer.getSequenceType();
        parameters.referenceIndex = viewer.reference.getIndex();
        parameters.alignmentLength = viewer.getSequenceCount();
        // Built over the same state as the regions; calculateExtensionStatistics later gives it
        // the computed state frequencies.
        parameters.propertyRetriever = new SequenceViewerPropertyRetriever(viewer, state);

        // A silent listener used only for cancellation: it reports cancelled when the flag is set
        // or when invalidate has moved statisticsVersion past this Context's version. Progress and
        // messages are discarded.
        parameters.progressListener = new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String message) {
            }

            public boolean isCanceled() {
                if(parameters.cancelled) {
                    return true;
                }
                if(parameters.version != statisticsVersion) {
                    return true;
                }
                return false;
            }
        };

        final int totalColumns = viewer.getTotalColumns();

        // isAlignmentOrContig takes viewer.isAlignment() and isAlignment takes viewer.isContig();
        // countCharacters, calculateStatistics and the coverage branch test them with exactly
        // these values.
        parameters.isAlignmentOrContig = viewer.isAlignment();
        parameters.isAlignment = viewer.isContig();
        // getSequence reads this list later on the background thread; the counting and similarity
        // paths wrap each row with CharSequenceUtilities.immutableCopyOf before reading it.
        parameters.sequences = viewer.sequenceData.getSequences();
        if(viewer.isAlignment()) {
            parameters.alignmentSequence = viewer.sequenceData.getCharSequence(-1);
        }
        parameters.endGapsManager = viewer.sequenceData.endGapsManager;
        // Checked now against the values just read, and again in computeSelectedIntervals.
        parameters.checkEndGapsColumns();
        parameters.totalColumns = totalColumns;

        return parameters;
    }

    /**
     * Runs on the background thread: it turns the selection into selectedRegions and intervalMap
     * and decides isFullSelection and wrapsOrigin. With a selection, each region is split at the
     * circular origin, widened to all rows when it spans the consensus to the last row, clamped to
     * the circular length and split by SelectedRegion.splitIntoRegions, and then the map is
     * simplified. With no selection, the whole alignment becomes one region.
     */
    private static void computeSelectedIntervals(Context parameters) {
        SequenceViewerSelectionState state = parameters.selectionState;
        SequenceViewerManager viewer = parameters.viewer;
        // compareLength is the row count and row -1 is the consensus, so a selection that touches
        // rows -1 and compareLength-1 spans every row.
        int compareLength = viewer.getSequenceCount();

        parameters.checkEndGapsColumns();

        if(state.hasSelection()) {
            int i = 0;
            for (SelectedRegion selectedRegion : state.getSelectedRegions()) {
                parameters.checkRegionBounds(selectedRegion);
                // We split things up if the region wraps
                for (Interval splitInterval : splitWrappingInterval(selectedRegion.getSequenceInterval(), selectedRegion.getResidueInterval(), viewer)) {
                    //this code can execute A LOT, so we need to check every so often DURING the loop
                    if((i++) == 1000) {
                        // Because of the post-increment, the flag is read once every 1001 split
                        // intervals.
                        if(parameters.cancelled) {
                            return;
                        }
                        i = 0;
                    }
                    Interval baseSequences = selectedRegion.getSequenceInterval();
                    // Example: with 5 rows, selected rows [-1,5) contain -1 and 4, so the regions
                    // use rows [0,5) and wrapsOrigin is set.
                    if(baseSequences.contains(-1) && baseSequences.contains(compareLength-1)) {
                        //the selection covers the consensus and the last sequence, so take all sequences
                        baseSequences = new Interval(0, viewer.getSequenceCount());
                        parameters.wrapsOrigin = true;
                    }

                    Interval relativeSequences = splitInterval;
                    // Circular clamping only applies to selections of more than one row; a single
                    // circular row was already split by splitWrappingInterval.
                    if(baseSequences.getLength() > 1) {
                        relativeSequences = applyCircularLength(parameters, relativeSequences);
                    }
                    // Regions are appended, so overlapping selections can add several regions over
                    // the same rows; countDistinctColumns counts each row once.
                    parameters.selectedRegions.addAll(new SelectedRegion(baseSequences, relativeSequences).splitIntoRegions(viewer, parameters.progressListener));
                    //the unsplit version (ie for split wrapping)
                    Interval originalUnsplitRelativeInterval = selectedRegion.getSequenceInterval();
                    // Example: an original row interval [-1,3) is recorded as [0,3), dropping the
                    // consensus row.
                    if(originalUnsplitRelativeInterval.contains(-1)) {
                        //wraps the end - the split version is not useful - the count should be the whole sequence
                        originalUnsplitRelativeInterval = new Interval(0, originalUnsplitRelativeInterval.getMaxExclusive());
                    }
                    // The map is keyed by the clamped residue interval, so two regions over the
                    // same residues share one set, and the set drops duplicate row intervals.
                    Set<Interval> intervalSet = parameters.intervalMap.get(relativeSequences);
                    if(intervalSet == null) {
                        intervalSet = new LinkedHashSet<Interval>();
                        parameters.intervalMap.put(relativeSequences, intervalSet);
                    }
                    intervalSet.add(originalUnsplitRelativeInterval);
                }
            }
            simplifyIntervals(parameters);

        }
        else {
            //entire alignment is selected
            Interval baseSequences = new Interval(0, compareLength);
            // The whole-alignment region spans residues [0, getAlignmentWidth()) and every row,
            // and the map gets a one-element set for it.
            Interval relativeSequences =new Interval(0, viewer.getAlignmentWidth());
            SelectedRegion region = new SelectedRegion(baseSequences, relativeSequences);
            parameters.checkRegionBounds(region);
            parameters.selectedRegions.add(region);
            parameters.intervalMap.put(relativeSequences, Collections.singleton(baseSequences));
            // selectionSummary is set only here, so the summary-based counting and length paths
            // run only when nothing is selected.
            parameters.selectionSummary = parameters.summary;
        }

        // Full means exactly one region equal to all rows across the full width; any split, extra
        // region or partial range makes it false, which turns off both the cached result in
        // calculate and the summary-based similarity.
        parameters.isFullSelection = parameters.selectedRegions.equals(Arrays.asList(
                new SelectedRegion(0, viewer.getSequenceCount(), 0, viewer.getAlignmentWidth())));
        // This also means a translatable alignment selected completely by hand is not treated as
        // full, so the cache lookup and the summary similarity shortcut are not used for it.
        if(state.hasSelection() && TranslationFrequencies.canTranslate(viewer)) {
            //codon frequencies are always recomputed when there is a selection
            parameters.isFullSelection = false;
        }

        if(parameters.isFullSelection) {
            //in a full selection, we don't care about the origin
            parameters.wrapsOrigin = false;
        }
    }

    /**
     * Simplifies a map with several entries. First it tries to merge them into one entry, which
     * works when every selected row is fully covered. Otherwise, if some entry holds a single
     * one-row interval, it expands all single-row sets when they all name the same row, or drops
     * the whole map when they don't. Maps with no single-row entry are left unchanged, and maps
     * with zero or one entry only get the expansion.
     */
    private static void simplifyIntervals(Context parameters) {
        if(parameters.intervalMap.size() <= 1) {
            //no point
            expandSingleCharacterIntervals(parameters);
            return;
        }
        // mergeIntervals leaves the map untouched when it returns false, so the checks below still
        // see the original entries.
        if(mergeIntervals(parameters)) {
            return;
        }
        if(hasSingleCharacterSet(parameters)) {
            if(allSameSinglePosition(parameters)) {
                expandSingleCharacterIntervals(parameters);
            }
            else {
                // With an empty map, the similarity loop in calculateStatistics runs zero times
                // and the similarity percentages keep their defaults.
                parameters.intervalMap.clear();
                return;
            }
        }
    }

    /**
     * Replaces each set that holds exactly one interval of at most one row with all rows [0,
     * count). Example: {[2,3)} becomes {[0,count)}, so similarity for that residue range is taken
     * over every row.
     */
    private static void expandSingleCharacterIntervals(Context parameters) {
        int compareLength = parameters.viewer.getSequenceCount();
        for (Map.Entry<Interval, Set<Interval>> intervalMapEntry : parameters.intervalMap.entrySet()) {
            Set<Interval> intervalSet = intervalMapEntry.getValue();
            if (intervalSet.size() == 1 && intervalSet.iterator().next().getLength() <= 1) {
                intervalSet.clear();
                intervalSet.add(new Interval(0, compareLength));
            }
        }
    }

    private static boolean allSameSinglePosition(Context parameters) {
        // -2 marks "not yet seen" because -1 is a real row index, the consensus. The method
        // returns false on the first interval longer than one row or on a second, different start;
        // an empty map counts as true.
        int base = -2;
        for (Map.Entry<Interval, Set<Interval>> intervalMapEntry : parameters.intervalMap.entrySet()) {
            for (Interval interval : intervalMapEntry.getValue()) {
                if(interval.getLength() > 1) {
                    return false;
                } else if(base == -2) {
                    base = interval.getMin();
                } else if (base != interval.getMin()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when some entry's set is exactly one interval of length one; a single zero-length
     * interval does not count here, unlike in expandSingleCharacterIntervals.
     */
    private static boolean hasSingleCharacterSet(Context parameters) {
        for (Map.Entry<Interval, Set<Interval>> intervalMapEntry : parameters.intervalMap.entrySet()) {
            Set<Interval> intervalSet = intervalMapEntry.getValue();
            if (intervalSet.size() == 1 && intervalSet.iterator().next().getLength() == 1) {
                return true;
            }
        }
        return false;
    }

    /** If all the sequences (or end gaps) are being included, then it doesnt make sense to have an interval map.
     * Return true if we did this*/
    private static boolean mergeIntervals(Context parameters) {
        // The merge succeeds only if, for every row in every set, the entry's residue interval
        // starts at or before the row's leading gaps length and ends at or after the start of its
        // trailing gaps, so it covers all of the row's residues. Example: keys [0,50) and [40,100)
        // with rows 0 and 1 fully covered give one entry [0,100) -> {[0,1),[1,2)}.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        Set<Interval> sequencesSet = new LinkedHashSet<Interval>();
        for (Map.Entry<Interval, Set<Interval>> intervalMapEntry : parameters.intervalMap.entrySet()) {
            Interval relativeInterval = intervalMapEntry.getKey();
            for (Interval interval : intervalMapEntry.getValue()) {
                for (Integer sequenceIndex : interval) {
                    SequenceCharSequence sequence = SequenceCharSequence.valueOf(parameters.getSequence(sequenceIndex));
                    if (!(relativeInterval.getMin() <= sequence.getLeadingGapsLength()
                            && relativeInterval.getMaxExclusive() >= sequence.getTrailingGapsStartIndex())) {
                        // Returning here leaves intervalMap unchanged, since sequencesSet is
                        // local.
                        return false;
                    }
                    sequencesSet.add(new Interval(sequenceIndex));
                }
            }
            min = Math.min(relativeInterval.getMin(), min);
            max = Math.max(relativeInterval.getMaxExclusive(), max);
        }
        parameters.intervalMap.clear();
        Interval interval = new Interval(min, max);
        // As in computeSelectedIntervals, clamping to the circular length only happens when more
        // than one distinct row was collected.
        if(sequencesSet.size() > 1) {
            interval = applyCircularLength(parameters, interval);
        }
        parameters.intervalMap.put(interval, sequencesSet);
        return true;
    }

    /**
     * Clamps an interval to [0, circular length) when the alignment is circular and the interval
     * is at least that long. Example: a circular length of 100 and [30,140) give [0,100); a
     * circular length of 0 leaves the interval unchanged.
     */
    private static Interval applyCircularLength(Context parameters, Interval interval) {
        if(parameters.propertyRetriever.getCircularAlignmentLength() > 0 && interval.getLength() >= parameters.propertyRetriever.getCircularAlignmentLength()) {
            interval = new Interval(0, parameters.propertyRetriever.getCircularAlignmentLength());
        }
        return interval;
    }

    //**** START TASK CONTROL

    Context currentParameters = null;
    /**
     * currentParameters is the latest published Context and previousParameters the one it
     * replaced; publish writes both, on the Swing thread.
     */
    private Context previousParameters = null;

    /** true if a task is running on the background thread */
    boolean calculationRunning = false;
    /**
     * Volatile because waitForCalculation polls it in a loop; publish clears it through
     * setFinished(false) when a task is submitted.
     */
    private volatile boolean calculationFinished = false;

    /**
     * Kick off the computation in the background using the current state of the model
     */
    private void publish(final Context parameters) {
        Utils.assertSwingThread(); //must only be called in the Swing thread to avoid race conditions
        if(viewer.controls == null || viewer.controls.statisticsControls == null) {
            //somehow the panel isn't set up to initialise it when a selection changes, most likely a crash.
            Logs.warning("Ignoring null controls since probably caused by an earlier crash in the sequence viewer.");
            return;
        }
        // The controls show a calculating state from here until updateSequenceViewer calls
        // setCalculating(false).
        viewer.controls.statisticsControls.setCalculating(true);
        if(previousParameters != null) {
            //the underlying job task pool should only ever be running a single job anyway, but in case it gets backed up we
            //never want to let it run old calculations
            previousParameters.cancelled = true;
        }
        // Example: with A current and B previous, publishing C flags B, makes A previous and C
        // current; A is left to invalidate or cancelRunning.
        previousParameters = currentParameters;
        currentParameters = parameters;
        // While a task is running nothing is submitted here; the new Context only replaces
        // currentParameters.
        if(calculationRunning) {
            //the processor thread should kick off this calculation
        }
        else {
            Runnable task = null;
            // finished is cleared and running is set before submission, so waitForCalculation
            // keeps polling from this point; if the executor has already been shut down, the task
            // is not submitted.
            setFinished(false);
            calculationRunning = true;
            task = new CalculationRunnable(this, parameters);

            if (!backgroundExecutor.isShutdown()) {
                backgroundExecutor.execute(task);
            }
        }
    }


    /**
     * Only characters below 128 are counted or case-folded; higher codes are skipped in the
     * counting loops.
     */
    private static final int ASCII_LIMIT = 128;

    /**
     * Slot of '-' in the count array, the same gap character that getUngappedLength counts; it is
     * left out of totalBases.
     */
    private static final int GAP_CHAR = 45;

    /**
     * Left out of determinedBases but still counted in totalBases.
     */
    private static final int ANY_CHAR = 42;

    /**
     * Clearing the flag is restricted to the Swing thread; setting it to true has no thread check.
     */
    private void setFinished(boolean finished) {
        if(!finished) {
            Utils.assertSwingThread(); //this must also be run on the swing thread, as it is called from publish
        }
        calculationFinished = finished;
    }

    /**
     * Call the calculation (whatever it is) - currently calls calculateStatistics
     */
    CalculationResults calculate(Context parameters) {
        // The cache only answers full selections, and only when its version equals this Context's
        // version, meaning no invalidate happened in between.
        if(parameters.isFullSelection && cachedStatistics != null && cachedStatistics.version == parameters.version) {
            return cachedStatistics;
        }
        long start = Logs.start();
        // Can return null when cancelled; the duration is only logged for runs that were not
        // cancelled.
        CalculationResults results = calculateStatistics(parameters);
        if(!parameters.cancelled) {
            //it is very common for statistics to be cancelled.
            Logs.duration(start, 1000, "SequenceViewerStatistics.calculateStatistics");
        }
        return results;
    }

    /**
     * Resets any cached information about the statistics. This will create an event in the Swing thread to recalculate
     * them, after which the sequence viewer GUI will be updated
     */
    public void reset() {
        cachedStatistics = null;
        scheduleRefresh();
    }

    /**
     * Maps each ASCII code to its upper-case form so 'a' and 'A' share one slot; characters
     * without case map to themselves.
     */
    private static final char[] upperCaseTable = new char[ASCII_LIMIT];
    static {
        for (char c = 0; c < ASCII_LIMIT; c++) {
            upperCaseTable[c] = Character.toUpperCase(c);
        }
    }

    /**
     * Builds a 256-slot count of upper-cased characters in the selection, or returns null when
     * cancelled. When selectionSummary is set, the summary supplies the counts and only the
     * reference row is scanned; otherwise every row of every selected region is scanned, the
     * consensus row included.
     */
    private static long[] countCharacters(final Context parameters, ProgressListener progress) {
        final long[] chars = new long[256];
        List<SelectedRegion> regions = parameters.selectedRegions;
        SequenceListSummary summary = parameters.selectionSummary;
        int displayLength = parameters.viewer.getDisplayLength();
        if(summary != null) {
            for(char c = 0; c < ASCII_LIMIT; c++) {
                long f = summary.getFrequency(c);
                chars[upperCaseTable[c]] += f;
            }
            // Example: 3 rows, a first row of length 100 and 280 characters including internal
            // gaps give 300 - 280 = 20 end-gap positions added to the gap slot.
            if(!parameters.includeEndGaps && (parameters.isAlignmentOrContig||parameters.isAlignment)) {
                //count the gaps in every column that the summary doesn't include
                long columnGaps = summary.getNumberOfSequences() * parameters.sequences.get(0).length() - summary.getNumberOfCharactersIncludingInternalGaps();
                chars[GAP_CHAR] += columnGaps;
            }
            // From here the region loop covers only the reference row over its whole length, or
            // nothing when there is no reference.
            regions = new ArrayList<SelectedRegion>();
            if(parameters.referenceIndex >= 0) {
                regions.add(new SelectedRegion(new Interval(parameters.referenceIndex), new Interval(0, parameters.getSequence(parameters.referenceIndex).length())));
            }
        }
        for (SelectedRegion region : regions) {
            Interval baseInterval = region.getSequenceInterval();
            Interval relativeInterval = region.getResidueInterval();
            for (int i = baseInterval.getMin(); i < baseInterval.getMaxExclusive(); i++) {
                // Cancellation is checked once per row, and every 1001 characters inside long
                // rows.
                if(progress.isCanceled()) {
                    return null;
                }
                int min = relativeInterval.getMin();
                int max = relativeInterval.getMaxExclusive();
                if (i == -1) {
                    CharSequence consensus = parameters.getSequence(-1);
                    // The consensus is built for [min,max) only, before it is read; the build
                    // stops early once the flag is set, and a cancelled build makes this method
                    // return null.
                    parameters.viewer.consensusBuilder.buildRange(min, max, new Cancelable() {
                        public boolean isCanceled() {
                            return parameters.cancelled;
                        }
                    });
                    if(parameters.cancelled) {
                        return null;
                    }
                    int j = 0;
                    for (int c = min; c < max; c++) {
                        if((j++) == 1000) {
                            if(progress.isCanceled()) {
                                return null;
                            }
                            j = 0;
                        }
                        char s = consensus.charAt(c);
                        if(s < ASCII_LIMIT) {
                            chars[upperCaseTable[s]]++;
                        }
                    }
                }
                else {
                    // Each row is wrapped as an immutable copy, which provides the end-gap bounds
                    // and charAtIgnoringEndGaps used by countRange.
                    SequenceCharSequence sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(i)));
                    int leadingGapsLength = sequence.getLeadingGapsLength();
                    int trailingGapStartIndex = sequence.getTrailingGapsStartIndex();
                    boolean cancelled = countRange(parameters, progress, chars, sequence, min, max, leadingGapsLength, trailingGapStartIndex);
                    if(cancelled) {
                        return null;
                    }
                    // When the display length is positive and the row's trailing gaps start at
                    // least one display length past min, the same [min,max) is counted again
                    // against positions shifted back by displayLength. Example: displayLength 100,
                    // min 10, leading 0 and trailing start 150 give a second pass with leading
                    // -100 and trailing 50.
                    if(displayLength > 0 && trailingGapStartIndex >= min+displayLength) {
                        //also count the range shifted back by the display length
                        cancelled = countRange(parameters, progress, chars, sequence, min, max, leadingGapsLength-displayLength, trailingGapStartIndex-displayLength);
                        if(cancelled) {
                            return null;
                        }
                    }
                    // Example: a reference with 30 leading gaps, min 10 and end gaps included gets
                    // 20 gaps added, because countRange skips end-gap positions entirely when end
                    // gaps are included.
                    if(displayLength > 0 && i == parameters.referenceIndex && parameters.referenceIndex >= 0) {
                        //the reference sequence counts its leading gaps in the range when end gaps are included
                        if(parameters.includeEndGaps && leadingGapsLength > min) {
                            chars[GAP_CHAR] += leadingGapsLength-min;
                        }
                    }
                }
            }
        }
        return chars;
    }

    /**
     * Counts the characters in the range of the given sequence, and the end gaps in the range unless end gaps
     * are included
     *
     * @return true if the calculation has been cancelled
     */
    private static boolean countRange(final Context parameters, ProgressListener progress, long[] chars, SequenceCharSequence sequence, int min, int max, int leadingGapsLength, int trailingGapStartIndex) {
        // Clips [min,max) to the row's residues and counts the clipped end-gap positions as gaps
        // only when end gaps are excluded. Example: min 0, max 50, leading 10, trailing start 40,
        // excluded: 10 + 10 gaps are added, and positions 10..39 are read as offsets 0..29. A
        // range lying entirely in end gaps adds only gaps, because the loop then runs zero times.
        if(min < leadingGapsLength) {
            if(!parameters.includeEndGaps) {
                chars[GAP_CHAR] += Math.min(max, leadingGapsLength)-min;
            }
            min = leadingGapsLength;
        }

        if(max > trailingGapStartIndex) {
            if(!parameters.includeEndGaps) {
                chars[GAP_CHAR] +=  max - Math.max(trailingGapStartIndex, min);
            }
            max = trailingGapStartIndex;
        }

        int sequenceMin = min - leadingGapsLength;
        int sequenceMax = max - leadingGapsLength;
        int j = 0;
        for (int c = sequenceMin; c < sequenceMax; c++) {
            if((j++) == 1000) {
                if(progress.isCanceled()) {
                    return true;
                }
                j = 0;
            }
            char s = sequence.charAtIgnoringEndGaps(c);
            if(s < ASCII_LIMIT) {
                chars[upperCaseTable[s]]++;
            }
        }
        return false;
    }


    /**
     * Runs the whole calculation for one Context on the background thread. It returns null when
     * cancelled before counting, after counting or inside the similarity loop. Later steps check
     * cancellation themselves and can stop early, leaving their fields at defaults, while the
     * result is still returned with the version stamped on it.
     */
    static CalculationResults calculateStatistics(Context parameters) {
        if(parameters.cancelled) {
            return null;
        }
        computeSelectedIntervals(parameters);
        if(parameters.cancelled) {
            return null;
        }
        CalculationResults stats = new CalculationResults();
        
        boolean isAmino = parameters.sequenceType == SequenceType.AMINO_ACID;

        // One subtask for each planned step: counting, one similarity step per map entry for
        // alignments, translation for data that is not amino acid, and the final
        // coverage-plus-extensions step. Example: a non-amino alignment with two map entries gives
        // 1 + 2 + 1 + 1 = 5.
        int numberOfIntervals = 1+ (parameters.isAlignmentOrContig ? (parameters.intervalMap.size()) : 0);
        if(!isAmino) {
            numberOfIntervals++;
        }
        numberOfIntervals++;
        CompositeProgressListener progressListener = new CompositeProgressListener(parameters.progressListener, numberOfIntervals);
        long start1 = Logs.start();
        progressListener.beginSubtask("Counting characters");
        accumulateCounts(parameters, stats, progressListener);
        Logs.duration(start1, 500, "SequenceViewerStatistics.countCharacters");

        // Asks the Context's own listener, so either the flag or a version change ends the run
        // here, including when counting returned null.
        if(parameters.progressListener.isCanceled()) {
            return null;
        }

        if(parameters.isAlignmentOrContig) {
            boolean includeEndGaps = parameters.includeEndGaps && parameters.isAlignmentOrContig;

            // A full selection with a list summary takes identity and similarity straight from the
            // summary instead of comparing rows.
            if(parameters.isFullSelection && parameters.summary!=null) {
                SequenceListSummary.PairwiseSimilarity similarity = parameters.summary.getAlignmentPairwiseSimilarity(includeEndGaps);
                stats.identicalSitesPercent = similarity.getFractionIdenticalSites() * 100;
                stats.identicalSites = (int) similarity.getNumberOfIdenticalSites();
                stats.similarityPercent = similarity.getSimilarityFraction() * 100;
            }
            else {
                SequenceListSummary.PairwiseSimilarity sequencePairwiseSimilarity = null;
                stats.identicalSites = 0;
                for (Map.Entry<Interval, Set<Interval>> intervalSetEntry : parameters.intervalMap.entrySet()) {
                    if(parameters.progressListener.isCanceled()) {
                        return null;
                    }
                    Interval sequenceInterval = intervalSetEntry.getKey();
                    Set<Interval> intervalSet  = intervalSetEntry.getValue();
                    // An entry counts as full when every row interval in its set spans [0,
                    // alignmentLength), that is all rows; the end gaps manager is then compared
                    // directly without building a row array.
                    boolean fullAlignment = true;
                    for (Interval interval : intervalSet) {
                        if(interval.getMin() != 0 || interval.getMaxExclusive() != parameters.alignmentLength) {
                            fullAlignment = false;
                        }
                    }

                    progressListener.beginSubtask("Calculating similarity");

                    SequenceListSummary.PairwiseSimilarity lastSimilarity;
                    if(fullAlignment) {
                        lastSimilarity = SequenceAlignmentStatistics.getSimilarity(
                                parameters.endGapsManager,
                                parameters.sequenceType,
                                sequenceInterval.getMin(),
                                sequenceInterval.getMaxInclusive(),
                                progressListener, includeEndGaps,
                                parameters.propertyRetriever);
                    }
                    else {
                        SequenceCharSequence[] sequences;
                        int[] indicies;
                        // A single row interval is copied in order; several intervals are first
                        // merged into an ordered set of distinct row indices, so overlapping
                        // intervals do not repeat rows. indicies records each array slot's
                        // original row for DelegatingPropertyRetriever.
                        if(intervalSet.size() == 1) {
                            Interval sequenceBaseInterval = intervalSet.iterator().next();
                            sequences = new SequenceCharSequence[sequenceBaseInterval.getLength()];
                            indicies = new int[sequences.length];
                            int j=0;
                            for (int i = sequenceBaseInterval.getMin(); i < sequenceBaseInterval.getMaxExclusive(); i++) {
                                indicies[j] = i;
                                sequences[j++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(i)));
                            }
                        }
                        else {
                            //todo: consider creating a LinkedIterator so we don't actually have to do this
                            Set<Integer> sequenceIndexSet = new LinkedHashSet<Integer>();
                            for (Interval interval : intervalSet) {
                                for (Integer i : interval) {
                                    sequenceIndexSet.add(i);
                                }
                            }
                            sequences = new SequenceCharSequence[sequenceIndexSet.size()];
                            indicies = new int[sequences.length];
                            int j = 0;
                            for (Integer sequenceIndex : sequenceIndexSet) {
                                indicies[j] = sequenceIndex;
                                sequences[j++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(sequenceIndex)));
                            }
                        }
                        long start = Logs.start();
                        DelegatingPropertyRetriever propertyRetriever = new DelegatingPropertyRetriever(sequences, parameters.propertyRetriever, indicies);
                        lastSimilarity = SequenceAlignmentStatistics.getSimilarity(sequences, parameters.sequenceType,
                                sequenceInterval.getMin(),
                                sequenceInterval.getMaxInclusive(),
                                progressListener,includeEndGaps,propertyRetriever
                        );
                        Logs.duration(start, 500, "SequenceViewerStatistics.getSimilarity");
                    }
                    // identicalSites is summed across entries, while the percentages come from the
                    // PairwiseSimilarity values, each new one combined with the running one
                    // through the two-argument constructor.
                    stats.identicalSites = stats.identicalSites + (int) lastSimilarity.getNumberOfIdenticalSites();
                    if(sequencePairwiseSimilarity == null) {
                        sequencePairwiseSimilarity = lastSimilarity;
                    }
                    else {
                        sequencePairwiseSimilarity = new SequenceListSummary.PairwiseSimilarity(lastSimilarity, sequencePairwiseSimilarity);
                    }
                }
                // With an empty map the percentages keep their defaults.
                if(sequencePairwiseSimilarity != null) {
                    stats.similarityPercent = sequencePairwiseSimilarity.getSimilarityFraction() * 100;
                    stats.identicalSitesPercent = sequencePairwiseSimilarity.getFractionIdenticalSites() * 100;
                }
            }
        }

        // alignmentLength is the row count, so length statistics need at least two rows.
        if(parameters.alignmentLength > 1) {
            long start = Logs.start();
            calculateLengthStats(parameters, stats, progressListener);
            Logs.duration(start, 500, "SequenceViewerStatistics.calculateReadLengths");
        }

        // beginNextSubtask matches the extra subtask counted above for data that is not amino
        // acid.
        if(!isAmino) { //don't bother with codon frequencies in amino acid alignments
            long start = Logs.start();
            progressListener.beginNextSubtask();
            stats.translationFrequencies = new TranslationFrequencies(
                    parameters.viewer,
                    parameters.selectionState,
                    parameters.isFullSelection,
                    progressListener);
            Logs.duration(start, 500, "SequenceViewerStatistics.CodonUsageStatistics");
        }

        {
            long start = Logs.start();
            // Coverage needs contig data, or alignment data with a reference row; extension
            // statistics run in every case and use the counts from accumulateCounts.
            if(parameters.isAlignment || (parameters.isAlignmentOrContig && parameters.referenceIndex >= 0)) {
                calculateCoverageStats(parameters.propertyRetriever, stats,progressListener);
            }
            progressListener.beginNextSubtask();
            calculateExtensionStatistics(parameters, stats, progressListener);
            Logs.duration(start, 500, "SequenceViewerStatistics.calculateCoverage");
        }

        //do this at the end so there is less of a race condition
        stats.version = parameters.version;
        return stats;
    }

    /**
     * Counts the characters in the selection and the total number of bases, which are averaged over the distinct
     * selected sequences when there is more than one.
     */
    static void accumulateCounts(Context parameters, CalculationResults stats, CompositeProgressListener progressListener) {
        // Nothing is totalled when counting or the distinct-row count returns null; in the second
        // case characterCounts is still kept.
        stats.characterCounts = countCharacters(parameters, progressListener);
        if(stats.characterCounts == null) {
            return;
        }
        Integer uniqueColumns = countDistinctColumns(parameters, progressListener);
        if(uniqueColumns == null) {
            return;
        }
        final long[] chars = stats.characterCounts;
        int length = chars.length;
        // Every slot except the gap adds to totalBases, and every slot except the gap and ANY_CHAR
        // adds to determinedBases.
        for (int i=0; i<length; i++) {
            if(i!=GAP_CHAR) {
                stats.totalBases+=chars[i];
                if(i != ANY_CHAR) {
                    stats.determinedBases+=chars[i];
                }
            }
        }
        // Example: 3 distinct rows with 301 non-gap characters give totalBases round(100.33) =
        // 100, and averagedOverColumns is set.
        if(uniqueColumns > 1) {
            stats.averagedOverColumns = true;
            stats.totalBases = Math.round(1.0 * stats.totalBases / uniqueColumns);
            stats.determinedBases = Math.round(1.0 * stats.determinedBases / uniqueColumns);
        }
    }

    /**
     * Returns the number of distinct rows across all selected regions, or null when cancelled or
     * when there are more than 100000 rows. A single region answers directly with its own row
     * count.
     */
    private static Integer countDistinctColumns(Context parameters, CompositeProgressListener progressListener) {
        if(parameters.selectedRegions.size() == 1) {
            return parameters.selectedRegions.get(0).getSequenceInterval().getLength();
        }
        if(parameters.alignmentLength > 100000) {
            //in entirely non-sequence selections (etc) this will not work properly anyway, and for performance
            // reasons, we prefer to just give an approximate result
            return null;
        }
        // The slots past the last row hold the consensus row, which is mapped from -1 to
        // alignmentLength+1.
        boolean[] uniqueColumns = new boolean[parameters.alignmentLength+2];
        int total = 0;
        int step = 0;
        for (SelectedRegion region : parameters.selectedRegions) {
            for (Integer i : region.getSequenceInterval()) {
                step++;
                if(step == 1000) {
                    if(progressListener.isCanceled()) {
                        return null;
                    }
                }
                assert i >= -2 : "Anything lower than -2 should never be used";
                if(i < 0 && i >= -2) {
                    //put the consensus at the end
                    i = parameters.alignmentLength - i;
                }
                // Each row index is counted once, even when several regions include it.
                if(!uniqueColumns[i]) {
                    uniqueColumns[i] = true;
                    total++;
                }
            }
        }
        return total;
    }



    /**
     * Gives the computed state frequencies to the property retriever, then asks each valid
     * extension for sections and, after validating them, adds them to stats.extensionStatistics.
     * For nucleotide data each extension is asked twice: once for the nucleotide data and once
     * over the translated protein sequences.
     */
    private static void calculateExtensionStatistics(Context parameters, CalculationResults stats, ProgressListener progressListener) {
        ArrayList<SequenceViewerExtensions.ViewerExtensionEntry> validExtensions = parameters.viewer.extensions.getValidExtensions();
        boolean nucleotides = parameters.propertyRetriever.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        if(nucleotides) {
            // Nucleotide frequencies come from characterCounts; amino acid frequencies from the
            // translation step are added only when they are not empty.
            parameters.propertyRetriever.setNucleotideFrequencies(SequenceViewerExtension.StateFrequencies.forNucleotides(stats.characterCounts, parameters.viewer.isAlignment()));
            Map<Character, Long> aminoAcidFrequencies = stats.getAminoAcidFrequencies();
            if(!aminoAcidFrequencies.isEmpty()) {
                parameters.propertyRetriever.setAminoAcidFrequencies(SequenceViewerExtension.StateFrequencies.forAminoAcids(aminoAcidFrequencies, parameters.viewer.isAlignment()));
            }
        }
        else {
            parameters.propertyRetriever.setAminoAcidFrequencies(SequenceViewerExtension.StateFrequencies.forAminoAcids(stats.characterCounts, parameters.viewer.isAlignment()));
        }
        // Two subtasks per extension for nucleotides and one otherwise, matching the beginSubtask
        // calls in the loop.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, validExtensions.size() * (nucleotides ? 2 : 1));
        for (SequenceViewerExtensions.ViewerExtensionEntry extension : validExtensions) {
            composite.beginSubtask();
            List<SequenceViewerExtension.StatisticsSection> statistics = new ArrayList<SequenceViewerExtension.StatisticsSection>(extension.getExtension().getStatistics(parameters.propertyRetriever, composite));
            if(nucleotides) {
                // Vertical positions are halved so nucleotide and translated sections interleave
                // in one order: v becomes v/2 here and (v+1)/2 for translated sections. Example:
                // 0.4 gives 0.2 for a nucleotide section and 0.7 for its translated one.
                List<SequenceViewerExtension.StatisticsSection> nuclSections = statistics.stream()
                        .map(nuclStat -> new SequenceViewerExtension.StatisticsSection(
                                nuclStat.getName(),
                                nuclStat.getNumericValue(),
                                nuclStat.getNicelyFormattedNameAndValue(),
                                nuclStat.getVerticalPosition() / 2.0,
                                nuclStat.getDocumentFieldsAndValues())
                        ).collect(Collectors.toList());
                composite.beginSubtask();
                List<SequenceDocument> codonProteinSequences = stats.translationFrequencies.getProteinSequences();
                // With no protein sequences from translation, the extension is not asked a second
                // time, but its second subtask has still been begun.
                if (codonProteinSequences.size() > 0) {
                    SequenceViewerExtension.PropertyRetrieverAndEditor codonFrequency =
                            SequenceViewerExtension.PropertyRetrieverAndEditor.forSequences(codonProteinSequences.toArray(new SequenceDocument[codonProteinSequences.size()]));
                    nuclSections.addAll(extension.getExtension().getStatistics(codonFrequency, composite).stream()
                            .map(statistic -> new SequenceViewerExtension.StatisticsSection(
                                    statistic.getName(),
                                    statistic.getNumericValue(),
                                    statistic.getNicelyFormattedNameAndValue(),
                                    (statistic.getVerticalPosition() + 1.0) / 2.0,
                                    statistic.getDocumentFieldsAndValues()))
                            .collect(Collectors.toList()));
                }
                statistics = nuclSections;
            }
            // A cancel stops before this extension's sections are validated or added; sections
            // from earlier extensions stay in stats.
            if(composite.isCanceled()) {
                return;
            }
            // An extension stops the run with a RuntimeException if a section lacks a formatted
            // value or a name, or has an empty name while the extension returned more than one
            // section.
            for (SequenceViewerExtension.StatisticsSection statistic : statistics) {
                if(statistic.getNicelyFormattedNameAndValue() == null) {
                    throw new RuntimeException("Extension "+extension.getExtension().getUniqueId()+" returned a statistic where getNicelyFormattedNameAndValue==null");
                }
                if(statistic.getName() == null) {
                    throw new RuntimeException("Extension "+extension.getExtension().getUniqueId()+" returned a statistic where name==null");
                }
                if(statistic.getName().equals("") && statistics.size() > 1) {
                    throw new RuntimeException("Extension "+extension.getExtension().getUniqueId()+" returned multiple statistics. If it does this, each statistic needs to have a name");
                }
            }
            stats.extensionStatistics.addAll(statistics);
        }
    }

    /**
     * Fills sequenceCount, min, max, mean and population standard deviation of the ungapped
     * lengths; sequenceCount is reset to 0 first, so an early return leaves it at zero.
     */
    private static void calculateLengthStats(Context parameters, CalculationResults stats, Cancelable cancelable) {
        long lengthTotal = 0;
        int count = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        stats.sequenceCount = 0;

        // With a summary, its distribution of lengths excluding gaps supplies min, max and the
        // frequency-weighted squared deviations. Example: lengths 10, 10 and 16 give mean 36 / 3 =
        // 12, then (4 + 4 + 16) / 3 = 8, a deviation of about 2.83.
        SequenceListSummary alignmentSummary = parameters.selectionSummary;
        if(alignmentSummary!=null) {
            int numberOfSequences = (int) alignmentSummary.getNumberOfSequences();
            if(numberOfSequences < 1) {
                return;
            }
            //use much faster summary calculation. Already been done
            ValueAndFrequencyDistribution sequenceLengthsExcludingGaps = alignmentSummary.getSequenceLengthsExcludingGaps();

            stats.sequenceCount = (int)alignmentSummary.getNumberOfSequences();
            stats.minLength = (int)sequenceLengthsExcludingGaps.getMin();
            stats.maxLength = (int)sequenceLengthsExcludingGaps.getMax();
            //todo: we could calculate mean from whole sequence...
            double mean = ((double) alignmentSummary.getNumberOfCharactersExcludingGaps()) / numberOfSequences;
            stats.meanLength = mean;

            double sumOfSquareDeviation = 0;
            for (ValueAndFrequencyDistribution.ValueAndFrequency valueAndFreq : sequenceLengthsExcludingGaps.getValues()) {
                int value = (int) valueAndFreq.getValue();
                long freq = valueAndFreq.getFrequency();
                double distanceFromMean = value-mean;
                sumOfSquareDeviation += distanceFromMean * distanceFromMean * freq;
            }
            stats.lengthStandardDeviation = Math.sqrt(sumOfSquareDeviation / numberOfSequences);
            return;
        }

        // Without a summary, the rows of all regions are deduplicated in a BitSet offset by the
        // lowest row index; the consensus row and the reference row are left out.
        int firstSequenceIndex = Integer.MAX_VALUE;
        int lastSequenceIndex = Integer.MIN_VALUE;
        for (SelectedRegion selectedRegion : parameters.selectedRegions) {
            Interval sequenceRange = selectedRegion.getSequenceInterval();
            firstSequenceIndex = Math.min(firstSequenceIndex, sequenceRange.getMin());
            lastSequenceIndex = Math.max(lastSequenceIndex, sequenceRange.getMaxExclusive());
        }
        BitSet sequences = new BitSet(lastSequenceIndex-firstSequenceIndex);
        for (SelectedRegion selectedRegion : parameters.selectedRegions) {
            Interval interval = selectedRegion.getSequenceInterval();
            for(int i=interval.getMin(); i<interval.getMaxExclusive(); i++) {
                if (i >= 0 && i != parameters.referenceIndex) {
                    sequences.set(i-firstSequenceIndex);
                }
                // Cancellation is checked for each row visited, in every loop of this path.
                if(cancelable.isCanceled()) {
                    return; //cancelled
                }
            }
        }
        for(int i = firstSequenceIndex; i<lastSequenceIndex; i++) {
            if(sequences.get(i-firstSequenceIndex)) {
                int length = parameters.getUngappedLength(i);
                min = Math.min(length, min);
                max = Math.max(length, max);
                lengthTotal += length;
                count++;
                if(cancelable.isCanceled()) {
                    return; //cancelled
                }
            }
        }
        // Only sequenceCount = 0 is written when no row qualifies, for example a selection of just
        // the consensus or the reference.
        if(count < 1) {
            return;
        }
        stats.sequenceCount = count;
        stats.minLength = min;
        stats.maxLength = max;
        //todo: we could calculate mean from whole sequence...
        double mean = ((double) lengthTotal) / count;
        stats.meanLength = mean;
        // A single row has no spread, so the deviation is only computed for two or more rows,
        // dividing by count.
        if(count > 1) {
            double sumOfSquareDeviation = 0;
            for(int i = firstSequenceIndex; i<lastSequenceIndex; i++) {
                if(sequences.get(i-firstSequenceIndex)) {
                    int length = parameters.getUngappedLength(i);
                    double distanceFromMean = length-mean;
                    sumOfSquareDeviation += distanceFromMean * distanceFromMean;
                    if(cancelable.isCanceled()) {
                        return; //cancelled
                    }
                }
            }
            stats.lengthStandardDeviation = Math.sqrt(sumOfSquareDeviation / count);
        }
    }

    /**
     * Fills coverage figures over the selected columns, counting rows other than the reference. A
     * full selection with a list summary copies the figures from the summary; otherwise the
     * bounding column range of all selection intervals is scanned, and which rows were selected is
     * ignored.
     */
    private static void calculateCoverageStats(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, CalculationResults stats, Cancelable cancelable) {
        int alignmentLength = propertyRetriever.getMaximumSequenceLength();
        // A positive circular length replaces the maximum sequence length as the full-width bound.
        if(propertyRetriever.getCircularAlignmentLength() > 0) {
            alignmentLength = propertyRetriever.getCircularAlignmentLength();
        }
        List<SequenceSelection.SelectionInterval> selectionIntervals = propertyRetriever.getSelectionForStatistics().getIntervals(false);
        boolean fullSelection = selectionIntervals.size() == 1 &&
                selectionIntervals.get(0).getMinResidue() == 0 &&
                selectionIntervals.get(0).getMaxResidue() == alignmentLength &&
                selectionIntervals.get(0).getSequencesRange().equals(new Interval(0, propertyRetriever.getNumberOfSequences()));
        if(propertyRetriever.getSequenceListSummary() != null && fullSelection) {
            SequenceListSummary summary = propertyRetriever.getSequenceListSummary();
            stats.referenceSequenceBases = summary.getReferenceSequenceBases();
            stats.referenceSequenceBasesCovered = summary.getReferenceSequenceBasesCovered();
            stats.coverageColumns = summary.getAlignmentNumberOfColumns();
            stats.coverageStandardDeviation = summary.getCoverageStandardDeviation();
            stats.meanCoverage = summary.getCoverageMean();
            SequenceListSummary.Coverage wholeAlignmentCoverage = summary.getCoverage(0, summary.getAlignmentNumberOfColumns());
            stats.minimumCoverage = wholeAlignmentCoverage.getMinimumCoverage();
            stats.maximumCoverage = wholeAlignmentCoverage.getMaximumCoverage();
            return;
        }
        stats.coverageColumns = 0;
        int residueMin = Integer.MAX_VALUE;
        int residueMax = -1;
        //For statistics calculation, we don't really care about sequence selection
        for (SequenceSelection.SelectionInterval selectionInterval : selectionIntervals) {
            residueMin = Math.min(residueMin, selectionInterval.getResidueInterval().getMin());
            residueMax = Math.max(residueMax, selectionInterval.getResidueInterval().getMaxInclusive());
        }

        // Residue bounds are inclusive, so [residueMin, residueMax] spans residueMax - residueMin
        // + 1 columns.
        int selectedColumns = residueMax - residueMin + 1;
        if(selectedColumns == 0) {
            return; //nothing meaningful to calculate
        }
        long coverageTotal = 0;
        long coverageForward = 0;
        long coverageReverse = 0;

        int minimumCoverage = Integer.MAX_VALUE;
        int maximumCoverage = 0;
        EndGapsManager endGaps = propertyRetriever.getEndGapsManager();
        int unignoredColumns = 0;
        int referenceSequenceBases = 0;
        int referenceSequenceBasesCovered = 0;

        // One cache per pass; its arrays are reused block by block as the scan moves right.
        CoverageCounts coverageCounts = new CoverageCounts(endGaps.getHashSize());
        // Without a reference row, referenceSequence is null and every column with zero coverage
        // is ignored.
        SequenceCharSequence referenceSequence = propertyRetriever.getReferenceSequenceIndex() >= 0
                ? propertyRetriever.getSequenceCharSequence(propertyRetriever.getReferenceSequenceIndex())
                : null;
        for (int i = residueMin; i <= residueMax; i++) {
            // A column with no covering rows is ignored for coverage unless the reference has a
            // character there that is not an end gap; such zero-coverage columns inside the
            // reference still count and pull the minimum to 0.
            int columnCount = getColumnCount(propertyRetriever, endGaps, coverageCounts, i, null);
            boolean residueForThisColumnIgnored = columnCount <= 0  && (referenceSequence == null || referenceSequence.isEndGap(i));
            //note that these gaps should be counted in the reference sequence but not the coverage stats
            if(referenceSequence != null && !referenceSequence.isGap(i)) {
                referenceSequenceBases++;
                if(columnCount > 0) {
                    referenceSequenceBasesCovered++;
                }
            }
            if(!residueForThisColumnIgnored) {
                unignoredColumns++;
                coverageTotal += columnCount;
                // These calls reuse the block cached by the total lookup for the same column, so
                // no new block is computed.
                coverageForward += getColumnCount(propertyRetriever, endGaps, coverageCounts, i, false);
                coverageReverse += getColumnCount(propertyRetriever, endGaps, coverageCounts, i, true);
                minimumCoverage = Math.min(minimumCoverage, columnCount);
                maximumCoverage = Math.max(maximumCoverage, columnCount);
            }
            if(cancelable.isCanceled()) {
                return; //cancelled
            }
        }
        stats.referenceSequenceBases = referenceSequenceBases;
        stats.referenceSequenceBasesCovered = referenceSequenceBasesCovered;
        stats.coverageColumns = unignoredColumns;
        // The mean is taken over unignored columns only.
        double coverageAverage = ((double) coverageTotal) / unignoredColumns;

        if(unignoredColumns > 1) {
            //this calculates the sum of square distance from the mean
            double sumOfSquareDeviation = 0;
            // A fresh cache is needed because getColumnCount throws for a column before the cached
            // block's start, and the first pass ended at residueMax.
            CoverageCounts coverageCounts2 = new CoverageCounts(endGaps.getHashSize());
            for (int i = residueMin; i <= residueMax; i++) {
                int columnCount = getColumnCount(propertyRetriever, endGaps, coverageCounts2, i, null);
                boolean residueForThisColumnIgnored = columnCount <= 0  && (referenceSequence == null || referenceSequence.isEndGap(i));
                if(!residueForThisColumnIgnored) {
                    double distanceFromMean = columnCount-coverageAverage;
                    sumOfSquareDeviation += distanceFromMean * distanceFromMean;
                }
                if(cancelable.isCanceled()) {
                    return; //cancelled
                }
            }
            // Population deviation, divided by the number of unignored columns.
            stats.coverageStandardDeviation = Math.sqrt(sumOfSquareDeviation/unignoredColumns);
        }
        stats.meanCoverage = coverageAverage;
        stats.meanForwardCoverage = ((double)coverageForward)/unignoredColumns;
        stats.meanReverseCoverage = ((double)coverageReverse)/unignoredColumns;
        stats.minimumCoverage = minimumCoverage;
        stats.maximumCoverage = maximumCoverage;
    }

    /**
     * Helper class to cache the counts for coverage stats
     */
    private static class CoverageCounts {
        /**
         * Per-column counts for the current block, indexed by column minus rangeStart and sized by
         * getHashSize(); a block length must fit within that size for the fills and indexing in
         * getColumnCount.
         */
        int[] totalCounts;
        int[] forwardCounts;
        int[] reverseCounts;
        /**
         * Starts as an empty block at 0, so the first lookup fills a block.
         */
        int rangeLength = 0;
        int rangeStart = 0;

        private CoverageCounts(int size) {
            totalCounts = new int[size];
            forwardCounts = new int[size];
            reverseCounts = new int[size];
        }
    }

    /**
     * Returns the coverage at column i: the total when b is null, the reverse-strand count when
     * true and the forward count when false. i must not be below the current block's start. When i
     * passes the cached block, a new block runs from i to the point where the set of potentially
     * covering rows changes, and the trimmed extent of every such non-reference row is added into
     * it.
     */
    private static int getColumnCount(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, EndGapsManager endGaps, CoverageCounts coverageCounts, int i, Boolean b) {
        final int index;
        if(i < coverageCounts.rangeStart) {
            throw new IllegalStateException();
        }
        if(i >= coverageCounts.rangeStart+coverageCounts.rangeLength) {
            int columnRangeEnd;
            columnRangeEnd = endGaps.getSamePotentialSequencesUpperBoundExclusive(i);
            coverageCounts.rangeStart = i;
            coverageCounts.rangeLength = columnRangeEnd -i;
            //only zero the elements we care about
            Arrays.fill(coverageCounts.totalCounts, 0, coverageCounts.rangeLength, 0);
            Arrays.fill(coverageCounts.reverseCounts, 0, coverageCounts.rangeLength, 0);
            Arrays.fill(coverageCounts.forwardCounts, 0, coverageCounts.rangeLength, 0);
            int circularAlignmentLength = propertyRetriever.getCircularAlignmentLength();
            for(int sequenceIndex : endGaps.getPotentialSequencesCoveringArray(i, propertyRetriever.getCircularAlignmentLength())) {
                if (sequenceIndex != propertyRetriever.getReferenceSequenceIndex()) {
                    SequenceCharSequence untrimmedSequence = endGaps.getSequence(sequenceIndex);
                    // A row covers [leading gaps + leading trim, trailing gaps start - trailing
                    // trim). Example: leading 20, trim 5, trailing start 200 and trim 10 give
                    // [25,190).
                    int min = untrimmedSequence.getLeadingGapsLength()+propertyRetriever.getLeadingTrimLength(sequenceIndex);
                    int max = untrimmedSequence.getTrailingGapsStartIndex()-propertyRetriever.getTrailingTrimLength(sequenceIndex);
                    boolean reversed = propertyRetriever.isReversedSequence(sequenceIndex);
                    addRange(coverageCounts, i, columnRangeEnd, reversed, min, max);
                    //if circularlength>0 &&  minCircular < i
                    //then we add in the min-circularLength..max-circularLength
                    if(circularAlignmentLength > 0 && max - circularAlignmentLength >= i) {
                        int min2 = min - circularAlignmentLength;
                        int max2 = max - circularAlignmentLength;
                        addRange(coverageCounts, i, columnRangeEnd, reversed, min2, max2);
                    }
                }
            }
            // A newly filled block starts at i, so i's slot is 0.
            index = 0;
        }
        else {
            index = i-coverageCounts.rangeStart;
        }
        final int returnValue;
        if(b == null) {
            returnValue = coverageCounts.totalCounts[index];
        }
        else if(b) {
            returnValue = coverageCounts.reverseCounts[index];
        }
        else {
            returnValue = coverageCounts.forwardCounts[index];
        }
        return returnValue;
    }

    /**
     * Clips [min2,max2) to the block [start,end) and increments the total and the matching strand
     * slot for each remaining column, stored at column - start. Example: block [100,140) and row
     * [120,200) increment slots 20 through 39.
     */
    private static void addRange(CoverageCounts coverageCounts, int start, int end, boolean reversed, int min2, int max2) {
        int useMin = min2;
        int useMax = max2;
        if(useMin < start) {
            useMin = start;
        }
        if(useMax > end) {
            useMax = end;
        }
        for (int i2=useMin; i2 < useMax; i2++) {
            coverageCounts.totalCounts[i2-start]++;
            if(reversed) {
                coverageCounts.reverseCounts[i2-start]++;
            }
            else {
                coverageCounts.forwardCounts[i2-start]++;
            }
        }
    }

    /**
     * Shows a finished result on the controls: extension sections come first and the sections
     * built from the results follow; then totals and similarity are set and the calculating state
     * is cleared.
     */
    private void updateSequenceViewer(Context parameters, CalculationResults statistics) {
        SequenceViewerStatisticsControls statisticsControls = viewer.controls.statisticsControls;
        List<SequenceViewerExtension.StatisticsSection> statisticSections = new ArrayList<SequenceViewerExtension.StatisticsSection>(statistics.extensionStatistics);
        statisticSections.addAll(statistics.buildSections(parameters, viewer));
        statisticsControls.setStatistics(statisticSections);
        statisticsControls.setTotalBases(statistics.totalBases);
        statisticsControls.setSimilarity(statistics.similarityPercent);
        statisticsControls.setCalculating(false);
        statisticsControls.refresh();
    }
}
