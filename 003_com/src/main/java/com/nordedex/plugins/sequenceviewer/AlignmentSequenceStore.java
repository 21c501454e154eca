package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.EndGapsManagerFast;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.Gettable;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.RunnableQueue;

/**
 * Holds the alignment rows as SequenceCharSequence values. Caches are indexed with row + 1 because
 * index 0 is the consensus row.
 */
public final class AlignmentSequenceStore {

    /**
     * The store can hold more rows than the alignment currently reports; a truncated copy is
     * returned in that case.
     */
    public SequenceCharSequence[] getSequences() {
        int alignmentSize = alignment.getSequenceCount();
        if (sequences.length != alignmentSize) {
            SequenceCharSequence[] data = new SequenceCharSequence[alignmentSize];
            System.arraycopy(sequences, 0, data, 0, data.length);
            return data;
        } else {
            return sequences;
        }
    }

    /**
     * @param index
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public SequenceCharSequence getSequence(int index) {
        if (index == -1) {
            return alignment.consensus.getSequence(true);
        }
        return sequences[index];
    }

    /**
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public int getLeadingGapsLength2(int row) {
        if (row == -1) {
            return 0;
        } else {
            return sequences[row].getLeadingGapsLength();
        }
    }


    /**
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public int getTrailingGapsStart(int row) {
        if (row == -1) {
            return alignment.alignmentLength;
        } else {
            return sequences[row].getTrailingGapsStartIndex();
        }
    }


    /**
     * Changing a row clears its cached RNA flag and the consensus RNA flag, and refreshes its gap
     * cache; the consensus row cannot be set.
     */
    public void setSequence(int sequenceIndex, SequenceCharSequence seq) {
        if (sequenceIndex < 0) {
            throw new IllegalArgumentException("Can't set consensus residues. sequence index=" + sequenceIndex);
        }
        sequences[sequenceIndex] = seq;
        predominantlyRna[sequenceIndex] = null;
        consensusRnaCached = false;
        rowGapIndexes[sequenceIndex + 1].setSequenceOnly(sequences[sequenceIndex]);
    }

    /**
     * Lookup tables cover only ASCII; a character of 128 or above used as an index throws.
     */
    private static final char[] upperCaseTable = new char[128];
    private static final char[] complementTable = new char[128];
    static {
        for (char ch = 0; ch < 128; ch++) {
            upperCaseTable[ch] = Character.toUpperCase(ch);
            complementTable[ch] = upperCaseTable[ch];
            NucleotideState state = Nucleotides.getState(ch);
            if (state != null) {
                // Non-nucleotide characters stay as their upper-case form in the complement table.
                complementTable[ch] = Nucleotides.getComplementaryState(state).getCode().charAt(0);
            }
        }
    }


    // ---Class Members-----------------------------------------------


    private SequenceViewer2 alignment;
    private SequenceCharSequence[] sequences;

    private Boolean[] predominantlyRna;
    private int[] sequenceLengths = null;

    public EndGapsManagerFast endGapsManager;
    private double residueRatio;


    // ---Constructor-------------------------------------------------

    public AlignmentSequenceStore(SequenceViewer2 alignment) {
        this.alignment = alignment;
    }

    /**
     * Background work is stopped first so no cache computes on arrays that are about to be
     * replaced. Arrays are reallocated only when the row count changes.
     */
    public void setSequences(final SequenceDocument[] incomingSequences) {
        pauseBackgroundCalculations();

        int numberOfSequences = incomingSequences.length;

        if (sequences == null || sequences.length != incomingSequences.length) {
            sequences = new SequenceCharSequence[numberOfSequences];
            predominantlyRna = new Boolean[numberOfSequences];
            rowGapIndexes = new GapCache[numberOfSequences + 1];
            RunnableQueue r1 = new RunnableQueue(1);
            RunnableQueue r2 = new RunnableQueue(1);
            // the consensus row gets its own queue, all sequence rows share another
            for (int i = 0; i < rowGapIndexes.length; i++)
                rowGapIndexes[i] = new GapCache(i == 0 ? r1 : r2);
            sequenceLengths = new int[numberOfSequences];
        }

        consensusRnaCached = false;

        for (int i = 0; i < sequences.length; i++) {
            CharSequence incoming = incomingSequences[i].getCharSequence();
            int incomingLength = incoming.length();

            // The alternating-case and upper-case rewrites apply only to the first two rows and
            // only under the given length limits.
            if (i == 0 && incomingLength < 50000) {
                // alternate the case of the first sequence's residues
                StringBuilder sb = new StringBuilder(incomingLength);
                for (int j = 0; j < incomingLength; j++) {
                    sb.append(j % 2 == 0 ? Character.toUpperCase(incoming.charAt(j)) : Character.toLowerCase(incoming.charAt(j)));
                }
                incoming = sb.toString();
            }

            if (i == 1 && incoming.length() < 5000) {
                // convert the second sequence to upper case
                incoming = incoming.toString().toUpperCase();
            }

            sequences[i] = SequenceCharSequence.valueOf(incoming);
            final int row = i;
            rowGapIndexes[i + 1].setSequence(sequences[i], new Gettable<Boolean>() {
                public Boolean get() {
                    return alignment.circularFlags.isCircular(row);
                }
            });

            predominantlyRna[i] = null;
        }

        // consensus
        rowGapIndexes[0].setSequence(alignment.consensus.getCurrentSequence(), new Gettable<Boolean>() {
            public Boolean get() {
                return alignment.circularFlags.isCircular(-1);
            }
        });

        // Passing true makes a length mismatch in an alignment throw.
        updateLengths(true);
    }

