/*
 * Computes the selection statistics shown in the sequence viewer's statistics controls on one
 * low-priority background thread, and hands each result back to the Swing thread. A refresh,
 * debounced through CallSoon, cancels earlier work by bumping the generation counter and snapshots
 * the selection into a StatisticsParameters on the dispatch thread. It submits a StatisticsWorker
 * only when none is pending; otherwise the running worker picks up currentParameters when it
 * reports back. computeStatistics counts characters and measures alignment identity and
 * similarity, protein properties or quality scores, read lengths and reference coverage.
 * displayStatistics then pushes the StatisticsResult into the controls, while pending,
 * currentParameters and finished are the state shared with the worker.
 */
package unnamed;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public final class StatisticsCalculator {
    private SequenceViewerController sequenceViewer;
    /**
     * Single-threaded, so at most one StatisticsWorker runs at a time for this viewer and later
     * submissions queue behind it.
     */
    private final ExecutorService statisticsExecutor;

    /**
     * Run later by CallSoon; it is skipped once the viewer is disposed, so no snapshot is built
     * from a disposed viewer.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!sequenceViewer.isDisposed()) {
                refreshStatistics();
            }
        }
    };

    //statistics
    StatisticsResult lastResult = null;
    /**
     * Incremented by every cancelCalculations call. A parameters object whose generation no longer
     * matches reports itself cancelled through its cancelListener, and lastResult is reused only
     * while the generation is unchanged.
     */
    private int generation = 0;

    //true while a calculation started by restartIfPending() may still be running.
    private boolean calculating = false;
    /**
     * Static and volatile, so it is shared by every calculator; it stays false until the first
     * createParametersTimed call completes, so the slow-build check never fires on that first
     * build.
     */
    private static volatile boolean warmedUp = false;

    /**
     * if {@link #pending} is true, this must not be null.
     */
    StatisticsParameters currentParameters = null;
    /**
     * Holds the parameters that were current before the latest startCalculation, so the next start
     * can mark them cancelled as well.
     */
    private StatisticsParameters previousParameters = null;
    /**
     * True from the moment a worker is submitted until that worker, on the dispatch thread, either
     * displays a result or finds the current parameters cancelled; while true, startCalculation
     * only swaps currentParameters.
     */
    boolean pending = false;
    /**
     * This is set to true when the currently executing task is completed.
     */
    private boolean finished = false;

    public StatisticsCalculator(SequenceViewerController sequenceViewer) {
        this.sequenceViewer = sequenceViewer;

        // Each calculator owns its own executor thread at minimum priority; shutdown stops it from
        // accepting more workers.
        statisticsExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Calculate sequence viewer statistics in background");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * Stops accepting new workers and cancels the current snapshot; a running worker stops at its
     * next check of the cancel listener.
     */
    public void shutdown() {
        statisticsExecutor.shutdown();
        cancelCalculations();
    }

    /**
     * Refresh the statistics in the selection. The refresh is scheduled via {@link CallSoon} rather than run immediately.
     */
    public void scheduleRefresh() {
        CallSoon.add(refreshTask);
    }

    /**
     * Bumping generation cancels every outstanding snapshot through its listener, including one
     * already handed to a worker. The flag is also set on the current one so computeStatistics and
     * the worker loop see it directly.
     */
    public void cancelCalculations() {
        ++generation;
        if (currentParameters != null) {
            currentParameters.cancelled = true;
        }
    }

    /**
     * This method should only be run via {@link #scheduleRefresh()} to debounce / throttle it
     */
    private void refreshStatistics() {
        // During performance testing no calculation starts, so the controls keep their previous
        // values.
        if (Utils.isPerformanceTesting()) {
            return;
        }

        // Cancelling first means the snapshot built next captures the newly incremented
        // generation, while the old calculation sees the change and aborts.
        cancelCalculations();

        startCalculation(createParametersTimed());
    }

    /**
     * Must run on the dispatch thread. If a worker is pending it is steered to a cancelled
     * snapshot: buildParameters(true) carries only the flag and generation, so the worker drops
     * its result, clears pending and stops. calculating tells waitForPendingCalculation that there
     * is something to wait for.
     */
    public void restartIfPending() {
        Utils.assertIsDispatchThread();
        calculating = false;

        if (pending) {
            calculating = true;

            //Cancel any pending or ongoing calculation.
            cancelCalculations();

            //Start a new calculation.
            startCalculation(buildParameters(true));
        }
    }

    /**
     * Polls in 20 ms steps until the worker marks its calculation finished; it returns at once
     * unless restartIfPending started a cancellation. The worker sets finished before its
     * invokeAndWait, so waiting here on the dispatch thread does not stop the worker from reaching
     * that point.
     */
    public void waitForPendingCalculation() {
        if(!calculating){
            return;
        }
        long start = Logs.start();
        while(!finished){
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                //Don't care. We will just ask again.
            }
            if(!finished) {
                Logs.temp("waiting for statistics calculation to complete");
            }
        }
        Logs.duration(start, 100, "Should be quick to abort calculation is this is locking up the swing thread");
    }

    /**
     * Builds a live snapshot and times it. The slow-build check fires only when the build took
     * over 1000 ms in a test or non-distribution run, after warm-up, with wall time also advanced
     * past 100 ms and the viewer still open. It logs a warning with every thread's stack and,
     * except for tests on a Mac, throws a RuntimeException later on the dispatch thread, so this
     * method still returns its parameters.
     */
    StatisticsParameters createParametersTimed(){
        long start = Logs.start();
        long startTime = System.currentTimeMillis();

        StatisticsParameters statisticsParameters = buildParameters(false);

        long durationMillis = Logs.duration(start, 100, "create statistics parameters");

        //detect API/implementation bugs.
        if (durationMillis > 1000 && (TestGeneious.isRunningTest() || !Program.isRunningFromADistribution()) && warmedUp && System.currentTimeMillis() > startTime+100 && !sequenceViewer.isDisposed()) {
            final String message = "It should be almost instant creating statistics parameters but it took " + durationMillis + " milliseconds. This could be due to the CPU under heavy load for other software, or a bug. This check isn't made in distribution versions.";
            Logs.warning(message);
            Logs.temp("Threads=" + HangWatcher.getAllThreadStackTraces());
            if (!TestGeneious.isRunningTest() || !SystemUtilities.isMac()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(message);
                    }
                });
            }
        }
        warmedUp =true;
        return statisticsParameters;
    }

    /**
     * When the viewer wraps around at index 0 and the interval runs past gapOffset, the interval
     * is split into the part up to gapOffset and the overflow rebased to 0. Example: gapOffset 100
     * and [90,110) give [90,100) and [0,10); otherwise the interval is returned alone.
     */
    private List<Interval> splitAroundOrigin(Interval interval){
        if(sequenceViewer.hasWrapAround(0)){
            int wrapPoint = sequenceViewer.gapOffset;
            if(interval.getMaxExclusive() > sequenceViewer.gapOffset){
                return Arrays.asList(new Interval(interval.getMin(), wrapPoint), new Interval(0, interval.getMaxExclusive()-wrapPoint));
            }
        }
        return Arrays.asList(interval);
    }

    /**
     * Note, do not attempt to modify the state of {@link SequenceViewerController}
     * in this method or the accessed methods unless on the UI thread or not thread-safe (e.g. is assumed to be not modified on
     * any other thread)
     */
    StatisticsParameters buildParameters(boolean cancelled) {
        // A cancelled snapshot carries only the flag and generation; its regions and sequences
        // stay null, and computeStatistics returns null before reading them.
        StatisticsParameters parameters = new StatisticsParameters();
        parameters.cancelled = cancelled;
        parameters.generation = generation;
        if (cancelled) { // doesn't matter what we're doing
            return parameters;
        }
        SequenceViewerSelectionState state = sequenceViewer.selectionModel.getState();
        int sequenceCount = sequenceViewer.getSequenceCount();
        parameters.regions = new ArrayList<SelectedRegion>();
        parameters.regionsByResidues = new HashMap<Interval, Set<Interval>>(); //map from selected residues to selected sequences for each residue range. Used for optimising similarity calculations.
        if (state.isSomethingSelected()) {
            List<SelectedRegion> selectedRegions = state.getSelectedRegions();
            for (SelectedRegion region : selectedRegions) {
                for (Interval selectedResidues : splitAroundOrigin(region.getSelectedResidues())) {
                    Interval selectedSequences = region.getSelectedSequences();
                    // A selection that includes both the consensus row (-1) and the last sequence
                    // is widened to every real sequence and flagged as wrapping around.
                    if (selectedSequences.contains(-1) && selectedSequences.contains(sequenceCount - 1)) {
                        selectedSequences = new Interval(0, sequenceViewer.getSequenceCount());
                        parameters.wrapsAround = true;
                    }
                    parameters.regions.add(new SelectedRegion(selectedSequences, selectedResidues));
                    // regionsByResidues uses the original sequence range rather than the widened
                    // one, and a range starting at the consensus row is replaced with rows 0 up to
                    // its end.
                    selectedSequences = region.getSelectedSequences();
                    if (selectedSequences.contains(-1)) {
                        selectedSequences = new Interval(0, selectedSequences.getMaxExclusive()); //include every sequence up to the end of the selection instead of the consensus.
                    }
                    // Regions over the same residue interval share one set of sequence intervals,
                    // so similarity is later computed once per distinct column range.
                    Set<Interval> sequences = parameters.regionsByResidues.get(selectedResidues);
                    if (sequences == null) {
                        sequences = new LinkedHashSet<Interval>(); //preserve the same order as they exist
                        parameters.regionsByResidues.put(selectedResidues, sequences);
                    }
                    sequences.add(selectedSequences);
                }
            }

            //Replace single sequence parts of parameters.regionsByResidues with all sequences
            for (Map.Entry<Interval, Set<Interval>> intervalSetEntry : parameters.regionsByResidues.entrySet()) {
                Set<Interval> sequence = intervalSetEntry.getValue();
                // A column range whose only sequence range covers at most one row is replaced by
                // rows 0 to sequenceCount, so columns picked within a single row are compared
                // across every sequence.
                if (sequence.size() == 1 && sequence.iterator().next().getLength() <= 1) {
                    sequence.clear();
                    sequence.add(new Interval(0, sequenceCount));
                }
            }

        } else {
            // With nothing selected, every sequence over columns 0 to gapOffset forms a single
            // region; this is the exact shape that selectsWholeSequence tests for below.
            Interval allSequences = new Interval(0, sequenceCount);
            Interval allResidues = new Interval(0, sequenceViewer.gapOffset);

            SelectedRegion allVisibleRegion = new SelectedRegion(allSequences, allResidues);
            parameters.regions.add(allVisibleRegion);
            parameters.regionsByResidues.put(allResidues, Collections.singleton(allSequences));

        }
        parameters.endGapsIgnored = sequenceViewer.editingModel.isEndGapsIgnored();
        parameters.sequenceType = sequenceViewer.getSequenceType();
        // -1 means no reference row, which computeReadLengthStatistics and coverageAt then never
        // skip and computeCoverageStatistics treats as no reference sequence.
        parameters.referenceIndex = sequenceViewer.isContig() ? sequenceViewer.contigReference.getReferenceIndex() : -1;
        parameters.sequenceCount = sequenceViewer.getSequenceCount();
        parameters.propertyRetriever = sequenceViewer.propertyRetriever;
        // isCanceled reads the calculator's live generation, so a later cancelCalculations call
        // stops this snapshot's work even after it has reached the worker thread; progress and
        // messages are discarded.
        parameters.cancelListener = new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
            }

            @Override
            protected void _setIndeterminateProgress() {
            }

            @Override
            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return parameters.cancelled || parameters.generation != generation;
            }
        };
        int firstSequence = sequenceViewer.getStartOffset();

        parameters.isAlignment = sequenceViewer.isAlignment();
        parameters.hasReference = sequenceViewer.isContig();
        parameters.sequences = sequenceViewer.sequenceStore.getSequences();
        if (sequenceViewer.isAlignment()) {
            parameters.consensus = sequenceViewer.sequenceStore.getCharacters(-1);
        }
        parameters.endGapsManager = sequenceViewer.sequenceStore.endGapsManager;
        parameters.firstSequence = firstSequence;
        // True only when regions is exactly one region spanning all sequences and columns 0 to
        // gapOffset, which the no-selection branch always produces and a full manual selection can
        // match; such snapshots may reuse lastResult.
        parameters.selectsWholeSequence = parameters.regions.equals(Arrays.asList(new SelectedRegion(0, sequenceViewer.getSequenceCount(), 0, sequenceViewer.gapOffset)));

        //don't do wraparound if the user is selecting the whole sequence.
        if (parameters.selectsWholeSequence) {
            parameters.wrapsAround = false;
        }
        return parameters;

    }

    /**
     * Must run on the dispatch thread. It shows the calculating indicator, rotates the parameters
     * and submits a worker only when none is pending; a pending worker finds the changed
     * currentParameters when it reports back and recalculates with them.
     */
    private void startCalculation(StatisticsParameters parameters) {
        Utils.assertIsDispatchThread();
        if (sequenceViewer.controls == null || sequenceViewer.controls.statisticsControls == null) {
            Logs.warning("Ignoring null controls since probably caused by an earlier crash in the sequence viewer.");
            return;
        }
        sequenceViewer.controls.statisticsControls.setCalculatingStatistics(true);

        if (previousParameters != null) {
            previousParameters.cancelled = true; //this might already be true, but that's fine.
        }
        previousParameters = currentParameters;
        this.currentParameters = parameters;

        if (pending) { //the already running calculation will pick up up the new selection when it completes it's current task.
            return;
        }

        // finished is cleared before submission so waitForPendingCalculation blocks until this
        // worker reports.
        setFinished(false);
        pending = true;
        StatisticsWorker worker = new StatisticsWorker(this, parameters);
        if(!statisticsExecutor.isShutdown()) {
            statisticsExecutor.execute(worker);
        }
    }

    /**
     * Clearing the flag requires the dispatch thread, while the worker sets it from its own thread
     * after each calculation.
     */
    final void setFinished(boolean finished) {
        if(!finished){
            Utils.assertIsDispatchThread();
        }
        this.finished = finished;
    }

    StatisticsResult calculateStatistics(StatisticsParameters parameters) {
        // Reuses lastResult for a whole-sequence snapshot of the same generation, meaning no
        // cancelCalculations call has happened since that result's parameters were built.
        if (parameters.selectsWholeSequence && lastResult != null && lastResult.generation == parameters.generation) {
            return lastResult;
        }

        long start = Logs.start();
        StatisticsResult result = computeStatistics(parameters);
        // Timing is logged only for calculations that were not cancelled.
        if(!parameters.cancelled) {
            Logs.duration(start, 1000, "SequenceViewerStatistics.calculateStatistics");
        }

        return result;
    }

    /**
     * @return An array containing counts for every character in every sequence, with the index of the array corresponding to the numeric value for each character.
     * The characters are converted uppercase. For example a[(int)'A'] would give the number of occurrences of A in the sequences.<br/>
     * Returns null if the given cancelListener is cancelled.
     */
    private static int[] countCharacters(StatisticsParameters parameters, ProgressListener cancelListener) {
        final int DONT_BOTHER_HANDLING_SYMBOLS_ABOVE_128 = 128;
        // Lookup table giving the upper-case form of each ASCII code; characters at or above 128
        // are never counted.
        char[] upperCaseAscii = new char[DONT_BOTHER_HANDLING_SYMBOLS_ABOVE_128];
        for (char c = 0; c < DONT_BOTHER_HANDLING_SYMBOLS_ABOVE_128; c++) {
            upperCaseAscii[(int) c] = Character.toUpperCase(c);
        }

        // Indexed by character code, so counts for 'a' and 'A' both land in the 'A' slot and end
        // gaps land in the '-' slot.
        int[] array = new int[256];

        for (SelectedRegion range : parameters.regions) {
            Interval sequences = range.getSelectedSequences();
            Interval residues = range.getSelectedResidues();

            for (int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                if (cancelListener.isCanceled()) {
                    return null;
                }
                if (i == -1) {
                    CharSequence consensus = parameters.getSequence(-1);
                    for (int j = 0; j < consensus.length(); j++) {
                        consensus.charAt(j); //should be roughly constant, but every 64 times check to see if they've cancelled it.
                        if (j % 64 == 0 && cancelListener.isCanceled()) {
                            return null;
                        }
                    }
                }
                SequenceCharSequence sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(parameters.getSequence(i)));
                int start = residues.getMin();
                int end = residues.getMaxExclusive();
                // Columns inside the leading gaps count as '-' unless end gaps are ignored, and
                // start then moves past them. Example: 5 leading gaps and columns [2,10) add 3
                // gaps and start becomes 5.
                if (start < sequence.getLeadingGapsLength()) {
                    if (!parameters.endGapsIgnored) {
                        array['-'] += Math.min(end, sequence.getLeadingGapsLength()) - start;
                    }
                    start = sequence.getLeadingGapsLength();
                }
                // The same applies to trailing gaps. Example: trailing gaps from 8, end 12 and
                // start 5 add 12 - max(8,5) = 4 gaps, and end becomes 8.
                if (end > sequence.getTrailingGapsStartIndex()) {
                    if (!parameters.endGapsIgnored) {
                        array['-'] += end - Math.max(sequence.getTrailingGapsStartIndex(), start);
                    }
                    end = sequence.getTrailingGapsStartIndex();
                }

                int count = 0;
                // The loop index is relative to the first column after the leading gaps, because
                // charAtIgnoringEndGaps is called with it.
                for (int j = start - sequence.getLeadingGapsLength(), to = end - sequence.getLeadingGapsLength(); j < to; j++) {
                    if (count++ == 1000) { //avoid incurring overhead of cancelled call every loop. It's not a problem if we pause a few ms too long and unnessecarily count some characters.
                        if (cancelListener.isCanceled()) {
                            return null;
                        }
                        count = 0;
                    }
                    char c = sequence.charAtIgnoringEndGaps(j);
                    if (c >= 0 && c < DONT_BOTHER_HANDLING_SYMBOLS_ABOVE_128) {
                        ++array[upperCaseAscii[c]];
                    }
                }
            }
        }

        return array;
    }

    /**
     * Runs on the worker thread. It returns null when the snapshot is cancelled on entry or during
     * character counting; later stages return early on cancel and leave their fields null. The
     * worker only displays a result whose parameters are still current and not cancelled.
     */
    static StatisticsResult computeStatistics(StatisticsParameters parameters) {
        if (parameters.cancelled) {
            return null; //they don't really care if the results are correct, they'll need to do it again anyway.
        }

        StatisticsResult result = new StatisticsResult();

        // Each distinct residue interval counts once, so rows over the same columns do not
        // multiply the length. Example: two regions on [0,10) and one on [20,25) give 15.
        Set<Interval> uniqueIntervals = new HashSet<Interval>();
        result.selectionLength = 0;
        for (SelectedRegion range : parameters.regions) {
            uniqueIntervals.add(range.getSelectedResidues());
        }
        for (Interval range : uniqueIntervals) {
            result.selectionLength += range.getLength();
        }

        boolean protein = parameters.sequenceType == SequenceType.AMINO_ACID;
        // One subtask for counting, one per residue group for alignments and three for the protein
        // calculators; the quality, read length and coverage stages start no subtask of their own.
        CompositeProgressListener progressListener = new CompositeProgressListener(parameters.cancelListener, 1 + (parameters.isAlignment ? parameters.regionsByResidues.size() : 0) + (protein ? 3 : 0));

        long start = Logs.start();
        progressListener.beginSubtask("Counting characters");
        result.characterCounts = countCharacters(parameters, progressListener);
        Logs.duration(start, 500, "SequenceViewerStatistics.countCharacters");

        // Checked on the snapshot's own listener because countCharacters returns null once
        // cancelled, and nothing below could use a null count.
        if (parameters.cancelListener.isCanceled()) {
            return null;
        }

        if (parameters.isAlignment) {
            boolean ignoreEndGaps = parameters.endGapsIgnored && parameters.isAlignment;
            SequenceAlignmentStatistics.PairwiseSimilarity totalSimilarity = null;
            double summationOfSimilarity = 0.0;
            int sumLengths = 0;
            result.numberOfIdenticalSites = 0;
            for (Map.Entry<Interval, Set<Interval>> intervalSetEntry : parameters.regionsByResidues.entrySet()) {

                Interval residueRegion = intervalSetEntry.getKey();
                Set<Interval> sequenceRegions = intervalSetEntry.getValue();

                SequenceCharSequence[] sequences;
                // A single sequence range is copied in row order; several ranges over the same
                // columns are merged into a set of row indices so each row is compared once, in
                // HashSet order.
                if (sequenceRegions.size() == 1) {
                    Interval range = sequenceRegions.iterator().next();
                    sequences = new SequenceCharSequence[range.getLength()];
                    int j = 0;
                    for (int i = range.getMin(); i < range.getMaxExclusive(); i++) {
                        sequences[j++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf((CharSequence) parameters.getSequence(i)));
                    }

                } else { //the sequences are different here to there.
                    Set<Integer> sequenceList = new HashSet<Integer>();
                    for(Interval interval : sequenceRegions){
                        for(int sequenceIndex : interval ){
                            sequenceList.add(sequenceIndex);
                        }
                    }
                    sequences = new SequenceCharSequence[sequenceList.size()];
                    int j = 0;
                    for (Integer i : sequenceList) {
                        sequences[j++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf((CharSequence) parameters.getSequence(i)));
                    }
                }

                // percentageIdentical is a length-weighted mean of each group's identical
                // fraction. Example: [0,10) at 0.5 and [20,30) at 1.0 give 100 * (5 + 10) / 20 =
                // 75.
                sumLengths += residueRegion.getLength();
                progressListener.beginSubtask("Calculating similarity");
                long start1 = Logs.start();
                // The similarity call takes an inclusive end column, hence getMaxInclusive.
                SequenceAlignmentStatistics.PairwiseSimilarity similiarity = SequenceAlignmentStatistics.getSimilarityNoWraparound(sequences, parameters.sequenceType, residueRegion.getMin(), residueRegion.getMaxInclusive(), progressListener, ignoreEndGaps, parameters.propertyRetriever);
                summationOfSimilarity += similiarity.getFractionIdenticalSites() * residueRegion.getLength();
                result.numberOfIdenticalSites += (int) similiarity.getNumberOfIdenticalSites();
                Logs.duration(start1, 500, "SequenceViewerStatistics.getSimilarityNoWraparound");
                // Similarity across groups is folded through the two-argument PairwiseSimilarity
                // constructor, seeded with the first group's value.
                if (totalSimilarity == null) {
                    totalSimilarity = similiarity;
                } else {
                    totalSimilarity = new SequenceAlignmentStatistics.PairwiseSimilarity(similiarity, totalSimilarity);
                }
            }
            // With no residue groups both percentages stay null.
            if (sumLengths > 0) {
                result.percentageIdentical = 100 * summationOfSimilarity / sumLengths;
            }
            if (totalSimilarity != null) {
                result.percentageSimilarity = 100 * totalSimilarity.getSimilarityFraction();
            }
        }
        // Protein documents get weight, isoelectric point and extinction coefficient; all other
        // types get quality statistics instead.
        if (protein) {
            progressListener.beginSubtask("Calculating molecular weight");
            result.molecularWeight = new MolecularWeightCalculator().calculate(parameters, progressListener);
            progressListener.beginSubtask("Calculating isoelectric point");
            result.isoelectricPoint = IsoelectricPointCalculator.calculateIsoelectricPoint(parameters, progressListener);
            progressListener.beginSubtask("Calculating extinction coefficient");
            result.extinctionCoefficient = new ExtinctionCoefficientCalculator().calculate(parameters, progressListener);
        } else {
            // Calculate average confidence; sum of all quality values divided by total number of values
            start = Logs.start();
            computeQualityStatistics(parameters, result, progressListener);
            Logs.duration(start, 500, "SequenceViewerStatistics.calculateMeanConfidence");
        }

        // Read length statistics are skipped when the document has only one sequence.
        if (parameters.sequenceCount > 1) {
            start = Logs.start();
            computeReadLengthStatistics(parameters, result, progressListener);
            Logs.duration(start, 500, "SequenceViewerStatistics.calculateReadLengths");
        }

        start = Logs.start();
        computeCoverageStatistics(parameters, result, progressListener);
        Logs.duration(start, 500, "SequenceViewerStatistics.calculateCoverage");

        result.generation = parameters.generation;
        return result;
    }

    /**
     * Averages quality scores and sums per-base error probabilities over every selected column of
     * every selected row whose nucleotide graph has qualities. Two totals are kept: one over all
     * positions and one over positions the property retriever does not report as trimmed. When the
     * consensus row is selected and has qualities, its score counts in both totals at each column
     * outside its end gaps.
     */
    private static void computeQualityStatistics(StatisticsParameters parameters, StatisticsResult result, Cancelable progressListener) {
        int numberWithTrimmedQuality = 0;
        int numberWithQuality = 0;
        int sumTrimmedQuality = 0;
        int sumAllQuality = 0;
        double sumTrimmedErrors = 0.0;
        double sumAllErrors = 0.0;
        boolean foundQuality = false;
        // If no row from firstSequence on has a nucleotide graph, the method returns and leaves
        // the quality fields null.
        for (int i = parameters.firstSequence; i < parameters.sequenceCount; i++) {
            foundQuality |= parameters.propertyRetriever.getNucleotideGraph(i) != null;
        }
        if (!foundQuality) {
            return;
        }
        EndGapsManager endGapsManager = parameters.endGapsManager;
        for (SelectedRegion range : parameters.regions) {
            Interval sequenceRegion = range.getSelectedSequences();
            int[] allSequences = null;
            // Without an end gaps manager every row of the range is a candidate at every column;
            // with one, only the rows it reports as potentially covering the column are visited.
            if (endGapsManager == null) {
                allSequences = new int[sequenceRegion.getLength()];
                int i = 0;
                for (int j = sequenceRegion.getFrom(); j < sequenceRegion.getToExclusive(); j++) {
                    allSequences[i++] = j;
                }
            }
            Interval residueRegion = range.getSelectedResidues();
            ExtendedNucleotideGraph consensusNucleotideGraph = sequenceRegion.contains(-1) ? parameters.propertyRetriever.getNucleotideGraph(-1) : null;
            // A consensus graph without qualities is ignored, as is the consensus when it is not
            // part of the range.
            if (consensusNucleotideGraph != null && !consensusNucleotideGraph.hasSequenceQualities()) {
                consensusNucleotideGraph = null;
            }
            SequenceCharSequence consensus = null;
            if (consensusNucleotideGraph != null) {
                consensus = SequenceCharSequence.valueOf(parameters.consensus);
            }

            for (int position = residueRegion.getMin(); position < residueRegion.getMaxExclusive(); position++) {
                if (progressListener.isCanceled()) {
                    return;
                }
                int[] potentialSequences;
                if (allSequences != null) {
                    potentialSequences = allSequences;
                } else {
                    potentialSequences = endGapsManager.getPotentialSequencesCoveringArray(position);
                }
                for (int seq : potentialSequences) {
                    if (progressListener.isCanceled()) {
                        return;
                    }
                    // Candidates from the end gaps manager can lie outside this region's rows, and
                    // they are skipped.
                    if (!sequenceRegion.contains(seq)) {
                        continue;
                    }
                    if (endGapsManager != null && endGapsManager.getSequence(seq).isEndGap(position)) {
                        continue;
                    }
                    ExtendedNucleotideGraph graph = parameters.propertyRetriever.getNucleotideGraph(seq);
                    if (graph == null || !graph.hasSequenceQualities()) {
                        continue;
                    }
                    if (position >= graph.getSequenceLength()) {
                        continue;
                    }
                    int charQuality = graph.getSequenceQuality(position);
                    // Columns whose quality is Integer.MIN_VALUE are left out of both totals.
                    if (charQuality == Integer.MIN_VALUE) {
                        continue;
                    }
                    double errorProb = PhredProbabilities.errorProbability(charQuality);
                    // Trimmed positions still count in the all-positions totals.
                    if (!parameters.propertyRetriever.isTrimmed(seq, position)) {
                        numberWithTrimmedQuality++;
                        sumTrimmedErrors += errorProb;
                        sumTrimmedQuality += charQuality;
                    }
                    sumAllErrors += errorProb;
                    sumAllQuality += charQuality;
                    numberWithQuality++;
                }
                if (consensusNucleotideGraph != null && !consensus.isEndGap(position)){
                int charQuality = consensusNucleotideGraph.getSequenceQuality(position);
                double errorProb = PhredProbabilities.errorProbability(charQuality);
                numberWithQuality++;
                numberWithTrimmedQuality++;
                sumAllQuality += charQuality;
                sumTrimmedQuality += charQuality;
                sumAllErrors += errorProb;
                sumTrimmedErrors += errorProb;
            }
        }
    }
    // With no qualifying bases, both means and both expected-error totals are set to 0 rather than
    // dividing by zero.
    if(numberWithQuality !=0){
        result.meanQualityAll = sumAllQuality/(double)numberWithQuality;
        result.expectedErrorsAll = sumAllErrors;
    }else{
        result.meanQualityAll  = 0.0;
        result.expectedErrorsAll = 0.0;
    }
    if(numberWithTrimmedQuality !=0){
        result.meanQuality = sumTrimmedQuality/(double)numberWithTrimmedQuality;
        result.expectedErrors = sumTrimmedErrors;
    }else{
        result.meanQuality  = 0.0;
        result.expectedErrors = 0.0;
    }
}

    /**
     * Collects each distinct selected real row except the reference into a bit set, so overlapping
     * regions count a row once and the consensus row (-1) is excluded. It then derives the min,
     * max, mean and population standard deviation of whole-row ungapped lengths, not of the
     * selected columns. Example: lengths 4 and 8 give mean 6 and deviation sqrt((4 + 4) / 2) = 2.
     */
    private static void computeReadLengthStatistics(StatisticsParameters parameters, StatisticsResult result, Cancelable progressListener){
        // Sequence Reads
        long cumulativeLength = 0;
        int numAcgt = 0;
        int minLength = Integer.MAX_VALUE;
        int maxLength = 0;
        result.coveredPositions = 0;

        BitSet selectedSequences = new BitSet(parameters.sequenceCount); 
        for(SelectedRegion range : parameters.regions) {
            Interval seqRange = range.getSelectedSequences();
            for (int i = seqRange.getMin(); i < seqRange.getMaxExclusive(); i++) {
                if (i >= 0 && i != parameters.referenceIndex) {
                    selectedSequences.set(i);
                }
                if (progressListener.isCanceled()) {
                    return;
                }
            }
        }
        for (int i = 0; i < parameters.sequenceCount; i++) {
            if(selectedSequences.get(i)) {
                int length = parameters.getUngappedLength(i);
                minLength = Math.min(length, minLength);
                maxLength = Math.max(length, maxLength);
                cumulativeLength += length;
                numAcgt++;
                if (progressListener.isCanceled()) {
                    return;
                }
            }
        }
        // With no qualifying rows only coveredPositions is set, to 0.
        if (numAcgt < 1) {
            return;
        }
        result.coveredPositions = numAcgt;
        result.minReadLength = minLength;
        result.maxReadLength = maxLength;
        double meanLength = cumulativeLength / (double)numAcgt;
        result.meanReadLength = meanLength;
        if (numAcgt > 1) {
            double totalSquaredDiffs = 0;
            for (int i = 0; i < parameters.sequenceCount; i++) {
                if(selectedSequences.get(i)) {
                    double diff = parameters.getUngappedLength(i) - meanLength;
                    totalSquaredDiffs += diff * diff;
                    if (progressListener.isCanceled()) {
                        return;
                    }
                }
            }
            result.readLengthStdDev = Math.sqrt(totalSquaredDiffs / (double) numAcgt);
        }
    }

    /**
     * Runs only for documents with a reference. It scans every column from the smallest selected
     * start to the largest selected end, including gaps between separate regions, counting at each
     * column the non-reference reads that cover it outside their end gaps and trimmed ends.
     */
    private static void computeCoverageStatistics(StatisticsParameters parameters, StatisticsResult result, Cancelable progressListener){
        // Coverage
        if (!parameters.hasReference) {
            return;
        }
        result.coveredSites = 0;
        int min = Integer.MAX_VALUE;
        int max = -1;
        for (SelectedRegion range : parameters.regions) {
            min = Math.min(min, range.getSelectedResidues().getMin());
            max = Math.max(max, range.getSelectedResidues().getMaxInclusive());
        }
        // An empty residue range, such as min 5 with an inclusive max of 4, stops here with
        // coveredSites 0.
        if (max - min + 1 == 0) {
            return;
        }
        long cumulativeCoverage = 0;
        int minCoverage = Integer.MAX_VALUE;
        int maxCoverage = 0;
        EndGapsManager endGapsManager = parameters.endGapsManager;
        int numLocations = 0;
        
        int nonGapSites = 0;
        int depthSites = 0;

        CoverageCache coverageCache = new CoverageCache(endGapsManager.getHashSize());
        SequenceCharSequence consensus = parameters.referenceIndex >= 0 ? (SequenceCharSequence)parameters.getSequence(parameters.referenceIndex) : null;
        for (int i = min; i <= max; i++) {
            int coverage = coverageAt(parameters, endGapsManager, coverageCache, i);
            // A column counts as covered if a read covers it or the reference has no end gap
            // there, so reference-only columns enter the mean with a depth of zero.
            boolean hasCoverage = coverage > 0 || consensus != null && !consensus.isEndGap(i);
            // Columns where the reference has a residue count toward nonGapSites, and also toward
            // depthSites when at least one read covers them.
            if (consensus != null && !consensus.isGap(i)) {
            	++nonGapSites;
            	if(coverage > 0) {
            		++depthSites;
            	}
            }
            if (hasCoverage) {
                ++numLocations;
                cumulativeCoverage += coverage;
                minCoverage = Math.min(minCoverage, coverage);
                maxCoverage = Math.max(maxCoverage, coverage);
            }
            if (progressListener.isCanceled()) {
                return;
            }
        }
        result.nonGapSites = nonGapSites;
        result.depthSites = depthSites;
        result.coveredSites = numLocations;
        double meanCoverage = cumulativeCoverage / (double)numLocations;
        if (numLocations > 1) {
            double variance = 0;
            // A fresh cache is needed because coverageAt only moves forward, and this second pass
            // restarts at min, below the first cache's start.
            coverageCache = new CoverageCache(endGapsManager.getHashSize());
            for (int i = min; i <= max; i++) {
                int coverage = coverageAt(parameters, endGapsManager, coverageCache, i);
                boolean hasCoverage = coverage > 0 || consensus != null && !consensus.isEndGap(i);
                if (hasCoverage) {
                    double diff = coverage - meanCoverage;
                    variance += diff * diff;
                }
                if (progressListener.isCanceled()) {
                    return;
                }
            }
            // Population standard deviation over the covered columns, dividing by numLocations
            // rather than numLocations - 1.
            result.coverageStdDev = Math.sqrt(variance / (double)numLocations);
        }
        result.meanCoverage = meanCoverage;
        result.minCoverage = minCoverage;
        result.maxCoverage = maxCoverage;

    }

    /**
     * Returns the read depth at location, filling the cache for the block of columns that the end
     * gaps manager reports as sharing the same candidate reads. Calls must come in non-decreasing
     * order; a location before the cached block throws. Example: a first call at 10 with an upper
     * bound of 15 fills counts for 10 to 14, and calls at 11 to 14 then read them directly.
     */
    private static int coverageAt(StatisticsParameters parameters, EndGapsManager endGapsManager, CoverageCache coverageCache, int location) {
        int coverage;
        if (location < coverageCache.start) {
            throw new IllegalStateException();
        } else if (location < coverageCache.start + coverageCache.length) {
            coverage = coverageCache.counts[location - coverageCache.start];
        } else {
            int samePotentialSequencesUpperBoundExclusive = endGapsManager.getSamePotentialSequencesUpperBoundExclusive(location);
            coverageCache.start = location;
            coverageCache.length = samePotentialSequencesUpperBoundExclusive - location;
            // Only the new block's slots are zeroed, because entries beyond length are never read.
            Arrays.fill(coverageCache.counts, 0, coverageCache.length, 0);
            for (int potentialSeq : endGapsManager.getPotentialSequencesCoveringArray(location)) {
                if (potentialSeq == parameters.referenceIndex) {
                    continue;
                }
                SequenceCharSequence seqObject = endGapsManager.getSequence(potentialSeq);
                // Each read's span excludes its end gaps and trimmed ends and is then clipped to
                // the block, so k - location stays within 0 to length - 1.
                int from = seqObject.getLeadingGapsLength() + parameters.propertyRetriever.getLeadingTrimLength(potentialSeq);
                if (from < location) {
                    from = location;
                }
                int toExclusive = seqObject.getTrailingGapsStartIndex() - parameters.propertyRetriever.getTrailingTrimLength(potentialSeq);
                if (toExclusive > samePotentialSequencesUpperBoundExclusive) {
                    toExclusive = samePotentialSequencesUpperBoundExclusive;
                }
                for (int k = from; k < toExclusive; k++) {
                    coverageCache.counts[k - location]++;
                }
            }
            coverage = coverageCache.counts[0];
        }
        return coverage;
    }

    /**
     * Runs on the dispatch thread, called by the worker. Per-row values such as molecular weight
     * are flagged for a single selected row, and mean confidence for a single row and a single
     * column.
     */
    void displayStatistics(StatisticsParameters parameters, StatisticsResult result) {
        SequenceViewerStatisticsControls controls = sequenceViewer.controls.statisticsControls;
        controls.setSelectionLength(result.selectionLength);
        int numSelectedSequences = 0;
        int numSelectedResidues = 0;
        Set<Interval> uniqueSequenceIntervals = new HashSet<Interval>();
        for (SelectedRegion range : parameters.regions) {
            uniqueSequenceIntervals.add(range.getSelectedSequences());
            // The residue count shown is the widest region's length, not a sum across regions.
            numSelectedResidues = Math.max(numSelectedResidues, range.getSelectedResidues().getLength());
        }
        for (Interval r : uniqueSequenceIntervals) {
            numSelectedSequences += r.getLength();
        }
        controls.setNumberOfSelectedSequences(numSelectedSequences);
        controls.setPercentageIdentical(result.numberOfIdenticalSites, result.percentageIdentical);
        controls.setPercentageSimilarity(result.percentageSimilarity);
        controls.setMolecularWeight(result.molecularWeight, numSelectedSequences == 1);
        controls.setIsoelectricPoint(result.isoelectricPoint, numSelectedSequences == 1);
        controls.setExtinctionCoefficient(result.extinctionCoefficient, numSelectedSequences == 1);
        controls.setMeanConfidence(result.meanQuality, result.meanQualityAll, numSelectedSequences == 1 && numSelectedResidues == 1);

        controls.setExpectedErrors(result.expectedErrors, result.expectedErrorsAll);

        Map<State, Integer> counts = new LinkedHashMap<State, Integer>();
        SequenceType residueType = sequenceViewer.getSequenceType();

        // Every canonical state is entered first with zero, so states absent from the selection
        // still appear, in canonical order.
        for (State s : residueType.getCanonicalStates()) {
            counts.put(s, 0);
        }
        // Walks character codes from 255 down, adding counts for characters that map to the same
        // state; characters with no state are dropped.
        for (int i = 255; i >= 0; i--) {
            if (result.characterCounts[i] > 0) {
                State state = residueType.getState(new String(new char[]{(char) i}));
                if (state != null) {
                    Integer total = counts.get(state);
                    if (total == null) {
                        total = 0;
                    }
                    counts.put(state, total + result.characterCounts[i]);
                }
            }
        }

        // Alignments always list the gap state, even when no gaps were counted.
        if (sequenceViewer.isAlignment() && !counts.containsKey(residueType.getGapState())) {
            counts.put(residueType.getGapState(), 0);
        }
        controls.setCoverage(result.coveredSites, result.meanCoverage, result.coverageStdDev, result.minCoverage, result.maxCoverage, 
        		result.nonGapSites, result.depthSites);
        controls.setReadLengths(result.coveredPositions, result.meanReadLength, result.readLengthStdDev, result.minReadLength, result.maxReadLength);
        controls.setFrequencies(counts, parameters.wrapsAround, sequenceViewer.isAlignment(), numSelectedSequences);

        controls.setCalculatingStatistics(false);
        controls.updateStatistics();
    }

    /**
     * A simple cache for the coverage values at each nucleotide position
     */
    private static class CoverageCache {
        int[] counts;
        int length = 0;
        int start = 0;

        private CoverageCache(int length) {
            this.counts = new int[length];
        }
    }
    /**
     * Fields left null mean that a stage did not run or returned early; generation records the
     * snapshot that produced the result, for lastResult reuse.
     */
    static class StatisticsResult {
		Double percentageSimilarity;
		Double percentageIdentical;
		Integer numberOfIdenticalSites;
		int[] characterCounts;
		int selectionLength;
		int generation;
		Double molecularWeight;
		Double isoelectricPoint;
		Double extinctionCoefficient;
		Integer coveredPositions;
		Double meanReadLength;
		Double readLengthStdDev;
		Integer minReadLength;
		Integer maxReadLength;
		Integer coveredSites;
		Double meanCoverage;
		Integer minCoverage;
		Integer maxCoverage;
		Integer nonGapSites;
		Integer depthSites;
		Double coverageStdDev;
		Double meanQuality;
		Double meanQualityAll;
		Double expectedErrors;
		Double expectedErrorsAll;
	}
    /**
     * Built on the dispatch thread and read on the worker thread; cancelled can be set from the
     * dispatch thread while the worker runs.
     */
    static class StatisticsParameters {
        public List<SelectedRegion> regions;
        /**
         * Keyed by residue interval, with each value holding the distinct sequence intervals
         * selected over those columns in insertion order.
         */
        public Map<Interval, Set<Interval>> regionsByResidues;
        private CharSequence consensus;
        private List<SequenceCharSequence> sequences;
        boolean isAlignment;
        boolean hasReference;
        int generation;
        boolean selectsWholeSequence;
        ProgressListener cancelListener = ProgressListener.EMPTY;
        boolean cancelled;
        boolean endGapsIgnored;
        public boolean wrapsAround = false;
        SequenceType sequenceType;
        int firstSequence;
        int referenceIndex;
        int sequenceCount;
        SequenceGraph.SequencePropertyRetriever propertyRetriever;
        public EndGapsManager endGapsManager;

        /**
         * Index -1 returns the consensus, which is null unless the document is an alignment.
         */
        public CharSequence getSequence(int index) {
            if (index == -1) {
                return consensus;
            }
            return sequences.get(index);
        }

        /**
         * Length minus the '-' characters, so "AC--G" gives 3.
         */
        public int getUngappedLength(int sequenceIndex) {
            CharSequence seq = getSequence(sequenceIndex);
            return seq.length() - CharSequenceUtilities.count('-', seq);
        }
    }

}
