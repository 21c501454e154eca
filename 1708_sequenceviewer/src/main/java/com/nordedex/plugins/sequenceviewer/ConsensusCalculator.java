/*
 * Computes a consensus residue for each column of the viewed sequences and exposes it as a lazily
 * filled CharSequence. Characters are stored in a byte buffer in which 0 marks a column not yet
 * computed. On the event dispatch thread, getCharacter computes single columns on demand; on other
 * threads it starts and waits for a background thread that runs calculateAll. Whether the whole
 * consensus is computed eagerly depends on length times (average coverage + 1) staying under
 * 100000. reset sets the length and sequence type that the other methods read and recycles the
 * buffers, while abortCalculation followed by finishAbort stops a running background pass.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.ErrorDialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.NucleotideGraphAdapter;

public final class ConsensusCalculator {
    private ConsensusOptions options;
    private SequenceViewerController sequviewer;
    private DocumentHolder documentHolder;
    /**
     * One encoded upper-case residue per column, where 0 means not yet calculated, so every reader
     * tests for 0 before trusting a byte. When freshly allocated it holds 1000 bytes beyond the
     * sequence length.
     */
    private byte[] consensusCharacters = null;
    private byte[] spareCharacters = null;  // reused by allocateBuffers() after reset()

    public CharSequence getConsensusView() {
        return charSequenceView;
    }
    /**
     * Cached compact copy of the whole consensus, set to null by reset and rebuilt by getSequence.
     */
    private SequenceCharSequence compactSequence;
    /**
     * Live view whose charAt may compute a column the first time it is read.
     */
    private final ConsensusCharSequence charSequenceView;

    /**
     * Builds the compact copy only when doing so won't stall: when the consensus is already
     * calculated, when the caller accepts a progress dialog, or when the eager limit holds.
     * Otherwise it starts the background pass and returns the still-null field. The background
     * thread calls getSequence(true) when it finishes, so later calls get the cached copy.
     */
    public SequenceCharSequence getSequence(boolean useProgressDialog) {
        if(compactSequence == null) {
            if (isCalculated || useProgressDialog || isWithinEagerLimit(sequviewer.length)) {
                compactSequence = SequenceBuilder.createCompactCharSequence(charSequenceView);
            } else {
                //this method may be called on the EDT, so on large documents it will be very slow.
                calculateInBackground();
            }
        }
        return compactSequence;
    }

    /**
     * Once the consensus is calculated, eager mode is on because nothing remains to compute;
     * otherwise eager mode follows the eager limit for the given length, and a non-eager consensus
     * is started in the background straight away.
     */
    public void setCalculateEagerly(int sequenceLength) {
        if(isCalculated) {
            eagerCalculation = true;
        }
        else {
            eagerCalculation = isWithinEagerLimit(sequenceLength);
        }
        if(!eagerCalculation) {
            calculateInBackground();
        }
    }

    /**
     * Estimates the work as columns times (average coverage + 1). For example, 5000 columns at
     * coverage 19 give exactly 100000, which is not below the limit, so that consensus is not
     * computed eagerly.
     */
    private boolean isWithinEagerLimit(int sequenceLength) {
        return sequenceLength * (sequviewer.sequences.getAverageCoverage() + 1) < 100000;    
    }

    private boolean eagerCalculation = false;
    public boolean isEagerCalculation() {
        return eagerCalculation;
    }

    private SequenceType sequenceType;
    private boolean hasQualities;
    /**
     * Shared calculation for on-demand single-column lookups on the event dispatch thread; it is
     * created lazily in getCharacter and cleared by reset so that it picks up new counts and
     * options.
     */
    private com.nordedex.geneious.common.consensusSequence.ConsensusCalculation calculation;

    /**
     * Quality graph with no chromatogram data. Each quality request goes through getQuality, which
     * computes the column first if needed, and getGraph hands this graph out only when qualities
     * are enabled.
     */
    NucleotideGraphAdapter graph = new NucleotideGraphAdapter(new ExtendedNucleotideGraph() {
        public int getChromatogramValue(int traceNum, int chromatogramPosition) throws IndexOutOfBoundsException {
            return 0;
        }

        public boolean hasChromatogramValues(int traceNum) {
            return false;
        }

        public int getChromatogramPositionForResidue(int residuePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return 0;
        }

        public boolean hasChromatogramPositionsForResidues() {
            return false;
        }

        public int getSequenceQuality(int residuePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return getQuality(residuePosition);
        }

        public boolean hasSequenceQualities() {
            return true;
        }

        public int getSequenceLength() {
            return sequenceLength;
        }

        public int getChromatogramLength() {
            return 0;
        }

        public int getLeadingGapsLength() {
            return 0;
        }

        public int getTrailingGapsLength() {
            return 0;
        }
    });

    /**
     * A background pass reading the aligned sequences while they are being edited could see
     * sequences of unequal length, so editing code fails fast here and reports the current
     * lengths.
     */
    public void checkNotCalculating() {
        if(isCalculating) {
            throw new IllegalStateException("Consensus calculation should not be in progress part way though an editing action " +
                    "when the sequences may not be equal in length " +sequviewer.describeSequenceLengths());
        }
    }

    /**
     * Its length is the sequenceLength set by reset, and each charAt may trigger a calculation, so
     * toString on a large alignment can end up computing every column.
     */
    private class ConsensusCharSequence implements CharSequence {

        public int length() {
            return sequenceLength;
        }

        public char charAt(int index) {
            return getCharacter(index);
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this,start,end);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            int length = length();
            for(int i=0;i<length;i++) {
                sb.append(charAt(i));
            }
            return sb.toString();
        }
    }

    /**
     * Has three paths. A non-zero cached byte is returned at once. On a thread other than the
     * event dispatch thread, the method starts the background pass if needed and blocks until it
     * ends. On the event dispatch thread, the single column is computed synchronously with the
     * shared calculation. When the buffers could not be allocated, every column reads as '?'.
     */
    private char getCharacter(int position) {
        if(notEnoughMemory) {
            return '?';
        }
        if(consensusCharacters != null && consensusCharacters[position] != 0) {
            return (char)consensusCharacters[position];
        }
        else if(!SwingUtilities.isEventDispatchThread()) {
            //a slightly slower version only called when not on EDT
            char letter = (char)(consensusCharacters != null ? consensusCharacters[position] : 0);
            if(letter != 0) {
                return letter;
            }
            // The pass is started only when it is neither done nor running, which avoids a second
            // thread; calculateInBackground itself also refuses to start while an abort is
            // pending.
            if (!isCalculated() && !isCalculating) {
                calculateInBackground();
            }

            waitWhileCalculating();//again this waitWhileCalculating() method is only being called off EDT
            if(notEnoughMemory) {
                return '?';
            }
            // Reaching here with no buffer means the flags disagree, so the exception records all
            // of them.
            if(consensusCharacters == null) {
                throw new IllegalStateException("consensusCharacters==null when isCalculating="+isCalculating+" isCalculated="+isCalculated()+" notEnoughMemoryForConsensus="+notEnoughMemory+" abort="+abort+" showingConsensus="+showingConsensus);
            }
            return (char)consensusCharacters[position];
        }
        // On the event dispatch thread the buffer is allocated lazily, and the allocation may set
        // notEnoughMemory instead.
        if(consensusCharacters == null) {
            allocateBuffers();
        }
        if(notEnoughMemory) {
            return '?';
        }

        if (consensusCharacters[position] == 0) {
            if(calculation==null) {
                // The Cancelable is tied to the abort flag, so abortCalculation can also interrupt
                // a long single-column count.
                calculation = createCalculation(new Cancelable() {
                    public boolean isCanceled() {
                        return abort;
                    }
                });
            }
            calculateAt(calculation, position);
        }
        return (char)consensusCharacters[position];
    }

    /**
     * For alignments whose shown consensus is still incomplete, this starts the background pass
     * and polls every 50 ms until each column is filled, reporting on the first half of a two-part
     * composite listener. The composite is then moved to its second subtask for the caller's own
     * work. Cancelling or running out of memory returns the composite early, still on its first
     * subtask. Documents that are not alignments get the listener back unchanged.
     */
    public ProgressListener wrapProgressListener(ProgressListener progressListener) {
        if(!sequviewer.isAlignment()) {
            return progressListener;
        }
        if (isShowingConsensus() && !isCalculated()) {
            if (!isCalculated() && !isCalculating) {
                calculateInBackground();
            }

            CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
            progressListener = composite;
            int length = getConsensusView().length();
            for(int i=0; i<length; i++) {
                if(notEnoughMemory) {
                    return progressListener;
                }
                while (true) {
                    if (consensusCharacters == null || consensusCharacters[i] == 0) {
                        ThreadUtilities.sleep(50);
                    } else {
                        break;
                    }
                    if(progressListener.isCanceled()) {
                        return progressListener;
                    }
                }
                // Progress is reported only every 100 columns, and a true result from setProgress
                // is treated as a cancel request.
                if(i % 100 == 0 && progressListener.setProgress(i, length)) {
                    return progressListener;
                }
            }
            composite.beginNextSubtask();
        }
        return progressListener;
    }

    /**
     * Calls getCharacter first so the column, and therefore its quality, is computed before it is
     * read. Stored bytes are signed, so negative values are shifted into 0–255; for example, -56
     * becomes 200.
     */
    public int getQuality(int position) {
        assert hasQualities;
        getCharacter(position);
        if(notEnoughMemory) {
            return 0;
        }
        int value = qualities.get(position);
        if(value < 0) value += 256;
        return value;
    }

    /**
     * Returns null when the consensus options do not calculate qualities.
     */
    public NucleotideGraphAdapter getGraph() {
        if(!hasQualities) {
            return null;
        }
        return graph;
    }

    public boolean isRna() {
        return sequviewer.sequences.isRna(-1);
    }


    private int sequenceLength;
    private com.nordedex.utilities.GrowableByteArray qualities = null;
    private com.nordedex.utilities.GrowableByteArray spareQualities = null;

    /**
     * Define the consensus cache we need so we can calculate the character
     */

    private boolean notEnoughMemory;
    /**
     * Synchronized so that lookups on the event dispatch thread and the background pass allocate
     * at most once; it returns early if a buffer already exists or memory has already run out. The
     * spare buffer left by reset is reused when it holds at least sequenceLength bytes, and only
     * those bytes are zeroed so each column reads as uncalculated. Otherwise a new array of
     * sequenceLength+1000 bytes is allocated. The spares are dropped afterwards so they are never
     * shared with the live buffers.
     */
    private synchronized void allocateBuffers() {
        if(consensusCharacters != null || notEnoughMemory) {
            return;
        }

        if(spareCharacters == null || spareCharacters.length < sequenceLength) {
            try {
                consensusCharacters = new byte[sequenceLength+1000];
            } catch (final OutOfMemoryError error) {
                // After this flag is set, every character reads as '?' and calculateAt does
                // nothing. The dialog is posted with invokeLater so that it opens on the event
                // dispatch thread.
                notEnoughMemory = true;
                unnamed.Logging.warning("Not enough memory for consensus sequence of length "+sequenceLength);
                ThreadUtilities.invokeLater(new Runnable(){
                    public void run() {
                        ErrorDialogs.showError("There is not enough memory to create the consensus sequence. It will be displayed as all '?' characters.", error);
                    }
                });
            }
        }
        else {
            Arrays.fill(spareCharacters, 0, sequenceLength, (byte)0);
            consensusCharacters = spareCharacters;
        }
        if(hasQualities) {
            // The same reuse rule applies to qualities: a spare with enough capacity is taken
            // over, and otherwise a new array is created with the same 1000-entry margin.
            if(spareQualities == null || spareQualities.capacity() < sequenceLength) {
                qualities = new com.nordedex.utilities.GrowableByteArray(sequenceLength+1000,1000);
            }
            else {
                qualities = spareQualities;
            }
        }
        spareCharacters = null;
        spareQualities = null;
    }

    /**
     * Only sets the flag when a pass is running; the pass stops at its next cancel check.
     */
    public void abortCalculation() {
        if(isCalculating) {
            abort = true;
        }
    }

    /**
     * Blocks, polling every 50 ms, until the pass ends. The background thread sets isCalculated in
     * its finally block even when cut short, so an aborted pass is marked uncalculated here.
     * Clearing abort afterwards lets calculateInBackground start again.
     */
    public void finishAbort() {
        while(isCalculating) {
            ThreadUtilities.sleep(50);
        }
        if(abort) {
            isCalculated = false;
        }
        abort = false;
    }

    /**
     * These flags are volatile because they are read across the event dispatch thread, the
     * background thread and waiting callers without any lock.
     */
    private volatile boolean isCalculating = false;
    private volatile boolean isCalculated = false;
    private volatile boolean abort = false;
    private boolean showingConsensus;

    public boolean isCalculated() {
        return isCalculated;
    }

    void logState() {
        unnamed.Logging.debug("consensus: calculated="+isCalculated+" isCalculating="+isCalculating+" abort="+abort);
    }

    public boolean isCalculatedOrEager() {
        return isCalculated() || isWithinEagerLimit(sequviewer.length);
    }

    /**
     * Polls every 50 ms and blocks the calling thread for as long as a background pass runs.
     */
    public void waitWhileCalculating() {
        while(isCalculating) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Upper-cases the residue and turns T into U for RNA. The result is stored in a single byte,
     * so only the low 8 bits of the character are kept.
     */
    private byte encodeCharacter(char c) {
        char upperCaseCharacter = com.nordedex.geneious.common.ResidueCharacters.toUpperCase(c);
        if(upperCaseCharacter == 'T' && isRna()) {
            upperCaseCharacter = 'U';
        }
        return (byte)upperCaseCharacter;
    }

    /**
     * Each call builds fresh character counts over the consensus region with mapping qualities
     * enabled, so the new calculation reflects the current sequences and options. The given
     * Cancelable is what lets a long count be interrupted.
     */
    private com.nordedex.geneious.common.consensusSequence.ConsensusCalculation createCalculation(Cancelable cancelable) {
        CharacterCounts counts = new CharacterCounts(sequviewer.sequences.alignedSequences, sequviewer.consensusRegion, sequviewer.getCountingOptions());
        counts.setUseMappingQualities(true);
        com.nordedex.geneious.common.consensusSequence.ConsensusCalculation calculation = new com.nordedex.geneious.common.consensusSequence.ConsensusCalculation(getConsensusOptions(), sequenceType, sequviewer.consensusRegion, counts);
        calculation.cancelable = cancelable;
        return calculation;
    }

    public void calculateAll() {
        calculateRange(0, sequenceLength, new Cancelable() {
            public boolean isCanceled() {
                return abort;
            }
        });
    }


    /**
     * Checks for cancellation every 10 columns, or after every column when the average coverage
     * exceeds 10000, because each column is then costly. A cancel leaves the remaining columns at
     * 0, so they are later filled on demand. The run is logged when it exceeds the 1000 threshold
     * passed to logIfSlow.
     */
    public void calculateRange(int from, int toExclusive, Cancelable cancelable) {
        allocateBuffers();

        final com.nordedex.geneious.common.consensusSequence.ConsensusCalculation calculation = createCalculation(cancelable);
        long startTime = unnamed.Logging.startTiming();

        //it will probably get more than 1 alignment per millisecond...
        int interval = sequviewer.sequences.getAverageCoverage() > 10000 ? 1 : 10;

        for(int i = from; i < toExclusive; i++) {
            calculateAt(calculation, i);
            if(i % interval == 0 && cancelable.isCanceled()) {
                break;
            }
        }
        unnamed.Logging.logIfSlow(startTime, 1000, "Calculate consensus of length "+sequenceLength+" ("+from + " to " + toExclusive + ") on " + sequviewer.getSequenceCount() + " sequences");
    }

    /**
     * Does nothing when the buffers could not be allocated; getCharacter already answers '?' in
     * that state.
     */
    private void calculateAt(com.nordedex.geneious.common.consensusSequence.ConsensusCalculation calculation, int position) {
        if(notEnoughMemory) {
            return;
        }
        com.nordedex.geneious.common.consensusSequence.ConsensusResult result = com.nordedex.geneious.common.consensusSequence.ConsensusColumns.calculate(calculation, position);
        consensusCharacters[position] = encodeCharacter(result.getValue());
        if(hasQualities) {
            qualities.set(position, result.getValue());
        }
    }

    /**
     * Refuses to start when the consensus is done, already running, or an abort is pending, so at
     * most one pass runs at a time. isCalculating is set before the thread starts, so concurrent
     * callers see it at once. The thread runs at minimum priority. Its finally block marks the
     * consensus calculated and not calculating even after an abort or exception, and finishAbort
     * later undoes that for aborts.
     */
    public void calculateInBackground() {
        if(isCalculated || isCalculating || abort) {
            return;
        }
        unnamed.Logging.info("Starting background consensus calculation. isDispatchThread="+ SwingUtilities.isEventDispatchThread());
        isCalculating = true;
        Runnable runner = new Runnable() {
            public void run() {
                unnamed.Logging.info("Starting background consensus calculation in background thread. isCalculating="+ isCalculating);
                try {
                    calculateAll();
                    if(!abort) {
                        // Builds the compact copy on this background thread so that later
                        // getSequence calls on the event dispatch thread find it cached.
                        getSequence(true);
                    }
                } finally {
                    isCalculated = true;
                    isCalculating = false;
                }
                // The display is refreshed only when the pass finished unaborted.
                if(!abort) {
                    sequviewer.refreshDisplay();
                }
                unnamed.Logging.info("Finished background consensus calculation in background thread. isCalculating="+ isCalculating);
            }
        };
        Thread thread = new Thread(runner, "Calculate consensus in background");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }




    /**
     * The option for reads mapped to multiple locations is made visible only if a document reports
     * such reads; with no documents it stays hidden.
     */
    private static ConsensusOptions.VisibilityAndEnabledness visibilityFor(AnnotatedPluginDocument ... documents) {
        for(AnnotatedPluginDocument document : documents) {
            Object isMultiMapped = document.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS);
            if(Boolean.TRUE.equals(isMultiMapped)) {
                return ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled;
            }
        }
        return ConsensusOptions.VisibilityAndEnabledness.NotVisible;
    }


    /**
     * The length and sequence type are left unset here; reset supplies them.
     */
    public ConsensusCalculator(SequenceViewerController sequviewer) {
        this.sequviewer = sequviewer;
        documentHolder = sequviewer.documentHolder;
        charSequenceView = new ConsensusCharSequence();
    }

    public String getConsensusString() {
        return charSequenceView.toString();
    }

    /**
     * The running pass is aborted and waited out before any buffer is touched, so the background
     * thread never writes into a buffer being recycled. Live buffers become spares for
     * allocateBuffers to reuse, and clearing compactSequence and calculation forces both to be
     * rebuilt for the new length.
     */
    public void reset() {
        abortCalculation();
        sequviewer.sequences.clearCache();
        isCalculated = false;
        finishAbort();
        sequenceType = sequviewer.isNucleotide() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        sequenceLength = sequviewer.length;
        if (consensusCharacters != null) {
            spareCharacters = consensusCharacters;
            consensusCharacters = null;
        }
        if(qualities != null) {
            spareQualities = qualities;
            qualities = null;
        }
        compactSequence = null;
        calculation = null;

        sequviewer.refreshDisplay();
    }

    /**
     * The consensus is shown only when the option is on and the viewer does not hide it.
     */
    public void updateSettings() {
        hasQualities = getConsensusOptions().calculatesQualities();
        showingConsensus = (Boolean)sequviewer.viewerOptions.consensusOptions.showConsensus.getValue() && !sequviewer.hidesConsensus();
    }

    public boolean isShowingConsensus() {
        return showingConsensus;
    }

    /**
     * The options are built once and cached. Gap-quality options are offered only for an assembly
     * with a reference whose internal length differs from its length, and gap quality is ignored
     * when both voting and the trimming range are in use. The visibility of the two no-coverage
     * character options is refreshed on every call because the reference can come and go.
     */
    public synchronized ConsensusOptions getConsensusOptions() {
        if (options == null) {
            boolean useTrimmingRange = sequviewer.consensusSettings.isUsingTrimmingRange();
            boolean isEmployedVotingAlgorithm = sequviewer.consensusSettings.isEmployingVotingAlgorithm();
            int currentReferenceIndex = sequviewer.referenceInfo.getIndex();
            boolean showGapQualityOptions = sequviewer.referenceInfo.hasReference()
                    && sequviewer.isAssembly()
                    && sequviewer.sequences.getSequence(currentReferenceIndex).getInternalSequenceLength() != sequviewer.sequences.getSequence(currentReferenceIndex).length();


            boolean ignoreGapQuality = isEmployedVotingAlgorithm && useTrimmingRange;

            options = new ConsensusOptions(
                    ignoreGapQuality,
                    sequviewer.qualityInfo.hasQualities(),
                    false,
                    showGapQualityOptions,
                    false,
                    visibilityFor(sequviewer.getDocuments()),
                    sequviewer.referenceInfo.hasReference(),
                    sequviewer.getConsensusDefaults(),
                    false
            );
        }
        options.getOption("noCoverageCharacterDeNovo").setVisible(!sequviewer.referenceInfo.hasReference());
        options.getOption("noCoverageCharacterReference").setVisible(sequviewer.referenceInfo.hasReference());
        return options;

    }

}
