package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.graph.GraphAdapter;
import com.nordedex.geneious.common.consensusSequence.ConsensusCalculator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.common.consensusSequence.ConsensusPosition;
import com.nordedex.geneious.common.ResidueUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.CalculationResults;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Consensus sequence calculation.
 */
public final class ConsensusSequence {
    /**
     * The options object currently being used.
     */
    private ConsensusOptions consensusOptions;

    private SequenceViewerManager document;
    /**
     * The current consensus length. This may change as things change.
     */
    private int consensusLength;

    private DocumentSource documentSource;

    /**
     * The consensus as a CharSequence of the current length.
     */
    private final ConsensusCharSequence charSequence;

    /**
     * A compact version of the consensus sequence.
     */
    private SequenceCharSequence compactSequence;
    /**
     * All the consensus characters, or null if they need to be allocated.
     */
    private byte[] consensusBytes = null;
    /**
     * Spare buffer kept from the previous calculation so it can be reused.
     */
    private byte[] spareBytes = null;
    /**
     * Contains the quality values of each position.
     */
    private CalculationResults qualityValues = null;
    /**
     * Spare quality values, in the same form as spareBytes.
     */
    private CalculationResults spareQualityValues = null;

    /**
     * Cached sequence type
     */
    private SequenceType sequenceType;

    /**
     * Whether quality calculations are enabled based on the consensus options.
     */
    private boolean qualitiesEnabled;
    /**
     * Cached parameters for calculating single positions on the event dispatch thread.
     */
    private ConsensusParameters cachedParameters;
    /**
     * True if we know there's not enough memory to create the consensus. In this case all characters will be a '?'
     */
    private boolean notEnoughMemory;

    public CharSequence getConsensus() {
        return charSequence;
    }

    /**
     * Get the compact form of the consensus sequence.
     * @param ensureCalculation true to ensure a sequence is created. If false a null sequence may be returned if the sequence is too long.
     * @return consensus sequence
     */
    public SequenceCharSequence getCompactConsensus(boolean ensureCalculation) {
        if(compactSequence == null) {
            // For a long alignment that is not yet calculated this starts the background work and
            // returns null instead of blocking the caller.
            if(!calculated && !ensureCalculation && !isShortEnough(document.alignmentLength)) {
                startBackgroundCalculation();
            }
            else {
                compactSequence = SequenceBuilder.createCompactCharSequence(charSequence);
            }
        }

        return compactSequence;
    }

    /**
     * Indicate the sequence length of the current alignment, to check if the consensus sequence should be deferred.
     * @param sequenceLength alignment length
     */
    public void updateDeferred(int sequenceLength) {
        // Once calculated the consensus is always treated as deferred, so no new background
        // calculation is started.
        if(calculated) {
            consensusDeferred = true;
        }
        else {
            consensusDeferred = isShortEnough(sequenceLength);
        }
        if(!consensusDeferred) {
            startBackgroundCalculation();
        }
    }

    private boolean isShortEnough(int sequenceLength) {
        // Cost is estimated as length times (average coverage + 1); for example 1000 columns at
        // coverage 49 gives 50000, under the 100000 limit.
        return sequenceLength * (document.alignment.getAverageCoverage() + 1) < 100000.0;
    }

    private boolean consensusDeferred = false;

    public boolean isConsensusDeferred() {
        return consensusDeferred;
    }

