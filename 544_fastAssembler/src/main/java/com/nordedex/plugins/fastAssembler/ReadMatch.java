/*
 * Holds one pairwise alignment between a query read and a hit read: which read was hit, its
 * orientation, the score, the mismatch count, the relative offset and the gaps each side needs.
 * Matches are built from BLAST results and can then be rescored. Rescoring first shifts and prunes
 * the gaps against the actual bases, then weights the score by mismatches. stripGapsNearEnds
 * removes gaps close to the ends of a joining region and moves offset with each removal. write and
 * the two readers share a compact binary layout whose field order and flag bits must stay in step.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.contig.DataIOUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a blast alignment between two reads
 */
class ReadMatch {
    boolean reverse;
    ContigGaps thisGaps;
    ContigGaps otherGaps;
    /**
     * Stays -1 until it is set from a BLAST result or a decoded record.
     */
    int sequenceNumber = -1;
    float score;
    int mismatches;
    int offset;/**
     * how many bases off sequenceNumber is relative to your sequence
     * sequence number j is offset positions relative to your sequence
     * = j.start - this.start
     */

    public int getOffset() {
        return offset;
    }

    /**
     * End of the hit relative to this read, from padded lengths. Example: offset 5, hit 100 bases
     * plus 2 gaps, this read 90 bases with no gaps gives 5 + 102 - 90 = 17.
     */
    public int computeEnd(BatchResult me, BatchResult otherSeq) {
        return offset + otherSeq.getUngappedLength() + otherGaps.getTotalLengthOfGaps() - me.getUngappedLength() - thisGaps.getTotalLengthOfGaps();
    }

    /**
     * The gap objects are shared by reference with the source, not duplicated.
     */
    public ReadMatch(ReadMatch copy) {
        this.reverse = copy.reverse;
        this.thisGaps = copy.thisGaps;
        this.otherGaps = copy.otherGaps;
        this.sequenceNumber = copy.sequenceNumber;
        this.score = copy.score;
        this.offset = copy.offset;
        this.mismatches = copy.mismatches;
    }

    /**
     * Builds the matches without rescoring, then sorts them highest score first.
     */
    public static List<ReadMatch> fromBlastResults(List<GeneiousBlast.BlastResult> hits) {
        List<ReadMatch> matches = new ArrayList<ReadMatch>(hits.size());
        for (GeneiousBlast.BlastResult hit : hits) {
            matches.add(new ReadMatch(hit));
        }
        GeneralUtilities.sort(matches, SCORE_ORDER);
        assert matches.size() < 2 || matches.get(0).score >= matches.get(1).score;
        return matches;
    }

    public ReadMatch(GeneiousBlast.BlastResult result, AssemblyState assemblyState, int queryNumber) {
        this(result);
        if (assemblyState != null) {
            rescore(assemblyState, queryNumber);
        }
    }
    private static Comparator<? super ReadMatch> SCORE_ORDER = new Comparator<ReadMatch>() {
        @Override
        public int compare(ReadMatch o1, ReadMatch o2) {
            // Orders by descending score. The difference is truncated to int, so scores less than
            // 1 apart, such as 3.7 and 3.2, compare as equal.
            return (int)(o2.score - o1.score);
        }
    };

    public ReadMatch(GeneiousBlast.BlastResult result) {
        this.sequenceNumber = result.sequenceID;
        this.score = result.score;
        this.mismatches = result.mismatchCount;
        // Example: query position 10 and hit position 3 give offset 7, and the query-side gaps are
        // then moved by 7. A negative offset moves the hit-side gaps by its magnitude instead, so
        // only the side whose hit starts further in is moved.
        this.offset = result.queryPosition - result.sequencePosition;
        this.reverse = result.reverse;
        thisGaps = ContigGaps.forPaddedGaps(
                result.indicesOfGapsInsertedInQueryHit,
                result.sizesOfGapsInsertedInQueryHit);

        otherGaps = ContigGaps.forPaddedGaps(result.indicesOfGapsInsertedInSequenceHit, result.sizesOfGapsInsertedInSequenceHit);
        if (offset > 0) {
            thisGaps = thisGaps.offsetBy(offset);
        }
        if (offset < 0) {
            otherGaps = otherGaps.offsetBy(-offset);
        }
    }

