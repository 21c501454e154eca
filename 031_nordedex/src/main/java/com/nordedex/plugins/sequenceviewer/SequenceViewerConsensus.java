package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.CharSequences;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities$RowWeighter;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

import org.virion.jam.util.SimpleListener;

/** Simple class for holding a consensus sequence for a contig, or any other
 * type of character sequence source view.  When the sequence or gap option
 * changes, then we have to calculate a new consensus sequence.  This is then
 * cached until another change occurs.  The consensus has to be calculated in a
 * background thread for large alignments.  Once the background calculation is
 * done, the viewer is refreshed.
 */
public final class SequenceViewerConsensus  {

    private SequenceViewerManager manager;

    private CharSequence consensusChars;

    private SequenceType sequenceType; //protein or nucleotide

    /** Buffer storing the computed consensus chars.  A char is set to zero if not
     *  currently evaluated.
     */
    private char[] consensusBuffer = null;
    private char[] spareBuffer = null;

    /** Get the computed chars for the consensus sequence.  Chars are calculated lazily
     *  as needed, which is important for large alignments.
     */
    public CharSequence getCharacters() {
        return consensusChars;
    }

    /** Created lazily by getOptions().
     */
    private ConsensusOptions options;

    /** Invalidates the consensus when notified of a change.
     */
    private SimpleListener objectListener = new SimpleListener() {
        public void objectChanged() {
            invalidate();
        }
    };

    private int rowCount;
    private boolean skipHidden; //if hidden bases are left out of the consensus
    private boolean weightByQuality;
    /** Set to true if the consensus would be drawn in the view(s).  This is also
     *  constrained by a prefs option.
     */
    private boolean wantConsensus;

    private int columnCount;

    private SequenceViewerPreferences prefs;

    /** Returns true if the alignment is small enough to render straight away;
     *  otherwise the background calculation is started.
     */
    public boolean renderNow(int viewableRows) {
        // The product is taken as long so large row counts cannot overflow int. For example, 500 ×
        // 300 = 150,000, which is not below 100,000, so the background path is taken.
        long strings = ((long)viewableRows) * manager.getRowCount();
        // forceSync stays true after a background run finishes, so later calls render
        // synchronously until waitForAbortToComplete clears it.
        renderingNow = forceSync || strings < 100 * 1000;
        if(!renderingNow)
            beginBackgroundCalculation();
        return renderingNow;
    }

    /** TRUE if the alignment is small enough to render to the string buffer straight away,
     *  instead of delaying and waiting for threads to run.
     */
    private boolean renderingNow = false;
    public boolean isRenderingNow() { return renderingNow; }

    /** If TRUE then use U's instead of T's */
    public boolean isRna() {
        return manager.residues.isRna(-1);
    }

    private boolean calculating = false;
    //set once the background calculation has finished, so that the view(s)
    //can render synchronously.
    private boolean forceSync = false;
    private boolean aborted = false;

    private synchronized void allocateBuffer() {
        if(consensusBuffer != null)
            return;
        // A spare buffer is reused when it is long enough. Only the first columnCount chars are
        // cleared, because zero marks an unevaluated column.
        if(spareBuffer != null && spareBuffer.length >= columnCount) {
            Arrays.fill(spareBuffer, 0, columnCount, (char)0);
            consensusBuffer = spareBuffer;
        } 
        else {
            // The 1000 extra chars let a slightly longer alignment reuse this buffer later.
            consensusBuffer = new char[columnCount + 1000];
        }
        spareBuffer = null;
    }

    /** Stop visiting each column and calculating the consensus char. */
    public void abortBackgroundCalculation() {
        // The flag is set only while a run is in progress, so an idle call leaves later runs
        // unaffected.
        if(calculating) aborted = true;
    }

    /** Waits until the background calculation has stopped, then resets
     *  the abort flag.
     */
    public void waitForAbortToComplete() {
        while(calculating) Utils.sleep(50);
        // Clearing both flags lets the next renderNow decide again and lets the next
        // computeConsensus run to the end.
        forceSync = false;
        aborted = false;
    }

    public void waitForBackgroundCalculationToComplete() {
        while(calculating) Utils.sleep(50);
    }

    private char toConsensusChar(State state) {
        char newChar = Character.toUpperCase(state.getCode().charAt(0));
        if(newChar=='T' && isRna())
            newChar = 'U';
        return newChar;
    }

    private State stateAt(SequenceViewerManager manager,
                          final int column, //the column we're calculating
                          SequenceType type) {
        List states = new LinkedList();
        // this needs to be final for the inner class
        final int[] actualRows = new int[rowCount]; //map from consensus rows to actual model rows, as some may be skipped

        int actualRowCount = 0;
        for(int row=0; row<rowCount; row++) {
            // Passing objectListener means a change in hidden state invalidates the consensus.
            if(skipHidden && manager.residues.isHidden(row, column, objectListener))
                continue; // this base is hidden
            if(manager.rowFilter.isFiltered(row, column))
                continue; //row hidden
            actualRows[actualRowCount] = row;
            actualRowCount ++;
            states.add(type.getState(manager.residues.residueAt(row, column)));
        }
        // needs to be final so inner class can get to it
        final SequenceViewerManager managerCopy = manager;
        ConsensusUtilities$RowWeighter weighter;
        if(weightByQuality) {
            weighter = new ConsensusUtilities$RowWeighter() {
                public double getWeight(int row) {
                    int[] quality = managerCopy.sequenceSource.getSequence(actualRows[row]).getGraphQualities();
                    // A missing quality array gives weight 0, and negative qualities are clamped
                    // to 0.
                    return quality == null ? 0 : Math.max(0,quality[column]);
                }
            };
        }
        else {
            weighter = ConsensusUtilities$RowWeighter.NO_WEIGHTING;
        }
        return ConsensusUtilities.getConsensusState(states, type, getOptions(), weighter);
    }

