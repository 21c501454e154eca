/*
 * Holds the residue text of every row in a sequence viewer and answers gap, length and
 * index-mapping questions about it, with row index -1 standing for the consensus, which is always
 * served by the consensus builder or its own gap index. A ResidueList view reads each row from
 * sequenceCache and falls back to the original document's characters when a slot is null. Every
 * text change goes through setResidues or the cache's move and reorder operations, which keep trim
 * counts, sequence names, RNA flags and per-row SequenceGapIndex objects in step. setDocuments
 * must run before the list is read, because it creates sequenceCache and the gap cache. It ends
 * with recalculateLengths, which sets the shared maximum length, coverage and end-gap manager. Gap
 * queries use a row's gap index when one exists and otherwise scan the row's SequenceCharSequence
 * using its leading and trailing gap bounds.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.tasks.GapMap;
import com.nordedex.plugins.sequenceviewer.annotations.ReferenceIndexMapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.GapInsertion;
import com.nordedex.utilities.IndexComparators;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Supplier;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

public final class SequenceViewerResidues {

    /**
     * Upper-case form of each code point 0–127, filled once in the static block; callers must pass
     * chars below 128 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final char[] UPPER_CASE_TABLE;
    /**
     * Maps each code point 0–127 to the first char of its complementary nucleotide's code, or to
     * its upper-case form when Nucleotides has no state for that char.
     */
    private static final char[] COMPLEMENT_TABLE;
    private SequenceViewerManager context;

    /**
     * Per-row residue text indexed by row; a null slot means the row's text is read from the
     * original document each time it is asked for.
     */
    private ReferenceIndexMapper<SequenceCharSequence> sequenceCache;

    /**
     * Live view over the rows; its size follows sequenceCache, so edits made through setResidues
     * are visible to every holder of this list without copying.
     */
    private final List<SequenceCharSequence> residues = new ResidueList();

    /**
     * Raw AbstractList whose get returns Object; the field's typed declaration relies on every
     * element being a SequenceCharSequence.
     */
    private final class ResidueList extends AbstractList implements RandomAccess {

        public SequenceCharSequence getResidue(int i) {
            // A cache hit wins; a miss asks the original document for its char sequence on every
            // call and does not store the result.
            SequenceCharSequence cached = sequenceCache.get(i);
            if(cached != null) {
                return cached;
            }
            return context.getOriginalSequence(i).getCharSequence();
        }

        @Override
        public int size() {
            // Size is the capacity chosen in setDocuments, which can differ from
            // context.getSequenceCount(); copyResidues covers that case.
            return sequenceCache.size();
        }

        @Override
        public Object get(int index) {
            return getResidue(index);
        }
    }

    /**
     * When the list length matches the viewer's sequence count the live list itself is returned,
     * so later setResidues calls show through; otherwise a new ArrayList of the first
     * sequenceCount rows is built, so reading past the cache size would fail.
     */
    public List<SequenceCharSequence> copyResidues() {
        int sequenceCount = context.getSequenceCount();
        if(residues.size() != sequenceCount) {
            List<SequenceCharSequence> residues = new ArrayList<SequenceCharSequence>(sequenceCount);
            for(int i=0; i<sequenceCount; i++) {
                residues.add(this.residues.get(i));
            }
            return residues;
        }
        return residues;
    }

    /**
     * Returns the live view, not a snapshot.
     */
    public List<SequenceCharSequence> getResidues() { return residues; }

    public SequenceCharSequence getResidue(int sequenceIndex) {
        if(sequenceIndex == -1) {
            // Consensus text comes from the builder (argument true) and is never stored in
            // sequenceCache.
            return context.consensusBuilder.getConsensusSequence(true);
        }
        return residues.get(sequenceIndex);
    }

    /**
     * True for the consensus and for rows whose cache slot holds text; rows backed by an
     * ImmutableSequence document are left null in setDocuments and report false until
     * fetchMissingResidues or setResidues fills them.
     */
    public boolean hasSequence(int index) {
        if(index == -1) {
            return true;
        }
        return sequenceCache.get(index) != null;
    }

    public ImmutableSequence getImmutableSequence(int rowInViewFrame) {
        if(rowInViewFrame == -1) {
            return null;
        }
        CharSequence chars = residues.get(rowInViewFrame);
        // Null for the consensus and for any row whose stored text is not itself an
        // ImmutableSequence.
        return (chars instanceof ImmutableSequence) ? (ImmutableSequence)chars : null;
    }

    /**
     * Appends each interval's residues in wrapper order and subtracts each piece's length from
     * startOffset, stopping once it reaches zero or below; for example startOffset 10 with pieces
     * of 6 and then 5 chars gives 4, then -1, so only two intervals are read.
     */
    public String getAnnotationResidues(SequenceAnnotationWrapper wrapper, int startOffset, boolean ignoreTrim) {
        if(wrapper.getSequenceIndex() == -1) {
            throw new IllegalArgumentException("This method should not be called on annotations on the consensus as it hangs the swing thread");
        }

        StringBuilder residues = new StringBuilder();
        for(SequenceAnnotationInterval interval : wrapper.getIntervals()) {
            CharSequence sequence =
                    context.residues.getShiftedResidues(wrapper.getSequenceIndex(), true);
            // The row is passed repeated three times so an interval's read can extend past the end
            // of a single copy of the row.
            CharSequence intervalChars = interval.getResidues(CharSequenceUtilities.repeatedCharSequence(sequence, 3), startOffset, ignoreTrim, context.residues.isRna(wrapper.getSequenceIndex()), false);
            residues.append(intervalChars);
            startOffset -= intervalChars.length();
            if(startOffset <= 0) {
                return residues.toString();
            }
        }
        return residues.toString();
    }

    /**
     * Consensus reports no leading gaps, and so does the reference row whenever the display length
     * is positive; every other row reports its own leading-gap count.
     */
    public int getLeadingGapsLength2(int sequenceIndex) {
        if(sequenceIndex == -1) {
            return 0;
        }
        if(context.getDisplayLength() > 0 && context.referenceSequence.isReferenceSequence(sequenceIndex)) {
            return 0;
        }
        return residues.get(sequenceIndex).getLeadingGapsLength();
    }

    public int getTrailingGapsStart(int sequenceIndex) {
        if(sequenceIndex == -1) {
            // The consensus has no trailing gaps, so they are reported as starting at the maximum
            // sequence length.
            return context.maxSequenceLength;
        }
        return residues.get(sequenceIndex).getTrailingGapsStartIndex();
    }

    public int getTrailingGapsLength2(int sequenceIndex) {
        if(sequenceIndex == -1) {
            return 0;
        }
        return residues.get(sequenceIndex).getTrailingGapsLength();
    }

    /**
     * Returns the leading-gap length when the row is gaps from start to end (leading length equals
     * gapped length), otherwise the trailing-gap length.
     */
    public int getConsensusGapLength(int consensusIndex){
        if (getLeadingGapsLength2(consensusIndex) == getLength(consensusIndex))
           return getLeadingGapsLength2(consensusIndex);
        else return getTrailingGapsLength2(consensusIndex);
    }

    /**
     * Only entry point that replaces one row's text. The old trim count is read through getResidue
     * before the cache slot is overwritten, so the adjustment passed to the annotations manager is
     * the difference between new and old, e.g. 3 old trims and 1 new gives -2.
     */
    public void setResidues(int sequenceIndex, SequenceCharSequence residues) {
        if(sequenceIndex < 0) {
            throw new IllegalArgumentException("Can't set consensus residues. sequence index="+sequenceIndex);
        }

        //update trim count
        int oldTrims = SequenceViewerAnnotations.countTrims(getResidue(sequenceIndex));
        int newTrims = SequenceViewerAnnotations.countTrims(residues);
        int trimCountAdjustment = newTrims - oldTrims;
        context.annotationsManager.adjustTrimCount(trimCountAdjustment);

        //update sequence names
        if(!(residues instanceof ImmutableSequence) && getResidueChars(sequenceIndex) instanceof ImmutableSequence) {
            // Runs only when a row changes from ImmutableSequence text to other text;
            // getResidueChars still returns the old text here because the cache slot is written on
            // the next line.
            context.sequenceNames.invalidate(sequenceIndex);
        }
        sequenceCache.set(sequenceIndex, residues);
        if(trimCountAdjustment != 0) {
            // Renumbering happens after the cache is updated, and only when the trim count
            // actually changed.
            context.annotationsManager.renumberSequence(sequenceIndex);
        }
        if(rnaFlags != null) {
            // rnaFlags is null for lists over 10000 rows, in which case the single predominant
            // kind is kept as it is.
            rnaFlags[sequenceIndex] = NUCLEOTIDE_UNKNOWN;   // the flag will need to be recalculated
        }
        // Any row change may flip the consensus RNA majority vote, so that vote is recomputed on
        // the next isRna(-1) call.
        rnaCacheValid = false;
        if(gapCache != null && gapCache.get(sequenceIndex) != null) {
            // An existing gap index for the row is kept and pointed at the new text read back
            // through the list, so it describes the stored value; rows without one get an index
            // lazily in getOrCreateCache.
            gapCache.get(sequenceIndex).setText(this.residues.get(sequenceIndex));
        }
    }

    /**
     * Values stored per row in rnaFlags; 0 (unknown) means the row has not been sampled yet.
     */
    private static final byte NUCLEOTIDE_UNKNOWN = 0;
    private static final byte NUCLEOTIDE_RNA = 1;
    private static final byte NUCLEOTIDE_DNA = 2;

    /**
     * Null when more than 10000 rows are loaded; then predominantKind holds one answer for all
     * rows, sampled from row 0.
     */
    private byte[] rnaFlags;
    private byte predominantKind;

    public SequenceViewerResidues(SequenceViewerManager context) {
        this.context = context;
    }

    static {
        // Tables cover only the ASCII range; chars 128 and above have no entry.
        UPPER_CASE_TABLE = new char[128];
        COMPLEMENT_TABLE = new char[128];
        for (char i = 0; i < 128; i++) {
            UPPER_CASE_TABLE[i] = Character.toUpperCase(i);
            COMPLEMENT_TABLE[i] = UPPER_CASE_TABLE[i];
            NucleotideState nucleotide = Nucleotides.getState(i);
            if (nucleotide != null) {
                NucleotideState complement = Nucleotides.getComplementaryState(nucleotide);
                // Only the first char of the complementary state's code is kept.
                COMPLEMENT_TABLE[i] = complement.getCode().charAt(0);
            }
        }
    }

    /**
     * Background work is cancelled first so no worker reads the caches while they are rebuilt. The
     * row cache is reused only when it already exists, has the same size and no summary is
     * present; reuse keeps the old rnaFlags array, whose entries are reset in the loop below.
     */
    public void setDocuments(List<SequenceDocument> sequences) {
        cancelBackground();

        int sequenceCount = sequences.size();
        boolean useSummary = (context.getSequenceListSummary() != null);
        if(sequenceCache == null || sequenceCache.size() != sequenceCount || useSummary) {
            sequenceCache = new ReferenceIndexMapper<SequenceCharSequence>(sequenceCount, false);
            // per-sequence RNA flags are not kept for very large lists
            if (sequenceCount > 10000) {
                rnaFlags = null;
                predominantKind = NUCLEOTIDE_UNKNOWN;
            } else {
                rnaFlags = new byte[sequenceCount];
            }
        }

        gapCache = null;
        if (context.isAlignment()) {
            // Only alignments get gap indexes. The consensus slot -1 is created here with its own
            // GapMap, while row indexes are created lazily in getOrCreateCache and all share
            // gapBuffer.
            gapCache = new ReferenceIndexMapper<SequenceGapIndex>(sequenceCount, true);
            GapMap gapMap = new GapMap(1);
            gapBuffer = new GapMap(1);

            gapCache.set(-1, new SequenceGapIndex(gapMap, true, context.consensusBuilder.getConsensus(), createResidueSupplier(-1), null, context.residues.getMaximumCoverage()));
        }

        rnaCacheValid = false;

        for (int i = 0; i < sequenceCache.size(); i++) {
            // With a summary, loading stops at the first non-reference row; later slots stay null
            // and their text is read from the original documents on demand.
            if (useSummary && !context.referenceSequence.isReferenceSequence(i)) {
                break;
            }

            SequenceDocument sequenceDocument = sequences.get(i);
            if(sequenceDocument instanceof ImmutableSequence) {
                // Immutable documents are not copied into the cache; the null slot sends reads to
                // the document.
                sequenceCache.set(i, (SequenceCharSequence)null);
            }
            else {
                CharSequence residues = sequenceDocument.getCharSequence();
                if (!BuildInfo.isRelease()) {
                    //TEST CODE
                    // alternate upper and lower case residues in the first sequence
                    int length = residues.length();
                    // Outside release builds, row 0 is rewritten with alternating case only when
                    // it is mutable text under 50000 chars, and row 1 is upper-cased only when
                    // under 5000 chars.
                    if (i == 0 && length < 50000 && !(residues instanceof ImmutableSequence)) {
                        StringBuilder builder = new StringBuilder(length);
                        for (int j = 0; j < length; j++) {
                            builder.append(j % 2 == 0 ? Character.toUpperCase(residues.charAt(j)) : Character.toLowerCase(residues.charAt(j)));
                        }
                        residues = builder.toString();
                    }
                    // all upper case for whole sequence for next sequence
                    if (i == 1 && residues.length() < 5000 && !(residues instanceof ImmutableSequence)) {
                        residues = (residues.toString()).toUpperCase();
                    }
                }
                // Mutable text is wrapped once here so later reads use the cached
                // SequenceCharSequence.
                sequenceCache.set(i, SequenceCharSequence.valueOf(residues));
            }
            if(rnaFlags != null) {
                // Reset also covers the case where the previous rnaFlags array was reused for a
                // list of the same size.
                rnaFlags[i] = NUCLEOTIDE_UNKNOWN; // the flag will be calculated on the first call to isRna
            }
        }

        // Reset is true so an alignment whose rows have unequal gapped lengths is rejected during
        // loading.
        recalculateLengths(true);
    }

    /**
     * Visibility is read when the supplier is called, but the row index is fixed at creation,
     * which is why updateGapInformation recreates suppliers after rows move.
     */
    private Supplier<Boolean> createResidueSupplier(final int index) {
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return context.sequenceVisibility.isVisible(index);
            }
        };
    }

    /**
     * Builds a row's gap index; the consensus is refused because its index is created in
     * setDocuments.
     */
    private SequenceGapIndex createSequenceCache(int indexInViewFrame) {
        if (indexInViewFrame == -1) {
            throw new IllegalArgumentException();
        }

        // gap information from the document is only used for sequences that are not being edited
        SequenceGapInformation gapInfo = null;
        // Document gap information is taken only outside contigs or for the reference row, and
        // only when the row is not being edited, since edited text no longer matches the
        // document's gap data.
        if (!context.isContig() || context.referenceSequence.isReferenceSequence(indexInViewFrame)) {
            if (!context.editing.isEditing(indexInViewFrame)) {
                SequenceDocument sequenceDocument = context.getOriginalSequence(indexInViewFrame);
                if(sequenceDocument instanceof SequenceGapInformation.Provider) {
                    gapInfo = ((SequenceGapInformation.Provider) sequenceDocument).getSequenceGapInformation(false);
                }
            }
        }
        // Row indexes all share gapBuffer and are given coverage -1, unlike the consensus index,
        // which gets the maximum coverage.
        return new SequenceGapIndex(gapBuffer, false, residues.get(indexInViewFrame), createResidueSupplier(indexInViewFrame), gapInfo, -1d);
    }
    /**
     * Set by updateEndGaps; left at its previous value when the view is not an alignment.
     */
    public EndGapsManager endGaps;

    /**
     * Three cases: a manager from the viewer wrapped with row 0's text when a reference row
     * exists, the viewer's manager as-is without one, or a new manager over the live residue list
     * when the viewer supplies none.
     */
    private void updateEndGaps() {
        if (!context.isAlignment()) { return; }
        EndGapsManager egm = context.getEndGapsManager();
        if (egm != null) {
            if (context.referenceSequence.hasReferenceSequence()) {
                // A reference row anywhere but row 0 is rejected, because the wrapper below is
                // always built from row 0.
                if (context.referenceSequence.getReferenceSequenceIndex() != 0) {
                    throw new IllegalStateException();
                }
                endGaps = new EndGapsManager(egm, context.residues.getResidue(0));
            } else {
                endGaps = egm;
            }
        } else {
            endGaps = new EndGapsManager(residues, 256, context.getSequenceCount());
        }
    }

    /**
     * Rows startRow..endRow and columns startCol..endCol are inclusive; the exclusive end is
     * clamped to the row length and rows no longer than startCol are skipped. Example: row length
     * 8, startCol 5, endCol 20 gives delete(5, 8).
     */
    public void deleteResidues(final int startRow, final int endRow, int startCol, int endCol) {
        cancelBackground();
        for (int rowInViewFrame = startRow; rowInViewFrame <= endRow; rowInViewFrame++) {
            if(startCol < residues.get(rowInViewFrame).length()) {
                setResidues(rowInViewFrame, residues.get(rowInViewFrame).delete(startCol, Math.min(endCol + 1, residues.get(rowInViewFrame).length())));
            }
        }
    }

    public void cancelBackground() {
        abortBackgroundCalculations(true, true);
    }

    /**
     * Every component is cancelled before any is restarted, so no restarted task sees another that
     * is still running on old data. The assertion guards against cancelling from inside a paint,
     * which the message says can deadlock.
     */
    void abortBackgroundCalculations(boolean restart, boolean dueToChange) {
        assert !context.painterController.isPainting() : "Shouldn't be cancelling background calculations while painting or it can lead to deadlock";
        long start = Logs.start();
        context.propertyRetriever.abort(restart, dueToChange);
        if(gapCache != null) {
            // Each gap index, including the consensus slot, stops its calculations.
            for(SequenceGapIndex index : gapCache) {
                index.cancelCalculations();
            }
        }
        if(context.graphsView != null) {
            context.graphsView.pause();
        }
        if(context.graphs != null) {
            context.graphs.cancel(dueToChange);
        }
        if(context.consensusBuilder != null) {
            context.consensusBuilder.cancelCalculation();
        }
        if(context.colors != null) {
            context.colors.cancel(dueToChange);
        }
        if(context.subColors != null) {
            context.subColors.cancel(dueToChange);
        }
        if(context.annotationsManager != null) {
            context.annotationsManager.pauseMatching();
        }
        if(context.translation != null) {
            context.translation.pause();
        }
        if (context.toolTipsHelper != null) {
            context.toolTipsHelper.cancel(dueToChange);
        }

        // Restart follows the same order as the cancellation; gap indexes are reset first so the
        // components restarted after them read fresh gap data.
        if(restart) {
            if(gapCache != null) {
                for(SequenceGapIndex index : gapCache) {
                    index.resetAndWait();
                }
            }

            if(context.graphsView != null) {
                context.graphsView.resume();
            }
            if(context.graphs != null) {
                context.graphs.restart();
            }
            if(context.consensusBuilder != null) {
                context.consensusBuilder.restartCalculation();
            }
            if(context.colors != null) {
                context.colors.restart();
            }
            if(context.subColors != null) {
                context.subColors.restart();
            }
            if(context.annotationsManager != null) {
                context.annotationsManager.resumeMatching();
            }
            if(context.translation != null) {
                context.translation.resume();
            }
            if (context.toolTipsHelper != null) {
                context.toolTipsHelper.restart();
            }
        }

        // Logs the elapsed time for this abort, using 50 as the reporting threshold.
        Logs.duration(start, 50, "abort background calculations");
    }

    /**
     * Insertion at a position equal to the row length appends; rows shorter than the position are
     * left unchanged.
     */
    public void insertResidues(GapInsertion insertion) {
        cancelBackground();
        for (int rowInViewFrame = insertion.firstRow; rowInViewFrame <= insertion.lastRow; rowInViewFrame++) {
            if(insertion.position <= residues.get(rowInViewFrame).length()) {
                setResidues(rowInViewFrame, residues.get(rowInViewFrame).insert(insertion.position, insertion.residues));
            }
        }
    }

    /**
     * Replaces in place by deleting a span as long as the new text and inserting it at the same
     * start; for row "ACGTAC", start 2 and "TT" the row becomes "ACAC" and then "ACTTAC". Starts
     * at or beyond the row end do nothing.
     */
    public void replaceResidues(int sequenceIndex, int start, String residues) {
        cancelBackground();
        if (start >= this.residues.get(sequenceIndex).length()) {
            return;
        }
        setResidues(sequenceIndex, this.residues.get(sequenceIndex).delete(start, start + residues.length()).insert(start, residues));
    }

    // calculated in recalculateLengths
    private double coverage;
    /**
     * Set by markRefreshPending and cleared by recalculateLengths, which refreshIfPending calls
     * only while it is set.
     */
    private boolean refreshPending = false;
    /**
     * Set by every recalculation and cleared only by updateMaxLengths, so the offset scan there
     * runs once per change.
     */
    private boolean lengthsStale = true;
    /**
     * Working map shared by every row gap index; replaced in setDocuments for alignments.
     */
    private GapMap gapBuffer;
    /**
     * Null when the view is not an alignment; the boundary methods treat that as there being no
     * gaps to search.
     */
    private ReferenceIndexMapper<SequenceGapIndex> gapCache;

    public double getCoverage() {
       return coverage;
    }

    /**
     * Prefers the summary's maximum coverage and otherwise falls back to the coverage from the
     * last recalculation.
     */
    public double getMaximumCoverage() {
        if (context.getSequenceListSummary() != null) {
            return context.getSequenceListSummary().getCoverageMaximumAsDouble();
        } else {
            return coverage;
        }
    }

    public void markRefreshPending() {
        refreshPending = true;
    }

    public void refreshIfPending() {
        if (refreshPending) {
            recalculateLengths(true);
        }
    }

    /**
     * With a summary, lengths and residue counts come from it: len is row 0's length for an
     * alignment document, else the maximum ungapped length, and the reference row's internal
     * length is subtracted from the residue count. Without one, every row is measured and
     * non-reference internal lengths are summed.
     */
    public void recalculateLengths(boolean reset) {
        refreshPending = false;
        markLengthsStale();
        int len = 0;
        int longest = 0;
        int sequenceCount = context.getSequenceCount();
        long residueCount = 0;
        SequenceListSummary summary = context.getSequenceListSummary();
        boolean sameLengths = true;

        if (summary != null) {
            if (context.getAlignmentDocument2() != null) {
                len = residues.get(0).length();
            } else {
                len = (int) summary.getSequenceLengthsExcludingGaps().getMax();
            }
            longest = len;
            residueCount = summary.getNumberOfCharactersIncludingInternalGaps();
            if (context.referenceSequence.hasReferenceSequence()) {
                residueCount -= residues.get(context.referenceSequence.getReferenceSequenceIndex()).getInternalSequenceLength();
            }
            sameLengths = !(summary.getSequenceLengthsExcludingGaps().getMax() != summary.getSequenceLengthsExcludingGaps().getMin());
            if (context.isAlignmentLoaded()) {
                sameLengths = true;  // for an Alignment Document, sequences lengths are known to be equal.
            }
        } else {
            for (int i = 0; i < sequenceCount; i++) {
                len = residues.get(i).length();
                longest = Math.max(len, longest);
                if (!context.referenceSequence.isReferenceSequence(i)) {
                    residueCount += residues.get(i).getInternalSequenceLength();
                }
            }
        }

        // Average residues per column: three non-reference rows of 80, 90 and 100 internal
        // residues with longest 100 give 2.7; with no rows, longest is 0 and coverage is 1.
        coverage = (longest > 0 ? residueCount / (double) longest : 1);

        // Checked only on a reset without a summary: any row shorter than the longest is fatal,
        // shown as a dialog plus an initialization abort while loading, and as a runtime exception
        // afterwards.
        if (context.isAlignmentLoaded() && reset && summary == null) {
            for (int i = 0; i < sequenceCount; i++) {
                int len2 = residues.get(i).length();
                if (longest - len2 != 0) {
                    if(context.isInitializing()) {
                        Dialogs.showMessageDialog("<html>This alignment is not viewable because not all sequences have the same gapped length. This may have been caused by saving the document after encountering a bug in earlier versions of Geneious.<br><br>You may be able to recover it by exporting to fasta format and reimporting.</html>");
                        throw new SequenceViewerAbortInitializationException();
                    }
                    throw new RuntimeException("sequences in an alignment should all be the same length (difference: " + (longest - len2) + " maximum: " + longest + ") manager.max=" + context.maxSequenceLength + " i=" + i + " seq0=" + residues.get(i).length() + " seq1=" + residues.get(1).length() + " sequencesLength=" + sequenceCount);
                }
            }
        }

        // Without a summary, the lengths count as equal only when every row matches the longest.
        if (summary == null) {
            for (int i = 0; i < sequenceCount; i++) {
                if (residues.get(i).length() != longest) {
                    sameLengths = false;
                }
            }
        }

        // The zoom is told only when the maximum length actually changed.
        boolean dirty = (context.maxSequenceLength != longest);
        context.maxSequenceLength = longest;
        if (dirty) {
            context.zoom.lengthChanged();
        }
        // End gaps and extensions are refreshed only when all rows share one length.
        if (sameLengths) {
            updateEndGaps();
            context.extensionsHelper.refresh();
        }
    }

    public void markLengthsStale() {
        lengthsStale = true;
    }

    /**
     * Applies any pending recalculation first and returns early unless lengths are stale. When
     * primer refresh is needed, every untransformed row's start offset raises minX and its length
     * plus end offset can raise the maximum, e.g. maxSequenceLength 100 and a 95-long row with end
     * offset 10 give 105.
     */
    public void updateMaxLengths() {
        refreshIfPending();
        if (!lengthsStale) {
            return;
        }
        lengthsStale = false;
        int maxLen = context.maxSequenceLength;
        int maxStartOffset = 0;
        if (context.annotationsManager.needsPrimerRefresh()) {
            for (int i = 0; i < context.getSequenceCount(); i++) {
                if (!context.isSequenceTransformed(i)) {
                    maxStartOffset = Math.max(maxStartOffset, context.viewportLayout.getOffset(i, true));
                    int endOffset = context.viewportLayout.getOffset(i, false);
                    int len = residues.get(i).length() + endOffset;
                    if (len > maxLen) {
                        maxLen = len;
                    }
                }
            }
        }
        context.minX = maxStartOffset;
        context.minSequenceNumber = maxLen;
    }

    /**
     * Gap count up to the full gapped length covers every gap in the row, so "--AC-G" gives 6 - 3
     * = 3; -1 means the count was cancelled.
     */
    public int getUngappedLength(int sequenceIndex, final SimpleListener isCancelled) {
        int gappedLength = getLength(sequenceIndex);
        int leadingGaps = countLeadingGaps(sequenceIndex, gappedLength, isCancelled);
        if(leadingGaps == -1) {
            return -1;
        }
        return gappedLength - leadingGaps;
    }

    public int getLength(int row) {
        // Any negative row, including the consensus, reports the shared maximum length.
        return row < 0 ? context.maxSequenceLength : residues.get(row).length();
    }

    /**
     * Every empty slot is filled before the move so no row relies on the index-based fallback to
     * the original document while rows change places; gap indexes then get fresh visibility
     * suppliers for their new indexes.
     */
    public void moveResidues(final int startRowInViewFrame, final int endRowInViewFrame, final int direction) {
        fetchMissingResidues();
        sequenceCache.move(startRowInViewFrame, endRowInViewFrame, direction);
        if(gapCache != null) {
            gapCache.move(startRowInViewFrame, endRowInViewFrame, direction);
            updateGapInformation();
        }
        // RNA flags move with their rows so per-row samples stay valid.
        IndexComparators.move(rnaFlags, startRowInViewFrame, endRowInViewFrame, direction);
        updateEndGaps();
    }

    /**
     * The first array maps new model index to old and the second maps old to new; rnaFlags are
     * reordered with the first.
     */
    public void reorderResidues(int[] indexInModelToOldIndexInModel, int[] oldIndexInModelToIndexInModel) {
        fetchMissingResidues();
        sequenceCache.reorder(indexInModelToOldIndexInModel, oldIndexInModelToIndexInModel);
        if(gapCache != null) {
            gapCache.reorder(indexInModelToOldIndexInModel, oldIndexInModelToIndexInModel);
            updateGapInformation();
        }
        GeneralUtilities.reorder(rnaFlags, indexInModelToOldIndexInModel);
        updateEndGaps();
    }

    public void removeCache(int rowInViewFrame) {
        if(gapCache != null) {
            // The row gets a fresh index on its next gap query through getOrCreateCache.
            gapCache.remove(rowInViewFrame);
        }
    }

    /**
     * After this every row slot holds text, so hasSequence is true for all rows.
     */
    public void fetchMissingResidues() {
        int sequences = context.getSequenceCount();
        for (int i = 0; i < sequences; i++) {
            if(sequenceCache.get(i) == null) {
                sequenceCache.set(i, context.getOriginalSequence(i).getCharSequence());
            }
        }
    }

    /**
     * Rebinds each existing gap index to a supplier for its current row index.
     */
    private void updateGapInformation() {
        for(int i=0; i<gapCache.size(); i++) {
            if(gapCache.get(i) != null) {
                gapCache.get(i).setVisibilitySupplier(createResidueSupplier(i));
            }
        }
    }

    /**
     * UNKNOWN is what a gap index returns when it cannot answer yet; callers may then scan the
     * text themselves.
     */
    public static enum Gaps {
        NONE, SOME, ALL, UNKNOWN
        ;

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

    public Gaps getGapState(int sequenceIndex, int start, int end, SimpleListener isCancelled) {
        // Fast variant: a gap index answer may be UNKNOWN when a cancel listener is passed.
        return computeGapState(sequenceIndex, start, end, isCancelled, false);
    }


    /**
     * Non-alignments have no gaps. With a positive display length, a range lying wholly in a row's
     * leading gaps is moved right by that length when the moved start still lies before the
     * trailing gaps, and its end is clamped to the row; e.g. display length 10, leading gaps 30,
     * trailing start 200 and range 5..8 become 15..18.
     */
    public Gaps computeGapState(int sequenceIndex, int start, int end, SimpleListener isCancelled, boolean slow) {
        if(!context.isAlignment()) {
            return Gaps.NONE;
        }
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if(sequenceIndex >= 0) {
            int displayLength = context.getDisplayLength();
            SequenceCharSequence residues = this.residues.get(sequenceIndex);
            if(displayLength > 0 && residues.getTrailingGapsStartIndex() > displayLength + start && end < residues.getLeadingGapsLength()) {
                start += displayLength;
                end += displayLength;
                if(end >= residues.length()) {
                    end = residues.length() - 1;
                }
            }
        }

        // Rows without a gap index are classified from their end-gap bounds first, and only then
        // by counting gaps in the range.
        if(cache == null) {
            SequenceCharSequence charSequence = residues.get(sequenceIndex);

            if(charSequence.isAllGaps()) {
                return Gaps.ALL;
            }

            if(end < charSequence.getLeadingGapsLength()) {
                return Gaps.ALL;
            }

            if(start >= charSequence.getTrailingGapsStartIndex()) {
                return Gaps.ALL;
            }
            if(start < charSequence.getLeadingGapsLength() && end >= charSequence.getLeadingGapsLength()) {
                return Gaps.SOME;
            }

            if(start < charSequence.getTrailingGapsStartIndex() && end >= charSequence.getTrailingGapsStartIndex()) {
                return Gaps.SOME;
            }

            // Counts gaps in start..end inclusive: for range 10..14, 0 gaps gives NONE, 5 gives
            // ALL and 2 gives SOME.
            int gapCount = charSequence.countGaps(start, end+1);
            // Gap counts include hidden columns, so with hidden columns the slow path scans and
            // skips them instead.
            if(gapCount > 0 && slow && context.toolTipsHelper.hasHiddenColumns()) {
                return scanGapState(start, end, charSequence);
            }
            if(gapCount == 0) {
                return Gaps.NONE;
            }
            if(gapCount == (end-start+1)) {
                return Gaps.ALL;
            }
            return Gaps.SOME;
        }
        if(!slow) {
            // A cancel listener makes the index's answer final even when it is UNKNOWN; without
            // one an UNKNOWN answer falls through to a scan of the shifted text.
            Gaps gaps = cache.getGapsBetween(start, end, isCancelled);
            if(isCancelled != null || gaps != Gaps.UNKNOWN) {
                return gaps;
            }
        }
        return scanGapState(start, end, getShiftedResidues(sequenceIndex, true));
    }

    /**
     * Returns SOME at the first mix of gap and non-gap among visible columns. A range whose
     * columns are all hidden ends with neither flag set and gives NONE.
     */
    private Gaps scanGapState(int start, int end, CharSequence residues) {
        boolean foundGaps = false;
        boolean foundNonGaps = false;
        for(int i=start; i<=end; i++) {
            if(context.toolTipsHelper.isColumnHidden(i)) {
                continue;
            }
            if(residues.charAt(i) == '-') {
                if(foundNonGaps) { //not fully gapped or fully ungapped
                    return Gaps.SOME;
                }
                foundGaps = true;
            }
            else {
                if(foundGaps) { //not fully gapped or fully ungapped
                    return Gaps.SOME;
                }
                foundNonGaps = true;
            }
        }
        if(foundGaps) {
            return Gaps.ALL;
        }
        assert foundNonGaps || context.toolTipsHelper.hasHiddenColumns();
        return Gaps.NONE;
    }

    public boolean countResiduesInRangeIsFullyGapped(int sequenceIndex, int start, int endGapped) {

        // True only when every column of start..endGapped is a gap, using the fast gap query
        // without cancellation.
        Gaps gaps = getGapState(sequenceIndex, start, endGapped, null);
        return gaps == Gaps.ALL;
    }

    /**
     * Outside alignments nothing is a gap. The index is wrapped for transformed rows first, and
     * positions still outside the row count as not a gap.
     */
    public boolean isGapAt(int sequenceIndex, int indexInRow) {
        if(!context.isAlignment()) {
            return false;
        }
        indexInRow = wrapIndex(sequenceIndex, indexInRow);
        if (indexInRow < 0 || indexInRow >= getLength(sequenceIndex)) {
            return false;
        }
        return getCharAt(sequenceIndex, indexInRow) == '-';
    }

    /**
     * Unlike isGapAt, positions outside the row count as gaps even outside alignments.
     */
    public boolean isGapOrOutside(int sequenceIndex, int indexInRow) {
        indexInRow = wrapIndex(sequenceIndex, indexInRow);
        if (indexInRow < 0 || indexInRow >= getLength(sequenceIndex)) {
            return true;
        }
        if(!context.isAlignment()) {
            return false;
        }
        return getCharAt(sequenceIndex, indexInRow) == '-';
    }

    public boolean hasNoGaps(int sequenceIndex, int col1, int col2) {
        return getGapState(sequenceIndex, col1, col2, null) == Gaps.NONE;
    }

    public String getResidueString(int sequenceIndex) {
        if(sequenceIndex == -1) {
            // Consensus text comes as a string from the builder.
            return context.consensusBuilder.getConsensusString();
        }
        return residues.get(sequenceIndex).toString();
    }

    public CharSequence getResidueChars(int sequenceIndex) {
        // Unshifted text: leading gaps read as gaps whatever the display length.
        return getShiftedResidues(sequenceIndex, false);
    }

    /**
     * With a positive display length rows are viewed through a wrapper; e.g. leading gaps 5,
     * trailing start 20 and shift 3 make index 2 read index 5, while index 1 (1 + 3 = 4, still in
     * the leading gaps) reads its own gap.
     */
    public CharSequence getShiftedResidues(int sequenceIndex, boolean shiftedSequences) {
        if(sequenceIndex == -1) {
            return context.consensusBuilder.getConsensus();
        }
        SequenceCharSequence sequence = residues.get(sequenceIndex);
        if(!shiftedSequences) {
            return sequence;
        }
        int shift = context.getDisplayLength();
        if(shift > 0) {
            // leading gap positions show the residues that lie shift columns further along
            return new CharSequence() {
                @Override
                public int length() {
                    return sequence.length();
                }

                @Override
                public char charAt(int index) {
                    if(index < sequence.getLeadingGapsLength() && index + shift >= sequence.getLeadingGapsLength() && index + shift < sequence.getTrailingGapsStartIndex()) {
                        return sequence.charAt(index + shift);
                    }
                    return sequence.charAt(index);
                }

                @Override
                public CharSequence subSequence(int start, int end) {
                    // Sub-sequences are cut from this wrapper so they keep the shifted characters.
                    return CharSequenceUtilities.subSequence(this, start, end);
                }
            };
        }
        return sequence;
    }

    private boolean consensusRna = false;
    private boolean rnaCacheValid = false;
    private static final int RNA_SAMPLE_LENGTH = 100;

    /**
     * Amino-acid views are never RNA. For lists over 10000 rows, row 0 is sampled once (sample
     * length 100) and that answer serves every row.
     */
    public boolean isRna(int sequenceIndex) {
        if(context.isAminoAcid()) {
            return false;
        }

        if(rnaFlags == null) {
            if(predominantKind == NUCLEOTIDE_UNKNOWN) {
                predominantKind = SequenceUtilities.isPredominantlyRna(getResidueChars(0), RNA_SAMPLE_LENGTH) ? NUCLEOTIDE_RNA : NUCLEOTIDE_DNA;
            }
            return predominantKind == NUCLEOTIDE_RNA;
        }

        if(sequenceIndex == -1) {
            // The consensus is RNA only when strictly more than half the rows are, so 2 RNA rows
            // out of 4 give DNA; the vote is cached until a row changes or documents reload.
            if(!rnaCacheValid) {
                int rnaCount = 0;
                int sequenceCount = context.getSequenceCount();
                for(int i=0; i<sequenceCount; i++) {
                    if(isRna(i)) {
                        rnaCount++;
                    }
                }
                consensusRna = rnaCount > sequenceCount/2;
                rnaCacheValid = true;
            }
            return consensusRna;
        }

        // Each row is sampled once and kept until setResidues or setDocuments resets its flag.
        if(rnaFlags[sequenceIndex] == NUCLEOTIDE_UNKNOWN) {
            CharSequence sequence = getResidueChars(sequenceIndex);
            rnaFlags[sequenceIndex] = SequenceUtilities.isPredominantlyRna(sequence, RNA_SAMPLE_LENGTH) ? NUCLEOTIDE_RNA : NUCLEOTIDE_DNA;
        }
        return rnaFlags[sequenceIndex] == NUCLEOTIDE_RNA;
    }

    public char getCharAt(int sequenceIndex, int indexInModel) {
        // The column is wrapped for transformed rows; rows are read through the shifted view, so
        // the char matches what the gap queries see.
        indexInModel = wrapIndex(sequenceIndex, indexInModel);
        if(sequenceIndex == -1) {
            return context.consensusBuilder.getConsensus().charAt(indexInModel);
        }
        return getShiftedResidues(sequenceIndex, true).charAt(indexInModel);
    }

    public char getUpperChar(int sequenceIndex, int indexInModel) {
        // Only valid when the char is below 128, the size of the lookup table.
        return UPPER_CASE_TABLE[getCharAt(sequenceIndex, indexInModel)];
    }

    /**
     * Complements the base and turns a resulting T into U on RNA rows; e.g. 'A' gives 'T' on a DNA
     * row and 'U' on an RNA row.
     */
    public char getBaseForRow(int sequenceIndex, char base) {
        base = getComplement(base);
        if (base == 'T' && isRna(sequenceIndex)) {
            base = 'U';
        }
        return base;
    }

    public char getComplement(char nucleotide) {
        return COMPLEMENT_TABLE[nucleotide];
    }

    // restarts the graphs and clears the consensus gap information
    public void resetDisplayState() {
        context.graphs.cancel(true);
        
        if(gapCache != null) {
            // The consensus gap index stops between cancelling and restarting the graphs.
            gapCache.get(-1).cancelCalculations();
        }
        context.graphs.restart();
        
        if(gapCache != null) {
            // After restart the consensus gap index is reset and its gap information cleared so it
            // is rebuilt from the current consensus.
            gapCache.get(-1).resetAndWait();
            gapCache.get(-1).clearGapInformation();
        }
        // Selection and graphs are refreshed last, after the consensus gap data has been cleared.
        context.selectionManager.update();
        context.graphs.refresh();
    }

    // counts the gaps before the given position
    private int countLeadingGaps(int sequenceIndex, int position, SimpleListener isCancelled) {
        if (!context.isAlignment() || position < 0) {
            return 0;
        }
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if(cache == null) {
            // Without an index the row text is counted over 0..position-1, counting every gap, not
            // only leading ones; an index may return -1 when cancelled, which callers treat as no
            // answer.
            return residues.get(sequenceIndex).countGaps(0, position);
        }
        return cache.cachedGappedIndex(position, false, isCancelled);
    }

    /**
     * Requires gapCache to be non-null, which holds only for alignments. Rows get an index only
     * when the list has fewer than 10000 rows or the row has more than 1000 internal residues;
     * e.g. a 500-residue row in a 20000-row list gets null and callers scan its text instead.
     */
    private SequenceGapIndex getOrCreateCache(int sequenceIndex) {
        SequenceGapIndex cache;
        cache = gapCache.get(sequenceIndex);
        if(cache == null && (context.getSequenceCount() < 10000 || residues.get(sequenceIndex).getInternalSequenceLength() > 1000)) { //only cache gaps when there are few sequences or the sequence is long
            cache = createSequenceCache(sequenceIndex);
            gapCache.set(sequenceIndex, cache);
        }
        return cache;
    }

    /**
     * Decides whether a column is an end gap rather than a gap between residues, returning Maybe
     * when a cancelled count leaves it undecided.
     */
    public MaybeBoolean getMaybeGap(final int row, final int col, final SimpleListener isCancelled) {
        //optimization: do quick checks where possible
        CharSequence sequence = getResidueChars(row);
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence residues = (SequenceCharSequence)sequence;
            // Row fast path: only columns before the leading-gap end or from the trailing-gap
            // start count, so an internal gap gives False; e.g. leading 4 and trailing start 50
            // make column 2 True and column 10 False.
            boolean isGap = col < residues.getLeadingGapsLength() || col >= residues.getTrailingGapsStartIndex();
            if(isGap && context.getDisplayLength() > 0) {
                isGap =
                        (col+context.getDisplayLength() < residues.getLeadingGapsLength()) ||
                                (col+context.getDisplayLength() >= residues.getTrailingGapsStartIndex());
            }
            // With a positive display length, the reference row's first displayLength columns are
            // never treated as gaps.
            if(context.getDisplayLength() > 0 && context.referenceSequence.isReferenceSequence(row) && col < context.getDisplayLength()) {
                isGap = false;
            }
            return MaybeBoolean.valueOf(isGap);
        }
        if(getCharAt(row, col) != '-') {
            return MaybeBoolean.False;
        }

        int gapsBefore = countLeadingGaps(row, col, isCancelled);
        if(gapsBefore == -1) {
            return MaybeBoolean.Maybe;
        }
        // Every column before this one is a gap, so this gap belongs to the leading run.
        if(gapsBefore == col) {
            //If only gaps come before it, it's not between residues
            return MaybeBoolean.True;
        }
        int ungappedBefore = getUngappedIndex(row, col, isCancelled);
        if (ungappedBefore == Integer.MIN_VALUE) {
            return MaybeBoolean.Maybe;
        }

        int lastColumn = getLength(row) - 1;
        // The gap is trailing only when the last column is also a gap and no residue lies between
        // them, which equal ungapped indexes show.
        int ungappedLast = getUngappedIndex(row, lastColumn, isCancelled);
        if (ungappedLast == Integer.MIN_VALUE) {
            return MaybeBoolean.Maybe;
        }
        if (getCharAt(row, lastColumn) != '-') {
            return MaybeBoolean.False;
        }
        //If there are no letters between them, it's not between residues
        return ungappedBefore == ungappedLast ? MaybeBoolean.True : MaybeBoolean.False;
    }

    /**
     * Subtracts the gaps before the column, so "--AC-G" at column 5 gives 5 - 3 = 2;
     * Integer.MIN_VALUE means the count was cancelled. Outside alignments the index is returned
     * unchanged.
     */
    public int getUngappedIndex(int sequenceIndex, int indexInRow, SimpleListener isCancelled) {
        if (!context.isAlignment()) {
            return indexInRow;
        }
        int gappedGapsBefore = countLeadingGaps(sequenceIndex, indexInRow, isCancelled);
        if (gappedGapsBefore < 0) {
            return Integer.MIN_VALUE;
        }
        return indexInRow - gappedGapsBefore;
    }


    /**
     * Converts a 1-based gapped interval to a 1-based ungapped one; for row "A-CG", interval 2..4
     * gives ungapped 1 and 2 at 0-based columns 1 and 3, so the result is 2..3. When the last
     * column is a gap, max drops by one so the interval ends on the residue before it.
     */
    public SequenceAnnotationInterval translateInterval(int row, SequenceAnnotationInterval interval, SimpleListener isCancelled) {
        int min = getUngappedIndex(row, interval.getMinimumIndex() - 1, isCancelled);
        int max = getUngappedIndex(row, interval.getMaximumIndex() - 1, isCancelled);
        if (isGapAt(row, interval.getMaximumIndex() - 1)) {
            max--;
        }
        if (min == Integer.MIN_VALUE || max == Integer.MIN_VALUE) {
            return null;
        }
        return new SequenceAnnotationInterval(min + 1, max + 1, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
    }

    /**
     * @param gappedIndex the index to search for the next residue after
     * @return the unGappedIndex given the supplied gapped index
     */
    public int getNextResidueIndex(int sequenceIndex, int gappedIndex, boolean forward, SimpleListener isCancelled) {
        if (!context.isAlignment()) {
            return gappedIndex;
        }
        // The consensus always has its index from setDocuments; a row without one falls back to a
        // direct scan of its text.
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if(cache == null) {
            if(sequenceIndex == -1) {
                throw new IllegalStateException("There should be a SequenceViewerResiduesGapsBefore for the consensus sequence");
            }
            return SequenceGapInformation.getUngappedIndexOfThisOrNextResidue(getResidue(sequenceIndex), gappedIndex);
        }
        return cache.ungappedIndexOfNextResidue(gappedIndex, forward, isCancelled);
    }
    public int getPreviousResidueIndex(int sequenceIndex, int gappedIndex, boolean queueFill, SimpleListener isCancelled) {
        if (!context.isAlignment()) {
            return gappedIndex;
        }

        // Same split as getNextResidueIndex; queueFill is passed only to the index path.
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if (cache == null) {
            if (sequenceIndex == -1) {
                throw new IllegalStateException("There should be a SequenceViewerResiduesGapsBefore for the consensus sequence");
            }
            return SequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(getResidue(sequenceIndex), gappedIndex);
        }
        return cache.ungappedIndexOfPreviousResidue(gappedIndex, queueFill, isCancelled);
    }


    public int getGappedIndex2(int sequenceIndex, int ungappedIndex, boolean tryFast, SimpleListener isCancelled) {
        if (!context.isAlignment()) {
            return ungappedIndex;
        }

        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if (cache == null) {
            if (sequenceIndex == -1) {
                throw new IllegalStateException("There should be a SequenceViewerResiduesGapsBefore for the consensus sequence");
            }
            // The fallback builds new gap information from the row text on every call.
            final SequenceGapInformation gapInformation = new SequenceGapInformation(getResidue(sequenceIndex));
            return gapInformation.getGappedIndex(ungappedIndex);
        }
        return cache.gappedIndex(ungappedIndex, tryFast, isCancelled);

    }

    /**
     * Only transformed rows wrap, by whole row lengths: with length 10, -3 becomes 7 and 23
     * becomes 3. A zero length leaves the index unchanged.
     */
    public int wrapIndex(int sequenceIndex, int i) {
        if (context.isSequenceTransformed(sequenceIndex)) {
            int length = getLength(sequenceIndex);
            while (length > 0 && i < 0) {
                i += length;
            }
            while (length > 0 && i >= length) {
                i -= length;
            }
        }
        return i;
    }

    public int countResiduesInRange(int sequenceIndex, int start, int endGapped, SimpleListener isCancelled) {
        // An end one before the start is an empty range.
        if (endGapped == start - 1) {
            return 0;
        }
        start = wrapIndex(sequenceIndex, start);
        endGapped = wrapIndex(sequenceIndex, endGapped);
        int diff = 0;
        int len = context.getDisplayLength();

        // With a positive display length, a range ending in the leading gaps moves right by that
        // length, matching the shifted view, when it then reaches the leading-gap end and stays
        // before the trailing gaps.
        if (sequenceIndex >= 0 && len > 0 && endGapped < getLeadingGapsLength2(sequenceIndex) && (start + len) >= getLeadingGapsLength2(sequenceIndex) && (endGapped + len < getTrailingGapsStart(sequenceIndex))) {
            start += len;
            endGapped += len;
        }

        // Columns before 0 are counted in diff and the range is clamped: start -3 with end 4 gives
        // diff 3 and start 0; start -5 with end -2 gives diff 3 and both ends at 0.
        if(start < 0) {
            if(endGapped < 0) {
                diff = endGapped - start;
                endGapped = 0;
            }
            else {
                diff = -start;
            }
            start = 0;
        }

        int startUngapped = getUngappedIndex(sequenceIndex, start, isCancelled);
        int endUngapped = getUngappedIndex(sequenceIndex, endGapped, isCancelled);

        if (startUngapped != Integer.MIN_VALUE && endUngapped != Integer.MIN_VALUE) {
            if (isGapAt(sequenceIndex, endGapped)) {
                // the gap at the range end does not count as a residue
                endUngapped -= 1;
            }
            // A gap at the end column is not a residue, so "AC--GT" over 0..3 gives ungapped 0 and
            // 1, i.e. 2 residues.
            int residues = endUngapped - startUngapped + 1 + diff;
            // A negative count means a wrapped range ending before it starts; adding the ungapped
            // row length fixes it, e.g. start 90, end 9 on a 100-residue row gives -80 + 100 = 20.
            if (residues < 0) {
                int rowLength = getUngappedLength(sequenceIndex, isCancelled);
                if (rowLength == -1) {
                    return Integer.MIN_VALUE;
                }
                residues = residues + rowLength;
            }
            return residues;
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Finds the first residue column after gappedIndex, with the display shift undone through
     * diff. Returns the index unchanged when there is no gap cache, and -1 for a consensus not yet
     * calculated after starting its calculation.
     */
    public int getNextBoundary(int sequenceIndex, int gappedIndex, SimpleListener isCancelled) {
        if (gapCache == null) {
            return gappedIndex;
        }
        if (sequenceIndex == -1 && !context.consensusBuilder.isCalculated()) {
            context.consensusBuilder.startCalculation();
            return -1;
        }

        int diff = 0;
        if (sequenceIndex >= 0) {
            int len = context.getDisplayLength();
            SequenceCharSequence seq = residues.get(sequenceIndex);
            if (len > 0 &&
                    (seq.getTrailingGapsStartIndex() > len) &&
                    (gappedIndex < seq.getLeadingGapsLength()) &&
                    (gappedIndex < seq.getTrailingGapsStartIndex() - len)) {
                gappedIndex += len;
                diff = -len;
            }
        }
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if (cache == null) {
            SequenceCharSequence charSequence = residues.get(sequenceIndex);
            // Fallback search starts at the next column: in "--AC--GT" from 3 it checks 4, skips
            // gaps 4 and 5, and returns 6; from inside the leading gaps it returns the first
            // residue column, and past the last residue it returns the row length.
            gappedIndex = gappedIndex + 1;

            // if it's in the leading gap, there are no later boundaries other than the first letter
            if (gappedIndex <= charSequence.getLeadingGapsLength()) {
                return charSequence.getLeadingGapsLength() + diff;
            }

            if (gappedIndex >= charSequence.getTrailingGapsStartIndex()) {
                return charSequence.length() + diff;
            }

            if (gappedIndex >= charSequence.length()) {
                return charSequence.length() + diff;
            }
            while (charSequence.isGap(gappedIndex)) {
                gappedIndex++;
            }
            return gappedIndex + diff;
        } else {
            return cache.findNextResidue(gappedIndex, isCancelled) + diff;
        }

    }

    /**
     * Mirror of getNextBoundary searching backwards, with the same no-cache and
     * uncalculated-consensus returns.
     */
    public int getPreviousBoundary(int sequenceIndex, int gappedIndex, SimpleListener isCancelled) {
        if (gapCache == null) {
            return gappedIndex;
        }

        if (sequenceIndex == -1 && !context.consensusBuilder.isCalculated()) {
            context.consensusBuilder.startCalculation();
            return -1;
        }
        int diff = 0;
        if (sequenceIndex >= 0) {
            int len = context.getDisplayLength();
            SequenceCharSequence seq = residues.get(sequenceIndex);
            if (len > 0 &&
                    (seq.getTrailingGapsStartIndex() > len) &&
                    (gappedIndex < seq.getLeadingGapsLength()) &&
                    (gappedIndex < seq.getTrailingGapsStartIndex() - len)) {
                gappedIndex += len;
                diff = -len;
            }
        }
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if (cache == null) {
            SequenceCharSequence charSequence = residues.get(sequenceIndex);
            // Fallback search starts one column earlier: in "--AC--GT" from 6 it skips gaps 5 and
            // 4 and returns 3. Positions at or inside the leading-gap end give 0 plus diff, and
            // positions at or past the trailing-gap start give that start.
            gappedIndex = gappedIndex - 1;

            // if it's in the leading gap, there are no earlier boundaries
            if (gappedIndex <= charSequence.getLeadingGapsLength()) {
                return diff;
            }

            if (gappedIndex >= charSequence.getTrailingGapsStartIndex()) {
                return charSequence.getTrailingGapsStartIndex() + diff;
            }

            if (gappedIndex >= charSequence.length()) {
                return charSequence.length() + diff;
            }
            while (charSequence.isGap(gappedIndex)) {
                gappedIndex--;
            }
            return gappedIndex + diff;
        } else {
            return cache.findPreviousResidue(gappedIndex, isCancelled) + diff;
        }
    }

    /**
     * Gets the index at which the next gap occurs after the supplied position.  If there
     * is no gap at or after the start, then the length of the row will be returned.
     *
     * @param sequenceIndex the row to search in
     * @param start   the index of the first residue to search
     * @return the index of the next gap, or the length of the row
     */
    public int getNextGapBoundary(int sequenceIndex, int start, SimpleListener isCancelled) {
        if (gapCache == null) {
            return getLength(sequenceIndex);
        }

        int diff = 0;
        if (sequenceIndex >= 0) {
            int len = context.getDisplayLength();
            SequenceCharSequence seq = residues.get(sequenceIndex);
            if (len > 0 &&
                    (seq.getTrailingGapsStartIndex() > len) &&
                    (start < seq.getLeadingGapsLength()) &&
                    (start < seq.getTrailingGapsStartIndex() - len)) {
                start += len;
                diff = -len;
            }
        }
        SequenceGapIndex cache = getOrCreateCache(sequenceIndex);
        if (cache == null) {
            SequenceCharSequence charSequence = residues.get(sequenceIndex);
            // Fallback scan starts one column after start, so "ACG-T" from 0 returns 3 and a row
            // with no later gap returns its length.
            start = start + 1;
            if (start >= charSequence.length()) {
                return charSequence.length() + diff;
            }
            while (start < charSequence.length() && !charSequence.isGap(start)) {
                start++;
            }
            return start + diff;
        } else {
            return cache.findNextGap(start, isCancelled) + diff;
        }

    }

    /**
     * Outside alignments the end is the row length. Rows end where their trailing gaps start, or
     * at 0 when entirely gaps; the consensus asks its gap index.
     */
    public int getContentEnd(int sequenceIndex, SimpleListener isCancelled) {
        if(!context.isAlignment()) {
            return getLength(sequenceIndex);
        }
        if (sequenceIndex >= 0) {
            SequenceCharSequence charSequence = residues.get(sequenceIndex);
            if(charSequence.isAllGaps()) {
                return 0;
            }
            return charSequence.getTrailingGapsStartIndex();
        }
        return gapCache.get(sequenceIndex).findTrailingGapsStart(isCancelled);
    }

    /**
     * True while any gap index, consensus included, is still calculating; always false without a
     * gap cache.
     */
    public boolean hasPendingCacheWork() {
        if(gapCache == null) {
            return false;
        }
        for(SequenceGapIndex index : gapCache) {
            if(index.isCalculating()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps into 0..length-1; a zero-length row yields -1 because the upper clamp runs last.
     */
    public int clampToRow(int sequenceIndex, int offset) {
        if (offset < 0) {
            offset = 0;
        }
        if (offset >= getLength(sequenceIndex)) {
            offset = getLength(sequenceIndex) - 1;
        }
        return offset;
    }

    /**
     * Clamps the argument into 0..maxSequenceLength-1 against the shared maximum length, not a row
     * count.
     */
    public int clampToColumn(int sequenceIndex) {
        if (sequenceIndex < 0) {
            sequenceIndex = 0;
        }
        if (sequenceIndex >= context.getMaxSequenceLength()) {
            sequenceIndex = context.getMaxSequenceLength() - 1;
        }
        return sequenceIndex;
    }

    /**
     * Returns the row length only for transformed rows and -1 for every other row.
     */
    public int getRowLengthIfEditable(int rowInViewFrame) {
        if (context.isSequenceTransformed(rowInViewFrame)) {
            return getLength(rowInViewFrame);
        } else {
            return -1;
        }
    }
}