    /**
    * looks at the gaps near the ends of the supplied contig. If the gap is less than margin away from the given
    * start or end, and the gap does not close the end, then remove the gap. Note that start and end may be
    * either 0 and contig.length or contig.length and 0. For this purpose the direction is given by the sign of
    * offset.
    * @param contigStart the end where we think the end of the contig is that we are joining
    */
    public void stripGapsNearEnds(int contigStart, int contigEnd, int margin, boolean showDebug, int hitSequence, AssemblyState assemblyState) {
        if (showDebug) {
            Logs.temp("stripGapsNearEndsOfBlastHit(" + contigStart + "," + contigEnd + "," + margin + ")");
            Logs.temp("bestHitGapsInThisSequence=" + thisGaps);
            Logs.temp("bestHitGapsInOtherSequence=" + otherGaps);
            Logs.temp("sequencePositionOfOtherSequenceRelativeToThisSequence=" + offset);
            BatchResult.logAlignmentDetails(this, hitSequence, assemblyState);
        }
        // A zero margin strips nothing, though the debug lines above are still written.
        if (margin == 0) {
            return;
        }

        boolean changed;
        boolean topHalfChanged = false;

        // Repeats while any trim happened, because each removal changes offset and
        // alignedPosition, which can bring more gaps into range.
        do {
            changed = false;
            // first do the half where this sequence is queryPosition
            if (thisGaps.getNumberOfGaps() > 0) {
                // the so called end of the contig that we are adding to.

                // sequencePosition is where in this contig the blast hit starts
                // margin is how far from the end the gap has to be to get trimmed
                int actualMargin = margin;
                if (offset > 0) {
                    // but the end of the contig is actually margin plus the number of gaps before the start of the hit relative to the other sequence.
                    actualMargin += offset ;
                }
                // Example: margin 10 and offset 4 give actualMargin 14. Gaps at or below 14 are
                // dropped, gaps from 15 up are kept, and offset falls by the gap total removed.
                int gapsInRange = thisGaps.getTotalGapsInRange(Integer.MIN_VALUE, actualMargin);
                if (gapsInRange > 0) {
                    thisGaps = thisGaps.trimToRange(actualMargin + 1, Integer.MAX_VALUE);
                    // shift the gaps in the other sequence accordingly
                    offset-= gapsInRange;
                    changed = true;
                }
                // now the top end
                // the hit actually ends early because of gaps at the top end, so we move the end somewhere close to where the gaps are.
                int topEnd = contigStart - margin;
                // Example for the top end: contigStart 60, contigEnd 50, offset 3, hit gaps 2 and
                // query gaps 1 give alignedPosition 3 + 50 + 2 - 60 - 1 = -6. With margin 10,
                // topEnd is 60 - 10 - 6 = 44, and gaps from 44 up are dropped.
                int endOffset = alignedPosition(contigStart, contigEnd);
                if (endOffset < 0) {
                    topEnd += endOffset;
                }
                if (thisGaps.getTotalGapsInRange(topEnd, Integer.MAX_VALUE)> 0) {
                    thisGaps = thisGaps.trimToRange(Integer.MIN_VALUE, topEnd - 1);
                    changed = true;
                }
            }
            // and the other sequence
            if (otherGaps.getNumberOfGaps() > 0) {
                // Mirrors the bottom trim for the hit side: a negative offset widens the margin,
                // and removed gaps raise offset instead of lowering it.
                int actualBottomMargin = margin;
                if (offset < 0) {
                    actualBottomMargin -= offset ;
                }
                int gapsInRange = otherGaps.getTotalGapsInRange(Integer.MIN_VALUE, actualBottomMargin);
                if (gapsInRange > 0) {
                    otherGaps = otherGaps.trimToRange(actualBottomMargin + 1, Integer.MAX_VALUE);
                    // shift the gaps in the other sequence accordingly
                    offset+= gapsInRange;
                    changed = true;
                }
                // The hit side's top end starts from contigEnd and is pulled back by a positive
                // alignedPosition, the mirror of the query-side case.
                int topEnd = contigEnd - margin;
                int endOffset = alignedPosition(contigStart, contigEnd);
                if (endOffset > 0) {
                    topEnd -= endOffset;
                }
                if (otherGaps.getTotalGapsInRange(topEnd, Integer.MAX_VALUE)> 0) {
                    otherGaps = otherGaps.trimToRange(Integer.MIN_VALUE, topEnd - 1);
                    changed = true;
                }
                // changed may already be true from the query-side trims. topHalfChanged therefore
                // records a change in either half, but only on passes where the hit side has gaps.
                if (changed) {
                    topHalfChanged = true;
                }
            }
        } while (changed);
        if (showDebug && topHalfChanged) {
            Logs.temp("after stripGapsNearEndsOfBlastHit(" + contigStart + "," + contigEnd + "," + margin + ")");
            Logs.temp("bestHitGapsInThisSequence=" + thisGaps);
            Logs.temp("bestHitGapsInOtherSequence=" + otherGaps);
            Logs.temp("sequencePositionOfOtherSequenceRelativeToThisSequence=" + offset);
            BatchResult.logAlignmentDetails(this, hitSequence, assemblyState);
        }
    }

