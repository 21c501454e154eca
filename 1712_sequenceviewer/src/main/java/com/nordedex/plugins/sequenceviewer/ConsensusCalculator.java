/*
 * Computes a consensus character for each alignment column of the sequences held by a
 * SequenceViewerManager, and optionally a quality for each column, caching results in a byte array
 * where 0 marks a column not yet computed. Callers read the consensus through a live CharSequence
 * view. On the Swing event thread a missing column is computed on demand; on other threads the
 * reader waits for a low-priority background thread that fills the columns in order. The volatile
 * flags calculating, calculated and abort coordinate that thread with reset(), which stops it
 * before rereading the length and sequence type. Editing must not happen while the background
 * calculation runs.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ResidueCharacters;
import com.nordedex.geneious.common.consensusSequence.ConsensusCall;
import com.nordedex.geneious.common.consensusSequence.ConsensusCaller;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.common.graph.NucleotideGraphWrapper;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ExpandableByteArray;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public final class ConsensusCalculator {
    private ConsensusOptions options;
    private SequenceViewerManager sequenceList;
    private int length;
    private ViewerStatistics sequenceData;
    private final ConsensusCharSequence consensusView;
    private SequenceCharSequence compactSequence;
    /**
     * One byte per column: 0 means not yet computed, otherwise the normalized residue character.
     * New arrays get 1000 slots of slack beyond length.
     */
    private byte[] consensusBytes = null;
    /**
     * Holds the array released by reset() so allocateArrays can reuse it instead of allocating
     * again.
     */
    private byte[] spareBytes = null;
    private ExpandableByteArray qualities = null;
    private ExpandableByteArray spareQualities = null;
    private SequenceType sequenceType;
    private boolean hasQualities;
    private ConsensusParameters parameters;
    /**
     * Set when the consensus array cannot be allocated; from then on characters read as '?' and
     * qualities as 0.
     */
    private boolean outOfMemory;

    public CharSequence getConsensus() {
        return consensusView;
    }

    /**
     * Builds the compact copy by reading every column through consensusView, which can mean
     * computing each column on the calling thread. When the result is not already calculated,
     * force is false and the estimate is too large, it starts the background thread and returns
     * null. That thread later calls this with force=true.
     */
    public SequenceCharSequence getCompactSequence(boolean force) {
        if (compactSequence == null) {
            if (calculated || force || isWithinMemoryLimit(sequenceList.maxSequenceLength)) {
                compactSequence = SequenceBuilder.createCompactCharSequence(consensusView);
            } else {
                startBackgroundCalculation();
            }
        }
        return compactSequence;
    }

    /**
     * The caller passes a weight that goes through the same size estimate. Once the consensus is
     * calculated it counts as eager regardless; otherwise a failed estimate hands the work to the
     * background thread.
     */
    public void updateEagerness(int weight) {
        if (calculated) {
            eagerlyComputed = true;
        } else {
            eagerlyComputed = isWithinMemoryLimit(weight);
        }

        if (!eagerlyComputed) {
            startBackgroundCalculation();
        }
    }

    /**
     * Estimated cost is weight times (depth + 1), compared against 100000. For example, weight
     * 1000 at depth 50 gives 51000, which is within the limit; at depth 99 it gives exactly
     * 100000, which is not.
     */
    private boolean isWithinMemoryLimit(int weight) {
        return (long) weight * (sequenceList.residues.getDepth() + 1.0) < 100000.0;
    }

    private boolean eagerlyComputed = false;

    public boolean isEagerlyComputed() {
        return eagerlyComputed;
    }

    /**
     * Presents the consensus qualities as a graph with no chromatogram data. The length follows
     * the current length field, and each quality read goes through getQuality, so reading the
     * graph can trigger computing columns.
     */
    NucleotideGraphWrapper qualityGraph = new NucleotideGraphWrapper(new ExtendedNucleotideGraph() {
        public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
            return 0;
        }

        public boolean hasChromatogramValues(int nucleotideStateNumber) {
            return false;
        }

        public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException,
                UnsupportedOperationException {
            return 0;
        }

        @Override
        public boolean hasChromatogramPositionsForResidues() {
            return false;
        }

        @Override
        public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return ConsensusCalculator.this.getQuality(residueIndex);
        }

        @Override
        public boolean hasSequenceQualities() {
            return true;
        }

        @Override
        public int getSequenceLength() {
            return ConsensusCalculator.this.length;
        }

        public int getChromatogramLength() {
            return 0;
        }

        @Override
        public int getLeadingGapsLength() {
            return 0;
        }

        @Override
        public int getTrailingGapsLength() {
            return 0;
        }
    });

    /**
     * The background thread reads every sequence column by column, so it must not overlap an edit
     * that leaves the sequences at different lengths.
     */
    public void assertNotCalculating() {
        if (!calculating) {
            return;
        }
        throw new IllegalStateException("Consensus calculation should not be in progress part way though an editing action when the sequences may not be equal in length "
                + sequenceList.getSequenceLengthsDescription());
    }

    /**
     * A view over the cache rather than a copy: length() follows the length field after reset(),
     * and each charAt may compute or wait for its column.
     */
    private class ConsensusCharSequence implements CharSequence {
        @Override
        public int length() {
            return ConsensusCalculator.this.length;
        }

        @Override
        public char charAt(int index) {
            return ConsensusCalculator.this.getConsensusCharacter(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        /**
         * Visits every index, so this computes the whole consensus on the event thread or blocks
         * until the background thread finishes elsewhere.
         */
        @Override
        public String toString() {
            int length = length();
            StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                builder.append(charAt(i));
            }
            return StringUtilities.extract(builder);
        }
    }

    private char getConsensusCharacter(int index) {
        if (this.outOfMemory) {
            return '?';
        }
        if (consensusBytes != null && consensusBytes[index] != 0) {
            return (char) consensusBytes[index];
        }
        // The column may have been filled by the background thread since the check above, so it is
        // read once more before waiting.
        if (!SwingUtilities.isEventDispatchThread()) {
            // off the event thread we can afford to wait for the background calculation
            char existing = (char) (consensusBytes != null ? consensusBytes[index] : (byte) 0);
            if (existing != '\0') {
                return existing;
            }
            if (!isCalculated() && !calculating) {
                startBackgroundCalculation();
            }
            // This only waits while a calculation is running, so the background thread is started
            // first if it is neither running nor finished.
            waitUntilCalculated();
            if (this.outOfMemory) {
                return '?';
            }
            if (consensusBytes == null) {
                throw new IllegalStateException("consensusCharacters==null when isCalculating=" + calculating + " isCalculated="
                        + isCalculated() + " notEnoughMemoryForConsensus=" + this.outOfMemory + " abort=" + abort + " showingConsensus="
                        + showingConsensus);
            }
            return (char) consensusBytes[index];
        }
        // on the event thread, calculate just this position
        if (consensusBytes == null) {
            allocateArrays();
        }
        if (this.outOfMemory) {
            return '?';
        }
        if (consensusBytes[index] == 0) {
            // Parameters are built once and reused for later single-column requests until reset()
            // clears them; abort cancels them.
            if (parameters == null) {
                parameters = createParameters(new Cancelable() {
                    @Override
                    public boolean isCanceled() {
                        return ConsensusCalculator.this.abort;
                    }
                });
            }
            calculatePosition(parameters, index);
        }
        return (char) consensusBytes[index];
    }

    /**
     * Blocks until every column has a value and returns the listener that the caller should use
     * for its own remaining work. When waiting is needed, the given listener is split into two
     * subtasks: the first covers the wait and the second is left for the caller. The wait ends
     * early on cancellation, on out of memory, or when setProgress returns true.
     */
    public ProgressListener waitForConsensus(ProgressListener listener) {
        if (!sequenceList.hasConsensus()) {
            return listener;
        }
        if (isShowingConsensus() && !isCalculated()) {
            if (!isCalculated() && !calculating) {
                startBackgroundCalculation();
            }
            CompositeProgressListener compositeListener = new CompositeProgressListener(listener, 2);
            listener = compositeListener;
            int consensusLength = getConsensus().length();
            int i = 0;
            // Each pass handles column i. Once the column is nonzero, continue positions moves to
            // the next one; otherwise the inner loop sleeps 50 ms and checks again until the
            // listener is canceled.
            positions: while (i < consensusLength) {
                if (outOfMemory) {
                    return listener;
                }
                do {
                    if (consensusBytes != null && consensusBytes[i] != 0) {
                        // Progress is reported only on every 100th column to limit listener calls.
                        if (i % 100 == 0 && listener.setProgress(i, consensusLength)) {
                            return listener;
                        }
                        i++;
                        continue positions;
                    }
                    ThreadUtilities.sleep(50L);
                } while (!listener.isCanceled());
                return listener;
            }
            compositeListener.beginNextSubtask();
        }
        return listener;
    }

    public int getQuality(int index) {
        assert hasQualities;
        // Called only for its side effect of making sure the column has been computed before its
        // quality is read.
        getConsensusCharacter(index);
        if (outOfMemory) {
            return 0;
        }
        int quality = qualities.get(index);
        // stored as signed bytes
        if (quality < 0) {
            quality += 256;
        }
        return quality;
    }

    public NucleotideGraphWrapper getQualityGraph() {
        if (!hasQualities) {
            return null;
        }
        return qualityGraph;
    }

    public boolean isRna() {
        return sequenceList.residues.isRna(-1);
    }

    /**
     * Synchronized so the event thread and the background thread cannot both allocate. A spare is
     * reused when it is long enough: with a spare of 5000 bytes and a new length of 4000, the
     * first 4000 bytes are zeroed and the array is reused.
     */
    private synchronized void allocateArrays() {
        if (consensusBytes == null && !outOfMemory) {
            if (spareBytes != null && spareBytes.length >= length) {
                Arrays.fill(spareBytes, 0, length, (byte) 0);
                consensusBytes = spareBytes;
            } else {
                try {
                    consensusBytes = new byte[length + 1000];
                } catch (OutOfMemoryError error) {
                    // The error dialog is posted to run later because this may run on the
                    // background thread.
                    outOfMemory = true;
                    DebugLog.error("Not enough memory for consensus sequence of length " + length);
                    ThreadUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            ErrorUtilities.showError("There is not enough memory to create the consensus sequence. It will be displayed as all '?' characters.",
                                    error);
                        }
                    });
                }
            }
            if (hasQualities) {
                if (spareQualities != null && spareQualities.capacity() >= length) {
                    qualities = spareQualities;
                } else {
                    qualities = new ExpandableByteArray(length + 1000, 1000);
                }
            }
            // Spares are dropped once allocation has run, so an old array is reused at most once.
            spareBytes = null;
            spareQualities = null;
        }
    }

    /**
     * Abort is flagged only while a calculation is running, so no abort is left set with nothing
     * to consume it.
     */
    public void requestAbort() {
        if (calculating) {
            abort = true;
        }
    }

    /**
     * The background thread's finally block sets calculated even when it was aborted, so
     * calculated is cleared again here if an abort was requested. Clearing abort afterwards lets
     * startBackgroundCalculation run again.
     */
    public void waitForAbort() {
        while (calculating) {
            ThreadUtilities.sleep(50L);
        }
        if (abort) {
            calculated = false;
        }
        abort = false;
    }

    /**
     * Volatile because these flags are written by the background thread and polled by other
     * threads.
     */
    private volatile boolean calculating = false;
    private volatile boolean calculated = false;
    private volatile boolean abort = false;
    private boolean showingConsensus;

    public boolean isCalculated() {
        return calculated;
    }

    void logState() {
        DebugLog.debug("consensus: calculated=" + calculated + " isCalculating=" + calculating + " abort=" + abort);
    }

    public boolean canCalculateQuickly() {
        return isCalculated() || isWithinMemoryLimit(sequenceList.maxSequenceLength);
    }

    /**
     * Returns at once if no calculation is running; it does not start one.
     */
    public void waitUntilCalculated() {
        while (calculating) {
            ThreadUtilities.sleep(50L);
        }
    }

    /**
     * Residues are normalized, and T becomes U when the alignment is RNA. The cast keeps the low 8
     * bits of the character.
     */
    private byte toConsensusByte(char character) {
        char normalized = ResidueCharacters.normalize(character);
        if (normalized == 'T' && isRna()) {
            // 'U'
            return 85;
        }
        return (byte) normalized;
    }

    /**
     * Builds fresh character counts from the current sequences and alignment data, so any
     * parameters created before an edit hold stale counts.
     */
    private ConsensusParameters createParameters(Cancelable cancelable) {
        CharacterCounts counts = new CharacterCounts(sequenceList.residues.charSequences, sequenceList.alignmentData, sequenceList.getCountSettings());
        counts.setUseMappingQualities(true);
        ConsensusParameters newParameters = new ConsensusParameters(getOptions(), sequenceType, sequenceList.alignmentData, counts);
        newParameters.cancelable = cancelable;
        return newParameters;
    }

    public void calculateAll() {
        calculate(0, length, new Cancelable() {
            @Override
            public boolean isCanceled() {
                return ConsensusCalculator.this.abort;
            }
        });
    }

    /**
     * Computes columns start (inclusive) to end (exclusive) in order. Cancellation is checked on
     * every column when the depth exceeds 10000, otherwise on every tenth; for example, with a
     * shallow alignment starting at 0 it is checked at columns 0, 10, 20 and so on.
     */
    public void calculate(int start, int end, Cancelable cancelable) {
        allocateArrays();
        ConsensusParameters calculationParameters = createParameters(cancelable);
        long startTime = DebugLog.startTimer();
        int checkInterval = sequenceList.residues.getDepth() > 10000.0 ? 1 : 10;
        for (int i = start; i < end; i++) {
            calculatePosition(calculationParameters, i);
            if (i % checkInterval == 0 && cancelable.isCanceled()) {
                break;
            }
        }
        DebugLog.logElapsed(startTime, 1000L,
                "Calculate consensus of length " + length + " (" + start + " to " + end + ") on " + sequenceList.getSequenceCount() + " sequences");
    }

    /**
     * Writes the column into the cache; a nonzero byte there tells later readers the column is
     * done.
     */
    private void calculatePosition(ConsensusParameters parameters, int index) {
        if (outOfMemory) {
            return;
        }
        ConsensusCall call = ConsensusCaller.call(parameters, index);
        consensusBytes[index] = toConsensusByte(call.getResult());
        if (hasQualities) {
            qualities.set(index, call.getResult());
        }
    }

    /**
     * Does nothing while an abort is pending; waitForAbort clears it. calculating is set before
     * the thread starts so that callers immediately see a calculation in progress.
     */
    public void startBackgroundCalculation() {
        if (!calculated && !calculating && !abort) {
            DebugLog.info("Starting background consensus calculation. isDispatchThread=" + SwingUtilities.isEventDispatchThread());
            calculating = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    DebugLog.info("Starting background consensus calculation in background thread. isCalculating=" + ConsensusCalculator.this.calculating);
                    // The finally block marks the calculation finished even if calculateAll
                    // throws, so waiters polling calculating cannot spin forever.
                    try {
                        ConsensusCalculator.this.calculateAll();
                        if (!ConsensusCalculator.this.abort) {
                            ConsensusCalculator.this.getCompactSequence(true);
                        }
                    } finally {
                        ConsensusCalculator.this.calculated = true;
                        ConsensusCalculator.this.calculating = false;
                    }
                    if (!ConsensusCalculator.this.abort) {
                        ConsensusCalculator.this.sequenceList.fireConsensusChanged();
                    }
                    DebugLog.info("Finished background consensus calculation in background thread. isCalculating=" + ConsensusCalculator.this.calculating);
                }
            };
            Thread thread = new Thread(runnable, "Calculate consensus in background");
            // Priority 1 is the lowest Java thread priority, keeping the interface responsive.
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * The length stays 0 and the sequence type stays null until reset() runs.
     */
    public ConsensusCalculator(SequenceViewerManager sequences) {
        this.sequenceList = sequences;
        sequenceData = sequences.statistics;
        consensusView = new ConsensusCharSequence();
    }

    public String getConsensusString() {
        return consensusView.toString();
    }

    /**
     * Any running thread is stopped before the length and type are reread, because that thread
     * reads length and writes into the arrays. Listeners are notified last, after the cache has
     * been cleared.
     */
    public void reset() {
        requestAbort();
        sequenceList.residues.invalidate();
        calculated = false;
        waitForAbort();
        sequenceType = sequenceList.isNucleotide() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        length = sequenceList.maxSequenceLength;
        // keep the old arrays so they can be reused when reallocating
        if (consensusBytes != null) {
            spareBytes = consensusBytes;
            consensusBytes = null;
        }
        if (qualities != null) {
            spareQualities = qualities;
            qualities = null;
        }
        compactSequence = null;
        parameters = null;
        sequenceList.fireConsensusChanged();
    }

    /**
     * The consensus is shown only when the viewer option is on and the manager does not suppress
     * it.
     */
    public void updateOptions() {
        hasQualities = getOptions().shouldCalculateQualities();
        showingConsensus = (Boolean) sequenceList.viewerOptions.consensusOptions.showConsensusOption.getValue() && !sequenceList.isConsensusSuppressed();
    }

    public boolean isShowingConsensus() {
        return showingConsensus;
    }

    /**
     * The options object is created once and cached. The two no-coverage character options are
     * switched on every call, so that only the option matching whether there is a reference is
     * visible. referenceLengthDiffers holds when a visible reference's internal length differs
     * from its length.
     */
    public synchronized ConsensusOptions getOptions() {
        if (options == null) {
            boolean assembly = sequenceList.alignmentType.isAssembly();
            boolean nucleotide = sequenceList.alignmentType.isNucleotide();
            int referenceIndex = sequenceList.referenceInfo.getReferenceIndex();
            boolean referenceLengthDiffers = sequenceList.referenceInfo.hasReference() && sequenceList.isReferenceVisible()
                    && sequenceList.residues.getSequence(referenceIndex).getInternalSequenceLength() != sequenceList.residues.getSequence(referenceIndex).length();
            boolean nucleotideAssembly = nucleotide && assembly;
            options = new ConsensusOptions(nucleotideAssembly, sequenceList.viewerState.isAlignmentView(), false, Boolean.valueOf(referenceLengthDiffers), false, getMultipleMappingVisibility(sequenceList.getDocuments()),
                    Boolean.valueOf(sequenceList.referenceInfo.hasReference()), sequenceList.getConsensusDefaults(), false);
        }
        options.getOption("noCoverageCharacterDeNovo").setVisible(!sequenceList.referenceInfo.hasReference());
        options.getOption("noCoverageCharacterReference").setVisible(sequenceList.referenceInfo.hasReference());
        return options;
    }

    /**
     * Visible and enabled as soon as any document reports reads mapped to multiple locations;
     * otherwise, including for no documents, it is hidden.
     */
    private static ConsensusOptions.VisibilityAndEnabledness getMultipleMappingVisibility(AnnotatedPluginDocument... documents) {
        for (AnnotatedPluginDocument document : documents) {
            Object fieldValue = document.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS);
            if (Boolean.TRUE.equals(fieldValue)) {
                return ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled;
            }
        }
        return ConsensusOptions.VisibilityAndEnabledness.NotVisible;
    }
}
