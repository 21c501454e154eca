/*
 * Computes the figures shown in a sequence viewer's statistics panel for the current selection, or
 * for the whole alignment when nothing is selected. Figures covered are character counts, pairwise
 * identity and similarity, ungapped length spread, codon usage, coverage and sections supplied by
 * viewer extensions. scheduleRefresh queues a refresh. refresh snapshots the viewer into a
 * CalculationParameters on the event dispatch thread, and startCalculation hands that snapshot to
 * one low-priority background thread running calculateStatistics. The result is passed back
 * through invokeAndWait, and updateControls shows it only if those parameters are still the
 * latest. Stale work is detected through the shared revision counter, the cancelled flag on each
 * parameters object and the currentParameters/calculationRunning pair, while lastStatistics caches
 * only whole-alignment results.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerExtensions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPropertyRetriever;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ComponentUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Mutable state here is mostly changed on the event dispatch thread. The static calculation
 * methods read most of what they need from a CalculationParameters object, though some still reach
 * the viewer through parameters.viewer.
 */
public final class StatisticsCalculator {
    /**
     * Supplies the selection, sequences, controls and backgroundRunner used throughout this class.
     */
    SequenceViewerManager viewer;
    /**
     * Created with a single thread, so calculation loops submitted here run one at a time, in
     * submission order.
     */
    private final ExecutorService backgroundExecutor;

    /**
     * Passed as the same instance on every scheduleRefresh call. Once the viewer is disposed it
     * does nothing, so a request still queued at disposal is ignored.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!viewer.isDisposed()) {
                refresh();
            }
        }
    };

    /**
     * Set only from whole-alignment results. calculate reuses it while its validityCounter equals
     * the requested revision, and clearCachedStatistics drops it.
     */
    SequenceStatisticsResults lastStatistics = null;
    private volatile int revision = 0; //incremented by invalidate(); results of an older revision are out of date
    /**
     * Set by recalculate only when it had to restart a running calculation. While false,
     * waitForStatistics returns immediately.
     */
    private boolean pendingCalculation = false;

    /**
     * Static, so it is shared by every calculator. It keeps createParametersFor from warning about
     * slow parameter creation until parameters have been built once in the process.
     */
    private static volatile boolean firstCalculationDone = false;
    /**
     * The most recent parameters handed to startCalculation. The background loop compares its own
     * parameters against this to decide whether its result is still wanted.
     */
    CalculationParameters currentParameters = null;
    /**
     * The parameters displaced by the latest request. They are marked cancelled when yet another
     * request arrives.
     */
    private CalculationParameters previousParameters = null;
    /**
     * True from the moment startCalculation submits a loop until the loop's callback on the
     * backgroundRunner ends it. While true, startCalculation only swaps currentParameters instead
     * of starting a second loop.
     */
    boolean calculationRunning = false;
    /**
     * Written only through setCalculating and polled by waitForStatistics. True means the loop has
     * produced a result and is about to hand it over.
     */
    private volatile boolean calculationFinished = false;