    private int alignedPosition(int contigStart, int contigEnd) {
        // contigEnd plus the hit's gap total, minus contigStart plus the query's gap total, with
        // offset added. Its sign decides which top-end limit gets pulled back.
        return offset + contigEnd + otherGaps.getTotalLengthOfGaps() - contigStart - thisGaps.getTotalLengthOfGaps();
    }

    void rescore(AssemblyState assemblyState, int sequenceNumber2) {
        // A query number of -1 turns on the debug logging.
        boolean showDebug = sequenceNumber2 == -1;
        if (showDebug) {
            Logs.temp("ascore for " + sequenceNumber2 + " vs " + sequenceNumber + "=" + score);
            BatchResult.logAlignmentDetails(this, sequenceNumber2, assemblyState);
        }
        // Gaps are realigned before the score changes, because hasEnoughMatches reads the
        // realigned gaps and offset.
        realignGaps(assemblyState, sequenceNumber2);
        // favour longer complete matches
        if (hasEnoughMatches(assemblyState, sequenceNumber2)) {
            // Example: score 100 with 3 mismatches becomes 100 - 40 = 60, then 60 / 5 = 12. With
            // no mismatches it becomes 100 / 2 = 50. If no shifted offset passes, the score is
            // kept unchanged before the clamp.
            if (mismatches >= 2) {
                score -= (mismatches -1) * 20;
            }
            score = score/(2 + mismatches);
        }
        if (score < 1.0f) {
            // keep the score positive
            score = 1.0f;
        }

        if (showDebug) {
            Logs.temp("score for " + sequenceNumber2 + " vs " + sequenceNumber + "=" + score);
            BatchResult.logAlignmentDetails(this, sequenceNumber2, assemblyState);
        }


    }

