package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Recalculates alignment statistics (like residue counts, percentage identity etc.) in a backgroup thread.
 */
public final class SequenceViewerStatistics {
    /**
     * Set once in the constructor; the worker reads manager state only via parameters built on the
     * swing thread.
     */
    private SequenceViewerManager manager;
    private SequenceViewerStatistics$CalculationResults cachedResults = null;
    /**
     * Each parameter set keeps the version it was built with, and its progress listener reports
     * cancelled once this moves on.
     */
    private int version = 0; // note: must only be modified from swing thread to avoid concurrency problems
    /**
     * Only restartCalculation sets this; waitForCalculation returns at once while it is false.
     */
    private boolean calculating = false;
    private SequenceViewerStatistics$CalculationParameters currentParameters = null;
    private SequenceViewerStatistics$CalculationParameters pendingParameters = null;
    private boolean workerRunning = false;
    private boolean calculationDone = false; // accessed without synchronization  .. only set by background thread, only cleared by swing thread

    public SequenceViewerStatistics(SequenceViewerManager manager) {
        this.manager = manager;
    }

    // invalidates running calculations and the cached result
    public void incrementVersion() {
        version++;
    }

    /**
     * signal that the statistics need to be (re-)computed
     */
    public void requestCalculation() {
        submitParameters(createParameters());
    }

    /**
     * cancels the calculation in case one is already running, this does NOT block until the calculation is done,
     * use waitForCalculation() for that
     */
    public void restartCalculation() {
        // All the worker bookkeeping fields are touched here without locks, so this must run on
        // the event dispatch thread.
        Utils.assertIsDispatchThread();
        calculating = false;
        if (workerRunning) {
            calculating = true;
            incrementVersion();
            SequenceViewerStatistics$CalculationParameters parameters = createParameters();
            // The cancelled parameters become current, so the worker stops when it next checks in
            // instead of looping.
            parameters.cancelled = true; // we just need to cancel the old calculation, no need to redo the new one
            submitParameters(parameters);
        }
    }

    /**
     * Busy-waits in 20 ms steps; must not be called on the dispatch thread while the worker waits
     * in invokeAndWait, or the two block each other.
     */
    public void waitForCalculation() {
        if (!calculating) {
            return;
        }
        while (!calculationDone) {
            Utils.sleep(20);
            if (!calculationDone) {
                Logs.debug("waiting for statistics calculation to complete");
            }
        }
    }

    private SequenceViewerStatistics$CalculationParameters createParameters() {
        final SequenceViewerStatistics$CalculationParameters gen = new SequenceViewerStatistics$CalculationParameters();
        gen.version = version;
        SequenceViewerSelectionState selection = manager.model.getSelectionState();
        gen.firstColumn = selection.getFirstColumn();
        gen.lastColumn = selection.getLastColumn();
        gen.firstSequence = selection.getFirstSequence();
        gen.lastSequence = selection.getLastSequence();
        gen.progressListener = new ProgressListener() {

            public void _setProgress(double progress) {
            }

            public void _setIndeterminateProgress() {
            }

            public void _setMessage(String string) {
            }

            // cancel on new version OR if cancelled flag was set
            public boolean isCanceled() {
                // Compares against the live field, so any incrementVersion after creation cancels
                // this calculation at its next progress check.
                return gen.cancelled || gen.version != version;
            }
        };
        // Only the sequence start is clamped; a negative column start resets the whole range
        // below.
        if (gen.firstSequence < 0) {
            gen.firstSequence = 0;
        }
        // selection can become invalid if the alignment length changes (e.g. through deletions)
        if (gen.firstColumn < 0 || gen.firstColumn > gen.lastColumn || gen.firstSequence > gen.lastSequence) {
            gen.firstColumn = 0;
            // With an empty alignment this gives lastColumn -1 and columnCount 0, so percentMatch
            // divides 0 by 0.
            gen.lastColumn = manager.alignmentLength - 1;
            gen.firstSequence = 0;
            gen.lastSequence = manager.getSequenceCount() - 1;
        }
        // we only copy the CharSequence references, which is fast
        gen.sequenceCount = manager.getSequenceCount();
        gen.computeIdentity = manager.shouldComputeIdentity();
        gen.sequences = new CharSequence[gen.sequenceCount];
        for (int i = 0; i < gen.sequenceCount; i++) {
            gen.sequences[i] = manager.alignment.getSequenceString(i);
        }
        // compute range for identity computation (all sequences if the selection is a single sequence)
        gen.identityFirstSequence = gen.firstSequence;
        gen.identityLastSequence = gen.lastSequence;
        // A single selected sequence would always match itself, so identity uses every sequence
        // instead.
        if (gen.firstSequence == gen.lastSequence) {
            gen.identityFirstSequence = 0;
            gen.identityLastSequence = manager.getSequenceCount() - 1;
        }
        // check if it's the full range - for caching the result
        gen.fullAlignment = gen.firstSequence == 0 && gen.lastSequence == manager.getSequenceCount() - 1 &&
                gen.firstColumn == 0 && gen.lastColumn == manager.alignmentLength - 1;
        return gen;

    }