    // --- pseudo-editor functions -------------------------------------

    private void rebuildEndGapsManager() {
        // Setup gap manager
        if (alignment.usesGapIndexes()) {
            endGapsManager = new EndGapsManagerFast(sequences, 256, alignment.getSequenceCount());
        }

    }

    public void deleteRange(int rowFrom, int rowTo, int columnFrom, int columnTo) {
        pauseBackgroundCalculations();

        for (int i = rowFrom; i <= rowTo; i++) {
            if (columnFrom < sequences[i].length()) {
                SequenceCharSequence replace = sequences[i].delete(columnFrom, Math.min(columnTo + 1, sequences[i].length()));
                setSequence(i, replace);
            }
        }
    }

    public void pauseBackgroundCalculations() {
        pauseBackground(true);
    }


    /**
     * All aborts are requested before any wait, so the calculations stop in parallel rather than
     * one after another.
     */
    void pauseBackground(boolean resume) {
        long start = Logs.start();
        if (rowGapIndexes != null) {
            for (GapCache cache : rowGapIndexes) {
                cache.abortCalculation();
            }
        }
        if (alignment.calculationCache != null) {
            alignment.calculationCache.abortCalculation();
        }
        if (alignment.renderCache != null) {
            alignment.renderCache.abortCalculation(); // xxx make interruptable
        }
        if (alignment.consensus != null) {
            alignment.consensus.abortCalculation(); // xxx make interruptable
        }

        if (resume) {
            if (rowGapIndexes != null) {
                for (GapCache cache : rowGapIndexes) {
                    cache.waitForAbort();
                }
            }
            if (alignment.calculationCache != null) {
                alignment.calculationCache.waitForAbort();
            }
            if (alignment.renderCache != null) {
                alignment.renderCache.waitForAbort(); // xxx make interruptable
            }
            if (alignment.consensus != null) {
                alignment.consensus.waitForAbort(); // xxx make interruptable
            }
        }
        Logs.duration(start, 50, "abort background calculations");
    }

    public void insertText(int rowFrom, int rowTo, int column, String fasta) {
        pauseBackgroundCalculations();

        for (int i = rowFrom; i <= rowTo; i++) {
            // Rows shorter than the column are left unchanged; insertion at exactly the end
            // appends.
            if (column <= sequences[i].length()) {
                SequenceCharSequence replace = sequences[i].insert(column, fasta);
                setSequence(i, replace);
            }
        }

    }

    public void replaceChar(int row, int column, char character) {
        pauseBackgroundCalculations();
        if (column >= sequences[row].length())
            return;

        // Implemented as a delete and insert, so the row's caches are reset once via setSequence.
        SequenceCharSequence replace = sequences[row].delete(column, column + 1).insert(column, "" + character);
        setSequence(row, replace);
    }

    // --------------------- indexing ------------------------------------

    /**
     * average number of stored residues per alignment column, over the rows
     * that are not excluded.
     */
    public double getResidueRatio() {
        return residueRatio;
    }