    /**
    * attempt to make the gaps in this match line up closer
    *
    * @param sequenceNumber2 the number of the sequence this match was found for
    */
    void realignGaps(AssemblyState assemblyState, int sequenceNumber2) {
        if (!BatchResult.verbose) {
            // false results in faster but less accurate assemblies.
            return;
        }

        // There is nothing to shift when neither side has gaps.
        if (otherGaps.getTotalLengthOfGaps() == 0 && thisGaps.getTotalLengthOfGaps() == 0) {
            return;
        }

        // handle situation where we have mutations close to fixed size gaps
        byte[] seq1 = assemblyState.sequences.getSequence(sequenceNumber2);
        byte[] seq2 = assemblyState.sequences.getSequence(sequenceNumber);
        // The query is always read with the reverse flag applied, as seq1 here and as seq2 in the
        // second call below; the hit is read as stored.
        thisGaps = shiftGaps(seq1, seq2, thisGaps, otherGaps, reverse, false, offset);
        // assume seq1 starts at 0
        thisGaps = thisGaps.trimToRange(Integer.MIN_VALUE, seq1.length - 1);
        // A gap at or before the first base is folded into offset instead, so after this step the
        // query gap list starts above position 0.
        if (thisGaps.getNumberOfGaps() > 0 && thisGaps.getFirstGapPosition() <= 0) {
            offset -= thisGaps.getGapSize(0);
            thisGaps = thisGaps.trimToRange(1, Integer.MAX_VALUE);
        }
        // The hit side is shifted against the updated query gaps with the offset negated, since
        // offset is measured from the query.
        otherGaps = shiftGaps(seq2, seq1, otherGaps, thisGaps, false, reverse, -offset);
        otherGaps = otherGaps.trimToRange(Integer.MIN_VALUE, seq2.length - 1);

        if (otherGaps.getNumberOfGaps() > 0 && otherGaps.getFirstGapPosition() <= 0) {
            offset += otherGaps.getGapSize(0);
            otherGaps = otherGaps.trimToRange(1, Integer.MAX_VALUE);
        }

        // Gaps both sides share are removed first. Then each side is trimmed against the other's
        // padded length, and the hit side uses the query gaps as already trimmed.
        removeMatchingGaps();
        thisGaps = trimGaps(thisGaps, seq2.length + otherGaps.getTotalLengthOfGaps(), true);
        otherGaps = trimGaps(otherGaps, seq1.length + thisGaps.getTotalLengthOfGaps(), false);
    }

