package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.common.CharacterUtilities;
import com.nordedex.geneious.common.consensusSequence.CharacterAndQuality;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.sequence.EditableNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.CompactIntegerArray;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Calculates a consensus sequence for an alignment.
 * <p/>
 * This class maintains tricky state since we want to avoid having to wait for a potentially
 * long calculation after opening a document of unknown size, and the user may also reopen
 * or edit the sequence while a consensus is being calculate in the background.
 * <li/> During the calculation state will be 'running'.
 * <li/> When the calculation has completed successfully, set 'complete' to true.
 * <li/> If the calculation should be restarted (possibly because the sequence was edited) the restartPending will be true.
 */
public final class ConsensusSequence {
    // The options as determined from the current state of the viewer UI.
    // For thread safety this should not change value once one of the getter
    // methods has been called.
    private ConsensusOptions consensusOptions;
    private SequenceViewerController viewer;

    // The sequence length, which cannot change during calculation (once started)
    private int sequenceLength;

    // Where should we get the quality data from if we need it?
    private ViewerPreferences qualitySource;

    // The sequence interface
    private final ConsensusCharSequence charSequence;
    private SequenceCharSequence compactSequence;

    // The actual sequence data
    private byte[] consensusBytes = null;
    private byte[] spareBytes = null;

    // The corresponding quality values. If not needed these are null.
    private CompactIntegerArray qualityValues = null;
    private CompactIntegerArray spareQualities = null;

    private SequenceType sequenceType;
    private boolean hasQualities;

    // Cached from first creation for efficient single calculations
    private ConsensusParameters consensusParameters;

    public CharSequence getCharSequence() {
        return charSequence;
    }

    public SequenceCharSequence getCompactSequence(boolean forAccurateStats) {
        if (compactSequence == null) {
            if (forAccurateStats || complete || fitsInBudget(viewer.gapOffset)) {
                compactSequence = SequenceBuilder.createCompactCharSequence(charSequence);
            }
            else {
                startBackgroundCalculation();
            }
        }
        return compactSequence;
    }

    public void prepareFor(int size) {
        if (complete) {
            inline = true;
        }
        else {
            inline = fitsInBudget(size);
        }
        if (!inline) {
            startBackgroundCalculation();
        }
    }

    private boolean fitsInBudget(int size) {
        return (long)size * ((viewer.sequenceStore.getAverageLength() + 1)) < 100000;
    }

    // To avoid holding up the gui thread we don't calculate the whole consensus before showing a document,
    // instead being called once with a prepareFor(size) call before each major operation. We try to calculate
    // the consensus inline if that is efficient, otherwise we calculate in a background thread.
    // Once this is done we never calculate inline in the EDT because of the risk of waiting on the background
    // thread.
    private boolean inline = false;

    /**
     * @return true if the consensus may be calculated inline, false if it is
     * being calculated in a background thread.
     */
    public boolean isInline() {
        return inline;
    }