    private void computeConsensus(SequenceType type) {
        allocateBuffer();
        // The abort check runs between columns. Columns already filled keep their chars.
        for(int i=0; !aborted && i<columnCount; i++) {
            consensusBuffer[i] = toConsensusChar(stateAt(manager, i, type));
        }
    }

    public void beginBackgroundCalculation() {
        // Only one background thread runs at a time. Once a run has finished, no new one starts
        // until invalidate clears forceSync.
        if(forceSync || calculating)
            return;
        calculating = true;
        Runnable runnable = new Runnable() {
            public void run() {
                computeConsensus(sequenceType);
                // forceSync is set before calculating is cleared, so anyone waiting on calculating
                // sees it already set. An aborted run does not refresh.
                forceSync = true;
                calculating = false;
                if(!aborted) {
                    manager.refresh();
                }
            }
        };
        Thread bgThread = new Thread(runnable);
        // Minimum priority keeps the consensus work from starving the UI thread.
        bgThread.setPriority(Thread.MIN_PRIORITY);
        bgThread.start();
    }

    /** Create consensus support for the alignment or contig shown by the manager.
     */
    public SequenceViewerConsensus(SequenceViewerManager manager) {
        this.manager = manager;
        this.prefs = manager.preferences;        
        this.consensusChars = new CharSequence() {
            public int length() {
                return columnCount;
            }

            public char charAt(int index) {
                if(consensusBuffer==null)
                    allocateBuffer();
                // Zero means not yet computed, so the column is evaluated on first access. index
                // must be within the buffer.
                if(consensusBuffer[index] == 0) {
                    consensusBuffer[index] = toConsensusChar(stateAt(SequenceViewerConsensus.this.manager, index, sequenceType));
                }
                return consensusBuffer[index];
            }

            public CharSequence subSequence(int start, int end) {
                return CharSequences.subSequence(this, start, end);
            }

            public String toString() {
                // Evaluates every column, which can be slow for long alignments.
                StringBuilder toReturn = new StringBuilder();
                for(int i = 0; i < length(); i++) {
                    toReturn.append(charAt(i));
                }
                return toReturn.toString();
            }
        };
    }

    public String getConsensusString() {
        return consensusChars.toString();
    }

    public void invalidate() {
        manager.residues.reset();
        // The background run must stop before the counts and buffer change underneath it.
        abortBackgroundCalculation();
        waitForAbortToComplete();
        sequenceType = manager.isNucleotide() ? SequenceType.NUCLEOTIDE: SequenceType.AMINO_ACID;
        rowCount = manager.getRowCount();
        columnCount = manager.alignmentLength;
        // The old buffer is kept as a spare so allocateBuffer can reuse it.
        if(consensusBuffer != null) {
            spareBuffer = consensusBuffer;
            consensusBuffer = null;
        }
    }

    /** Given a region, is it all gaps, no gaps, or some gaps?
     *  the start and stop are INCLUSIVE.
     */
    public SequenceViewerResidues$Gaps getGaps(int start, int unwantedEnd) {
        boolean gotGap = false;
        boolean gotBase = false;
        // Both ends are inclusive: start == unwantedEnd checks one column.
        if(start > unwantedEnd)
            throw new IllegalArgumentException(start + ">" + unwantedEnd);

        CharSequence consensus = getCharacters();
        for(int col=start; col<=unwantedEnd; col++) {

            /* Once both a gap and a base have been found, the region has some gaps.
             */
            char c = consensus.charAt(col);
            // Only '-' counts as a gap.
            boolean isGap = (c=='-');
            if(isGap) {
                if(gotBase)
                    return SequenceViewerResidues$Gaps.SOME;
                else
                    gotGap = true;
            }
            else {
                if(gotGap)
                    return SequenceViewerResidues$Gaps.SOME;
                else
                    gotBase = true;
            }
        }

        if(gotGap)
            return SequenceViewerResidues$Gaps.ALL;
        else {
            // The loop runs at least once, so exactly one flag is set here.
            assert gotBase;
            return SequenceViewerResidues$Gaps.NONE;
        }
    }

    public void logEvaluatedConsensusResidues() {
        int count=0;
        if(consensusBuffer != null) {
            for(int i=0; i<columnCount; i++) {
                if(consensusBuffer[i] != 0x00)
                    count ++;
            }
        }
        Logs.log(count + " out of " + columnCount + " consensus characters currently evaluated");
    }

    /** check to see if we should be drawing the consensus.
     */
    public void reevaluateWantConsensus() {
        wantConsensus = manager.isConsensusOn() &&
                !manager.display.hidesConsensus() &&
                this.prefs.showConsensus &&
                this.manager.preferences.isConsensusAvailable();
        // Option changes take effect only when this is called again.
        skipHidden = getOptions().skipsHidden();
        weightByQuality = getOptions().weightsByQuality();
    }

    public boolean showingConsensus() {
        return wantConsensus;
    }

    /**
     * Synchronized so the background thread and the UI get the same single options object.
     */
    public synchronized ConsensusOptions getOptions() {
        if(options == null) {
            String prefix = ""; //assume a normal alignment
            boolean contigs = manager.sequenceSource.isContig();
            // The "_contig" prefix is used only when the source is a contig and this is a contig
            // viewer. The options are created once and then reused.
            if(contigs && manager.isContigViewer()) {
                prefix = "_contig";
            }
            this.options = new ConsensusOptions(contigs,
                                                prefix,
                                                this.manager.isContigViewer());
        }
        return this.options;
    }

}