    private boolean hasEnoughMatches(AssemblyState assemblyState, int sequenceNumber2) {
        // The larger of the two read lengths bounds the shifts tried, and a zero bound rejects at
        // once.
        int minimum = Math.max(assemblyState.lengthOf(sequenceNumber2), assemblyState.lengthOf(sequenceNumber));

        if (minimum == 0) {
            return false;
        }

        byte[] seq1 = assemblyState.sequences.getSequence(sequenceNumber2);
        byte[] seq2 = assemblyState.sequences.getSequence(sequenceNumber);
        // Tries shifts +1, -1, +2, -2 and so on up to the bound, and returns true at the first
        // that passes. Shift 0 is never tried.
        for (int i = 1; i <= minimum; i++) {
            boolean matchesPositive = matchesAtOffset(assemblyState, sequenceNumber2, i, seq1, seq2, reverse, false);
            if (matchesPositive) {
                return true;
            }
            boolean matchesNegative = matchesAtOffset(assemblyState, sequenceNumber2, -i, seq1, seq2, reverse, false);
            if (matchesNegative) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAtOffset(AssemblyState assemblyState, int sequenceNumber2, int i, byte[] seq1, byte[] seq2, boolean reverse1, boolean reverse2) {
        BatchResult s1 = assemblyState.results[sequenceNumber2];
        BatchResult s2 = assemblyState.results[sequenceNumber];
        int matches = 0;
        int mismatches = 0;
        // Padded lengths: the ungapped length plus the inserted gap total.
        int length1 = s1.getUngappedLength() + thisGaps.getTotalLengthOfGaps();
        int length2 = s2.getUngappedLength() + otherGaps.getTotalLengthOfGaps();
        for (int j = 0; j < length1; j++) {
            byte base = baseAt(seq1, thisGaps.getUnpaddedPosition(j), reverse1);
            // The hit's padded position opposite query position j, moved by the extra shift i.
            int oPos = j - offset + i;
            if (oPos < 0 || oPos >= length2) {
                continue;
            }
            // be strict about when we count matches to gaps.
            byte base2 = baseAt(seq2, otherGaps.getUnpaddedPosition(oPos), reverse2);
            if (base == base2) {
                matches++;
            } else {
                mismatches++;
            }
            // Gives up as soon as a sixth mismatch is seen.
            if (mismatches > 5) {
                return false;
            }
        }

        // Halving is integer division: 10 matches with 4 mismatches pass (5 > 4), but 9 with 4
        // fail (4 > 4 is false). Fewer than 8 matches always fail.
        return (matches >= 8 && (matches/2) > mismatches);
    }

    /**
     * Works on the passed gap list, which shadows the field, and returns the moved result; the
     * field itself is not changed here.
     */
    private static ContigGaps shiftGaps(byte[] seq1, byte[] seq2, ContigGaps thisGaps, ContigGaps otherGaps, boolean reverse1, boolean reverse2, int offset) {
        // Two passes: the first walks the gaps from last to first and compares against the base
        // before each gap. The second walks from first to last and compares against the base at
        // the gap position.
        for (int shift = 0; shift < 2; shift++) {
            boolean shiftRight = shift == 0;

            for (int step = 0; step < thisGaps.getNumberOfGaps(); step++) {
                int k = shiftRight ? thisGaps.getNumberOfGaps() - 1 - step : step;
                int gapPos = thisGaps.getGapPosition(k);
                int gapSize = thisGaps.getGapSize(k);
                int j = shiftRight ? gapPos - 1 : gapPos;

                if (j < 0 || j >= seq1.length) {
                    continue;
                }
                byte base = baseAt(seq1, j, reverse1);
                for (int i = 0; i < gapSize; i++) {
                    int pos = shiftRight ? gapSize - 1 - i : i;
                    // Padded position of the pos-th slot of this gap, counted back from the padded
                    // position of the base after it. Subtracting offset maps it into the hit's
                    // padded frame.
                    int paddedPos = thisGaps.getPaddedPosition(gapPos) - (gapSize - pos);
                    int oPaddedPos = paddedPos - offset;
                    if (i == 0) {
                        // if the neighbouring base lies outside the other sequence, move the gap
                        int oPaddedPos2 = thisGaps.getPaddedPosition(j) - offset;
                        if (oPaddedPos2 < 0 || oPaddedPos2 >= (seq2.length + otherGaps.getTotalLengthOfGaps())) {
                            thisGaps = shiftRight ? thisGaps.moveGapLeft(paddedPos) : thisGaps.moveGapRight(paddedPos);
                            // step-- cancels the loop increment, so after a move the same gap
                            // index is processed again.
                            step--;
                            break;
                        }
                    }
                    if (thisGaps.getNumberOfGaps() > 1000) {
                        // simplification to prevent combinatorial explosion
                        break;
                    }
                    // A gap slot opposite a gap has no base to compare.
                    if (otherGaps.isGap(oPaddedPos)) {
                        continue;
                    }
                    int oPos = otherGaps.getUnpaddedPosition(oPaddedPos);
                    if (oPos < 0 || oPos >= seq2.length) {
                        continue;
                    }
                    byte otherBase = baseAt(seq2, oPos, reverse2);
                    // When the neighbouring base equals the base opposite the gap slot, the gap is
                    // moved: with moveGapLeft in the first pass and moveGapRight in the second.
                    if (otherBase == base) {
                        thisGaps = shiftRight ? thisGaps.moveGapLeft(paddedPos) : thisGaps.moveGapRight(paddedPos);
                        step--;
                        break;
                    }
                }
            }
        }
        return thisGaps;
    }

    /**
     * Reverse reading takes bases from the far end and complements them through the lookup table.
     * With length 10, j = 2 reads seq1[7].
     */
    private static byte baseAt(byte[] seq1, int j, boolean reverse1) {
        if (reverse1) {
            byte base = seq1[seq1.length - 1 - j];
            return ContigPolisher.complement[base];
        } else {
            return seq1[j];
        }
    }

    /**
     * if there are gaps at the same position in both contigs then we can remove them as they aren't
     * helping us to match our sequences up.
     */
    private void removeMatchingGaps() {
        for (int i = 0; i < thisGaps.getNumberOfGaps(); i++) {
            int gapPos = thisGaps.getGapPosition(i);
            int gapSize = thisGaps.getGapSize(i);
            for (int j = 0; j < gapSize; j++) {
                // Each gap slot is mapped into the hit's padded frame by subtracting offset, as in
                // shiftGaps.
                int paddedPos = thisGaps.getPaddedPosition(gapPos) - (gapSize - j);
                int oPaddedPos = paddedPos - offset;

                if (otherGaps.isGap(oPaddedPos)) {
                    int unpaddedPosition = otherGaps.getUnpaddedPosition(oPaddedPos);
                    // Deletes the gap from both sides, then revisits the same index because the
                    // gap list has changed.
                    thisGaps = thisGaps.deleteGap(gapPos);
                    otherGaps = otherGaps.deleteGap(unpaddedPosition);
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * if the gap position is more than offset past the length of the sequence we can remove it as
     * it is out of range. We can't just do this externally, since it may be in range further down
     * the contig/sequence.
     */
    private ContigGaps trimGaps(ContigGaps gaps, int otherLength, boolean direction) {
        // direction true is the query side, which subtracts offset; false is the hit side, which
        // adds it.
        for (int i = 0; i < gaps.getNumberOfGaps(); i++) {
            int gapPos2 = gaps.getGapPosition(i);
            int gapSize2 = gaps.getGapSize(i);
            for (int j = 0; j < gapSize2; j++) {
                int dir = (direction ? 1 : -1);
                int paddedPos2 = gaps.getPaddedPosition(gapPos2) - (gapSize2 - j) - offset * dir;
                // A slot before the start is deleted, offset moves by one toward it, and the gap
                // index is revisited. A slot at or past otherLength is deleted without touching
                // offset.
                if (paddedPos2 < 0 || paddedPos2 >= otherLength) {
                    gaps = gaps.deleteGap(gapPos2);
                    if (paddedPos2 < 0) {
                        offset += direction ? -1 : 1;
                        i--;
                        break;
                    }
                }
            }
        }
        return gaps;
    }

    public int write(DataOutput output) throws IOException {
        // Flag byte layout: bit 0 is reverse, the bits from getUnSignedFlags and getSignedFlags
        // describe how score and offset are encoded, 32 and 64 mark a present gap list on each
        // side, and 128 marks a mismatch byte.
        int flags = (reverse ? 1 : 0);

        // The score is stored as a truncated int, so a decoded match carries a whole-number score:
        // 12.8 comes back as 12.
        int int1score = (int)score;
        assert int1score >= 0;
        if (int1score < 0) {
            int1score = 0;
        }

        flags |= DataIOUtilities.getUnSignedFlags(int1score, 1) |
                DataIOUtilities.getSignedFlags(offset, 3);

        if (thisGaps.getNumberOfGaps() > 0) {
            flags |= 32;
        }
        if (otherGaps.getNumberOfGaps() > 0) {
            flags |= 64;
        }
        if (mismatches > 0) {
            flags |= 128;
        }
        output.writeByte(flags);
        output.writeInt(sequenceNumber);

        // The 5 counts the flag byte plus the four-byte sequence number, and the value writers
        // return their own byte counts. The total must match the bytes actually written, because
        // HitWriter derives file offsets from it.
        int size = 5 + DataIOUtilities.writeUnsignedValue(output, int1score) +
                DataIOUtilities.writeSignedValue(output, offset);

        if (mismatches > 0) {
            // Counts above 127 are stored as 127 so the value fits a signed byte, and the decoded
            // count is capped the same way.
            output.writeByte(mismatches < 128 ? mismatches : 127);
            size++;
        }
        if (thisGaps.getNumberOfGaps() > 0) {
            size += thisGaps.writeObject(output);
        }
        if (otherGaps.getNumberOfGaps() > 0) {
            size += otherGaps.writeObject(output);
        }
        return size;
    }

    /**
     * Must read the fields in exactly the order write used. Absent optional fields keep their
     * defaults: mismatches 0 and ContigGaps.NONE.
     */
    public static ReadMatch read(DataInput input) throws IOException {
        ReadMatch result = new ReadMatch();

        byte flags = input.readByte();
        result.reverse = ((flags & (1 << 0)) != 0);
        result.sequenceNumber = input.readInt();
        result.score = DataIOUtilities.readUnsignedValue(input, flags, 1);

        result.offset = DataIOUtilities.readSignedValue(input, flags, 3);

        // flags is a signed byte, but promotion to int sign-extends it, so a set top bit still
        // gives a nonzero result with 128.
        if ((flags & 128) != 0) {
            result.mismatches = input.readByte();
        }
        result.thisGaps = ((flags & 32) != 0) ? ContigGaps.readObject(input) : ContigGaps.NONE;
        result.otherGaps = ((flags & 64) != 0) ? ContigGaps.readObject(input) : ContigGaps.NONE;

        return result;
    }

    /**
     * Same layout as read, decoded from the buffer's current position; the buffer is left just
     * past the record, ready for the next one.
     */
    public static ReadMatch readFromBuffer(ByteBuffer buffer) throws IOException {
        ReadMatch result = new ReadMatch();

        byte flags = buffer.get();
        result.reverse = ((flags & (1 << 0)) != 0);
        result.sequenceNumber = buffer.getInt();
        result.score = DataIOUtilities.readUnsignedValue(buffer, flags, 1);

        result.offset = DataIOUtilities.readSignedValue(buffer, flags, 3);

        if ((flags & 128) != 0) {
            result.mismatches = buffer.get();
        }
        result.thisGaps = ((flags & 32) != 0) ? ContigGaps.readObject(buffer) : ContigGaps.NONE;
        result.otherGaps = ((flags & 64) != 0) ? ContigGaps.readObject(buffer) : ContigGaps.NONE;

        return result;
    }

    /**
     * Used by the two decoders, which then set the fields from the stream.
     */
    private ReadMatch() {
        // blank
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadMatch that = (ReadMatch) o;

        // mismatches is left out here and in hashCode, so matches that differ only in mismatches
        // are equal and hash alike.
        if (reverse != that.reverse) return false;
        if (Float.compare(that.score, score) != 0) return false;
        if (sequenceNumber != that.sequenceNumber) return false;
        if (offset != that.offset) return false;
        if (otherGaps != null ? !otherGaps.equals(that.otherGaps) : that.otherGaps != null)
            return false;
        if (thisGaps != null ? !thisGaps.equals(that.thisGaps) : that.thisGaps != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (reverse ? 1 : 0);
        result = 31 * result + (thisGaps != null ? thisGaps.hashCode() : 0);
        result = 31 * result + (otherGaps != null ? otherGaps.hashCode() : 0);
        result = 31 * result + sequenceNumber;
        // +0.0f hashes to 0. -0.0f is unequal to +0.0f under Float.compare and hashes from its own
        // bits, which keeps hashCode consistent with equals.
        result = 31 * result + (score != +0.0f ? Float.floatToIntBits(score) : 0);
        result = 31 * result + offset;
        return result;
    }

    @Override
    public String toString() {
        return "ContigBlastResult{" +
                "isReverseHit=" + reverse +
                ", bestHitGapsInThisSequence=" + thisGaps +
                ", bestHitGapsInOtherSequence=" + otherGaps +
                ", sequenceNumberOfBestHit=" + sequenceNumber +
                ", scoreOfBestHit=" + score +
                ", sequencePositionOfOtherSequenceRelativeToThisSequence=" + offset +
                '}';
    }
}