    public void updateLengths(boolean enforceEqualLengths) {

        int alignmentLength = 0;
        int numberOfSequences = alignment.getSequenceCount();

        // check lengths;
        long totalResidues = 0;

        // Only rows that are not excluded count toward the residue ratio, but all rows set the
        // alignment length.
        for (int i = 0; i < numberOfSequences; i++) {
            int seqLength = sequences[i].length();
            alignmentLength = Math.max(seqLength, alignmentLength);
            if (!alignment.excludedRows.isExcluded(i)) {
                totalResidues += sequences[i].getInternalCharSequence().length();
            }
        }

        // An empty alignment gives ratio 1 rather than dividing by zero.
        residueRatio = alignmentLength > 0 ? ((double) totalResidues) / alignmentLength : 1;

        if (alignment.isAlignment() && enforceEqualLengths) {
            for (int i = 0; i < numberOfSequences; i++) {
                int diff = alignmentLength - sequences[i].length();
                if (diff != 0) {
                    throw new RuntimeException("sequences in an alignment should all be the same length (difference: " + diff + ")");
                }
            }
        }

        boolean linear = true;
        for (int i = 0; i < numberOfSequences; i++) {
            sequenceLengths[i] = sequences[i].length();
            if (sequenceLengths[i] != alignmentLength)
                linear = false;
        }

        alignment.alignmentLength = alignmentLength;

        // The end gap manager is only rebuilt when every row has the full alignment length.
        if (linear) {
            rebuildEndGapsManager();
        }
    }


    public int getResidueCount(int row, SimpleListener listener) {
        // Returns -1 while the gap cache has no answer yet; the listener is notified later.
        int gapIndex = findGapStart(row, getSequenceLength(row), listener);
        if (gapIndex == -1)
            return -1;
        return getSequenceLength(row) - gapIndex;
    }


    public int getSequenceLength(int row) {
        int length;
        if (row < 0)
            length = alignment.alignmentLength;
        else
            length = sequenceLengths[row];

        return length;
    }

    public void moveSequences(int src, int dest, int rowCount) {
        ArrayUtilities.move(sequences, src, dest, rowCount);
        ArrayUtilities.move(rowGapIndexes, src + 1, dest + 1, rowCount);
        for (int i = 0; i < sequences.length; i++) {
            final int row = i;
            rowGapIndexes[i + 1].setCircularFlag(new Gettable<Boolean>() {
                public Boolean get() {
                    return alignment.circularFlags.isCircular(row);
                }
            });
        }
        ArrayUtilities.move(predominantlyRna, src, dest, rowCount);
        ArrayUtilities.move(sequenceLengths, src, dest, rowCount);
        rebuildEndGapsManager();
    }


    public enum Gaps {
        NONE, SOME, ALL, UNKNOWN;

        public boolean isAllGaps() {
            return this == ALL;
        }

        public boolean isNoGaps() {
            return this == NONE;
        }