    private void submitParameters(final SequenceViewerStatistics$CalculationParameters parameters) {
        Utils.assertIsDispatchThread();
        manager.view.controls.setCalculating(true);
        // Only the newest and the one before it stay live; older pending work is cancelled.
        if (pendingParameters != null) {
            pendingParameters.cancelled = true;
        }
        pendingParameters = currentParameters;
        currentParameters = parameters;
        // The running worker reads currentParameters when it reports back and restarts with them.
        if (workerRunning) { // if worker is still running, it will handle the update
            return;
        }
        setCalculationDone(false); // will be set only by background calculation thread
        workerRunning = true;
        Runnable worker = new Runnable() {
            public void run() {
                final Mutable done = new Mutable(false);
                // The worker's own copy of what it is computing, compared by reference against
                // currentParameters on the dispatch thread.
                final Mutable parameters = new Mutable(currentParameters);
                while (!(Boolean) done.get()) {
                    final SequenceViewerStatistics$CalculationResults results =
                            getResults((SequenceViewerStatistics$CalculationParameters) parameters.get());
                    // Set before invokeAndWait so waitForCalculation callers are released even
                    // while the dispatch thread is busy.
                    setCalculationDone(true); // set first quickly! (some callers may be stuck because this operation could take a while)
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                // Results are shown only when they belong to the latest,
                                // uncancelled request; stale results are dropped.
                                if (parameters.get() == currentParameters && !currentParameters.cancelled) {
                                    updateControls(results);
                                    done.set(true);
                                    workerRunning = false;
                                } else if (currentParameters.cancelled) // cancelled worker doesn't restart
                                {
                                    done.set(true);
                                    workerRunning = false;
                                } else // restart worker with new parameters
                                {
                                    // Cleared again because another pass follows; the worker loops
                                    // with the newer parameters.
                                    setCalculationDone(false);
                                    parameters.set(currentParameters);
                                }
                            }
                        });
                    }
                    catch (InterruptedException e) {
                        throw new RuntimeException(e); // should never happen
                    }
                    catch (InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        Thread workerThread = new Thread(worker);
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
    }

    // may be set from the worker thread, but is only cleared on the event dispatch thread
    private void setCalculationDone(boolean done) {
        // Clearing must happen on the dispatch thread so it cannot race with the worker setting
        // it.
        if (!done) {
            Utils.assertIsDispatchThread();
        }
        this.calculationDone = done;
    }

    private SequenceViewerStatistics$CalculationResults getResults(SequenceViewerStatistics$CalculationParameters parameters) {
        // Only full-alignment results are cached, keyed by version, so any incrementVersion
        // invalidates them.
        if (parameters.fullAlignment && cachedResults != null && cachedResults.version == parameters.version) {
            return cachedResults;
        }
        SequenceViewerStatistics$CalculationResults result = calculate(parameters);
        // cache only if still valid because we don't immediately cancel the worker thread when the version changes
        if (currentParameters.fullAlignment && currentParameters.version == version) {
            cachedResults = result;
        }
        return result;
    }