    public StatisticsCalculator(SequenceViewerManager viewer) {
        this.viewer = viewer;
        backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Calculate sequence viewer statistics in background"); //$NON-NLS-1$
                // Minimum priority keeps long statistics runs from competing with interactive
                // work.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * Stops the background executor and cancels any calculation in progress.
     */
    public void shutdown() {
        // After shutdown the executor takes no new work, so startCalculation stops submitting
        // loops. invalidate then makes any running calculation report itself cancelled.
        backgroundExecutor.shutdown();
        invalidate();
    }

    public void scheduleRefresh() {
        viewer.backgroundRunner.runCoalesced(refreshRunnable);
    }

    public Map<Interval, List<Interval>> getSelectionForAlignmentStatistics(SequenceViewerSelectionState selection) {
        // Only alignments are accepted. A contig that has an alignment data field yields an empty
        // map without reading the selection.
        if (!viewer.isAlignment()) {
            throw new IllegalStateException("Can't call getSelectionForAlignmentStatistics if isAlignmentOrContig()==false");
        } else if (viewer.isContig() && viewer.getAlignmentDataField() != null) {
            return Collections.emptyMap();
        }

        // Builds and fills regions for the given selection without starting a calculation. The
        // result therefore reflects fillRegions and simplifyRegions exactly as the background run
        // would see them.
        CalculationParameters parameters = createParametersFor(selection);
        fillRegions(parameters);

        // Each set is copied into a new list, so callers get neither the parameters' internal sets
        // nor their identity.
        Map<Interval, List<Interval>> returnMap = new LinkedHashMap<Interval, List<Interval>>();
        for (Map.Entry<Interval, Set<Interval>> entry : parameters.regionMap.entrySet()) {
            returnMap.put(entry.getKey(), new ArrayList<Interval>(entry.getValue()));
        }
        return returnMap;
    }

    /**
     * Raising the revision makes isCanceled true on every parameters built earlier, because they
     * keep their own copy. Such results also stop matching the lastStatistics cache check.
     */
    public void invalidate() {
        revision++;
        cancelCurrent();
    }

    /**
     * Only the latest parameters are flagged. Older ones rely on the revision check or on
     * startCalculation cancelling previousParameters.
     */
    private void cancelCurrent() {
        if (currentParameters != null) {
            currentParameters.cancelled = true;
        }
    }

    /**
     * Cancels any current calculation and starts a new one for the current state of the viewer.
     */
    private void refresh() {
        if (SequenceViewer.isGloballyEnabled()) {
            return;
        }

        // The running loop is told to stop before new parameters are built, so it does not spend
        // time on a selection that is being replaced.
        cancelCurrent();

        viewer.annotations.refreshDisplay();

        // createParameters reads the live selection and asserts the event dispatch thread, so
        // refresh must run there too.
        startCalculation(createParameters());
    }

    /**
     * If a calculation is running, invalidates it and replaces it with cancelled parameters. If no calculation is
     * running, does nothing.
     *
     * @param showInControls
     *            if true, schedules a refresh of the statistics afterwards.
     */
    public void recalculate(boolean showInControls) {
        // The cancelled parameters from buildParameters(true, null) become currentParameters while
        // the old loop keeps running. When that loop's callback finds currentParameters cancelled,
        // it ends the loop without updating the controls. Before that callback, the loop sets
        // calculationFinished, which waitForStatistics polls.
        Utils.assertEventDispatchThread();
        pendingCalculation = false;
        if (calculationRunning) {
            pendingCalculation = true;
            invalidate();
            startCalculation(buildParameters(true, null));
            if (showInControls) {
                scheduleRefresh();
            }
        }
    }

    /**
     * Blocks until a calculation restarted by {@link #recalculate(boolean)} has finished.
     */
    public void waitForStatistics() {
        // Sleeps in 20 ms steps until calculationFinished is true.
        if (!pendingCalculation) {
            return;
        }
        long start = DebugLog.startTiming();
        int counter = 0;
        while (!calculationFinished) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                //don't care
            }
            counter++;
            // Logs on polls 1 to 10 and then on every tenth poll (20, 30, ...), so a long wait
            // does not flood the log.
            if (!calculationFinished && (counter < 10 || counter % 10 == 0)) {
                DebugLog.log("waiting for statistics calculation to complete"); //$NON-NLS-1$
            }
        }
        DebugLog.logIfSlow(start, 100, "Should be quick to abort calculation as this is locking up the swing thread");
    }

    CalculationParameters createParameters() {
        return createParametersFor(null);
    }

    /**
     * Builds parameters for the given selection, or for the live selection when it is null, and
     * times the build. In test runs or non-distribution builds, a build over 1000 ms that also
     * took over 100 ms of wall time after the first calculation triggers a warning and a thread
     * dump. Unless this is a test run on a Mac, it also throws a deferred RuntimeException on the
     * backgroundRunner. The parameters are returned either way.
     */
    CalculationParameters createParametersFor(SequenceViewerSelectionState selection) {
        long start = DebugLog.startTiming();
        long swingStart = System.currentTimeMillis();
        final CalculationParameters parameters = buildParameters(false, selection);
        final long creationTime = DebugLog.logIfSlow(start, 100, "create statistics parameters");

        if (creationTime > 1000 && (TestGeneious.isRunningTest() || !BuildType.isDistribution()) && firstCalculationDone && System.currentTimeMillis() > swingStart + 100 && !viewer.isDisposed()) {
            final String message = "It should be almost instant creating statistics parameters but it took " + creationTime + " milliseconds. This could be due to the CPU under heavy load for other software, or a bug. This check isn't made in distribution versions.";
            DebugLog.warning(message);
            DebugLog.log("Threads=" + ComponentUtilities.getThreadDump());
            if (!TestGeneious.isRunningTest() || !SystemUtilities.isMac()) {
                // Throwing inside invokeLater makes the failure surface on the runner later,
                // instead of aborting this call.
                viewer.backgroundRunner.invokeLater(new Runnable() {
                    public void run() {
                        throw new RuntimeException(message);
                    }
                });
            }
        }
        firstCalculationDone = true;
        return parameters;
    }

    /**
     * Splits a residue range that runs past the end of a single circular sequence into the part up
     * to maxSequenceLength and the part wrapped round to zero. For example, with maxSequenceLength
     * 1000, [950,1050) becomes [950,1000) and [0,50). Ranges covering several sequences, or not
     * passing the end, come back as a one-element list. Both returned lists have a fixed size.
     */
    private static List<Interval> splitCircularInterval(Interval seqRange, Interval posRange, SequenceViewerManager m) {
        boolean isCircularRegion = (seqRange.getLength() == 1) && m.isCircularSequence(seqRange.getMin())
                    && posRange.getMaxExclusive() > m.maxSequenceLength;

        if (isCircularRegion) {
            int unwrappedLength = m.maxSequenceLength;
            Interval circularInterval1 = new Interval(posRange.getMin(), unwrappedLength);
            Interval circularInterval2 = new Interval(0, posRange.getMaxExclusive() - unwrappedLength);

            return Arrays.asList(circularInterval1, circularInterval2);
        }
        return Arrays.asList(posRange);
    }

    /**
     * Creates the parameters for a calculation from the current state of the viewer. If cancelled is true, returns
     * parameters that are already cancelled without reading the viewer.
     */
    CalculationParameters buildParameters(boolean cancelled, SequenceViewerSelectionState selection) {
        // The revision is copied, so later invalidate calls can be detected by comparing against
        // the field.
        CalculationParameters parameters = new CalculationParameters();
        parameters.cancelled = cancelled;
        parameters.revision = revision;

        // Cancelled parameters hold no viewer, regions or progress listener other than EMPTY.
        // Every consumer must check cancelled before touching them; calculateStatistics does this
        // first.
        if (cancelled) {
            return parameters;
        }

        // Only reading the live selection requires the event dispatch thread. A caller-supplied
        // selection state skips the assertion.
        if (selection == null) {
            Utils.assertEventDispatchThread();
        }
        final SequenceViewerSelectionState sel = selection != null ? selection : viewer.selectionManager.getSelectionState();
        parameters.viewer = viewer;
        parameters.selection = sel;
        // Every selected region is checked against maxSequenceLength up front. validateRegion
        // throws IllegalStateException, so a stale selection fails here rather than during the
        // background run.
        if (viewer.isAlignment()) {
            for (SelectedRegion r : sel.copyRegions()) {
                parameters.validateRegion(r);
            }
        }

        // regions and regionMap start empty. fillRegions fills them later, on the background
        // thread inside calculateStatistics or on the caller's thread in
        // getSelectionForAlignmentStatistics.
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        parameters.regions = regions;
        parameters.regionMap = new LinkedHashMap<Interval, Set<Interval>>();
        parameters.alignmentSummary = viewer.getSequenceListSummary();
        parameters.includeEndGaps = viewer.statisticsOptions.isIncludeEndGaps();
        parameters.sequenceType = viewer.getSequenceType();
        parameters.referenceIndex = viewer.referenceSequence.getIndex();
        parameters.sequenceLength = viewer.getSequenceCount();
        parameters.propertyRetriever = new SequenceViewerPropertyRetriever(viewer, sel);

        // Progress updates and messages are discarded. Only cancellation matters, and isCanceled
        // reads the calculator's volatile revision, so the background thread sees invalidate
        // calls.
        parameters.progress = new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {}

            protected void _setIndeterminateProgress() {}

            protected void _setMessage(String message) {}

            public boolean isCanceled() {
                return parameters.cancelled || parameters.revision != revision;
            }
        };

        int maxLength = viewer.getMinimumSequenceNumber();

        parameters.isAlignment = viewer.isAlignment();
        parameters.isCircular = viewer.isContig();
        parameters.sequences = viewer.residues.getSequences();
        if (viewer.isAlignment()) {
            parameters.referenceSequence = viewer.residues.getSequence(-1);
        }
        parameters.endGapsManager = viewer.residues.endGapsManager;
        // Throws IllegalStateException if the end-gaps manager's column count differs from the
        // viewer's maxSequenceLength.
        parameters.validate();

        parameters.maxLength = maxLength;

        return parameters;
    }

    /**
     * Turns the selection into two structures. parameters.regions lists gap-split regions for
     * character counting and length statistics. parameters.regionMap maps each column interval to
     * the set of sequence ranges selected over it, and is used for similarity. The method also
     * decides fullAlignmentSelection and wrapsOrigin. It may return early, leaving regions partly
     * filled, when cancelled; calculateStatistics checks cancelled straight after.
     */
    private static void fillRegions(CalculationParameters parameters) {
        SequenceViewerSelectionState selection = parameters.selection;
        SequenceViewerManager m = parameters.viewer;
        int numSeq = m.getSequenceCount();

        parameters.validate();

        // A directed region is what counts as a selection here; without one the whole alignment is
        // used.
        if (selection.hasDirectedRegion()) {
            List<SelectedRegion> selectedRegions = selection.copyRegions();

            int countdown = 0;
            for (SelectedRegion region : selectedRegions) {
                parameters.validateRegion(region);
                for (Interval positionInterval : splitCircularInterval(region.getSequences(), region.getResidues(), m)) {
                    // Cancellation is checked once every 1001 intervals, which keeps the check
                    // cheap for selections with many regions.
                    if (countdown++ == 1000) {
                        if (parameters.cancelled) {
                            return;
                        }
                        countdown = 0;
                    }

                    // If the range runs from the reference row through the last sequence, for
                    // example [-1,5) with five sequences, it becomes [0,5) and wrapsOrigin is set.
                    // wrapsOrigin is cleared again at the end if the whole alignment turns out to
                    // be selected.
                    Interval seqRange = region.getSequences();
                    if (seqRange.contains(-1) && seqRange.contains(numSeq - 1)) {
                        //the reference and every sequence are selected: treat this as all sequences
                        seqRange = new Interval(0, m.getSequenceCount());
                        parameters.wrapsOrigin = true;
                    }

                    // Only multi-sequence ranges are clamped. A single circular sequence keeps the
                    // two halves produced by splitCircularInterval.
                    if (seqRange.getLength() > 1) {
                        positionInterval = clampToCircularLength(parameters, positionInterval);
                    }

                    // regions receives the pieces returned by splitByGaps, while regionMap below
                    // is keyed on the unsplit column interval.
                    parameters.regions.addAll(new SelectedRegion(seqRange, positionInterval).
                                    splitByGaps(m, parameters.progress));

                    // The sequence range is re-read from the region, so regionMap keeps the
                    // selection's own rows rather than the all-sequences replacement made above.
                    // For example, [-1,3) is recorded as [0,3).
                    seqRange = region.getSequences();
                    if (seqRange.contains(-1)) {
                        //a range starting at the reference is treated as starting at the first sequence
                        seqRange = new Interval(0, seqRange.getMaxExclusive());
                    }

                    // Regions sharing the same columns are grouped under one key. The
                    // LinkedHashSet drops duplicate ranges and keeps first-seen order.
                    Set<Interval> intervals = parameters.regionMap.get(positionInterval);
                    if (intervals == null) {
                        intervals = new LinkedHashSet<Interval>();
                        parameters.regionMap.put(positionInterval, intervals);
                    }
                    intervals.add(seqRange);
                }
            }
            simplifyRegions(parameters);
        } else {
            // With no selection, one region covers every sequence over [0, getMaxLength()). This
            // is the only place sequenceSummary is set, so the summary shortcuts in
            // countCharacters and calculateSequenceStatistics apply only when nothing is selected.
            Interval wholeAlignment = new Interval(0, numSeq);
            Interval wholeAlignmentResidues = new Interval(0, m.getMaxLength());
            final SelectedRegion wholeAlignmentRegion = new SelectedRegion(wholeAlignment, wholeAlignmentResidues);
            parameters.validateRegion(wholeAlignmentRegion);
            parameters.regions.add(wholeAlignmentRegion);
            parameters.regionMap.put(wholeAlignmentResidues, Collections.singleton(wholeAlignment));
            parameters.sequenceSummary = parameters.alignmentSummary;
        }

        // Uses List.equals, so this is true only when regions holds exactly one region equal to
        // the whole alignment. A selection covering everything also counts if splitByGaps returns
        // it whole.
        final SelectedRegion wholeAlignmentRegion = new SelectedRegion(0, m.getSequenceCount(), 0, m.getMaxLength());
        parameters.fullAlignmentSelection = parameters.regions.equals(Arrays.asList(wholeAlignmentRegion));

        // When codon usage depends on the selection, any directed selection disables the
        // whole-alignment path. That also disables the lastStatistics cache and the summary-based
        // similarity for it.
        if (selection.hasDirectedRegion() && CodonUsageStatistics.isSelectionDependent(m)) {
            parameters.fullAlignmentSelection = false;
        }

        if (parameters.fullAlignmentSelection) {
            parameters.wrapsOrigin = false;
        }
    }

    /**
     * Reshapes regionMap before similarity is calculated. With at most one column interval, only
     * single-row sets are widened. With several intervals, it first tries to merge them into one.
     * If the merge fails and some interval holds a single one-row range, the sets are widened when
     * all ranges are single rows starting at the same index; otherwise regionMap is cleared.
     */
    private static void simplifyRegions(CalculationParameters parameters) {
        if (parameters.regionMap.size() <= 1) {
            expandSingleColumnSets(parameters);
            return;
        }

        if (mergeIntoSingleInterval(parameters)) {
            return;
        } else if (hasSingleColumnSet(parameters)) {
            if (isSingleColumnAligned(parameters)) {
                expandSingleColumnSets(parameters);
            } else {
                // An empty regionMap leaves the similarity loop in calculateStatistics with
                // nothing to do, so identity and similarity percentages are not assigned for this
                // selection.
                parameters.regionMap.clear();
            }
        }
    }

    /**
     * A column interval whose set is one range of at most one row is widened to [0, numSeq).
     * Selecting columns in a single row therefore yields statistics over all sequences in those
     * columns; for example, {[2,3)} with 5 sequences becomes {[0,5)}.
     */
    private static void expandSingleColumnSets(CalculationParameters parameters) {
        int numSeq = parameters.viewer.getSequenceCount();
        for (Map.Entry<Interval, Set<Interval>> entry : parameters.regionMap.entrySet()) {
            Set<Interval> seqs = entry.getValue();
            if (seqs.size() == 1 && seqs.iterator().next().getLength() <= 1) {
                seqs.clear();
                seqs.add(new Interval(0, numSeq));
            }
        }
    }

    /**
     * Returns true only if every sequence range holds at most one sequence and all of them start at the same index.
     */
    private static boolean isSingleColumnAligned(CalculationParameters parameters) {
        // -2 is the sentinel for "not seen yet" because -1 is a valid row (the reference). Ranges
        // of length zero pass the length test and take part in the start comparison.
        int min = -2;

        for (Map.Entry<Interval, Set<Interval>> entry : parameters.regionMap.entrySet()) {
            for (Interval seqRange : entry.getValue()) {
                if (seqRange.getLength() > 1) {
                    return false;
                }
                int i = seqRange.getMin();
                if (min == -2) {
                    min = i;
                } else if (min != i) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any column interval maps to exactly one range holding exactly one row.
     */
    private static boolean hasSingleColumnSet(CalculationParameters parameters) {
        for (Map.Entry<Interval, Set<Interval>> entry : parameters.regionMap.entrySet()) {
            Set<Interval> ranges = entry.getValue();
            if (ranges.size() == 1 && ranges.iterator().next().getLength() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Succeeds only if every selected row's non-end-gap content lies wholly within its column
     * interval. The check is column min ≤ leading gaps length and column max ≥ trailing gaps
     * start. For example, a row with residues in columns 10..19 passes for [5,25) but fails for
     * [12,25). On success the map becomes one entry: the span from the smallest start to the
     * largest end, mapped to one single-row interval per row. Intervals [0,10) and [30,40)
     * therefore merge to [0,40), unselected columns between them included. On failure the map is
     * left untouched.
     */
    private static boolean mergeIntoSingleInterval(CalculationParameters parameters) {
        int col1 = Integer.MAX_VALUE;
        int col2 = Integer.MIN_VALUE;
        Set<Interval> seq = new LinkedHashSet<Interval>();

        for (Map.Entry<Interval, Set<Interval>> entry : parameters.regionMap.entrySet()) {
            Interval selectionCols = entry.getKey();
            Set<Interval> seqRanges = entry.getValue();
            Iterator<Interval> iterator = seqRanges.iterator();
            while (iterator.hasNext()) {
                Interval sequenceRange = iterator.next();
                Iterator<Integer> seqIterator = sequenceRange.iterator();
                while (seqIterator.hasNext()) {
                    int s = seqIterator.next();
                    SequenceCharSequence seqChars = SequenceCharSequence.valueOf(parameters.getSequence(s));
                    if (selectionCols.getMin() <= seqChars.getLeadingGapsLength()
                            && selectionCols.getMaxExclusive() >= seqChars.getTrailingGapsStartIndex()) {
                        seq.add(new Interval(s));
                    } else {
                        return false;
                    }
                }
            }
            col1 = Math.min(selectionCols.getMin(), col1);
            col2 = Math.max(selectionCols.getMaxExclusive(), col2);
        }
        parameters.regionMap.clear();
        Interval bases = new Interval(col1, col2);
        // Clamping to the circular length applies only when more than one row was merged, matching
        // the rule in fillRegions.
        if (seq.size() > 1) {
            bases = clampToCircularLength(parameters, bases);
        }
        parameters.regionMap.put(bases, seq);
        return true;
    }

    /**
     * When a circular length is set and the interval is at least that long, returns [0, circular
     * length). For example, with length 500, [100,700) becomes [0,500). Otherwise the interval is
     * returned as is.
     */
    private static Interval clampToCircularLength(CalculationParameters parameters, Interval iv) {
        if (parameters.propertyRetriever.getCircularAlignmentLength() > 0 &&
                        iv.getLength() >= parameters.propertyRetriever.getCircularAlignmentLength()) {
            return new Interval(0, parameters.propertyRetriever.getCircularAlignmentLength());
        }
        return iv;
    }

    /**
     * Must run on the event dispatch thread. If the statistics controls are missing, it returns
     * before recording the parameters, so currentParameters is unchanged.
     */
    private void startCalculation(final CalculationParameters parameters) {
        Utils.assertEventDispatchThread();
        if (viewer.controls != null && viewer.controls.statisticsControls != null) {
            viewer.controls.statisticsControls.setCalculating(true);
        } else {
            DebugLog.warning("Ignoring null controls since probably caused by an earlier crash in the sequence viewer.");
            return;
        }

        // Only the parameters from two requests back are cancelled here. The one just displaced is
        // left to the running loop, which notices it is no longer current.
        if (previousParameters != null) {
            previousParameters.cancelled = true;
        }
        previousParameters = currentParameters;
        currentParameters = parameters;
        // A loop already running picks up the new currentParameters in its next callback, so no
        // second thread is needed.
        if (calculationRunning) {
            return;//don't start two threads
        }
        // Clears calculationFinished before the new loop starts, so waitForStatistics waits for
        // this run.
        setCalculating(false);
        calculationRunning = true;
        // Holds the parameters the loop is computing; the callback replaces them when newer ones
        // have arrived. done ends the loop.
        final AtomicReference<CalculationParameters> parametersRef = new AtomicReference<CalculationParameters>(currentParameters);
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable runnable = new Runnable() {
            public void run() {
                while (!done.get()) {
                    final SequenceStatisticsResults results = calculate(parametersRef.get());

                    // Marks a result as ready before blocking on the callback, so
                    // waitForStatistics can return while the handover is pending.
                    setCalculating(true);
                    try {
                        viewer.backgroundRunner.invokeAndWait(new Runnable() {
                            public void run() {
                                // Three outcomes are possible. If the computed parameters are
                                // still current and not cancelled, the result is cached
                                // (whole-alignment only) and shown, and the loop ends. If the
                                // current parameters are cancelled, the loop ends without showing
                                // anything. Otherwise newer parameters arrived, so the flag is
                                // cleared, they are adopted, and the loop calculates again.
                                if (parametersRef.get() == StatisticsCalculator.this.currentParameters && !currentParameters.cancelled) {
                                    if (currentParameters.fullAlignmentSelection) {
                                        //only statistics for the whole alignment are cached
                                        lastStatistics = results;
                                    }
                                    updateControls(currentParameters, results);
                                    done.set(true);
                                    calculationRunning = false;
                                } else if (currentParameters.cancelled) {
                                    done.set(true);
                                    calculationRunning = false;
                                } else {
                                    setCalculating(false);
                                    parametersRef.set(currentParameters);
                                    viewer.annotations.refreshDisplay();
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
        // Once shutdown has run, nothing is submitted.
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.execute(runnable);
        }
    }

    /**
     * Only clearing the flag is restricted to the event dispatch thread; setting it happens on the
     * background thread in the loop. The stored value is calculationFinished, so true means a
     * result is ready.
     */
    private void setCalculating(boolean calculating) {
        if (!calculating) {
            Utils.assertEventDispatchThread();
        }
        calculationFinished = calculating;
    }

    SequenceStatisticsResults calculate(final CalculationParameters parameters) {
        // The cache is reused only for a whole-alignment request made at the same revision the
        // cached result was computed at; any invalidate in between forces a recalculation.
        // lastStatistics is read here on the background thread.
        if (parameters.fullAlignmentSelection && lastStatistics != null && lastStatistics.validityCounter == parameters.revision) {
            return lastStatistics;
        }
        long start = DebugLog.startTiming();
        SequenceStatisticsResults toRet = calculateStatistics(parameters);
        if (!parameters.cancelled) {
            DebugLog.logIfSlow(start, 1000, "SequenceViewerStatistics.calculateStatistics");
        }
        return toRet;
    }

    /**
     * Drops the cache and queues a refresh, so the next whole-alignment calculation recomputes
     * from scratch.
     */
    public void clearCachedStatistics() {
        lastStatistics = null;
        scheduleRefresh();
    }

    /**
     * Maps each ASCII character to its upper case, so counts fold case. Characters at or above 128
     * are skipped by the range checks wherever the table is used.
     */
    private static final int ASCII_SIZE = 128;
    private static final char[] upperCaseTable = new char[ASCII_SIZE];

    static {
        for (char c = 0; c < ASCII_SIZE; c++) {
            upperCaseTable[c] = Character.toUpperCase(c);
        }
    }

    /**
     * Returns counts indexed by character, with lower case folded into upper case, or null when
     * cancelled. If a sequence summary exists (nothing selected), totals come from the summary and
     * only the reference row is then counted directly; otherwise each row of each region is
     * counted. Row -1 is read character by character. Other rows go through
     * countCharactersInRange, which handles end gaps.
     */
    private static long[] countCharacters(final CalculationParameters parameters, final ProgressListener progress) {
        final long[] counts = new long[256];

        List<SelectedRegion> regions = parameters.regions;
        SequenceListSummary summary = parameters.sequenceSummary;
        int maximumSequenceLength = parameters.viewer.getDisplayMaxLength();
        if (summary != null) {
            for (char c = 0; c < ASCII_SIZE; c++) {
                long frequency = summary.getFrequency(c);
                counts[upperCaseTable[c]] += frequency; // lower case characters are counted as upper case
            }
            // When end gaps are excluded, the end gaps are added to the '-' count. They are
            // computed as rows times the first row's length minus characters including internal
            // gaps; for example, 3 rows of length 100 with 250 such characters add 50.
            if (!parameters.includeEndGaps && (parameters.isAlignment || parameters.isCircular)) {
                long numLeadingOrTrailingGaps = summary.getNumberOfSequences() * (parameters.sequences.get(0)).length() -
                        summary.getNumberOfCharactersIncludingInternalGaps();
                counts['-'] += numLeadingOrTrailingGaps;
            }

            // The region list is replaced, so after the summary totals only the reference row,
            // when there is one, is counted directly below.
            regions = new ArrayList<SelectedRegion>();
            if (parameters.referenceIndex >= 0) {
                regions.add(new SelectedRegion(
                        new Interval(parameters.referenceIndex),
                        new Interval(0, parameters.getSequence(parameters.referenceIndex).length())));
            }
        }

        for (SelectedRegion region : regions) {
            Interval sequenceRange = region.getSequences();
            Interval residueRange = region.getResidues();
            for (int s = sequenceRange.getMin(); s < sequenceRange.getMaxExclusive(); s++) {
                if (progress.isCanceled()) {
                    return null;
                }

                int min = residueRange.getMin();
                int max = residueRange.getMaxExclusive();

                // Row -1 is the reference sequence held in the parameters. The consensus
                // calculation for [min,max) can be cancelled only through parameters.cancelled, so
                // it is checked again right after.
                if (s == -1) {
                    CharSequence seqChars = parameters.getSequence(-1);
                    //make sure the consensus is calculated for this range
                    parameters.viewer.consensus.calculate(min, max, new Cancelable() {
                        public boolean isCanceled() {
                            return parameters.cancelled;
                        }
                    });
                    if (parameters.cancelled) {
                        return null;
                    }

                    // Cancellation is checked every 1001 characters.
                    int countdown = 0;
                    for (int index = min; index < max; index++) {
                        if (countdown++ == 1000) {
                            if (progress.isCanceled()) {
                                return null;
                            }
                            countdown = 0;
                        }
                        char c = seqChars.charAt(index);
                        if (c >= 0 && c < ASCII_SIZE) {
                            counts[upperCaseTable[c]]++;
                        }
                    }
                } else {
                    // Counting reads the copy from immutableCopyOf rather than the live sequence,
                    // together with its leading-gap length and trailing-gap start.
                    SequenceCharSequence sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(s)));

                    int trueLeadingGapsLength = sequence.getLeadingGapsLength();
                    int trueTrailingGapsStartIndex = sequence.getTrailingGapsStartIndex();
                    if (countCharactersInRange(parameters, progress, counts, sequence, min, max, trueLeadingGapsLength, trueTrailingGapsStartIndex)) {
                        return null;
                    }
                    // count again shifted back by the display length, for sequences extending past it
                    if (maximumSequenceLength > 0 && trueTrailingGapsStartIndex >= maximumSequenceLength + min) {
                        if (countCharactersInRange(parameters, progress, counts, sequence, min, max, trueLeadingGapsLength - maximumSequenceLength,
                                trueTrailingGapsStartIndex - maximumSequenceLength)) {
                            return null;
                        }
                    }
                    // For the reference row with end gaps included, leading gaps beyond min are
                    // added to '-'. For example, 40 leading gaps with min 10 add 30.
                    if (maximumSequenceLength > 0) {
                        if (s == parameters.referenceIndex && parameters.referenceIndex >= 0) {
                            if (parameters.includeEndGaps && trueLeadingGapsLength > min) {
                                counts['-'] += (trueLeadingGapsLength - min);
                            }
                        }
                    }
                }
            }
        }

        return counts;
    }

    /**
     * Clips [min,max) to [leadingGapsLength, trailingGapsLength), where the latter is the
     * trailing-gap start index. When end gaps are excluded, clipped columns are added to '-'. The
     * bounds are then shifted to offsets into the sequence without end gaps, as
     * charAtIgnoringEndGaps expects. For example, leading 5, trailing start 50 and range [0,60)
     * add 5 and then 10 to '-' and read offsets [0,45). A range lying wholly in leading gaps ends
     * with newMax below newMin, so nothing more is read. Returns true on cancellation.
     */
    private static boolean countCharactersInRange(CalculationParameters parameters, ProgressListener progress, long[] counts, SequenceCharSequence sequence,
                                                  int min, int max, int leadingGapsLength, int trailingGapsLength) {
        int newMin = min;
        int newMax = max;

        // Adjust min to be within bounds
        if (newMin < leadingGapsLength) {
            if (!parameters.includeEndGaps) {
                counts['-'] += (Math.min(newMax, leadingGapsLength) - newMin);
            }
            newMin = leadingGapsLength;
        }
        // Adjust max to be within bounds
        if (max > trailingGapsLength) {
            if (!parameters.includeEndGaps) {
                counts['-'] += (newMax - Math.max(trailingGapsLength, newMin));
            }
            newMax = trailingGapsLength;
        }

        // Adjust bounds to be relative to sequence without end gaps
        newMin -= leadingGapsLength;
        newMax -= leadingGapsLength;

        int countdown = 0;
        // Cancellation is checked every 1001 characters.
        for (int i = newMin; i < newMax; i++) {
            if (countdown++ == 1000) {
                if (progress.isCanceled()) return true;
                countdown = 0;
            }
            char c = sequence.charAtIgnoringEndGaps(i);
            if (c >= 0 && c < ASCII_SIZE) {
                counts[upperCaseTable[c]]++;
            }
        }

        return false;
    }

    /**
     * Runs on the background thread and returns null when cancelled at any of its explicit checks.
     * Order matters: fillRegions must run first because every later step reads regions or
     * regionMap. The result is stamped with the parameters' revision last, which is what the cache
     * check in calculate compares.
     */
    static SequenceStatisticsResults calculateStatistics(CalculationParameters parameters) {
        if (parameters.cancelled) {
            return null;
        }

        fillRegions(parameters);

        if (parameters.cancelled) {
            return null;
        }

        SequenceStatisticsResults results = new SequenceStatisticsResults();

        // Distinct residue intervals are summed, so columns selected in several rows count once.
        // For example, [0,10) in two rows plus [5,15) gives 20.
        Set<Interval> uniqueResidues = new HashSet<Interval>();
        results.selectionLength = 0;
        for (SelectedRegion region : parameters.regions) {
            uniqueResidues.add(region.getResidues());
        }
        for (Interval range : uniqueResidues) {
            results.selectionLength += range.getLength();
        }

        boolean isProtein = parameters.sequenceType == SequenceType.AMINO_ACID;
        // Subtasks are counted as one for character counting, one per column interval for
        // alignments, one for codon usage unless protein, and one for extensions. A DNA alignment
        // with two column intervals therefore gets 5; sequence and coverage statistics get no
        // subtask of their own.
        int numTasks = 1;
        numTasks += parameters.isAlignment ? parameters.regionMap.size() : 0;
        if (!isProtein) {
            numTasks++;
        }
        numTasks++; // extension statistics

        CompositeProgressListener progress = new CompositeProgressListener(parameters.progress, numTasks);

        long start = DebugLog.startTiming();
        progress.beginSubtask("Counting characters"); //$NON-NLS-1$
        results.counts = countCharacters(parameters, progress);
        DebugLog.logIfSlow(start, 500, "SequenceViewerStatistics.countCharacters");


        if (parameters.progress.isCanceled()) {
            return null;
        }

        if (parameters.isAlignment) {
            // Gaps count as characters exactly when end gaps are included.
            boolean considerGapsAsCharacters = parameters.isAlignment && parameters.includeEndGaps;
            // A whole-alignment selection reuses the pairwise similarity stored in the alignment
            // summary instead of recomputing it.
            if (parameters.fullAlignmentSelection && parameters.alignmentSummary != null) {
                SequenceListSummary.PairwiseSimilarity similarity = parameters.alignmentSummary.getAlignmentPairwiseSimilarity(considerGapsAsCharacters);
                results.percentageIdentical = 100 * similarity.getFractionIdenticalSites();
                results.identicalSiteCount = (int) similarity.getNumberOfIdenticalSites();
                results.percentageSimilarity = 100 * similarity.getSimilarityFraction();
            } else {
                SequenceListSummary.PairwiseSimilarity similarity = null;

                results.identicalSiteCount = 0;
                // Each column interval is scored separately. If every range spans all rows [0,
                // sequenceLength), the end-gaps manager is passed over the whole alignment;
                // otherwise only the selected rows are copied and passed. getSimilarity receives
                // an inclusive end column.
                for (Map.Entry<Interval, Set<Interval>> entry : parameters.regionMap.entrySet()) {
                    if (parameters.progress.isCanceled()) {
                        return null;
                    }

                    Interval positions = entry.getKey();
                    Set<Interval> sequenceRanges = entry.getValue();
                    final SequenceListSummary.PairwiseSimilarity similarity1;
                    boolean isAllSequences = true;
                    for (Interval range : sequenceRanges) {
                        if (range.getMin() != 0 || range.getMaxExclusive() != parameters.sequenceLength) {
                            isAllSequences = false;
                        }
                    }

                    progress.beginSubtask("Calculating similarity");
                    if (isAllSequences) {
                        similarity1 = SequenceAlignmentStatistics.getSimilarity(parameters.endGapsManager, parameters.sequenceType, positions.getMin(), positions.getMaxInclusive(), progress, considerGapsAsCharacters, parameters.propertyRetriever);
                    } else {
                        SequenceCharSequence[] sequencesToCheck;
                        int[] indices;
                        // One range keeps its rows in order. Several ranges are merged through a
                        // LinkedHashSet, so a row selected twice is scored once, in first-seen
                        // order. indices records each copy's original row and goes to
                        // DelegatingPropertyRetriever alongside the copies.
                        if (sequenceRanges.size() == 1) {
                            Interval sequenceRange = sequenceRanges.iterator().next();
                            sequencesToCheck = new SequenceCharSequence[sequenceRange.getLength()];
                            indices = new int[sequencesToCheck.length];
                            int index2 = 0;
                            for (int s = sequenceRange.getMin(); s < sequenceRange.getMaxExclusive(); s++) {
                                indices[index2] = s;
                                sequencesToCheck[index2++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(s)));
                            }
                        } else {
                            Set<Integer> sequenceIndices = new LinkedHashSet<Integer>();
                            for (Interval range : sequenceRanges) {
                                for (Integer index : range) {
                                    sequenceIndices.add(index);
                                }
                            }

                            sequencesToCheck = new SequenceCharSequence[sequenceIndices.size()];
                            indices = new int[sequencesToCheck.length];
                            int index2 = 0;
                            for (Integer index : sequenceIndices) {
                                indices[index2] = index;
                                sequencesToCheck[index2++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(index)));
                            }
                        }
                        long start2 = DebugLog.startTiming();
                        DelegatingPropertyRetriever newRetreiver = new DelegatingPropertyRetriever(sequencesToCheck, parameters.propertyRetriever, indices);
                        similarity1 = SequenceAlignmentStatistics.getSimilarity(sequencesToCheck, parameters.sequenceType, positions.getMin(), positions.getMaxInclusive(), progress, considerGapsAsCharacters, newRetreiver);
                        DebugLog.logIfSlow(start2, 500, "SequenceViewerStatistics.getSimilarity");
                    }

                    // Identical sites are summed across intervals. The similarity objects are
                    // folded pairwise through the combining PairwiseSimilarity constructor into
                    // one overall figure.
                    results.identicalSiteCount += (int) similarity1.getNumberOfIdenticalSites();
                    if (similarity == null) {
                        similarity = similarity1;
                    } else {
                        similarity = new SequenceListSummary.PairwiseSimilarity(similarity1, similarity);
                    }
                }

                // Stays null when regionMap is empty, in which case neither percentage is
                // assigned.
                if (similarity != null) {
                    results.percentageSimilarity = 100 * similarity.getSimilarityFraction();
                    results.percentageIdentical = 100 * similarity.getFractionIdenticalSites();
                }
            }
        }

        // sequenceLength holds the number of rows, so length statistics are skipped for a single
        // sequence.
        if (parameters.sequenceLength > 1) {
            start = DebugLog.startTiming();
            calculateSequenceStatistics(parameters, results, progress);
            DebugLog.logIfSlow(start, 500, "SequenceViewerStatistics.calculateReadLengths");
        }

        // Codon usage is given the whole selection and the fullAlignmentSelection flag, not the
        // regions built here.
        if (!isProtein) {
            start = DebugLog.startTiming();
            progress.beginNextSubtask();
            results.codonUsage = new CodonUsageStatistics(parameters.viewer, parameters.selection, parameters.fullAlignmentSelection, progress);
            DebugLog.logIfSlow(start, 500, "SequenceViewerStatistics.CodonUsageStatistics");
        }

        start = DebugLog.startTiming();
        // Coverage is computed for contigs and for alignments that have a reference row.
        if (parameters.isCircular || (parameters.isAlignment && parameters.referenceIndex >= 0)) {
            calculateCoverage(parameters.propertyRetriever, results, progress);
        }

        progress.beginNextSubtask();
        calculateExtensionStatistics(parameters, results, progress);
        DebugLog.logIfSlow(start, 500, "SequenceViewerStatistics.calculateCoverage");

        results.validityCounter = parameters.revision;
        return results;
    }

    /**
     * Adds each extension's sections in extension order, each under its own subtask. On
     * cancellation it stops, dropping that extension's sections. A RuntimeException naming the
     * extension is thrown when a section has a null formatted name and value or a null name, or
     * when an empty name appears among several sections.
     */
    private static void calculateExtensionStatistics(final CalculationParameters parameters, final SequenceStatisticsResults results, final ProgressListener progress) {
        ArrayList<SequenceViewerExtensions.ExtensionEntry> components = parameters.viewer.extensions.getComponents();
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, components.size());
        for (SequenceViewerExtensions.ExtensionEntry entry : components) {
            progressListener.beginSubtask();
            List<SequenceViewerExtension.StatisticsSection> extensionStatistics = entry.getExtension().getStatistics(parameters.propertyRetriever, progressListener);

            if (progressListener.isCanceled()) {
                return;
            }

            for (SequenceViewerExtension.StatisticsSection statistic : extensionStatistics) {
                if (statistic.getNicelyFormattedNameAndValue() == null) {
                    throw new RuntimeException("Extension " + entry.getExtension().getUniqueId() +
                            " returned a statistic where getNicelyFormattedNameAndValue==null");
                }
                if (statistic.getName() == null) {
                    throw new RuntimeException("Extension " + entry.getExtension().getUniqueId() +
                            " returned a statistic where name==null");
                }
                if (statistic.getName().equals("") && extensionStatistics.size() > 1) {
                    throw new RuntimeException("Extension " + entry.getExtension().getUniqueId() +
                            " returned multiple statistics. If it does this, each statistic needs to have a name");
                }
            }
            results.statisticsSections.addAll(extensionStatistics);
        }
    }

    /**
     * Fills read-length count, min, max, mean and population standard deviation (the sum is
     * divided by n, not n−1). For example, lengths 100, 100 and 130 give mean 110, squared
     * differences 600, 600/3 = 200 and deviation ≈14.14. With a summary, the figures come from its
     * ungapped-length distribution; otherwise from each selected row. Returns early, leaving later
     * fields unset, on cancellation or when there are no sequences.
     */
    private static void calculateSequenceStatistics(final CalculationParameters parameters, final SequenceStatisticsResults results, final Cancelable cancelable) {
        long sumLengths = 0;
        int numberOfSequences = 0;
        int minimumLength = Integer.MAX_VALUE;
        int maximumLength = 0;
        results.readLengthsNumber = 0;

        // Use the sequence summary if there is one.
        SequenceListSummary summary = parameters.sequenceSummary;
        // The summary exists only when nothing is selected, so its totals cover every sequence.
        if (summary != null) {
            numberOfSequences = (int) summary.getNumberOfSequences();
            if (numberOfSequences < 1) {
                return;
            }

            ValueAndFrequencyDistribution distribution = summary.getSequenceLengthsExcludingGaps();

            results.readLengthsNumber = (int) summary.getNumberOfSequences();
            results.readLengthsMin = (int) distribution.getMin();
            results.readLengthsMax = (int) distribution.getMax();
            double mean = summary.getNumberOfCharactersExcludingGaps() / (double) numberOfSequences;
            results.readLengthsMean = mean;

            // Each distinct length is weighted by its frequency, so the distribution is read once
            // instead of each sequence.
            double sumSquaredDiff = 0;
            for (ValueAndFrequencyDistribution.ValueAndFrequency value : distribution.getValues()) {
                int length = (int) value.getValue();
                long frequency = value.getFrequency();

                double diff = length - mean;
                sumSquaredDiff += diff * diff * frequency;
            }

            double standardDeviation = Math.sqrt(sumSquaredDiff / numberOfSequences);
            results.readLengthsStandardDeviation = standardDeviation;
        } else {
            // Without a summary, look at each selected sequence in turn.

            int start = Integer.MAX_VALUE;
            int end = Integer.MIN_VALUE;
            // Finds the row span of all regions. With no regions the span arithmetic wraps to a
            // size of 1, nothing gets marked, and the method returns with readLengthsNumber 0.
            for (SelectedRegion range : parameters.regions) {
                Interval sequenceRange = range.getSequences();
                start = Math.min(start, sequenceRange.getMin());
                end = Math.max(end, sequenceRange.getMaxExclusive());
            }

            // A bitset over the span marks each row once, even when it appears in several regions.
            // Row -1 and the reference row are excluded.
            BitSet included = new BitSet(end - start);
            for (SelectedRegion range : parameters.regions) {
                Interval sequenceRange = range.getSequences();
                for (int s = sequenceRange.getMin(); s < sequenceRange.getMaxExclusive(); s++) {
                    if (s >= 0 && s != parameters.referenceIndex) {
                        included.set(s - start);
                    }
                    if (cancelable.isCanceled()) {
                        return;
                    }
                }
            }

            // getUngappedLength subtracts every '-' from the row, internal and end gaps alike.
            for (int i = start; i < end; i++) {
                if (!included.get(i - start)) {
                    continue;
                }
                int length = parameters.getUngappedLength(i);
                minimumLength = Math.min(length, minimumLength);
                maximumLength = Math.max(length, maximumLength);
                sumLengths += length;
                numberOfSequences++;

                if (cancelable.isCanceled()) {
                    return;
                }
            }

            if (numberOfSequences < 1) {
                return;
            }

            results.readLengthsNumber = numberOfSequences;
            results.readLengthsMin = minimumLength;
            results.readLengthsMax = maximumLength;

            double mean = sumLengths / (double) numberOfSequences;
            results.readLengthsMean = mean;

            // With one sequence the mean is set but the standard deviation is left unassigned.
            if (numberOfSequences <= 1) {
                return;
            }

            double sumSquaredDiff = 0;
            for (int i = start; i < end; i++) {
                if (!included.get(i - start)) {
                    continue;
                }

                double diff = parameters.getUngappedLength(i) - mean;
                sumSquaredDiff += diff * diff;

                if (cancelable.isCanceled()) {
                    return;
                }
            }

            double standardDeviation = Math.sqrt(sumSquaredDiff / numberOfSequences);
            results.readLengthsStandardDeviation = standardDeviation;
        }
    }

    /**
     * Coverage counters for a run of columns [windowStart, windowStart + windowLength). The arrays
     * are indexed by column minus windowStart and sized to the end-gaps manager's hash size, which
     * must be at least any window length.
     */
    private static class CoverageWindow {
        // Coverage counts for a run of columns that share the same potential covering sequences
        int windowStart = 0;
        int windowLength = 0;
        int[] coverageCounts;
        int[] forwardCounts;
        int[] reverseCounts;

        private CoverageWindow(int windowLengthMax) {
            coverageCounts = new int[windowLengthMax];
            forwardCounts = new int[windowLengthMax];
            reverseCounts = new int[windowLengthMax];
        }
    }

    /**
     * Calculates coverage statistics over the selected columns.
     */
    private static void calculateCoverage(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, SequenceStatisticsResults results, Cancelable cancelable) {
        // Fills reference-base and coverage figures over the selected columns. The alignment
        // length is the circular length when one is set. When the stored summary exists and the
        // single selection interval covers every sequence over the full length, all figures come
        // from the summary. Otherwise every column from the first selected to the last is scanned,
        // including unselected columns lying between selection intervals.
        int alignmentLength = propertyRetriever.getMaximumSequenceLength();
        if (propertyRetriever.getCircularAlignmentLength() > 0) {
            alignmentLength = propertyRetriever.getCircularAlignmentLength();
        }

        List<SequenceSelection.SelectionInterval> selectionIntervals = propertyRetriever.getSelectionForStatistics().getIntervals(false);

        boolean noSelection = selectionIntervals.size() == 1 &&
                                selectionIntervals.get(0).getMinResidue() == 0 &&
                                selectionIntervals.get(0).getMaxResidue() == alignmentLength &&
                                selectionIntervals.get(0).getSequencesRange().equals(new Interval(0, propertyRetriever.getNumberOfSequences()));

        if (propertyRetriever.getSequenceListSummary() != null && noSelection) {
            // Use the stored summary when everything is selected

            SequenceListSummary sequenceListSummary = propertyRetriever.getSequenceListSummary();

            results.referenceSequenceBases = sequenceListSummary.getReferenceSequenceBases();
            results.referenceSequenceBasesCovered = sequenceListSummary.getReferenceSequenceBasesCovered();

            results.coverageLength = sequenceListSummary.getAlignmentNumberOfColumns();
            results.coverageStandardDeviation = sequenceListSummary.getCoverageStandardDeviation();
            results.coverageMean = sequenceListSummary.getCoverageMean();

            SequenceListSummary.Coverage coverage = sequenceListSummary.getCoverage(0, sequenceListSummary.getAlignmentNumberOfColumns());
            results.coverageMin = coverage.getMinimumCoverage();
            results.coverageMax = coverage.getMaximumCoverage();
        } else {
            // Manually compute every range
            results.coverageLength = 0;

            // The span runs from the smallest interval start to the largest inclusive end across
            // all intervals; for example, [10,20) and [50,60) scan columns 10 through 59.
            int firstSelectedBase = Integer.MAX_VALUE;
            int lastSelectedBase = -1;
            for (SequenceSelection.SelectionInterval interval : selectionIntervals) {
                firstSelectedBase = Math.min(firstSelectedBase, interval.getResidueInterval().getMin());
                lastSelectedBase = Math.max(lastSelectedBase, interval.getResidueInterval().getMaxInclusive());
            }
            // An empty span returns without setting any coverage field except coverageLength.
            if (lastSelectedBase - firstSelectedBase + 1 == 0) {
                return;
            }
            // If no column ends up included, the means become NaN from dividing by 0.0 and
            // coverageMin keeps Integer.MAX_VALUE.
            long totalCoverage = 0;
            long totalForwardCoverage = 0;
            long totalReverseCoverage = 0;
            int minCoverage = Integer.MAX_VALUE;
            int maxCoverage = 0;

            EndGapsManager endGapsManager = propertyRetriever.getEndGapsManager();
            int referenceSequenceBasesCovered = 0;
            int referenceSequenceBases = 0;

            int numberOfColumns = 0;
            // Columns are visited in increasing order, so one window serves every column sharing
            // the same potential covering sequences, and counts are rebuilt only when the scan
            // leaves it.
            CoverageWindow reverseAndForwardWindow = new CoverageWindow(endGapsManager.getHashSize());

            SequenceCharSequence reference = propertyRetriever.getReferenceSequenceIndex() >= 0 ? propertyRetriever.getSequenceCharSequence(propertyRetriever.getReferenceSequenceIndex()) : null;
            for (int i = firstSelectedBase; i <= lastSelectedBase; i++) {
                int coverage = coverageAt(propertyRetriever, endGapsManager, reverseAndForwardWindow, i, null);
                boolean include = true;

                // A column with no coverage is skipped unless there is a reference and the column
                // is not one of its end gaps. A reference with internal gaps thus keeps uncovered
                // internal columns in the statistics.
                if (coverage <= 0 && (reference == null || reference.isEndGap(i))) {
                    include = false;
                }
                // Reference bases are the reference's non-gap columns; they are counted as covered
                // when at least one other row covers them.
                if (reference != null && !reference.isGap(i)) {
                    referenceSequenceBases++;
                    if (coverage > 0) {
                        referenceSequenceBasesCovered++;
                    }
                }
                if (include) {
                    numberOfColumns++;
                    totalCoverage += coverage;
                    // Same column as the total just read, so these calls come from the window
                    // already built and only select the forward or reverse counters.
                    totalForwardCoverage += coverageAt(propertyRetriever, endGapsManager, reverseAndForwardWindow, i, false);
                    totalReverseCoverage += coverageAt(propertyRetriever, endGapsManager, reverseAndForwardWindow, i, true);

                    minCoverage = Math.min(minCoverage, coverage);
                    maxCoverage = Math.max(maxCoverage, coverage);
                }

                if (cancelable.isCanceled()) {
                    return;
                }
            }

            results.referenceSequenceBases = referenceSequenceBases;
            results.referenceSequenceBasesCovered = referenceSequenceBasesCovered;

            results.coverageLength = numberOfColumns;

            // Mean and standard deviation are taken over included columns only. The deviation
            // divides by the column count, not the count minus one.
            double normalMean = totalCoverage / (double) numberOfColumns;

            if (numberOfColumns > 1) {
                double sumSquaredDiff = 0;

                // A fresh window is needed because coverageAt cannot move back to an earlier
                // column; it throws when asked for one before windowStart.
                CoverageWindow coverageWindow = new CoverageWindow(endGapsManager.getHashSize());
                for (int i = firstSelectedBase; i <= lastSelectedBase; i++) {
                    int coverage = coverageAt(propertyRetriever, endGapsManager, coverageWindow, i, null);
                    boolean include = true;
                    if (coverage <= 0 && (reference == null || reference.isEndGap(i))) {
                        include = false;
                    }
                    if (include) {
                        double normalDiff = coverage - normalMean;
                        sumSquaredDiff += normalDiff * normalDiff;
                    }
                    if (cancelable.isCanceled()) {
                        return;
                    }
                }

                results.coverageStandardDeviation = Math.sqrt(sumSquaredDiff / numberOfColumns);
            }

            results.coverageMean = normalMean;
            results.coverageMeanForward = (double) totalForwardCoverage / numberOfColumns;
            results.coverageMeanReverse = (double) totalReverseCoverage / numberOfColumns;
            results.coverageMin = minCoverage;
            results.coverageMax = maxCoverage;
        }
    }

    /**
     * Returns the coverage at column i: total when forwards is null, reverse reads when true, forward reads when false.
     */
    private static int coverageAt(SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, EndGapsManager endGapsManager, CoverageWindow window, int i,
                                  Boolean forwards) {
        // Columns must be requested in non-decreasing order per window; going back is rejected.
        if (i < window.windowStart) {
            throw new IllegalStateException();
        }
        int counterIndex;
        // Columns inside the current window are served from the stored counters without touching
        // the sequences.
        if (i < window.windowStart + window.windowLength) {
            counterIndex = i - window.windowStart;
        } else {
            // A new window starts at this column and extends to the end of its run of shared
            // potential covering sequences. Only the slots it uses are zeroed, so array contents
            // beyond windowLength are never read.
            int windowEnd = endGapsManager.getSamePotentialSequencesUpperBoundExclusive(i);
            window.windowStart = i;
            window.windowLength = windowEnd - i;
            Arrays.fill(window.coverageCounts, 0, window.windowLength, 0);
            Arrays.fill(window.reverseCounts, 0, window.windowLength, 0);
            Arrays.fill(window.forwardCounts, 0, window.windowLength, 0);
            // Each potential covering row other than the reference adds coverage over its trimmed
            // span, from leading gaps plus leading trim to trailing-gap start minus trailing trim.
            // With a circular length, a span ending at least one circular length past this column
            // is also added shifted back by that length, covering the part wrapped past the
            // origin.
            int wrapSize = propertyRetriever.getCircularAlignmentLength();
            for (int n : endGapsManager.getPotentialSequencesCoveringArray(i, propertyRetriever.getCircularAlignmentLength())) {
                if (n != propertyRetriever.getReferenceSequenceIndex()) {
                    SequenceCharSequence charSeq = endGapsManager.getSequence(n);
                    int from = charSeq.getLeadingGapsLength() + propertyRetriever.getLeadingTrimLength(n);
                    int to = charSeq.getTrailingGapsStartIndex() - propertyRetriever.getTrailingTrimLength(n);
                    boolean reverse = propertyRetriever.isReversedSequence(n);
                    addCoverage(window, i, windowEnd, reverse, from, to);
                    if (wrapSize > 0 && to - wrapSize >= i) {
                        addCoverage(window, i, windowEnd, reverse, from - wrapSize, to - wrapSize);
                    }
                }
            }
            counterIndex = 0;
        }

        // null selects total coverage, true the reverse-read counter and false the forward-read
        // counter.
        if (forwards == null) {
            return window.coverageCounts[counterIndex];
        } else if (forwards) {
            return window.reverseCounts[counterIndex];
        } else {
            return window.forwardCounts[counterIndex];
        }
    }

    /**
     * Clips [newFrom,newTo) to the window [from,to) and increments the matching slots. For
     * example, window [100,110) and span [95,105) add to columns 100..104, slots 0..4. Reverse
     * rows also raise reverseCounts and other rows forwardCounts.
     */
    private static void addCoverage(CoverageWindow window, int from, int to, boolean reverse, int newFrom, int newTo) {
        if (newFrom < from) {
            newFrom = from;
        }
        if (newTo > to) {
            newTo = to;
        }
        for (int j = newFrom; j < newTo; j++) {
            window.coverageCounts[j - from]++;
            if (reverse) {
                window.reverseCounts[j - from]++;
            } else {
                window.forwardCounts[j - from]++;
            }
        }
    }

    /**
     * Called from the loop's callback with results whose parameters are still current. Extension
     * sections come first, followed by the built-in sections from getStatistics. The selection
     * length becomes the count and the similarity percentage the value before the calculating
     * indicator is cleared.
     */
    private void updateControls(final CalculationParameters parameters, final SequenceStatisticsResults results) {
        final SequenceViewerStatisticsControls statsControls = viewer.controls.statisticsControls;
        List<SequenceViewerExtension.StatisticsSection> sections = new ArrayList<SequenceViewerExtension.StatisticsSection>(results.statisticsSections);
        sections.addAll(results.getStatistics(parameters, viewer));
        statsControls.setSections(sections);
        statsControls.setCount(results.selectionLength);
        statsControls.setValue(results.percentageSimilarity);
        statsControls.setCalculating(false);
        statsControls.refresh();
    }

    /**
     * Snapshot of everything one calculation needs, built by buildParameters and completed by
     * fillRegions. cancelled is volatile because it is set from the event dispatch thread while
     * the background thread reads it.
     */
    static class CalculationParameters {
        public SequenceViewerManager viewer;
        public SequenceViewerSelectionState selection;
        public List<SelectedRegion> regions;
        public Map<Interval, Set<Interval>> regionMap;
        private CharSequence referenceSequence;
        private List<SequenceCharSequence> sequences;
        boolean isAlignment;
        boolean isCircular;
        /**
         * The calculator's revision when these parameters were built; compared in the progress
         * listener and stored as the results' validityCounter.
         */
        int revision;
        boolean fullAlignmentSelection;
        ProgressListener progress = ProgressListener.EMPTY;
        /**
         * Set by cancelCurrent, startCalculation or buildParameters(true, ...), and checked
         * throughout the calculation to stop early.
         */
        volatile boolean cancelled;
        boolean includeEndGaps;
        SequenceType sequenceType;
        int maxLength;
        int sequenceLength;
        SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever;
        public EndGapsManager endGapsManager;
        public SequenceListSummary alignmentSummary;
        public SequenceListSummary sequenceSummary;

        /**
         * Set when a region runs from the reference row through the last sequence, and cleared
         * when the whole alignment is selected.
         */
        public boolean wrapsOrigin = false;
        int referenceIndex;

        /**
         * Row -1 returns referenceSequence, which buildParameters sets only for alignments; any
         * other row indexes the sequences list.
         */
        public CharSequence getSequence(int s) {
            if (s == -1) {
                return referenceSequence;
            }
            return sequences.get(s);
        }

        /**
         * Every '-' is subtracted, internal and end gaps alike; for example, "--AC-G--" gives 8 −
         * 5 = 3.
         */
        public int getUngappedLength(int s) {
            CharSequence sequence = getSequence(s);
            return sequence.length() - CharSequenceUtilities.count('-', sequence);
        }


        /**
         * Keeps the end-gaps manager consistent with the viewer's column count. It throws
         * IllegalStateException with both figures and the circular length when they differ.
         */
        private void validate() {
            if (endGapsManager != null && endGapsManager.getNumberOfColumns() != viewer.maxSequenceLength) {
                throw new IllegalStateException("parameters.endGapsManager.getNumberOfColumns()=" + endGapsManager.getNumberOfColumns() +
                        " but manager.maximumSequenceLength=" + viewer.maxSequenceLength + " circularAlignmentLength=" + viewer.getCircularLength());
            }
        }

        /**
         * Applies only to alignments. A region may end exactly at maxSequenceLength but not beyond
         * it.
         */
        private void validateRegion(SelectedRegion region) {
            if (viewer.isAlignment() && region.getResidues().getMaxExclusive() > viewer.maxSequenceLength) {
                throw new IllegalStateException("maximumSequenceLength=" + viewer.maxSequenceLength + " but region=" + region +
                        " circularAlignmentLength=" + viewer.getCircularLength());
            }
        }
    }
}