    GraphAdapter graph = new GraphAdapter(new ExtendedNucleotideGraph() {
        public int getChromatogramValue(int traceNumber, int position) throws IndexOutOfBoundsException {
            return 0;
        }

        public boolean hasChromatogramValues(int traceNumber) {
            return false;
        }

        public int getChromatogramPositionForResidue(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return 0;
        }

        public boolean hasChromatogramPositionsForResidues() {
            return false;
        }

        public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return getQuality(position);
        }

        public boolean hasSequenceQualities() {
            return true;
        }

        public int getSequenceLength() {
            return consensusLength;
        }

        public int getChromatogramLength() {
            return 0;  // Not supported
        }

        public int getLeadingGapsLength() {
            return 0;
        }

        public int getTrailingGapsLength() {
            return 0;
        }
    });

    /**
     * Check we are not calculating. Use at the end of processing instructions on editing actions when the sequences
     * should be a consistent length between documents.
     *
     * @throws IllegalStateException if calculating is true.
     */
    public void checkNotCalculating() {
        if (calculating) {
            throw new IllegalStateException("Consensus calculation should not be in progress part way though an editing action when the sequences may not be equal in length " + document.getDebugDescription());
        }
    }

    /**
     * A simple character sequence for accessing the consensus data.
     */
    private class ConsensusCharSequence implements CharSequence {
        public int length() {
            return consensusLength;
        }

        public char charAt(int index) {
            return consensusCharAt(index);
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        @Override
        public String toString() {
            StringBuilder sb = new  StringBuilder(length());
            for(int i = 0, end = length(); i < end; i++) {
                sb.append(charAt(i));
            }
            return StringUtilities.extract(sb);
        }
    }

    private char consensusCharAt(int index) {
        if (notEnoughMemory) {
            return '?';
        }

        // A zero byte marks a position not yet calculated, so any non-zero byte can be returned
        // directly without calculating.
        if (consensusBytes != null && consensusBytes[index] != 0) {
            return (char)consensusBytes[index];
        } else if (!SwingUtilities.isEventDispatchThread()) {
            char c = (char)(consensusBytes != null ? consensusBytes[index] : 0);
            if (c != 0) {
                return c;
            }

            if(!isCalculated() && !calculating) {
                // Calculate the whole sequence in the background and wait for it.
                startBackgroundCalculation();
            }
            waitForCalculation();
            if (notEnoughMemory) {
                return '?';
            }
            if (consensusBytes == null) {
                // Reaching here means the wait ended with no buffer and no memory failure
                // recorded, which the state checks above treat as inconsistent.
                throw new IllegalStateException("consensusCharacters==null when isCalculating="+calculating+" isCalculated="+isCalculated()+" notEnoughMemoryForConsensus="+notEnoughMemory+" abort="+aborted + " showingConsensus="+showingConsensus);
            }
            return (char)consensusBytes[index];

        } else {
            if (consensusBytes == null) {
                allocateBuffers();
            }
            if(notEnoughMemory) {
                return '?';
            }
            if (consensusBytes[index] == 0) {
                if (cachedParameters == null) {
                    cachedParameters = createParameters(new Cancelable() {
                        public boolean isCanceled() {
                            return aborted;
                        }
                    });
                }
                calculatePosition(cachedParameters, index);
            }
            return (char)consensusBytes[index];
        }
    }

    /**
     * If we are showing the consensus and it has not been calculated yet, wrap the specified listener so it
     * 'progresses' while waiting for the background consensus calculation.
     * @param listener the listener that is doing calculations
     * @return the listener, or a wrapped listener if this consensus should be included in the calculation.
     */
    public ProgressListener wrapProgressListener(ProgressListener listener) {
        if (!document.hasConsensus()) {
            return listener;
        }
        if(isShowingConsensus() && !isCalculated()) {
            if (!isCalculated() && !calculating) {
                startBackgroundCalculation();
            }
            CompositeProgressListener resultListener = new CompositeProgressListener(listener, 2);
            listener = resultListener;
            int length = getConsensus().length();
            for(int i = 0; i < length; i++) {
                if(notEnoughMemory) {
                    return listener;
                }
                // Polls until the background thread has filled position i; this only ends if that
                // thread writes every position or the listener is cancelled.
                while(consensusBytes == null || consensusBytes[i] == 0) {
                    ThreadUtilities.sleep(50);
                    if(listener.isCanceled()) {
                        return listener;
                    }
                }
                // Progress is reported every 100 positions; a true result from setProgress means
                // cancel and stops the wait early.
                if(i % 100 == 0 && listener.setProgress(i, length)) {
                    return listener;
                }
            }
            // The first of the two subtasks was the wait for the consensus, so the caller's own
            // work now reports into the second half.
            resultListener.beginNextSubtask();
        }
        return listener;
    }

    /**
     * The quality score of the given position
     * @param index the index of the position
     * @return the quality
     */
    public int getQuality(int index) {
        // Callers must only ask for qualities when refreshSettings enabled them, since
        // qualityValues is only allocated in that case.
        assert qualitiesEnabled;
        // Called for its side effect of making sure the position, and with it its quality, is
        // calculated before reading.
        consensusCharAt(index);
        if(notEnoughMemory) {
            return 0;
        }
        int quality = qualityValues.get(index);
        // Quality values come back as signed bytes, so negatives are shifted into 0..255; for
        // example -56 becomes 200.
        if(quality < 0) {
            quality+=256;
        }
        return quality;
    }

    public GraphAdapter getGraph() {
        return qualitiesEnabled ? graph : null;
    }

    public boolean hasQualityData() {
        return document.alignment.isRna(-1);
    }

    /**
     * Prepare the buffers for storing the results.
     * If there is not enough memory this will log an error and return, see notEnoughMemory.
     */
    private synchronized void allocateBuffers() {
        if(consensusBytes != null || notEnoughMemory) {
            return;
        }
        // A spare buffer from the previous calculation is reused if it is long enough, but only
        // its first consensusLength bytes are zeroed, because zero is the "not yet calculated"
        // marker.
        if(spareBytes != null && spareBytes.length >= consensusLength) {
            Arrays.fill(spareBytes, 0, consensusLength, (byte)0);
            consensusBytes = spareBytes;
        }
        else {
            try {
                // The extra 1000 bytes leave room for the alignment to grow, so a later reset can
                // reuse this buffer while the length rises by up to 1000.
                consensusBytes = new byte[consensusLength+1000];
            }
            catch (final OutOfMemoryError e) {
                // After this flag is set every character reads as '?' and every quality as 0, and
                // allocation is never retried until the flag is cleared.
                notEnoughMemory = true;
                DebugLog.error("Not enough memory for consensus sequence of length "+consensusLength);
                // The error dialog is shown later on the event dispatch thread, because this
                // method can run on the background calculation thread.
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.showError("There is not enough memory to create the consensus sequence. It will be displayed as all '?' characters.", e);
                    }
                });
            }
        }

        if(qualitiesEnabled) {
            if(spareQualityValues != null && spareQualityValues.capacity() >= consensusLength) {
                qualityValues = spareQualityValues;
            }
            else {
                qualityValues = new CalculationResults(consensusLength + 1000, 1000);
            }
        }
        // Spares are dropped after one allocation attempt so that the same array is never shared
        // by two consensus results.
        spareBytes = null;
        spareQualityValues = null;
    }

    /**
     * Ask calculation to abort.
     */
    public void abortCalculation() {
        if(calculating) {
            aborted = true;
        }
    }

    /**
     * Waits for any calculation in progress to stop, then clears the aborted flag. An aborted calculation is marked
     * as not calculated.
     */
    public void finishAbort() {
        while(calculating) {
            ThreadUtilities.sleep(50);
        }
        if(aborted) {
            calculated = false;
        }
        aborted = false;
    }

    /**
     * Flag if the calculations are in progress.
     */
    private volatile boolean calculating = false;
    /**
     * Flag if the calculations are done.
     */
    private volatile boolean calculated = false;
    /**
     * Set when the consensus calculation has been aborted.
     */
    private volatile boolean aborted = false;
    /**
     * True if you are showing the consensus.
     */
    private boolean showingConsensus;
    /**
     * @return calculated
     */
    public boolean isCalculated() {
        return calculated;
    }

    /**
     * @return calculating
     */
    public boolean isCalculating() {
        return calculating;
    }

    /**
     * @return aborted
     */
    public boolean isAborted() {
        return aborted;
    }


    void logState() {
        DebugLog.info("consensus: calculated="+calculated+" isCalculating="+calculating+" abort="+aborted);
    }

    /**
     * True if the consensus calculation is not computationally difficult. This means either it has been calculated, or
     * the alignment is short enough.
     */
    public boolean isConsensusReady() {
        return isCalculated() || isShortEnough(document.alignmentLength);
    }

    public void waitForCalculation() {
        while(calculating) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Take a char for the consensus calculation and convert it to a byte for storage.
     * @param c the consensus character
     * @return encoded character
     */
    private byte encodeChar(char c) {
        c = ResidueUtilities.normalizeResidue(c);
        if(c == 'T' && hasQualityData()) {
            return 'U';
        }
        return (byte)c;
    }

    private ConsensusParameters createParameters(Cancelable cancelable) {
        CharacterCounts characterCounts = new CharacterCounts(document.alignment.sequences, document.sequenceFilter, document.getMappingQualityOptions());
        characterCounts.setUseMappingQualities(true);
        ConsensusParameters parameters = new ConsensusParameters(getConsensusOptions(), sequenceType, document.sequenceFilter, characterCounts);
        parameters.cancelable = cancelable;
        return parameters;
    }

    /**
     * Calculate the entire sequence.
     */
    public void calculateAll() {
        calculateRange(0, consensusLength, new Cancelable() {
            public boolean isCanceled() {
                return aborted;
            }
        });
    }

    /**
     * Calculate the consensus sequence range.
     * @param start start position
     * @param end end position (exlcusive)
     */
    public void calculateRange(int start, int end, Cancelable cancelable) {
        allocateBuffers();
        ConsensusParameters parameters = createParameters(cancelable);

        long startPerformanceTime = DebugLog.startTimer();

        // Quicker to cancel in small batches
        int cancelBatchSize = document.alignment.getAverageCoverage() > 10000.0 ? 1 : 10;

        for(int i = start; i < end; i++) {
            calculatePosition(parameters, i);
            // Cancellation is only checked on positions divisible by the batch size, so up to that
            // many positions more may be calculated after a cancel.
            if(i%cancelBatchSize ==0 && cancelable.isCanceled()) {
                break;
            }
        }

        DebugLog.logIfSlow(startPerformanceTime, 1000, "Calculate consensus of length "+consensusLength +" ("+start+" to "+end+") on "+document.getSequenceCount()+" sequences");
    }

    /**
     * Calculate the given position
     * @param parameters the parameters for all calculations
     * @param position the position to calculate
     */
    private void calculatePosition(ConsensusParameters parameters, int position) {
        if(notEnoughMemory) {
            return;
        }
        ConsensusPosition information = ConsensusCalculator.calculatePosition(parameters, position);
        // T is stored as U when the alignment is RNA; see encodeChar.
        consensusBytes[position] = encodeChar(information.getCharacter());
        if(qualitiesEnabled) {
            qualityValues.set(position, information.getQuality());
        }
    }
    
    /**
     * Start the background consensus calculation.
     */
    public void startBackgroundCalculation() {
        // Only one calculation runs at a time, and after an abort none restarts until finishAbort
        // clears the flag.
        if(calculated || calculating || aborted) {
            return;
        }

        DebugLog.debug("Starting background consensus calculation. isDispatchThread="+SwingUtilities.isEventDispatchThread());

        // Set before the thread starts so that callers checking calculating straight after this
        // returns will see the work as in progress.
        calculating = true;

        Runnable calculateRunnable = new Runnable() {
            public void run() {
                DebugLog.debug("Starting background consensus calculation in background thread. isCalculating="+calculating);
                try {
                    calculateAll();
                    if(!aborted) {
                        getCompactConsensus(true);
                    }
                }
                finally {
                    calculated = true;
                    calculating = false;
                }
                if(!aborted) {
                    document.fireConsensusChanged();
                }
                DebugLog.debug("Finished background consensus calculation in background thread. isCalculating="+calculating);
            }
        };

        Thread calculateThread = new Thread(calculateRunnable, "Calculate consensus in background");
        // Minimum priority keeps the long calculation from starving the user interface.
        calculateThread.setPriority(Thread.MIN_PRIORITY);
        calculateThread.start();
    }

    public ConsensusSequence(SequenceViewerManager document) {
        this.document = document;
        documentSource = document.documentSource;
        charSequence = new ConsensusCharSequence();
    }

    public String getConsensusString() {
        return charSequence.toString();
    }

    /**
     * Reset the consensus - abort any calculations and clear the calculated values.
     * <p>
     * Should always be called when the consensus changes after it has already been calculated.
     */
    public void reset() {
        // The abort and wait must happen before buffers are swapped, otherwise the old thread
        // could write into the new buffers.
        abortCalculation();
        document.alignment.invalidate();

        // Cleared before finishAbort so the state reads as not calculated even if no calculation
        // was running to abort.
        calculated = false;

        finishAbort();

        sequenceType = document.isNucleotide() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        consensusLength = document.alignmentLength;
        // The old buffers are kept as spares so allocateBuffers can reuse them instead of
        // allocating again.
        if(consensusBytes != null) {
            spareBytes = consensusBytes;
            consensusBytes = null;
        }
        if(qualityValues != null) {
            spareQualityValues = qualityValues;
            qualityValues = null;
        }
        compactSequence = null;
        // Cached parameters hold the old alignment's counts and options, so they must be rebuilt
        // after a reset.
        cachedParameters = null;

        document.fireConsensusChanged();
    }

    /**
     * Should be called before calculations to make the consensus options valid. Also refreshes the display state based on the current options.
     * <b>must be called before calculation is performed on the consensus</b>
     */
    public void refreshSettings() {
        this.qualitiesEnabled = getConsensusOptions().calculateQualities();
        this.showingConsensus = (Boolean)document.viewerOptions.consensusSettings.showConsensusOption.getValue() && !document.isConsensusHidden();
    }

    /**
     * @return showingConsensus
     */
    public boolean isShowingConsensus() {
        return showingConsensus;
    }

    /**
     * @return the current consensus options.
     */
    public synchronized ConsensusOptions getConsensusOptions() {
        // The options object is built once and kept; later calls only update which no-coverage
        // option is visible.
        if(consensusOptions == null) {
            boolean showCoverageQuality = document.coverageSettings.isShowCoverageQuality();
            boolean includeLowQualityReadsAtGapsAndEnds = document.coverageSettings.isIncludeLowQualityReads();
            int referenceDocumentIndex = document.referenceSettings.getReferenceIndex();
            // The reference counts as present only when its internal length differs from its full
            // length.
            boolean hasReference = document.referenceSettings.isReferenceAssembly() && document.isContig() && document.alignment.getSequence(referenceDocumentIndex).getInternalSequenceLength() != document.alignment.getSequence(referenceDocumentIndex).length();
            consensusOptions = new ConsensusOptions(includeLowQualityReadsAtGapsAndEnds && showCoverageQuality, document.sequenceSettings.getThresholdSettings(), false, hasReference, false, getMultipleMappingVisibility(document.getDocuments()), document.referenceSettings.isReferenceAssembly(), document.getConsensusDefaults(), false);
        }

        consensusOptions.getOption("noCoverageCharacterDeNovo").setVisible(!document.referenceSettings.isReferenceAssembly());
        consensusOptions.getOption("noCoverageCharacterReference").setVisible(document.referenceSettings.isReferenceAssembly());

        return consensusOptions;
    }

    private static ConsensusOptions.VisibilityAndEnabledness getMultipleMappingVisibility(AnnotatedPluginDocument... documents) {
        // Multiple-mapping options are shown as soon as any one document reports reads mapped to
        // several places; with no documents they stay hidden.
        for(AnnotatedPluginDocument doc : documents) {
            Object fieldValue = doc.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS);
            if(Boolean.TRUE.equals(fieldValue)) {
                return ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled;
            }
        }
        return ConsensusOptions.VisibilityAndEnabledness.NotVisible;
    }
}