    /**
     * Make an EditableNucleotide graph from this consensus so we can pass it to utilities that like that format.
     */
    EditableNucleotideGraph nucleotideGraph = new EditableNucleotideGraph(
            new ExtendedNucleotideGraph() {

                public int getChromatogramValue(int chromatogramNumber, int position) throws IndexOutOfBoundsException {
                    return 0;
                }

                public boolean hasChromatogramValues(int chromatogramNumber) {
                    return false;
                }

                public int getChromatogramPositionForResidue(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
                    return 0;
                }

                public boolean hasChromatogramPositionsForResidues() {
                    return false;
                }

                public int getSequenceQuality(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
                    return getQuality(residueNumber);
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

    private class ConsensusCharSequence implements CharSequence {
        /**
         * Returns the length of this character sequence.  The length is the number
         * of 16-bit <code>char</code>s in the sequence.</p>
         *
         * @return the number of <code>char</code>s in this sequence
         */
        public int length() {
            return sequenceLength;
        }

        /**
         * Returns the <code>char</code> value at the specified index. An index ranges
         * from zero to <tt>length() - 1</tt>.  The first <code>char</code> value of the sequence
         * is at index zero, the next at index one, and so on, as for array
         * indexing.</p>
         *
         * @param index the index of the <code>char</code> value to be returned
         * @return the specified <code>char</code> value
         * @throws IndexOutOfBoundsException if the <tt>index</tt> argument is
         *                                   negative or not less than <tt>length()</tt>
         */
        public char charAt(int index) {
            ensureComputedAt(index);
            return (char) consensusBytes[index];
        }

        /**
         * Returns a new <code>CharSequence</code> that is a subsequence of this
         * sequence.</p> The subsequence starts with the <code>char</code> value at the
         * specified index and ends with the <code>char</code> value at index
         * <tt>end - 1</tt>.  The length (in <code>char</code>s) of the
         * returned sequence is <tt>end - start</tt>, so if <tt>start ==
         * end</tt> then an empty sequence is returned.</p>
         *
         * @param start the start index, inclusive
         * @param end   the end index, exclusive
         * @return the specified subsequence
         * @throws IndexOutOfBoundsException if <tt>start</tt> or <tt>end</tt> are negative,
         *                                   if <tt>end</tt> is greater than <tt>length()</tt>,
         *                                   or if <tt>start</tt> is greater than <tt>end</tt>
         */
        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        /**
         * Returns a stringBuilder containing the consensus
         *
         * @return a <code>String</code> matching this
         */
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            int length = length();
            for (int i = 0; i < length; i++) {
                s.append(charAt(i));
            }
            return s.toString();
        }
    }

    /**
     * This method is called from request render threads, and so may also be called from the EDT.
     * If it is the EDT, then we may calculate the consensus inline
     *
     * @param charPosition the position whose consensus character is needed
     */
    private void ensureComputedAt(int charPosition) {
        if ((consensusBytes == null || consensusBytes[charPosition] == 0) && !SwingUtilities.isEventDispatchThread()) {
            if (!isComplete() && !running) {
                startBackgroundCalculation();
            }
            waitWhileRunning();
        }
        if (consensusBytes == null) {
            assert SwingUtilities.isEventDispatchThread();
            fillBuffers();
        }
        if (consensusBytes[charPosition] == 0) {
            assert SwingUtilities.isEventDispatchThread();
            if (consensusParameters == null) {
                consensusParameters = createConsensusParameters();
            }
            storeConsensusAt(consensusParameters, charPosition);
        }
    }

    public ProgressListener wrapProgressListener(ProgressListener listener) {
        if (!viewer.isAlignment()) return listener;
        if (isShowConsensus() && !isComplete()) {
            if (!isComplete() && !running) {
                startBackgroundCalculation();
            }
            CompositeProgressListener composite = new CompositeProgressListener(listener, 2);
            listener = composite;
            int alignmentLength = getCharSequence().length();
            for (int i = 0; i < alignmentLength; i++) {
                while (consensusBytes == null || consensusBytes[i] == 0) {
                    ThreadUtilities.sleep(50);
                    if (listener.isCanceled()) {
                        return listener;
                    }
                }
                if (i % 100 == 0) {
                    if (listener.setProgress(i, alignmentLength)) return listener;
                }
            }
            composite.beginNextSubtask();
        }
        return listener;
    }

    /**
     * This method should only be called if quality values are being calculated.
     *
     * @param residueNumber A residue number.
     * @return The sequence quality of the residue at the specified index
     */
    public int getQuality(int residueNumber) {
        assert hasQualities;
        ensureComputedAt(residueNumber);
        int value = qualityValues.get(residueNumber);
        // We need an unsigned byte (0-255)
        if (value < 0) value += 256;
        return value;
    }

    /**
     * @return the quality graph of this consensus, or null if no quality values are calculated
     */
    public EditableNucleotideGraph getNucleotideGraph() {
        if (!hasQualities) return null;
        return nucleotideGraph;
    }

    // Whether the consensus should show U instead of T
    public boolean isRna() {
        return viewer.sequenceStore.isRnaDocument(-1);
    }

    // Lazy initialisation helper method
    private synchronized void fillBuffers() {
        if (consensusBytes != null) {
            return;
        }
        if (spareBytes != null && spareBytes.length >= sequenceLength) {
            Arrays.fill(spareBytes, 0, sequenceLength, (byte) 0);
            consensusBytes = spareBytes;
        }
        else {
            consensusBytes = new byte[sequenceLength + 1000];
        }
        if (hasQualities) {
            if (spareQualities != null && spareQualities.getLength() >= sequenceLength) {
                qualityValues = spareQualities;
            }
            else {
                qualityValues = new CompactIntegerArray(sequenceLength + 1000, 1000);
            }
        }
        spareBytes = null;
        spareQualities = null;
    }

    public void requestRestart() {
        if (running) {
            restartPending = true;
        }
    }

    public void waitForRestart() {
        while (running) {
            ThreadUtilities.sleep(50);
        }
        if (restartPending) {
            complete = false;
        }
        restartPending = false;
    }

    private volatile boolean running = false;
    private volatile boolean complete = false;
    private volatile boolean restartPending = false;
    private boolean showConsensus;

    public boolean isComplete() {
        return complete;
    }

    public void waitWhileRunning() {
        while (running) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Converts a consensus character to a byte.
     *
     * @param c a consensus character.
     * @return the byte code of the given character
     */
    private byte toConsensusByte(char c) {
        c = CharacterUtilities.toUpperCase(c);
        if (c == 'T' && isRna()) {
            return (byte) 'U';
        }
        else {
            return (byte) c;
        }
    }

    private ConsensusParameters createConsensusParameters() {
        CharacterCounts counts = new CharacterCounts(viewer.sequenceStore.documents, viewer.alignmentLength, viewer.getSequenceType());
        return new ConsensusParameters(getOptions(), sequenceType, viewer.alignmentLength, counts);
    }

    private void calculateConsensus() {
        fillBuffers();
        ConsensusParameters params = createConsensusParameters();

        long ts = Logs.start();
        for (int i = 0; i < sequenceLength; i++) {
            storeConsensusAt(params, i);

            if (i % 10 == 0 && restartPending) {
                break;
            }
        }
        Logs.duration(ts, 1000, "Calculate consensus of length " + sequenceLength + " on " + viewer.getSequenceCount() + " sequences");
    }

    private void storeConsensusAt(ConsensusParameters params, int charPosition) {
        CharacterAndQuality c = ConsensusUtilities.calculateConsensusCharacter(params, charPosition);
        consensusBytes[charPosition] = toConsensusByte(c.getCharacter());
        if (hasQualities) {
            qualityValues.set(charPosition, c.getQuality());
        }
    }

    public void startBackgroundCalculation() {
        if (complete || running) {
            return;
        }

        running = true;
        Runnable calc = new Runnable() {
            public void run() {
                calculateConsensus();
                complete = true;
                running = false;
                if (!restartPending) {
                    viewer.repaintAll();
                }
            }
        };
        Thread consensusThread = new Thread(calc, "Calculate consensus in background");
        consensusThread.setPriority(Thread.MIN_PRIORITY);
        consensusThread.start();
    }

    public ConsensusSequence(SequenceViewerController viewer) {
        this.viewer = viewer;
        this.qualitySource = viewer.stats;

        charSequence = new ConsensusCharSequence();
    }

    public String toConsensusString() {
        return charSequence.toString();
    }

    public void reset() {
        // clear the cached sequence data
        viewer.sequenceStore.invalidate();
        // stop any existing calculation
        complete = false;
        requestRestart();
        waitForRestart();

        sequenceType = viewer.isNucleotide() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        sequenceLength = viewer.gapOffset;
        if (consensusBytes != null) {
            spareBytes = consensusBytes;
            consensusBytes = null;
        }
        if (qualityValues != null) {
            spareQualities = qualityValues;
            qualityValues = null;
        }
        compactSequence = null;
        consensusParameters = null;
        viewer.repaintAll();
    }

    public void loadOptions() {
        hasQualities = getOptions().mapQuality();
        showConsensus = viewer.controls.consensus.showConsensus.getValue();
    }

    public boolean isShowConsensus() {
        return showConsensus;
    }

    public synchronized ConsensusOptions getOptions() {
        if (consensusOptions == null) {
            boolean hasStats = viewer.sequenceMetadata.hasStats();
            boolean doTrim = viewer.sequenceMetadata.isTrimEnabled();
            int reference = viewer.contigReference.getReferenceIndex();
            boolean isModified = viewer.contigReference.hasReference() && viewer.isContig() && viewer.sequenceStore.getSequenceAt(reference).getInternalSequenceLength() != viewer.sequenceStore.getSequenceAt(reference).length();
            doTrim &= hasStats;
            consensusOptions = new ConsensusOptions(doTrim, viewer.editingModel.isGapTolerant(), isModified);
        }
        return consensusOptions;
    }

}