    private static SequenceViewerStatistics$CalculationResults calculate(SequenceViewerStatistics$CalculationParameters parameters) {
        if (parameters.cancelled) {
            // A null result is never shown: cancelled parameters always end the worker loop.
            return null;
        }
        // upper case table for the ASCII range
        char[] upperTable = new char[128];
        // Lets case-insensitive comparison use a lookup; indexing needs characters below 128.
        for (char c = '\0'; c < upperTable.length; c++) {
            upperTable[c] = Character.toUpperCase(c);
        }
        final SequenceViewerStatistics$CalculationResults gen = new SequenceViewerStatistics$CalculationResults();
        // calc the stuff
        gen.columnCount = parameters.lastColumn - parameters.firstColumn + 1;
        int percentMatchColumnCount = 0;
        gen.residueCounts = new int[256]; // store as int[] rather than Integers to avoid object creation each time

        // compute sequence lengths up-front, for the selected sequences and the identity range
        int[] sequenceLengths = new int[Math.max(parameters.lastSequence, parameters.identityLastSequence) + 1];
        for (int i = 0; i < sequenceLengths.length; i++) {
            sequenceLengths[i] = parameters.sequences[i].length();
        }
        ProgressListener progressListener = parameters.progressListener;
        // a column has (lastSequence-firstSequence+1) values
        int progressInterval = (1000 / (parameters.lastSequence - parameters.firstSequence + 1));
        if (progressInterval < 1) {
            progressInterval = 1;
        }
        // for the percentMatch we only include columns where all sequences of the identity range have the same
        // character (ignoring case) and for all columns we count each cell into the residue table
        for (int col = parameters.firstColumn; col <= parameters.lastColumn; col++) {
            if (progressListener != null && (col % progressInterval) == 0) {
                // A true return means cancelled, and the whole pass is abandoned.
                if (progressListener.setProgress(0)) {// no range known
                    return null;
                }
            }
            boolean equal = true; // assume equal, set to false if one non-equal is found
            for (int j = parameters.firstSequence; j <= parameters.lastSequence; j++) { // for each sequence - count residue
                if (col < sequenceLengths[j]) { // check because charAt(col) would throw IndexOutOfBounds
                    char c = parameters.sequences[j].charAt(col);
                    // Characters outside 0..255 are skipped, not counted.
                    if (c >= 0 && c < 256) {
                        gen.residueCounts[c]++;
                    }
                }
            }
            // compare all sequences of the identity range
            if (col < sequenceLengths[parameters.identityFirstSequence]) {
                char refChar = parameters.sequences[parameters.identityFirstSequence].charAt(col);
                for (int i = parameters.identityFirstSequence; i <= parameters.identityLastSequence; i++) {
                    // A sequence ending before this column counts as a mismatch.
                    if (col >= sequenceLengths[i]) {
                        equal = false;
                        break;
                    }
                    char c = parameters.sequences[i].charAt(col);
                    // A character of 128 or more here indexes past upperTable.
                    if (upperTable[refChar] != upperTable[c]) { // column values are not equal
                        equal = false;
                        break;
                    }
                }
            } else {
                equal = false; // sequence ends before this column
            }
            if (equal) {
                percentMatchColumnCount++;
            }
        }
        // Example: 45 matching of 60 columns gives 75.0.
        gen.percentMatch = 100.0 * (double) percentMatchColumnCount / (double) gen.columnCount;
        gen.matches = percentMatchColumnCount;
        // A single-row selection reports the full sequence count, matching the identity range.
        gen.sequenceCount = parameters.firstSequence == parameters.lastSequence ? parameters.sequenceCount : (parameters.lastSequence - parameters.firstSequence + 1);

        if (parameters.computeIdentity) {
            // only take the identity range
            CharSequence[] seq = new CharSequence[parameters.identityLastSequence - parameters.identityFirstSequence + 1];
            for (int k = parameters.identityFirstSequence; k <= parameters.identityLastSequence; k++) {
                seq[k - parameters.identityFirstSequence] = parameters.sequences[k];
            }
            // Uses the selected columns but the identity rows, which may differ from the selected
            // rows.
            gen.identity = 100.0 * SequenceAlignmentStatistics.calculateIdentity(seq, parameters.firstColumn, parameters.lastColumn, parameters.progressListener);
        } else {
            gen.identity = 0.0;
        }
        gen.version = parameters.version;
        return gen;
    }


    private void updateControls(SequenceViewerStatistics$CalculationResults results) {
        // update percent match
        manager.view.controls.setMatches(results.matches, results.percentMatch);
        manager.view.controls.setIdentity(results.identity);
        manager.view.controls.setColumnCount(results.columnCount);
        manager.view.controls.setSequenceCount(results.sequenceCount);
        // Canonical states come first in their own order; other recognised states are appended as
        // they are found.
        Map<State, Integer> residueCountMap = new LinkedHashMap<State, Integer>(); // including 0 counts so that we always have the full list of canonical states, in their order
        final SequenceType sequenceType = manager.getSequenceType();
        // set counts to zero by default so that counts of 0 are
        // shown explicitly rather than just leaving them blank
        for (State s : sequenceType.getCanonicalStates()) {
            residueCountMap.put(s, 0);
        }
        for (int i = 0; i < 256; i++) {
            if (results.residueCounts[i] > 0) {
                String stringState = new String(new char[]{(char) i});
                // Characters with no state for the sequence type are left out of the counts.
                State state = sequenceType.getState(stringState);
                if (state != null) {
                    Integer i2 = residueCountMap.get(state);
                    int initialValue = 0;
                    if (i2 != null) {
                        initialValue = i2.intValue();
                    }
                    residueCountMap.put(state, initialValue + results.residueCounts[i]);
                }
            }
        }
        manager.view.controls.setResidueCounts(residueCountMap);

        // The calculating indicator is cleared only when results are actually shown.
        manager.view.controls.setCalculating(false);
    }
}