        public boolean isSomeGaps() {
            return this == SOME;
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    /**
     * returns the gap state state for the specified row range. If listener is
     * null and the cache has no answer, the range is scanned directly.
     */
    public Gaps getGapState(int row, int columnFrom, int columnTo, SimpleListener listener) {
        if (!alignment.usesGapIndexes()) {
            return Gaps.NONE;
        }

        // Gap cache results can be UNKNOWN while still computing. Without a listener the range is
        // scanned here instead, so the caller always gets a definite answer.
        Gaps gap = rowGapIndexes[row + 1].getGaps(columnFrom, columnTo, listener);
        if (listener == null && gap == Gaps.UNKNOWN) {
            CharSequence chars = getCharSequence2(row);
            boolean hasResidues = false, hasGap = false;
            ;
            for (int i = columnFrom; i <= columnTo; i++) {
                char ch = chars.charAt(i);
                if (ch == '-') {
                    if (hasResidues) {
                        return Gaps.SOME;
                    } else {
                        hasGap = true;
                    }
                } else {
                    if (hasGap) {
                        return Gaps.SOME;
                    } else {
                        hasResidues = true;
                    }
                }
            }
            if (hasGap) {
                return Gaps.ALL;
            } else {
                // An empty range would have neither flag set and reach this assertion.
                assert hasResidues;
                return Gaps.NONE;
            }

        } else {
            return gap;
        }
    }


    /**
     * returns true if all characters from columnFrom to columnTo are gap. (a -
     * filled sequence).
     *
     * @param row
     *            row index. starting at 0, or -1 for the consensus sequence.
     */
    public boolean isAllGaps2(int row, int columnFrom, int columnTo) {
        return getGapState(row, columnFrom, columnTo, null) == Gaps.ALL;
    }

    /**
     * return true if the columnIndex of the specified sequence is a gap. The
     * columnIndex can be outside the bounds of the actual sequence data and if
     * the alignment is circular the columnIndex will be taken modulo the
     * sequence length to find the residue character at that position.
     *
     * @param row
     *            row index. starting at 0, or -1 for the consensus sequence.
     */
    public boolean isGap(int row, int columnIndex) {
        // Columns outside a non-circular row count as not being gaps.
        columnIndex = wrapIndex(row, columnIndex);
        if (columnIndex < 0 || columnIndex >= getSequenceLength(row))
            return false;
        return charAt2(row, columnIndex) == '-';
    }

    /**
     * returns true if all characters from columnFrom to columnTo contain no gap
     * characters.
     *
     * @param row
     *            row index. starting at 0, or -1 for the consensus sequence.
     */
    public boolean isNoGaps2(int row, int columnFrom, int columnTo) {
        return getGapState(row, columnFrom, columnTo, null) == Gaps.NONE;
    }


    /**
     * returns the residues of the given row as a String.
     *
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public String getSequenceString(int row) {
        if (row == -1)
            return alignment.consensus.getSequenceString();
        return sequences[row].toString();
    }

    /**
     * returns a CharSequence of the given sequence index
     *
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public CharSequence getCharSequence2(int row) {
        if (row == -1)
            return alignment.consensus.getCurrentSequence();
        return sequences[row];
    }

    // ---- nucleotide functions --------------------------------

    private GapCache[] rowGapIndexes;
    private boolean consensusRnaCached = false;
    private boolean consensusRna = false;

    public boolean isRna(int row) {
        if (alignment.isProtein()) {
            return false;
        }

        // The consensus counts as RNA only when more than half the rows do, e.g. 3 of 5, not 2 of
        // 4.
        if (row == -1) {
            if (!consensusRnaCached) {
                // the consensus is RNA if most of the rows are
                int count = 0;
                int size = alignment.getSequenceCount();
                for (int i = 0; i < size; i++) {
                    if (isRna(i)) {
                        count++;
                    }
                }
                consensusRna = count > size / 2;
                consensusRnaCached = true;
            }
            return consensusRna;
        }

        // cache whether the row is predominantly RNA
        if (predominantlyRna[row] == null) {
            CharSequence sequence = getCharSequence2(row);
            predominantlyRna[row] = SequenceUtilities.isPredominantlyRna(sequence, 100);
        }
        return predominantlyRna[row];
    }

    /**
     * returns the character at position index of the given row. If the
     * alignment is circular, the index will be taken modulo the sequence
     * length.
     *
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public char charAt2(int row, int index) {
        index = wrapIndex(row, index);

        if (row == -1) {
            return alignment.consensus.getCurrentSequence().charAt(index);
        }
        return sequences[row].charAt(index);
    }

    /**
     * returns the character at position index of the given row, converted to
     * uppercase
     *
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public char getUpperCase(int row, int column) {
        return upperCaseTable[charAt2(row, column)];
    }

    /**
     * returns the uppercase complement of the given residue symbol. A
     * resulting T is returned as U if the row is RNA.
     *
     * @param row
     *            The row index of the residue to transform.
     * @param character
     *            the input residue symbol
     * @return the translated residue symbol.
     */
    public char getNucleotideChar(int row, char character) {
        char result = getComplement(character);
        // The complement is always upper case, so only 'T' needs checking for RNA.
        if (result == 'T') {
            if (isRna(row)) {
                result = 'U';
            }
        }

        return result;
    }


    public char getComplement(char char1) {
        return complementTable[char1];
    }


    /**
     * clears the cached data used for rendering, and causes it to be regenerted
     * on a new thread. This function returns immeadiately, without waiting for
     * the background calculations to complete.
     */
    public void refresh() {
        // Both caches are asked to abort before either is waited on; the render cache restarts
        // later on the event thread if the viewer is still open.
        alignment.renderCache.abortCalculation();// xxx make interruptable
        rowGapIndexes[0].abortCalculation();
        alignment.renderCache.waitForAbort();
        rowGapIndexes[0].waitForAbort(); // starts cache refresh
        alignment.canvas.repaintAll();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!alignment.isDisposed()) {
                    alignment.renderCache.startCalculation();
                }
            }
        });

    }

    // -----------------------------------------------------------------------

    private int findGapStart(final int row, final int index, SimpleListener listener) {
        if (!alignment.usesGapIndexes()) {
            return 0;
        }

        return rowGapIndexes[row + 1].countGaps(index, listener);
    }

    /**
     * find if the position at index in sequence seqindex is a gap. Returns one
     * of Maybe, True or False.
     *
     * @param row
     *            the row index, starting at 0, or -1 to get the consensus
     *            sequence.
     */
    public MaybeBoolean maybeGapAt(final int row, final int index, SimpleListener listener) {
        CharSequence sequence = getCharSequence2(row);
        // Rows stored as SequenceCharSequence know their end gaps directly, so the answer is exact
        // without the gap cache.
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence trimmedSequence = (SequenceCharSequence) sequence;
            return MaybeBoolean.valueOf(index < trimmedSequence.getLeadingGapsLength() || index >= trimmedSequence.getTrailingGapsStartIndex());
        }

        if (charAt2(row, index) != '-') {
            return MaybeBoolean.False;
        }

        int gapIndex = findGapStart(row, index, listener);
        if (gapIndex == -1) {
            return MaybeBoolean.Maybe;
        }

        if (gapIndex == index) {
            return MaybeBoolean.True;
        }

        // check if this position is within the trailing gaps.

        int nonGap0 = getGaplessIndex(row, index, listener);
        if (nonGap0 < 0) {
            return MaybeBoolean.Maybe;
        }

        int last = getSequenceLength(row) - 1;
        int nonGapLast = getGaplessIndex(row, last, listener);
        if (nonGapLast < 0) {
            return MaybeBoolean.Maybe;
        }

        // A position can be a trailing gap only if the row ends in a gap and no residue lies
        // between it and the end, i.e. both have the same gapless index.
        boolean isAllGaps = charAt2(row, last) == '-';

        if (!isAllGaps) {
            return MaybeBoolean.False;
        }
        if (nonGap0 == nonGapLast) {
            return MaybeBoolean.True;
        }
        return MaybeBoolean.False;
    }

    /**
     * Gapless index is the column minus the gaps before it; -1 means the gap cache has no answer
     * yet.
     */
    public int getGaplessIndex(int row, int column, SimpleListener listener) {
        if (!alignment.usesGapIndexes()) {
            return column;
        }
        int last = findGapStart(row, column, listener);
        if (last < 0)
            return -1;

        return column - last;
    }

    /**
     * converts the column index in sequence row, into a new column index. In
     * circular mode, the index will be taken module the sequence length, and
     * moved give in the positive range, that is, >= 0.
     */
    private int wrapIndex(int row, int column) {
        // The length > 0 check stops an endless loop on an empty row; a negative column on an
        // empty row still loops.
        if (alignment.isCircularRow(row)) {
            int length = getSequenceLength(row);
            while (column < 0) {
                column += length;
            }
            while (length > 0 && column >= length) {
                column -= length;
            }
        }
        return column;
    }

    public int getResidueSpan(int row, int startColumn, int stopColumn, SimpleListener listener) {
        // An empty range, stop one before start, spans no residues.
        if (stopColumn == startColumn - 1) {
            return 0;
        }

        int wrappedStart = wrapIndex(row, startColumn);
        int wrappedStop = wrapIndex(row, stopColumn);

        int startOffset = 0;

        if (wrappedStart < 0) {
            startOffset = -wrappedStart;
            wrappedStart = 0;
        }

        int start = getGaplessIndex(row, wrappedStart, listener);
        int stop = getGaplessIndex(row, wrappedStop, listener);
        if (start >= 0 && stop >= 0) {
            if (isGap(row, wrappedStop)) {
                stop--;
            }
            int span = stop - start + 1;

            // A negative span means the range wraps past the end of a circular row, so the row's
            // residue count is added.
            if (span < 0) {
                int residues = getResidueCount(row, listener);
                if (residues == -1) {
                    return -1;
                }
                span += residues;
            }
            return span + startOffset;
        }
        return -1;
    }

    public int getLeadingGaps(int row, int column, SimpleListener listener) {
        return rowGapIndexes[row + 1].findNonGap(column, listener);
    }

    public int findGapEnd(int row, int column, SimpleListener listener) {
        return rowGapIndexes[row + 1].findGap(column, listener);
    }

    public int getColumnCount(int row, SimpleListener listener) {
        if (!alignment.usesGapIndexes()) {
            return sequenceLengths[row];
        }
        return rowGapIndexes[row + 1].getTrailingGapsStart(listener);
    }

    public boolean hasAnyRna() {
        for (GapCache cache : rowGapIndexes) {
            if (cache.isCalculating()) {
                return true;
            }
        }
        return false;

    }

    public int getRnaSequenceLength(int row) {
        if (alignment.isCircularRow(row)) {
            return getSequenceLength(row);
        }
        return -1;
    }
}
