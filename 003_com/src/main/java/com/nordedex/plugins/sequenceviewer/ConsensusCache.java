/*
 * Computes and caches one consensus residue per column of a SequenceViewer2 alignment. Columns are
 * filled either lazily, as ConsensusCharSequence.charAt reads them, or all at once by a
 * low-priority background thread that startComputation launches when the alignment is too large to
 * compute on demand. Both paths write into the shared cachedChars array, where a zero char marks a
 * column not yet computed. recompute resets the cache after the alignment changes and calls
 * alignment.consensusChanged. markDirty and awaitComputation coordinate with a running background
 * pass through the computing, computed and dirtyWhileComputing flags.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.CallSoon;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Contains the consensus sequence for this {@link com.nordedex.plugins.sequenceviewer.SequenceViewer2}
 */
public final class
ConsensusCache {
    private ConsensusOptions getOptions;
    private SequenceViewer2 alignment;
    private int sequenceCount;
    private int length;
    private SequenceViewerPreferences preferences;
    private final ConsensusCharSequence charSequence;
    private SequenceCharSequence sequence;
    /**
     * One consensus char per column, with zero meaning not yet computed; it can be longer than
     * length, because allocateCache pads new arrays by 1000.
     */
    private char[] cachedChars = null;
    /**
     * The previous cachedChars, kept by recompute so that allocateCache can reuse it instead of
     * allocating, provided it is long enough.
     */
    private char[] spareChars = null;
    private SequenceType sequenceType;
    private boolean ignoreEndGaps;
    private boolean weightByQuality;
    /**
     * Set when an end-gap test answers Maybe during a pass; the background task then leaves
     * computed false, so the consensus is computed again later.
     */
    private boolean hasMaybe = false;

    public CharSequence getConsensusText() {
        return charSequence;
    }

    /**
     * Builds the SequenceCharSequence from toString when the background pass is done, when
     * createAlways is set, or when the alignment is small. Otherwise it starts the background pass
     * and returns null until a later call finds the result computed.
     */
    public SequenceCharSequence getSequence(boolean createAlways) {
        if(sequence == null) {
            if(computed || createAlways || isSmallEnough(alignment.columnCount)) {
                sequence = SequenceCharSequence.valueOf(charSequence.toString());
            }else {
                startComputation();
            }
        }
        return sequence;
    }

    /**
     * Marks the consensus eager when it is already computed or small enough for the given column
     * count; otherwise it starts the background pass.
     */
    public void setLength(int length) {
        if(computed) {
            eager = true;
        }else {
            eager = isSmallEnough(length);
        }
        if(!eager) {
            startComputation();
        }
    }

    /**
     * Multiplies columns by rows and compares the product with 100000. For example, 2000 columns
     * and 40 rows (last row index 39) give 80000, which counts as small, while 60 rows give
     * 120000. The 1.0 makes the product a double, so large counts cannot overflow int.
     */
    private boolean isSmallEnough(int length) {
        return length * (alignment.sequenceData.getLastRowIndex() + 1.0) < 100000;
    }

    private boolean eager = false;
    public boolean isEager() {
        return eager;
    }

    /**
     * Read-only view of the consensus. charAt computes and stores a column on first access, so
     * reading through this view also fills the cache that the background pass uses.
     */
    private class ConsensusCharSequence implements CharSequence {
        public int length() {
            return length;
        }

        public char charAt(int index) {
            if(cachedChars == null) {
                allocateCache();
            }
            // Zero marks a column not yet computed. Passing null rows makes computeColumnState
            // allocate its own index array.
            if(cachedChars[index] == 0) {
                ConsensusParameters parameters = new ConsensusParameters(getConsensusOptions(), sequenceType);
                State consensusState = computeColumnState(alignment, index, parameters, null);
                cachedChars[index] = stateToChar(consensusState);
            }
            return cachedChars[index];
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        @Override
        public String toString() {
            // Touches every column, so on an uncomputed alignment this computes the whole
            // consensus on the calling thread.
            StringBuilder builder = new StringBuilder();
            for(int i = 0, n = length(); i < n; i++) {
                builder.append(charAt(i));
            }
            return builder.toString();
        }
    }

    public boolean isRna() {
        return alignment.sequenceData.isRna(-1);
    }

    /**
     * Synchronized, and it rechecks cachedChars, so charAt and the background thread end up
     * sharing one array. A reused spare array is cleared only over its first length chars, which
     * are the only ones read.
     */
    private synchronized void allocateCache() {
        if (cachedChars != null) return;
        if(spareChars == null || spareChars.length < length) {
            cachedChars = new char[length + 1000];
        }else {
            Arrays.fill(spareChars, 0, length, (char)0);
            cachedChars = spareChars;
        }
        spareChars = null;
    }

    /**
     * Has an effect only during a background pass. The flag makes calculate's loop stop early and
     * makes awaitComputation clear computed.
     */
    public void markDirty() {
        if(computing) {
            dirtyWhileComputing = true;
        }
    }

    /**
     * Polls every 50 ms until the background thread clears computing. If the data changed in the
     * meantime, the finished result is discarded by clearing computed.
     */
    public void awaitComputation() {
        while(computing) {
            ThreadUtilities.sleep(50);
        }
        if(dirtyWhileComputing) {
            computed = false;
        }
        dirtyWhileComputing = false;
    }

    private boolean computing = false;
    private boolean computed = false;
    private boolean dirtyWhileComputing = false;

    /**
     * Uses the first char of the state's code, upper-cased, and shows T as U for RNA.
     */
    private char stateToChar(State consensusState) {
        char residueChar = Character.toUpperCase(consensusState.getCode().charAt(0));
        if(residueChar == 'T' && isRna()) {
            return 'U';
        }
        return residueChar;

    }

    private Runnable recomputeTask = new Runnable() {
        public void run() {
            recompute();
        }
    };
    /**
     * Passed to isEndGap so that a recompute is scheduled when an undecided end gap becomes known.
     * With at most 1000 sequences and idle sequence data it runs without delay; otherwise it runs
     * after 500 ms.
     */
    private SimpleListener listener = new SimpleListener() {
        public void objectChanged() {
            if (alignment.getSequenceCount() <= 1000 && !alignment.sequenceData.isBusy())  {
                CallSoon.add(recomputeTask, 0, true);
            } else {
                CallSoon.add(recomputeTask, 500, true);
            }
        }
    };

    /**
     * @param view                  The SequenceViewer2 to compute a consensus for
     */
    public ConsensusCache(SequenceViewer2 view) {
        this.alignment = view;
        preferences = alignment.preferences;
        charSequence = new ConsensusCharSequence();
    }

    private boolean useConsensus;

    /**
     *
     * @return A string containing the consensus sequence
     */
    public String getConsensusString() {
        return charSequence.toString();
    }

    /**
     * The order matters. Caches are cleared, and any running pass is stopped and awaited, before
     * type, count and length are read again; that way the background loop is not still writing
     * cachedChars while it is swapped out. The old array becomes the spare and the built sequence
     * is dropped, so the next read recomputes.
     */
    public void recompute() {
        alignment.sequenceData.clearCaches();
        computed = false;
        markDirty();
        awaitComputation();

        sequenceType = SequenceType.NUCLEOTIDE;
        if (!alignment.isNucleotide()) {
            sequenceType = SequenceType.AMINO_ACID;
        }

        sequenceCount = alignment.getSequenceCount();
        length = alignment.columnCount;

        if(cachedChars != null) {
            spareChars = cachedChars;
            cachedChars = null;
        }

        sequence = null;

        alignment.consensusChanged();
    }

    /**
     * Caches the end-gap and quality flags that computeColumnState reads, so it must run after the
     * options change and before computing.
     */
    public void updateSettings() {
        useConsensus = (alignment.isConsensusAvailable()
                && preferences.consensusEnabled
                && alignment.preferences.isConsensusShown());
        ignoreEndGaps = getConsensusOptions().isIgnoreEndGaps();
        weightByQuality = getConsensusOptions().isConsensusWeightedByQuality();
    }

    public boolean isUseConsensus() {
        return useConsensus;
    }
    
    /**
     * The contig suffix applies only to single-arrow contigs shown as alignments. Trimming to the
     * reference is enabled when the reference row's internal char sequence length differs from its
     * length.
     */
    public synchronized ConsensusOptions getConsensusOptions() {
        //computed once and then cached
        if (getOptions == null) {
            String suffix = "";
            boolean partOfContig = alignment.contigInfo.isPartOfContig();
            boolean oneArrowContig = alignment.contigInfo.isOneArrowContig();
            if (partOfContig && oneArrowContig && alignment.isAlignment()) {
                suffix = "_contig";
            }
            int nReferenceSeqRow = alignment.referenceSequence.getReferenceRow();
            boolean trimAlignmentToReference = alignment.referenceSequence.hasReference() && alignment.isAlignment() &&
                                             alignment.sequenceData.getSequence(nReferenceSeqRow).getInternalCharSequence().length()!= alignment.sequenceData.getSequence(nReferenceSeqRow).length();
            boolean hasContig = oneArrowContig && partOfContig;
            getOptions = new ConsensusOptions(hasContig, suffix, alignment.isAlignment(), trimAlignmentToReference);
        }
        return getOptions;
    }

    /**
     * Collects the state of each covering row except the reference row, collapsed rows, known end
     * gaps (when end gaps are ignored) and rows trimmed at this column. It records each kept row's
     * index in rowIndices for quality weighting. A rows array, when given, must hold at least as
     * many entries as there are covering rows.
     */
    private State computeColumnState(SequenceViewer2 view, int column, ConsensusParameters parameters, int[] rows) {
        List<State> rowStates = new LinkedList<State>();
        int nRowsRequired = 0;

        int[] rowsCovering = view.sequenceData.coverage.getSequencesCoveringArray(column);

        int rowIndices[] = rows != null ? rows : new int[rowsCovering.length];

        boolean foundAlignmentGap = false;

        for (int j : rowsCovering) {

            if (view.referenceSequence.isReferenceRow(j)) {
                //the reference row is left out of the consensus; remember that it covers this column
                foundAlignmentGap = true;
                continue;
            }
            //don't include rows that are collapsed in consensus calculation
            if (view.collapsedRows.isCollapsed(j)) continue;

            if (ignoreEndGaps) {
                MaybeBoolean maybe = view.sequenceData.isEndGap(j, column, listener);
                if(maybe == MaybeBoolean.Maybe) {
                    hasMaybe = true;
                }
                if (maybe == MaybeBoolean.True) continue;   //end gaps are left out, maybes are counted until they are known
            }
            

            //check that sequence has not been trimmed in alignment
            //(so wont include coverage from overlapping sequence without reaching other end of contig)
            if (view.sequenceLayout.isTrimmedAt(j, column)) {
                continue;
            }

            rowIndices[nRowsRequired] = j;
            nRowsRequired++;

            char residue = view.sequenceData.getResidue(j, column);

            State state = parameters.sequenceType.getState(residue);
            if (state == null) throw new IllegalStateException("Illegal residue " + residue + " for sequence type " + parameters.sequenceType.getName());

            rowStates.add(state);
        }
        //when trimming to a reference, columns the reference does not cover are gaps
        if (view.referenceSequence.hasReference() && !foundAlignmentGap && getConsensusOptions().isTrimToReference()) return parameters.sequenceType.getState('-');

        // Under quality weighting, each row weighs its quality at this column: zero when there is
        // no graph or no qualities, and negative values are clamped to zero.
        final ConsensusUtilities.RowWeighter weighter;
        if(weightByQuality) {
            weighter = new ConsensusUtilities.RowWeighter() {
                public double getWeight(int rowNumber) {
                    NucleotideGraph quality = view.contigInfo.getNucleotideGraph(rowIndices[rowNumber]);
                    return quality == null ? 0 :
                                (quality.hasSequenceQualities() ? Math.max(0, quality.getSequenceQuality(column)) : 0);
                }
            };
        }else {
            // Unless end gaps are ignored, sequences that do not cover this column count as gaps.
            // One gap state is appended at index gapRow, weighted by the number of missing rows;
            // for example, 10 sequences with 7 covering give that gap a weight of 3.
            final int nMissingRows = sequenceCount - rowsCovering.length;
            final int gapRow = nRowsRequired;
            if(ignoreEndGaps || nMissingRows == 0) {
                weighter = ConsensusUtilities.RowWeighter.ONE;
            }else {
                rowStates.add(sequenceType.getState('-'));
                weighter = new ConsensusUtilities.RowWeighter() {
                    public double getWeight(int rowNumber) {
                        return rowNumber == gapRow ? nMissingRows : 1;
                    }
                };
            }
        }
        return ConsensusUtilities.getConsensusState(rowStates, parameters, weighter);
    }

    /**
     * Fills the columns in order, reusing one rowIndices array sized for all sequences, and stops
     * early once markDirty flags a change.
     */
    private void calculate(SequenceType sequenceType) {
        allocateCache();
        ConsensusParameters parameters = new ConsensusParameters(getConsensusOptions(), sequenceType);
        int[] rowIndices = new int[sequenceCount];
        long start = Logs.start();
        for(int i = 0; !dirtyWhileComputing && i < length; i++) {
            State consensusState = computeColumnState(alignment, i, parameters, rowIndices);
            cachedChars[i] = stateToChar(consensusState);
        }
        Logs.duration(start, 1000, "Calculate consensus of length " + length + " on " + alignment.getSequenceCount() + " sequences");
    }

    /**
     * Returns immediately if a result exists or a pass is already running. The thread resets
     * hasMaybe first. If any end gap was undecided, it leaves computed false so that a later call
     * runs the pass again; otherwise it marks the result computed and notifies the view, unless a
     * change arrived during the pass.
     */
    public void startComputation() {
        if(computed || computing) {
            return;
        }
        computing = true;
        Runnable thread = new Runnable() {
            public void run() {
                hasMaybe = false;
                calculate(sequenceType);
                if(hasMaybe) {
                    computed = false;
                    computing = false;
                }else {
                    computed = true;
                    computing = false;
                    if(!dirtyWhileComputing) {
                        alignment.consensusChanged();
                    }
                }
            }
        };

        Thread consensusThread = new Thread(thread, "Calculate consensus in background");
        // Minimum priority keeps this long pass from competing with other threads.
        consensusThread.setPriority(Thread.MIN_PRIORITY);
        consensusThread.start();
    }

}
