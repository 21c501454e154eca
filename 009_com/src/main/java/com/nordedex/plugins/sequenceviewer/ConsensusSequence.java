/*
 * Computes the per-column consensus of the viewer's aligned sequences, with optional per-column
 * qualities, and exposes it as a lazily filled CharSequence. Results go into a byte buffer where 0
 * marks a column not yet computed. On the Swing event thread, columns are computed one at a time
 * on demand. Other threads start a single low-priority background thread that fills every column,
 * and then wait for it. The volatile flags isCalculating, isCalculated and abort coordinate the
 * two paths, and reset() must run before use because it sets sequenceLength and the sequence type.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ResidueCharacters;
import com.nordedex.geneious.common.consensusSequence.ConsensusCalculator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.common.consensusSequence.ConsensusResult;
import com.nordedex.geneious.common.graphs.NucleotideGraphWrapper;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.utilities.GrowableByteArray;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Overall results class for Consensus calculations.
 */
public final class ConsensusSequence {
    private ConsensusOptions options;
    private SequenceViewerContext document;
    private int sequenceLength;

    private AnnotationRow owner;

    private final ConsensusCharSequence charSequence;
    /**
     * Built from charSequence once every column is known; it stays null while a large consensus is
     * still being calculated in the background.
     */
    private SequenceCharSequence compactCharSequence;
    /**
     * Indexed by column; a 0 byte means the column has not been calculated yet, so a reused buffer
     * must be zeroed first.
     */
    private byte[] consensusCharacters = null;
    /**
     * Buffers kept by reset() so that allocateBuffers() can reuse them instead of allocating
     * again; each is used at most once.
     */
    private byte[] spareCharacters = null;
    private GrowableByteArray qualities = null;
    private GrowableByteArray spareQualities = null;

    private SequenceType sequenceType;
    private boolean computeQualities;
    private ConsensusParameters consensusParameters;
    /**
     * Set when the consensus buffer cannot be allocated; from then on every column reads as '?'
     * and qualities read as 0.
     */
    private boolean notEnoughMemory;

    public CharSequence getCharSequence() {
        return charSequence;
    }

    /**
     * When the view is too large to compute in place, this starts the background calculation and
     * returns null; callers must handle that and ask again later.
     */
    public SequenceCharSequence getCompactCharSequence(boolean entireSequence) {
        if(compactCharSequence == null) {
            if(isCalculated || entireSequence || isSmallEnough(document.maxSequenceLength)) {
                compactCharSequence = SequenceBuilder.createCompactCharSequence(charSequence);
            }
            else {
                startBackgroundCalculation();
            }
        }
        return compactCharSequence;
    }

    /**
     * Eager mode means the view is small enough, or already calculated, for columns to be computed
     * on demand while drawing; otherwise the whole consensus is filled in the background.
     */
    public void setLengthAndCalculate(int viewLength) {
        if(isCalculated){
            calculateEagerly = true;
        }
        else {
            calculateEagerly = isSmallEnough(viewLength);
        }
        if(!calculateEagerly) {
            startBackgroundCalculation();
        }
    }

    private boolean isSmallEnough(int viewLength) {
        // The cost estimate is columns times (average coverage + 1). For example, 5000 columns at
        // coverage 9 gives 50000, which is eager, but 10000 columns at coverage 9 gives exactly
        // 100000, which is not.
        return (long) viewLength * (document.residues.getAverageCoverage() + 1.0) < 100000.0;
    }

    private boolean calculateEagerly = false;

    public boolean isCalculatedEagerly() {
        return calculateEagerly;
    }

    /**
     * Adapter that presents the consensus qualities as a nucleotide graph with no chromatogram
     * traces; its length follows sequenceLength.
     */
    NucleotideGraphWrapper chromatogramGraph = new NucleotideGraphWrapper(new ExtendedNucleotideGraph() {
                @Override
                public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
                    return 0;
                }

                @Override
                public boolean hasChromatogramValues(int nucleotideStateNumber) {
                    return false;
                }

                @Override
                public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                    return 0;
                }

                @Override
                public boolean hasChromatogramPositionsForResidues() {
                    return false;
                }

