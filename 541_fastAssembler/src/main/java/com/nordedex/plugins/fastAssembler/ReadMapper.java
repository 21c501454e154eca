/*
 * Maps sequences onto a shared gapped reference layout and spools read records through a temporary
 * file. The constructor opens that file for writing and addRead appends one ReadMapping per call.
 * loadReads, or readNextRead on its first call, closes the writer and switches the file to
 * reading, and dispose closes both streams and deletes the file. When consensusGaps is null,
 * mapSequence adds the sequence to referenceBuilder directly. Otherwise its first call reconciles
 * referenceBuilder and consensusBuilder once, stores the resulting offsets in fields, and every
 * later call maps with those stored values.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.GappedSequenceBuilder;
import unnamed.MappedSequence;

class ReadMapper {


    /**
     * Read once when the class loads; when true, computeExtraGaps checks its incremental gap
     * counter against a direct range query and throws on any mismatch.
     */
    private static final boolean testing = TestGeneious.isRunningTest();
    int[] consensusPositions;
    List<ReadMapping> readMappings = null;
    /**
     * Starts at 0 and is not read or written by any method of this class.
     */
    int offset = 0;
    /**
     * Number of records written by addRead; loadReads and the overhang scan in mapSequence read
     * exactly this many records back from the temp file.
     */
    int numberOfSequences = 0;
    GappedSequenceBuilder referenceBuilder;
    /**
     * Not assigned by the constructor, so it must be set from outside before mapSequence runs with
     * consensusGaps set, because the consensus branch calls it unconditionally.
     */
    GappedSequenceBuilder consensusBuilder;
    private final File tempFile;
    private GeneiousObjectOutputStream output;
    private GeneiousObjectInputStream input;
    public final int referenceLength;
    /**
     * Starts equal to referenceLength and is public, so callers may change it before the first
     * consensus mapping, where it sizes the real reference padding and the overhang calculation.
     */
    public int realReferenceLength;
    public final boolean circular;
    /**
     * Number of leading residues that mapSequence moves from the front of the input to its end
     * before mapping; rotateSequence later moves them back using a gap-aware count.
     */
    public final int circularOriginOffset;
    public int reverseCircularOriginOffsetWithGaps;
    public int consensusLength;
    /**
     * When null, mapSequence skips the consensus reconciliation entirely; the first consensus
     * mapping also trims a leading gap from this list in place when the reference is not circular.
     */
    public GapList consensusGaps;
    public GapList referenceGaps;
    /**
     * Guards the one-time reconciliation in mapSequence; the fields set during that block are
     * reused by every later call.
     */
    private boolean processed = false;
    /**
     * Set only on the first consensus mapping of a circular reference, from the leading gap of
     * consensusGaps or of the extra consensus gaps, and then passed to every mapToBuilder call.
     */
    private int adjustmentToGappedPosition = 0;
    private int originalRefSeqPositionInConsensus = 0;
    /**
     * These three lists start empty and are filled once during the first consensus mapping; each
     * later result has the two real-reference lists merged into its gaps.
     */
    GapList gapsInRealReferenceSequenceOverhang = GapList.EMPTY;
    GapList gapsInRealReferenceSequenceUnderhang = GapList.EMPTY;
    GapList gapsInConsensusOverhang = GapList.EMPTY;
    /**
     * Leading gap count measured in consensusBuilder on a circular first mapping, added to each
     * result's leading gaps and subtracted from its trailing gaps.
     */
    private int extraCircularGapsBeforeStart;

    // transient identifier of this mapper
    private URN urn = URN.generateUniqueLocalURN();

    public MappedSequence mapSequence(SequenceCharSequence sequence) throws DocumentOperationException {
        referenceBuilder.prepare();
        if (circularOriginOffset > 0) {
            // Rotates left by circularOriginOffset, so "ABCDEF" with offset 2 becomes "CDEFAB".
            String s = sequence.subSequence(circularOriginOffset, sequence.length()).toString() + sequence.subSequence(0, circularOriginOffset).toString();
            sequence = SequenceCharSequence.valueOf(new ByteBackedCharSequence(s));
        }
        if (consensusGaps != null) {
            if (!processed) {
                int refSeqPositionInConsensus = 0;
                int adjustmentToGappedPosition_forRealBuilder = 0;
                // A gap at position 0 means the sequence starts after some leading gap columns.
                // For a linear reference that gap becomes the start position and is removed; for a
                // circular one it becomes a negative adjustment instead.
                if (referenceGaps.getNumberOfGaps() > 0 && referenceGaps.getGapPosition(0) == 0) {
                    if (!circular) {
                        refSeqPositionInConsensus = referenceGaps.getGapLength(0);
                        referenceGaps = referenceGaps.getGapsInRange(1, Integer.MAX_VALUE);
                    } else {
                        adjustmentToGappedPosition_forRealBuilder = -referenceGaps.getGapLength(0);
                    }
                }
                if (consensusGaps.getNumberOfGaps() > 0 && consensusGaps.getGapPosition(0) == 0) {
                    if (!circular) {
                        // The consensus leading gap counts against the reference start, so a
                        // reference leading gap of 3 and a consensus leading gap of 1 give a
                        // position of 2.
                        refSeqPositionInConsensus -= consensusGaps.getGapLength(0);
                        consensusGaps = consensusGaps.getGapsInRange(1, Integer.MAX_VALUE); // trim leading gaps
                    } else {
                        adjustmentToGappedPosition = -consensusGaps.getGapLength(0);
                        if (IterativeConsensusAssembler.DEBUG) DebugLog.log("set1 adjustmentToGappedPosition=" + adjustmentToGappedPosition);
                    }
                }
                // Runs of 'A' as long as each sequence; adding them to the builders and reading
                // back the gapped layout with GapList.fromSequence gives the gap columns each
                // builder would insert.
                CharSequence gapPaddingForRef = CharSequenceUtilities.repeatedCharSequence("A", realReferenceLength);
                CharSequence gapPaddingForConsensus = CharSequenceUtilities.repeatedCharSequence("A", referenceLength);
                if (IterativeConsensusAssembler.DEBUG) {
                    DebugLog.log("consensusMappingReferenceSequenceGaps=" + referenceGaps);
                    DebugLog.log("consensusMappingConsensusGaps=" + consensusGaps);
                    DebugLog.log("refSeqPositionInConsensus=" + refSeqPositionInConsensus);
                    DebugLog.log("adjustmentToGappedPosition=" + adjustmentToGappedPosition);
                    DebugLog.log("adjustmentToGappedPositionForRealRefSeqBuilder=" + adjustmentToGappedPosition_forRealBuilder);
                }
                // Kept before the later adjustments to the local position, because every
                // mapToBuilder call, on this call and on later ones, uses this unadjusted value.
                originalRefSeqPositionInConsensus = refSeqPositionInConsensus;
                if (circular) {
                    // double the reference builder length for circular references
                    referenceBuilder.setLength(referenceBuilder.getLength() * 2);
                }
                // Maps a one-residue sequence at position 0 into consensusBuilder only to read how
                // many leading gaps that builder currently has there.
                extraCircularGapsBeforeStart = circular ? adjustmentToGappedPosition_forRealBuilder + consensusBuilder.addSequenceAt(0, 0, GapList.EMPTY, "G", -1).leadingGapsLength : 0;
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("extraCircularGapsBeforeStart=" + extraCircularGapsBeforeStart);
                // These two calls lay each gapped sequence against the other's gaps at opposite
                // signs of the start position, and the next two map ungapped runs to learn the
                // plain padding gaps each builder now carries.
                GapList replacementExtraGapsForRealRefSeqBuilder = GapList.fromSequence(referenceBuilder.addMappedSequence(refSeqPositionInConsensus, adjustmentToGappedPosition, referenceGaps, consensusGaps, gapPaddingForRef, -1).getSequence());  // add ref seq gaps to ref seq
                GapList extraGapsForConsBuilder = GapList.fromSequence(consensusBuilder.addMappedSequence(-refSeqPositionInConsensus, adjustmentToGappedPosition_forRealBuilder, consensusGaps, referenceGaps, gapPaddingForConsensus, -1).getSequence());  // add consensus gaps to consensus
                GapList consensusPadding = GapList.fromSequence(consensusBuilder.addMappedSequence(0, 0, GapList.EMPTY, GapList.EMPTY, gapPaddingForRef, -1).getSequence());
                GapList refPadding = GapList.fromSequence(referenceBuilder.addMappedSequence(0, 0, GapList.EMPTY, GapList.EMPTY, gapPaddingForConsensus, -1).getSequence());
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("extraGapsForConsBuilder1=" + extraGapsForConsBuilder);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("replacementExtraGapsForRealRefSeqBuilder1=" + replacementExtraGapsForRealRefSeqBuilder);
                // Keeps only the extra gaps that actually fall inside gaps of the other sequence;
                // the arguments are swapped between the two calls so each builder gets the gaps
                // from the other's side.
                GapList extraGapsForRealRefSeqBuilder = computeExtraGaps(replacementExtraGapsForRealRefSeqBuilder, refSeqPositionInConsensus,
                        consensusPadding, consensusGaps, referenceGaps);
                GapList extraGapsForConsBuilder2 = computeExtraGaps(extraGapsForConsBuilder, -refSeqPositionInConsensus,
                        refPadding, referenceGaps, consensusGaps);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("extraGapsForConsBuilder2=" + extraGapsForConsBuilder2);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("replacementExtraGapsForRealRefSeqBuilder2=" + extraGapsForRealRefSeqBuilder);
                // Gapped length of the real reference, ignoring gaps at or past its end: length
                // 100 with 5 gap columns, 2 of them at position 100, gives 103.
                int realReferenceSequenceGaps = realReferenceLength + referenceGaps.getTotalLengthOfGaps() - referenceGaps.getLengthOfGapsInRange(realReferenceLength, Integer.MAX_VALUE);
                int referenceSequenceGaps = referenceLength + consensusGaps.getTotalLengthOfGaps() - consensusGaps.getLengthOfGapsInRange(referenceLength, Integer.MAX_VALUE);
                // With a gapped real reference of 103 starting at 2 against a gapped consensus of
                // 100, the overhang is 5 and the real reference runs past the consensus end.
                int overhang = realReferenceSequenceGaps + refSeqPositionInConsensus - referenceSequenceGaps;
                if (overhang > 0) {
                    // real reference sequence overlaps end of consensus
                    CharSequence overhangPadding = CharSequenceUtilities.repeatedCharSequence("A", overhang + 1);
                    // Padding of overhang+1 residues is placed so it ends at the last real
                    // reference residue, and the gaps the builder reports are shifted by that
                    // start so they are in real-reference coordinates.
                    gapsInRealReferenceSequenceOverhang = consensusBuilder.addSequenceAt(realReferenceLength - overhang - 1, 0, GapList.EMPTY, overhangPadding, -1).gaps;
                    gapsInRealReferenceSequenceOverhang = gapsInRealReferenceSequenceOverhang.withOffset(realReferenceLength - overhang - 1);
                    if (IterativeConsensusAssembler.DEBUG) DebugLog.log("overhang=" + overhang + " gapsInRealReferenceSequenceOverhang=" + gapsInRealReferenceSequenceOverhang);
                } else if ((overhang = referenceSequenceGaps - realReferenceSequenceGaps - refSeqPositionInConsensus) > 0) {
                    CharSequence overhangPadding = CharSequenceUtilities.repeatedCharSequence("A", overhang + 1);
                    gapsInConsensusOverhang = referenceBuilder.addSequenceAt(referenceLength - overhang - 1, 0, GapList.EMPTY, overhangPadding, -1).gaps;
                    gapsInConsensusOverhang = gapsInConsensusOverhang.withOffset(referenceLength - overhang - 1);
                }
                // Each start is the leading gap length at position 0, plus the start position on
                // whichever side it is positive.
                int start1 = referenceGaps.getLengthOfGapsInRange(0, 0);
                int start2 = consensusGaps.getLengthOfGapsInRange(0, 0);
                if (refSeqPositionInConsensus > 0) {
                    start1 += refSeqPositionInConsensus;
                }
                if (refSeqPositionInConsensus < 0) {
                    start2 += -refSeqPositionInConsensus;
                }
                // Whichever sequence starts later has the difference padded at position 0 in the
                // other builder, and the gaps that padding picked up are kept to correct results
                // later.
                if (start1 > start2) {
                    // real ref sequence aligned within the consensus after its start
                    CharSequence overhangPadding = CharSequenceUtilities.repeatedCharSequence("A", start1 - start2 + 1);
                    gapsInConsensusOverhang = gapsInConsensusOverhang.merge(referenceBuilder.addSequenceAt(0, 0, GapList.EMPTY, overhangPadding, -1).gaps);
                } else if (start2 > start1) {
                    // consensus does not start at the start of the real ref sequence
                    CharSequence overhangPadding = CharSequenceUtilities.repeatedCharSequence("A", start2 - start1 + 1);
                    gapsInRealReferenceSequenceUnderhang = consensusBuilder.addSequenceAt(0, 0, GapList.EMPTY, overhangPadding, -1).gaps;
                }

                if (IterativeConsensusAssembler.DEBUG) {
                    DebugLog.log("gapsInRealReferenceSequenceOverhang=" + gapsInRealReferenceSequenceOverhang);
                    DebugLog.log("gapsInRealReferenceSequenceUnderhang=" + gapsInRealReferenceSequenceUnderhang);
                    DebugLog.log("gapsInConsensusOverhang=" + gapsInConsensusOverhang);
                    DebugLog.log("** extraGapsForRealRefSeqBuilder1=" + extraGapsForRealRefSeqBuilder);
                    DebugLog.log("** originalRefSeqPositionInConsensus=" + originalRefSeqPositionInConsensus);
                }
                // For a linear reference, a leading extra gap replaces the original offset: an
                // extra gap of 4 with an original position of 2 adds 2 to the position.
                if (extraGapsForRealRefSeqBuilder.getNumberOfGaps() > 0 && extraGapsForRealRefSeqBuilder.getGapPosition(0) == 0 && (!circular)) {
                    int gapLen = extraGapsForRealRefSeqBuilder.getGapLength(0);
                    // a gap inserted at the very start shifts the reference position in the consensus
                    int adjustmentToPosition1 = gapLen - originalRefSeqPositionInConsensus;
                    if (IterativeConsensusAssembler.DEBUG) DebugLog.log("*** adjustmentToPosition1=" + adjustmentToPosition1 + " gapSize=" + gapLen + " originalRefSeqPositionInConsensus=" + originalRefSeqPositionInConsensus);
                    refSeqPositionInConsensus += adjustmentToPosition1;
                }
                // Keeps only gaps inside the real reference; a linear reference also drops
                // position 0 because that gap was folded into the start position above.
                extraGapsForRealRefSeqBuilder = extraGapsForRealRefSeqBuilder.getGapsInRange(circular ? 0 : 1, realReferenceLength - 1);
                refSeqPositionInConsensus += extraCircularGapsBeforeStart;
                // A leading extra consensus gap becomes the gapped-position adjustment for a
                // circular reference, but for a linear one it is subtracted from the start
                // together with the original offset.
                if (extraGapsForConsBuilder2.getNumberOfGaps() > 0 && extraGapsForConsBuilder2.getGapPosition(0) == 0) {
                    if (circular) {
                        adjustmentToGappedPosition = -extraGapsForConsBuilder2.getGapLength(0);
                        if (IterativeConsensusAssembler.DEBUG) DebugLog.log("adjustmentToGappedPosition2=" + adjustmentToGappedPosition);
                    } else {
                        refSeqPositionInConsensus -= (extraGapsForConsBuilder2.getGapLength(0) + originalRefSeqPositionInConsensus);
                    }
                }
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("refSeqPositionInConsensus1=" + refSeqPositionInConsensus);
                // For a circular reference the start position is made relative to the consensus
                // builder's start offset.
                if (circular) refSeqPositionInConsensus -= consensusBuilder.getStartOffset();
                if (circular) {
                    GapList consensusGapsMerged = mergeCircularGaps();
                    // Counts how many columns merging the wrap-around gap adds at position 0; for
                    // example, a leading gap of 1 that becomes 4 pushes back 3, which are inserted
                    // in both the builder and the extra gap list.
                    int gapsPushedBackToTheStart = consensusGapsMerged.getLengthOfGapsInRange(0, 0) - consensusGaps.getLengthOfGapsInRange(0, 0);
                    if (IterativeConsensusAssembler.DEBUG) DebugLog.log("gapsPushedBackToTheStart=" + gapsPushedBackToTheStart);
                    if (gapsPushedBackToTheStart > 0) {
                        extraGapsForConsBuilder2 = extraGapsForConsBuilder2.insertGap(0, gapsPushedBackToTheStart);
                        consensusBuilder.insertGaps(gapsPushedBackToTheStart, 0);
                    }
                }
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("refSeqPositionInConsensus2=" + refSeqPositionInConsensus);
                // Aligns the two builders' starts by inserting leading gaps in whichever one
                // begins later: a position of -3 puts 3 gaps at the start of referenceBuilder, and
                // +3 puts them in consensusBuilder.
                if (refSeqPositionInConsensus < 0) {
                    referenceBuilder.insertGaps(-refSeqPositionInConsensus, 0);
                } else {
                    consensusBuilder.insertGaps(refSeqPositionInConsensus, 0);
                }
                // Trimmed to the consensus length, and position 0 is dropped for a linear
                // reference, mirroring the trim of the real reference list above.
                extraGapsForConsBuilder2 = extraGapsForConsBuilder2.getGapsInRange(circular ? 0 : 1, referenceLength - 1);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("adjustmentToGappedPosition2=" + adjustmentToGappedPosition);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("extraGapsForRealRefSeqBuilder2=" + extraGapsForRealRefSeqBuilder);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("extraGapsForConsBuilder2=" + extraGapsForConsBuilder2);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("refSeqPositionInConsensus=" + refSeqPositionInConsensus + " adjustmentToGappedPosition=" + adjustmentToGappedPosition);
                // Each builder receives the extra gaps computed from the other sequence's mapping,
                // so gap columns added on one side exist on both.
                referenceBuilder.applyGaps(extraGapsForConsBuilder2);
                consensusBuilder.applyGaps(extraGapsForRealRefSeqBuilder);

                int totalUnderhangGaps = 0;
                int adjustmentForCircularConsensus = 0;
                if (IterativeConsensusAssembler.DEBUG) {
                    DebugLog.log("gapsInRealReferenceSequenceUnderhang=" + gapsInRealReferenceSequenceUnderhang);
                    DebugLog.log("gapsInRealReferenceSequenceOverhang=" + gapsInRealReferenceSequenceOverhang);
                    DebugLog.log("gapsInConsensusOverhang=" + gapsInConsensusOverhang);
                }
                // A circular layout carries each side's overhang gaps as trailing gaps on the
                // opposite builder. A linear layout instead counts the real reference overhang and
                // underhang gaps toward the consensus builder's length.
                if (circular) {
                    if (IterativeConsensusAssembler.DEBUG) {
                        DebugLog.log("gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps()=" + gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps());
                        DebugLog.log("gapsInConsensusOverhang.getTotalLengthOfGaps()=" + gapsInConsensusOverhang.getTotalLengthOfGaps());
                    }
                    referenceBuilder.addTrailingGaps(gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps());
                    consensusBuilder.addTrailingGaps(gapsInConsensusOverhang.getTotalLengthOfGaps());
                } else {
                    totalUnderhangGaps = gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps() + gapsInRealReferenceSequenceUnderhang.getTotalLengthOfGaps();
                }
                // Both builders are set to the same length, the larger of the two measured
                // lengths, so they end in the same column.
                int newLength = Math.max(referenceBuilder.getLength() + adjustmentForCircularConsensus, consensusBuilder.getLength() + totalUnderhangGaps);
                referenceBuilder.setLength(newLength);
                consensusBuilder.setLength(newLength);

                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("consensusMappingReferenceSequenceGaps=" + referenceGaps);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("consensusMappingConsensusGaps=" + consensusGaps);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("refLen=" + referenceLength);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("originalRefSeqPositionInConsensus=" + originalRefSeqPositionInConsensus);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("adjustmentToGappedPosition=" + adjustmentToGappedPosition);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("gapsInRealReferenceSequenceUnderhang=" + gapsInRealReferenceSequenceUnderhang);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("gapsInRealReferenceSequenceOverhang=" + gapsInRealReferenceSequenceOverhang);
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("extraCircularGapsBeforeStart=" + extraCircularGapsBeforeStart);
            }
            // Maps the rotated input into referenceBuilder with the stored start and adjustment;
            // later calls skip the block above and reach this line directly.
            MappedSequence result = mapToBuilder(false, originalRefSeqPositionInConsensus, adjustmentToGappedPosition, referenceGaps, consensusGaps, sequence, -1);
            if (IterativeConsensusAssembler.DEBUG) DebugLog.log("result1=" + result.getSequence() + "/" + result.getTrailingGaps());
            // ensure that any gaps inserted into the real ref seq are extracted and inserted into the generated assembly
            result.gaps = result.gaps.merge(gapsInRealReferenceSequenceOverhang).merge(gapsInRealReferenceSequenceUnderhang);
            // The overhang and underhang gaps merged into the result are taken out of its trailing
            // gaps, and the circular leading shift is moved from trailing to leading gaps, so the
            // gapped length is unchanged.
            result.trailingGapsLength -= (gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps() + gapsInRealReferenceSequenceUnderhang.getTotalLengthOfGaps());
            result.leadingGapsLength += extraCircularGapsBeforeStart;
            result.trailingGapsLength -= extraCircularGapsBeforeStart;
            if (IterativeConsensusAssembler.DEBUG) DebugLog.log("result2=" + result.getSequence() + "/" + result.getTrailingGaps());
            // Undoes the rotation done at the top of this method, counting gap characters that now
            // sit among the moved residues.
            reverseCircularOriginOffsetWithGaps = reverseCircularOffset(result, circularOriginOffset);
            if (IterativeConsensusAssembler.DEBUG)
                DebugLog.log("circularOriginOffset=" + circularOriginOffset + " reverseCircularOriginOffsetWithGaps=" + reverseCircularOriginOffsetWithGaps);
            result = rotateSequence(result, reverseCircularOriginOffsetWithGaps);
            // Gapped length after rotation; set on every consensus mapping call, so it reflects
            // the last call.
            consensusLength = result.getGappedLength();
            // Runs once and only when the input was rotated. It reads every spooled read through
            // readNextRead, which closes the output stream, so all reads must be added before this
            // call.
            if (!processed && circularOriginOffset > 0) {
                // determine max overhang on the right side of the consensus sequence
                int maxOverhang = Integer.MIN_VALUE;
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("calculate max overhang...");
                for (int i = 0; i < numberOfSequences; i++) {
                    ReadMapping rm = readNextRead();
                    // Negated trailing gaps give how far each read runs past the right end:
                    // trailing gaps of -7 give an overhang of 7.
                    int overhang = -FastReferenceSequenceAssembly.computeGapPosition(this, rm).trailingGapsLength;
                    if (overhang > maxOverhang) maxOverhang = overhang;
                }
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("****** max overhang1 = " + maxOverhang);
                // The reference result itself is included, so maxOverhang is never left at
                // Integer.MIN_VALUE.
                int overhang = -result.getTrailingGaps();
                if (overhang > maxOverhang) maxOverhang = overhang;
                if (IterativeConsensusAssembler.DEBUG) DebugLog.log("****** max overhang2 = " + maxOverhang);
                // Rewinds the spool so later readers start again from the first record.
                reopenInput();
                // Both builders are padded by the same amount and the result's trailing gaps grow
                // by it: a maximum overhang of 7 adds 7 columns to each.
                if (maxOverhang != 0) {
                    referenceBuilder.setPaddedLength(referenceBuilder.getLength() + maxOverhang);
                    consensusBuilder.setPaddedLength(consensusBuilder.getLength() + maxOverhang);
                    result.trailingGapsLength += maxOverhang;
                    referenceBuilder.setPadded(true);
                    consensusBuilder.setPadded(true);
                }
            }
            // Set only after a full consensus mapping, so an exception above leaves the
            // reconciliation to run again on the next call.
            processed = true;
            return result;
        } else {
            // Without consensus gaps the sequence is mapped unrotated in position only, with no
            // gap reconciliation.
            MappedSequence result = referenceBuilder.addSequence(sequence);
            return result;
        }
    }

    /**
     * Moves the last offsetWithGaps characters before the trailing gaps to the front and keeps the
     * trailing gaps at the end: "ABCDE--" with an offset of 2 becomes "DEABC--".
     */
    private static MappedSequence rotateSequence(MappedSequence result, int offsetWithGaps) {
        SequenceCharSequence sequence = result.getSequence();
        String seqStr = sequence.subSequence(sequence.getTrailingGapsStartIndex() - offsetWithGaps, sequence.getTrailingGapsStartIndex()).toString() +
        sequence.subSequence(0, sequence.getTrailingGapsStartIndex() - offsetWithGaps).toString() +
        sequence.subSequence(sequence.getTrailingGapsStartIndex(), sequence.length()).toString();
        if (IterativeConsensusAssembler.DEBUG) {
            GeneralUtilities.println("Was: " + sequence.toString());
            GeneralUtilities.println("Now: " + seqStr);
        }
        return new MappedSequence(SequenceCharSequence.valueOf(new ByteBackedCharSequence(seqStr)));
    }

    /**
     * @return The number of places to the left you would need to rotate, ignoring and not counting the tailing gap character '-'
     */
    private static int reverseCircularOffset(MappedSequence result, int circularOriginOffset) {
        // No rotation was applied at the start of mapSequence, so nothing needs undoing.
        if (circularOriginOffset == 0) return 0;
        int offsetWithGaps = 0;
        int pos = circularOriginOffset;
        // Walks back from the last gapped position, counting every character, and stops at the
        // (circularOriginOffset+1)-th non-gap character. There is no lower bound on i, so more
        // than circularOriginOffset non-gap characters must exist. For "AC-GT" with an offset of 2
        // it passes "T", "G" and "-" and returns 3.
        for (int i = result.getGappedLength() - 1; ; i--, offsetWithGaps++) {
            if (result.charAt(i) != '-') {
                if (pos == 0) {
                    break;
                } else {
                    pos--;
                }
            }
        }
        return offsetWithGaps;
    }

    /**
     * For each gap of gapsInRef, finds the matching column in the builder's coordinates and adds
     * as many padding gaps as fall inside that gap, capped by the extra gap already recorded at
     * that exact column, then merges these into extraGapsIn.
     */
    private GapList computeExtraGaps(GapList extraGapsIn, int refSeqPositionInConsensus, GapList gapPadding , GapList gapsInRef, GapList finalGaps) {
        GapList.Builder builder = new GapList.Builder();
        // Running shift from gaps already passed. It grows by each gapsInRef gap and shrinks by
        // every finalGaps gap that ends before the current column.
        int gapsAlreadyInsertedLen = 0;
        int indexOfFirstGapTheProcessedGapTouches = 0;
        int k = 0;
        // Incremental counter over gapPadding; j and k below only move forward too, so every gap
        // list must be in position order.
        GapList.RangeCounter trace = new GapList.RangeCounter(gapPadding);
        for (int i = 0; i < gapsInRef.getNumberOfGaps(); i++) {
            int gapPos = gapsInRef.getGapPosition(i);
            int gapLen = gapsInRef.getGapLength(i);
            // Example: a gap at 10 with a start position of 0 and nothing passed yet maps to
            // column 10.
            int gapStart = gapPos - refSeqPositionInConsensus + gapsAlreadyInsertedLen;
            // check if this sequence has gaps in the final alignment here or not
            for (int j = indexOfFirstGapTheProcessedGapTouches; j < finalGaps.getNumberOfGaps(); j++) {
                // A final gap that ends before the current column is consumed; its length is
                // removed from the column and from the running shift, and it is not looked at
                // again.
                int x = finalGaps.getGapPosition(j) + finalGaps.getGapLength(j);
                if (x >= (gapStart - 0) ) {
                    break;
                }
                indexOfFirstGapTheProcessedGapTouches = j + 1;
                gapStart -= finalGaps.getGapLength(j);
                gapsAlreadyInsertedLen -= finalGaps.getGapLength(j);
            }

            // skip ahead to the first gap at or after gapStart
            for (; k < extraGapsIn.getNumberOfGaps(); k++) {
                // Stops at the first extra gap at or after the column; only an exact match at the
                // column allows any gaps to be copied.
                if (extraGapsIn.getGapPosition(k) >= gapStart) {
                    break;
                }
            }
            int numberOfGapsToCopy = 0;
            if (k < extraGapsIn.getNumberOfGaps()) {
                // the gap in the original input sequence that we are currently looking at has already had extra gaps inserted
                if (extraGapsIn.getGapPosition(k) == gapStart) numberOfGapsToCopy = extraGapsIn.getGapLength(k);
            }

            // the previous 2 sections of code work together with the following line of code to compute
            // how many extra gaps to insert for the current gap we are looking at.

            int gaps = trace.getLengthOfGapsInRange(gapStart + 1, gapStart + gapLen);
            // In test runs the incremental count must equal a direct query over the same range, or
            // the mapping stops with an exception.
            if (testing) {
                int gaps2 = gapPadding.getLengthOfGapsInRange(gapStart + 1, gapStart + gapLen);
                if (gaps != gaps2) {

                    throw new IllegalStateException("got " + gaps + " and " + gaps2);
                }
            }

            // Example: 1 padding gap inside a gap of length 2 at column 10, with an extra gap of 3
            // recorded there, adds a gap of length 1 at 10.
            gaps = Math.min(gaps, numberOfGapsToCopy);

            if (gaps > 0) builder.addGap(gapStart, gaps);
            // The current gap's length shifts the columns of every later gap in gapsInRef.
            gapsAlreadyInsertedLen = gapsAlreadyInsertedLen + gapLen;
        }
        // The gaps found here are added on top of the incoming extra gaps rather than replacing
        // them.
        return extraGapsIn.addAll(builder.build());
    }

    /**
     * Appends one record to the temp file; it requires the output stream still open, so it must
     * come before loadReads, readNextRead or the overhang scan in mapSequence.
     */
    public void addRead(ReadMapping info) throws DocumentOperationException {
        try {
            info.writeTo(output);
            // Counted only after a successful write, so a failed write does not change how many
            // records are read back.
            this.numberOfSequences++;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    ReadMapper(int realReferenceLength, int referenceSequenceLength, boolean circular, int circularOriginOffset) throws DocumentOperationException {
        // Both length fields start at referenceSequenceLength; the realReferenceLength argument is
        // used only in the temp file name.
        referenceLength = referenceSequenceLength;
        this.realReferenceLength = referenceSequenceLength;
        this.circular = circular;
        this.circularOriginOffset = circularOriginOffset;
        try {
            // The builder starts at the reference length; the first circular consensus mapping
            // doubles it.
            referenceBuilder = new GappedSequenceBuilder(referenceSequenceLength, false);
            if (this.circular) {
                referenceBuilder.setCircular(true);
            }
            tempFile = FileUtilities.createTempFile("readMapper_" + realReferenceLength + "_", ".bin", false);
            // Every ReadMapping written by addRead goes through this buffered stream until a
            // reader closes it.
            output = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Reads all spooled records into readMappings in write order, then closes and deletes the temp
     * file, so nothing can be read from the spool afterwards.
     */
    public void loadReads(ProgressListener progressListener) throws DocumentOperationException {
        try {
            // Closing the writer first flushes its buffer, so the reader sees every record.
            if (output != null) {
                output.close();
                output = null;
            }
            input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            readMappings = new ArrayList<ReadMapping>(numberOfSequences);
            for (int i = 0; i < numberOfSequences; i++) {
                // Progress and cancellation are checked every 1000 records; setProgress returning
                // true aborts the load with a Canceled exception.
                if ( i > 0 && i % 1000 == 0) {
                    progressListener.setMessage(String.format("Loaded %,d of %,d", i, numberOfSequences));
                    boolean cancelled = progressListener.setProgress(i, numberOfSequences);
                    if (cancelled) throw new DocumentOperationException.Canceled();
                }
                ReadMapping readMapping = ReadMapping.readFrom(input);
                readMappings.add(readMapping);
            }
            // close and delete the temp file
            input.close();
            // The temp file is deleted only on success; after an IOException it stays until
            // dispose.
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Returns the next record in write order. The first call closes the writer and opens the file,
     * and each call reads one record from the current position.
     */
    public ReadMapping readNextRead() throws DocumentOperationException {
        try {
            if (output != null) {
                output.close();
                output = null;
            }
            // Opened lazily, so after closeInput the next call starts again from the first record.
            if (input == null) {
                input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            }
            ReadMapping rm = ReadMapping.readFrom(input);
            return rm;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    public void closeInput() throws DocumentOperationException {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
            // Cleared so readNextRead opens a fresh stream at the start of the file.
            input = null;
        }
    }

    /**
     * Rewinds to the first record by reopening the file; input must already be open, or close is
     * called on null.
     */
    public void reopenInput() throws DocumentOperationException {
        try {
            // The old stream is closed before the file is opened again, so only one reader is open
            // at a time.
            input.close();
            input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Closes whichever streams are still open and deletes the temp file. A close failure is
     * rethrown before the delete runs.
     */
    public void dispose() throws DocumentOperationException {
        try {
            if (output != null) output.close();
            output = null;
            if (input != null) input.close();
            input = null;
            tempFile.delete();
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * With the flag set the sequence goes into consensusBuilder, otherwise into referenceBuilder;
     * the remaining arguments are passed to addMappedSequence unchanged.
     */
    public MappedSequence mapToBuilder(boolean mappedToOriginalReferenceSequenceInsteadOfConsensus, int positionInReferenceSequence, int adjustmentToGappedPosition, GapList internalGaps, GapList gapsToInsertIntoReferenceSequence, CharSequence internalUngappedSequence, int sequenceNumberOfSequenceRequestingTheGapInsertion) throws DocumentOperationException {
        MappedSequence result;
        result = (mappedToOriginalReferenceSequenceInsteadOfConsensus ? consensusBuilder : referenceBuilder).addMappedSequence(  positionInReferenceSequence, adjustmentToGappedPosition, internalGaps, gapsToInsertIntoReferenceSequence, internalUngappedSequence, sequenceNumberOfSequenceRequestingTheGapInsertion );
        // A consensus gap placed exactly at referenceLength is the wrap-around gap of a circular
        // reference; its length is removed from the result's leading gaps, so leading gaps of 5
        // and a wrap-around gap of 2 leave 3.
        if (circular && consensusGaps != null && consensusGaps.getNumberOfGaps() > 0 && consensusGaps.getLastGapPosition() == referenceLength) {
            int trailingCircularGaps = consensusGaps.getGapLength(consensusGaps.getNumberOfGaps() - 1);
            if (result.leadingGapsLength < trailingCircularGaps) {
                // the output sequence has fewer leading gaps than the trailing circular gaps it must be extended by
                throw new IllegalStateException("result.leadingGapsLength=" + result.leadingGapsLength + " but trailingCircularGaps=" + trailingCircularGaps + " mappedToOriginalReferenceSequenceInsteadOfConsensus=" + mappedToOriginalReferenceSequenceInsteadOfConsensus + " positionInReferenceSequence=" + positionInReferenceSequence + " adjustmentToGappedPosition=" + adjustmentToGappedPosition + " this.adjustmentToGappedPosition=" + this.adjustmentToGappedPosition + " originalRefSeqPositionInConsensus=" + originalRefSeqPositionInConsensus + " realReferenceSequenceLength=" + realReferenceLength + " referenceSequenceLength=" + referenceLength
                        + " realReferenceSequenceLength=" + realReferenceLength
                        + " numberOfSequencesInContig=" + numberOfSequences
                        + " sequenceNumberOfSequenceRequestingTheGapInsertion=" + sequenceNumberOfSequenceRequestingTheGapInsertion
                        + " internalUngappedSequence.length=" + internalUngappedSequence.length() + " internalLength=" + result.internalSequence.length() + " consensusMappingConsensusGaps=" + consensusGaps + " consensusMappingReferenceSequenceGaps=" + referenceGaps + " internalGaps=" + internalGaps + " gapsToInsertIntoReferenceSequence=" + gapsToInsertIntoReferenceSequence + " result.gaps=" + result.gaps);
            }
            // The check above ensures this subtraction never leaves a negative leading gap count.
            result.leadingGapsLength -= trailingCircularGaps;
        }
        return result;
    }

    /**
     * For a circular reference with a gap at referenceLength, copies that gap's length to position
     * 0. The gap at the end is kept as well, and every other list is returned unchanged.
     */
    public GapList mergeCircularGaps() {
        if (circular && consensusGaps.getNumberOfGaps() != 0 && consensusGaps.getLastGapPosition() == referenceLength) {
            int trailingCircularGaps = consensusGaps.getGapLength(consensusGaps.getNumberOfGaps() - 1);
            GapList.Builder builder = new GapList.Builder();
            for (int i = 0; i < consensusGaps.getNumberOfGaps(); i++) {
                int start = consensusGaps.getGapPosition(i);
                int size = consensusGaps.getGapLength(i);
                // Only the first gap is examined: a leading gap absorbs the wrap-around length,
                // otherwise a new gap is added at 0. For example, {(0,1),(50,2),(100,3)} with
                // length 100 becomes {(0,4),(50,2),(100,3)}.
                if (i == 0) {
                    if (start == 0) {
                        size += trailingCircularGaps;
                    } else {
                        builder.addGap(0, trailingCircularGaps);
                    }
                }
                builder.addGap(start, size);
            }
            return builder.build();
        } else {
            return consensusGaps;
        }
    }

    /**
     * Identifier generated once when the mapper is created and never persisted with the spooled
     * reads.
     */
    public URN getUrn() {
        return urn;
    }
}