                @Override
                public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                    return getQuality(residueIndex);
                }

                @Override
                public boolean hasSequenceQualities() {
                    return true;
                }

                @Override
                public int getSequenceLength() {
                    return sequenceLength;
                }

                @Override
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
     * Throws while a background calculation runs, because that thread would read sequences whose
     * lengths an edit may be changing.
     */
    public void assertNotCalculating() {
        if(!isCalculating) {
            return;
        }
        throw new IllegalStateException(
                        "Consensus calculation should not be in progress part way though an editing action when the sequences may not be equal in length " +
                                        document.getDetailedDescription());
    }

    /**
     * Live view over the consensus; every charAt may trigger calculation, so toString computes or
     * waits for every column.
     */
    private class ConsensusCharSequence implements CharSequence {
        @Override
        public int length() {
            return sequenceLength;
        }

        @Override
        public char charAt(int index) {
            return consensusCharAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        @Override
        public String toString() {
            int length = length();
            StringBuilder builder = new StringBuilder(length);
            for(int i=0; i<length; i++) {
                builder.append(charAt(i));
            }
            return StringUtilities.extract(builder);
        }
    }

    /**
     * Returns the cached byte when the column is known. Otherwise, a thread other than the event
     * thread starts the background calculation if needed and blocks until it ends. The event
     * thread instead computes just this one column itself.
     */
    private char consensusCharAt(final int position) {
        if(notEnoughMemory) {
            return '?';
        }
        if(consensusCharacters != null && consensusCharacters[position] != 0) {
            return (char)consensusCharacters[position];
        }
        final boolean isDispatchThread = SwingUtilities.isEventDispatchThread();
        if(!isDispatchThread) {
            // Re-reads the buffer because the background thread may have filled this column since
            // the first check.
            char character = (char)(consensusCharacters != null ? consensusCharacters[position] : 0);
            if(character != 0) {
                return character;
            }
            if(!isCalculated() && !isCalculating) {
                startBackgroundCalculation();
            }
            waitUntilIdle();
            if(notEnoughMemory) {
                return '?';
            }
            if(consensusCharacters == null) {
                throw new IllegalStateException("consensusCharacters==null when isCalculating="+isCalculating+" isCalculated="+isCalculated()+" notEnoughMemoryForConsensus="+notEnoughMemory
                        +" abort="+abort+" showingConsensus="+showingConsensus
                );
            }
            return (char)consensusCharacters[position];
        }

        if(consensusCharacters == null) {
            allocateBuffers();
        }
        if(notEnoughMemory) {
            return '?';
        }
        // The shared parameters are created once per reset and cancel when abort is raised.
        if(consensusCharacters[position] == 0) {
            if(consensusParameters == null) {
                consensusParameters = createParameters(new Cancelable() {
                    @Override
                    public boolean isCanceled() {
                        return abort;
                    }
                });
            }
            calculatePosition(consensusParameters, position);
        }
        return (char)consensusCharacters[position];
    }

    /**
     * Only for alignments that show a consensus that is not yet finished. It starts the background
     * calculation and splits the listener into two subtasks. It polls every 50 ms until each
     * column is filled, and reports progress every 100 columns. It returns early on cancel or
     * out-of-memory; otherwise it moves to the second subtask for the caller's own work.
     */
    public ProgressListener withProgress(ProgressListener progress) {
        if(!document.isCalculatedAsAlignment()) {
            return progress;
        }
        if(isShowingConsensus() && !isCalculated()) {
            if(!isCalculated() && !isCalculating) {
                startBackgroundCalculation();
            }
            progress = new CompositeProgressListener(progress, 2);
            int length = getCharSequence().length();
            for(int i=0; i<length; i++) {
                if(notEnoughMemory) {
                    return progress;
                }
                while(consensusCharacters == null || consensusCharacters[i] == 0) {
                    ThreadUtilities.sleep(50);
                    if(progress.isCanceled()) {
                        return progress;
                    }
                }
                if(i % 100 == 0) {
                    if(progress.setProgress(i, length)) {
                        return progress;
                    }
                }
            }
            ((CompositeProgressListener)progress).beginNextSubtask();
        }
        return progress;
    }

    public int getQuality(int offset) {
        assert computeQualities;
        // Byte qualities are signed, so negative values are shifted back into 0..255; for example
        // -56 becomes 200.
        consensusCharAt(offset); // so that the consensus byte's are calculated before using this.
        if(notEnoughMemory) {
            return 0;
        }
        int quality = qualities.get(offset);
        if(quality < 0) {
            quality += 256;
        }
        return quality;
    }

    public NucleotideGraphWrapper getChromatogramGraph() {
        if(!computeQualities) {
            return null;
        }
        return chromatogramGraph;
    }

    public boolean usesUracil() {
        return document.residues.isRna(-1);
    }

    /**
     * Synchronized so the event thread and the background thread never both allocate. A spare
     * buffer is reused only if it holds sequenceLength columns, and only that prefix is zeroed.
     * New buffers get 1000 bytes of slack. When allocation runs out of memory, the error dialog is
     * posted to run later instead of being shown in place.
     */
    private synchronized void allocateBuffers() {
        if(consensusCharacters != null || notEnoughMemory) {
            return;
        }
        if(spareCharacters != null && spareCharacters.length >= sequenceLength) {
            Arrays.fill(spareCharacters, 0, sequenceLength, (byte)0);
            consensusCharacters = spareCharacters;
        }
        else {
            try {
                consensusCharacters = new byte[sequenceLength+1000];
            }
            catch (OutOfMemoryError error) {
                notEnoughMemory = true;
                Logs.warning("Not enough memory for consensus sequence of length "+sequenceLength);
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ErrorUtilities.showError("There is not enough memory to create the consensus sequence. It will be displayed as all '?' characters.", error);
                    }
                });
            }
        }
        if(computeQualities) {
            if(spareQualities != null && spareQualities.length() >= sequenceLength) {
                qualities = spareQualities;
            }
            else {
                qualities = new GrowableByteArray(sequenceLength+1000, 1000);
            }
        }
        spareCharacters = null;
        spareQualities = null;
    }

    /**
     * Sets abort only when a calculation is running, so an idle instance never keeps a stale abort
     * that would block startBackgroundCalculation().
     */
    public void requestAbort() {
        if(isCalculating) {
            abort = true;
        }
    }

    //blocks until no longer calculating.
    public void finishAbort() {
        while(isCalculating) {
            ThreadUtilities.sleep(50);
        }
        // The background thread marks itself calculated in its finally block even when aborted, so
        // the flag is cleared here. Clearing abort then allows a new start.
        if(abort) {
            isCalculated = false;
        }
        abort = false;
    }

    private volatile boolean isCalculating = false;
    private volatile boolean isCalculated = false;
    private volatile boolean abort = false;
    private boolean showingConsensus;

    public boolean isCalculated() {
        return isCalculated;
    }

    public boolean isCalculating() {
        return isCalculating;
    }

    public boolean isAborted() {
        return abort;
    }

    void logState() {
        Logs.info("consensus: calculated="+isCalculated+" isCalculating="+isCalculating+" abort="+abort);
    }

    public boolean hasConsensus() {
        // A consensus is available either because it is finished or because it is cheap enough to
        // compute column by column.
        return isCalculated() || isSmallEnough(document.maxSequenceLength);
    }

    public void waitUntilIdle() {
        while(isCalculating) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Canonicalizes the residue and writes T as U when the residues are RNA.
     */
    private byte encodeCharacter(char character) {
        char code = ResidueCharacters.canonicalize(character);
        if(code == 'T' && usesUracil()) {
            return (byte)'U';
        }
        return (byte)code;
    }

    private ConsensusParameters createParameters(Cancelable cancelable) {
        CharacterCounts counts = new CharacterCounts(document.residues.sequences, document.propertyRetriever, document.getSequenceType());
        // The counts are weighted by mapping quality.
        counts.setUseMappingQualities(true);
        ConsensusParameters consensusParameters = new ConsensusParameters(getOptions(), sequenceType, document.propertyRetriever, counts);
        consensusParameters.cancelable = cancelable;
        return consensusParameters;
    }

    public void calculateAll() {
        calculateRange(0, sequenceLength, new Cancelable(){
            @Override
            public boolean isCanceled() {
                return abort;
            }
        });
    }

    /**
     * Allocates buffers and computes columns start to end-1 with fresh parameters. Cancellation is
     * checked on every column when average coverage exceeds 10000, and otherwise on every tenth
     * column (i % 10 == 0).
     */
    public void calculateRange(int start, int end, Cancelable cancelable) {
        allocateBuffers();
        ConsensusParameters parameters = createParameters(cancelable);
        long startTime = Logs.start();
        final int abortPollCount = document.residues.getAverageCoverage()>10000 ? 1 : 10;
        for(int i=start; i<end; i++) {
            calculatePosition(parameters, i);
            if(i % abortPollCount == 0 && cancelable.isCanceled()) {
                break;
            }
        }
        Logs.duration(startTime, 1000, "Calculate consensus of length "+sequenceLength+" ("+start+" to "+end+") on "+document.getSequenceCount()+" sequences");
    }

    /**
     * Does nothing after an allocation failure, since the buffers may be null.
     */
    private void calculatePosition(ConsensusParameters parameters, int i) {
        if(notEnoughMemory) {
            return;
        }
        ConsensusResult result = ConsensusCalculator.calculate(parameters, i);
        consensusCharacters[i] = encodeCharacter(result.getCharacter());
        if(computeQualities) {
            qualities.set(i, result.getQuality());
        }
    }

    /**
     * Returns without starting when a calculation is finished, running or still being aborted, so
     * at most one background thread runs. The compact sequence is built only when not aborted, and
     * because every column is already filled the thread does not wait on itself.
     */
    public void startBackgroundCalculation() {
        if(isCalculated || isCalculating || abort) {
            return;
        }
        Logs.fine("Starting background consensus calculation. isDispatchThread="+SwingUtilities.isEventDispatchThread());
        isCalculating = true;
        if(document.editing.isApplyingEditingAction()) {
            throw new IllegalStateException(
                "background consensus calculation should not be triggered while applying an editing action. " +
                document.getDetailedDescription());
        }
        Runnable calculation = new Runnable() {
            @Override
            public void run() {
                Logs.fine("Starting background consensus calculation in background thread. isCalculating=" + isCalculating);
                try {
                    calculateAll();
                    if(!abort) {
                        getCompactCharSequence(true);
                    }
                }
                finally {
                    // In finally so that waitUntilIdle() and finishAbort() stop polling even if
                    // the calculation throws.
                    isCalculated = true;
                    isCalculating = false;
                }
                if(!abort) {
                    document.repaintAll();
                }
                Logs.fine("Finished background consensus calculation in background thread. isCalculating="+isCalculating);
            }
        };
        Thread th = new Thread(calculation, "Calculate consensus in background");
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    public ConsensusSequence(SequenceViewerContext document) {
        this.document = document;
        // owner is taken from the layout state.
        this.owner = document.layoutState;
        charSequence = new ConsensusCharSequence();
    }

    public String getSequenceString() {
        return charSequence.toString();
    }

    /**
     * The order matters. The running calculation is aborted and awaited before the type, length
     * and buffers change. The old buffers become spares, and the cached parameters and compact
     * sequence are dropped so the next read recalculates against the new sequences.
     */
    public void reset() {
        requestAbort();
        document.residues.clearCache();
        if(!document.isInitializing()) {
            resetAnnotationWrappers();
        }
        isCalculated = false;
        finishAbort();
        sequenceType = document.isNucleotide() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        sequenceLength = document.maxSequenceLength;
        if(consensusCharacters != null) {
            spareCharacters = consensusCharacters;
            consensusCharacters = null;
        }
        if(qualities != null) {
            spareQualities = qualities;
            qualities = null;
        }
        compactCharSequence = null;
        consensusParameters = null;
        document.repaintAll();
    }

    /**
     * Annotations derived from the consensus become stale whenever it is reset.
     */
    private void resetAnnotationWrappers() {
        for(SequenceAnnotationWrapper annotation : document.annotationsManager.getAnnotationWrappers(-1, true, false)) {
            if(annotation.isConsensusDerived()) {
                annotation.invalidate();
            }
        }
    }

    /**
     * Must be called when the options or the consensus checkbox change. A dedicated annotations
     * table never shows the consensus.
     */
    public void updateFlags() {
        computeQualities = getOptions().shouldCalculateQualities();
        showingConsensus = (Boolean)document.controls.consensusPanel.showConsensusOption.getValue() && !document.isDedicatedAnnotationsTable();
    }

    public boolean isShowingConsensus() {
        return showingConsensus;
    }

    /**
     * Options are built once, and trimmed ends are detected when a contig's reference has an
     * internal length different from its length. The two no-coverage options are re-shown on every
     * call, because a reference can be added or removed later.
     */
    public synchronized ConsensusOptions getOptions() {
        if(options == null) {
            boolean hasCoverage = document.nucleotideGraphs.hasCoverage();
            boolean hasQuality = document.nucleotideGraphs.hasQuality();
            int referenceIndex = document.referenceSequence.getIndex();
            boolean hasTrimmedEnds = document.referenceSequence.hasReference() && document.isContig() &&
                    document.residues.getSequence(referenceIndex).getInternalSequenceLength() !=
                    document.residues.getSequence(referenceIndex).length();
            boolean defaultUseCoverage = hasQuality && hasCoverage;
            options = new ConsensusOptions(defaultUseCoverage, document.editing.isEditable(), false,
                                           hasTrimmedEnds, false,
                                           getVisibility(document.getDocuments()),
                                           document.referenceSequence.hasReference(), document.getAlphabet(), false
                                           );

        }
        options.getOption("noCoverageCharacterDeNovo").setVisible(!document.referenceSequence.hasReference());
        options.getOption("noCoverageCharacterReference").setVisible(document.referenceSequence.hasReference());

        return options;
    }

    /**
     * Shows the option when any document records reads mapped to multiple locations; with no
     * documents it stays hidden.
     */
    private static ConsensusOptions.VisibilityAndEnabledness getVisibility(AnnotatedPluginDocument... docs) {
        for (AnnotatedPluginDocument doc : docs) {
            Object any = doc.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS);
            if(Boolean.TRUE.equals(any)) {
                return ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled;
            }
        }
        return ConsensusOptions.VisibilityAndEnabledness.NotVisible;
    }


}
