/*
 * Static helpers for contig assembly. They include a base-complement table, offset arithmetic that
 * turns a blast hit between two reads into overlap bounds, a conflict check over overlapping
 * columns, debug dumps, and in-place column editing. isReversed sets the orientation that
 * computeOverhang uses, and computeStart and computeEnd clip a read's span by that overhang.
 * reverseContig moves every read, flips its gaps and mirrors the consensus and counter arrays. For
 * an odd-length range it hands the middle column to copyColumn, then recomputes the consensus.
 * Every column method turns a contig position into an array index by subtracting the contig's
 * offset, so positions must fall inside those arrays.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import unnamed.DebugLog;
import unnamed.GapList;

/**
 * utility methods for dealing with contigs
 */
class ContigUtils {
    /** Indexed by ASCII - value of complementary base */ 
    public static final byte[] complementTable = new byte[256];

    static {
        // Every byte first maps to itself, so gaps, ambiguity codes and other symbols pass through
        // complementing unchanged; only the ten letters below are remapped. Nothing maps to U, so
        // complementing U twice gives T.
        for (int i = 0; i < 256; i++) {
            complementTable[i] = (byte)i;
        }
        complementTable['A'] = 'T';
        complementTable['T'] = 'A';
        complementTable['U'] = (byte)'A';
        complementTable['G'] = 'C';
        complementTable['C'] = 'G';
        complementTable['a'] = (byte)'t';
        complementTable['t'] = (byte)'a';
        complementTable['u'] = (byte)'a';
        complementTable['g'] = (byte)'c';
        complementTable['c'] = (byte)'g';
    }

    public static boolean debugFlag = false;
    public static boolean checkEnabled = true;

    public static void logAdjustedHits(AssemblyState state, ContigRead s1, ContigRead mid, boolean flipMid, int trueOffset,
            GapList s1vec, GapList midVec) {
        CharSequence adj1 = new ByteBackedCharSequence(state.scoreParams.getSequenceBytes(s1.sequenceIndex));

        CharSequence adj2 = new ByteBackedCharSequence(state.scoreParams.getSequenceBytes(mid.sequenceIndex));

        // The two toggles act as an exclusive-or: mid's sequence is reverse complemented only when
        // exactly one of flipMid and mid.reversed is true. s1 is flipped by its own reversed flag
        // alone.
        boolean adjust_flipped = false;

        if (flipMid) adjust_flipped = !adjust_flipped;
        if (mid.reversed) adjust_flipped = !adjust_flipped;
        if (s1.reversed) {
            adj1 = SequenceUtilities.reverseComplement(adj1);
        }

        if (adjust_flipped) {
            adj2 = SequenceUtilities.reverseComplement(adj2);
        }

        // Gap vectors are applied after orientation, so they must describe each read in its contig
        // orientation.
        adj1 = s1vec.apply(adj1);
        adj2 = midVec.apply(adj2);

        // A positive trueOffset pads mid's sequence with that many terminal gaps. A zero or
        // negative offset pads s1 instead, e.g. trueOffset=-3 gives adj1 three terminal gaps, so
        // both logged lines line up.
        if (trueOffset > 0) {
            adj2 = SequenceCharSequence.withTerminalGaps(trueOffset, adj2, 0);
        } else {
            adj1 = SequenceCharSequence.withTerminalGaps(-trueOffset, adj1, 0);
        }

        DebugLog.log("Adjusted Blast Hit=" + adj1);
        DebugLog.log("Adjusted Blast Hit=" + adj2);
    }

    /**
     * Starts from from's orientation and toggles on a reverse hit, then toggles back when ftr is
     * false. With ftr true the result is from.reversed XOR br.isReverseHit; with ftr false it is
     * always from.reversed.
     */
    public static boolean isReversed(ContigRead from, ContigRead to, boolean ftr, ContigBlastResult br) {
        boolean blast_reversed = br.isReverseHit;
        boolean reversed = from.reversed;

        if (blast_reversed) {
            reversed = !reversed;
        }
        if (!ftr && blast_reversed) {
            reversed = !reversed;
        }
        return reversed;
    }

    /**
     * Returns a signed column offset. The lhs side yields offsets that are positive to shift the
     * start right; the right side yields negative offsets to pull the end left. f1 and t1 swap
     * roles when ftr is false, and the final value is negated in that case.
     */
    public static int computeOverhang(ContigRead from, ContigRead to, boolean ftr, boolean lhs, GapList vector, ContigBlastResult br) {
        ContigRead f1 = ftr ? from : to;
        ContigRead t1 = ftr ? to : from;
        boolean reversed = isReversed(from, to, ftr, br);
        int lhsOffset;
        if (reversed) {
            if (lhs)
                lhsOffset = f1.distanceTo(t1, br);
            else
                lhsOffset = -f1.getReducedScore(br);
        } else {
            if (lhs)
                lhsOffset = f1.getReducedScore(br);
            else
                lhsOffset = -f1.distanceTo(t1, br);                    
        }
        if (!ftr) {
            lhsOffset = -lhsOffset;
        }
        // Account for gaps inside the overhang
        if (vector.gapCount() > 0) {
            // The overhang is computed in ungapped bases and widened by the gaps the vector counts
            // over its span. For example, a left offset of 5 with two gaps in that span becomes 7.
            if (lhs && lhsOffset > 0) {
                lhsOffset += vector.countGaps(0, lhsOffset);
            }
            // The right-hand overhang counts gaps over the last -lhsOffset ungapped positions. For
            // example, ulen=10 and lhsOffset=-3 counts gaps between 7 and 9 and makes the offset
            // more negative by that many.
            if (!lhs && lhsOffset < 0) {
                int ulen = from.getUngappedLength();
                lhsOffset -= vector.countGaps(ulen + lhsOffset, ulen - 1);
            }
        }
        return lhsOffset;
    }

    /**
     * Only a positive left overhang moves the start. For example, a read starting at 100 with
     * overhang 7 gives 107, while an overhang of zero or less keeps the read's own start.
     */
    public static int computeStart(ContigRead from, ContigRead to, boolean ftr, ContigBlastResult br) {
        int overhang = computeOverhang(from, to, ftr, true, from.gaps, br);

        // Find first overlapping position
        int p_st = from.getStart();
        if (overhang > 0) {
            p_st += overhang;
        }
        return p_st;
    }

    /**
     * Only a negative right overhang moves the end. For example, end 200 with overhang -4 gives
     * 196.
     */
    public static int computeEnd(ContigRead from, ContigRead to, boolean ftr, ContigBlastResult br) {
        int overhang = computeOverhang(from, to, ftr, false, from.gaps, br);
        int p_end = from.getEnd();
        if (overhang < 0) {
            p_end -= -overhang;
        }
        return p_end;
    }

    /**
     * Marks mismatches with '*' only up to the shorter string's length. If the strings differ only
     * in length, firstDiff stays -1.
     */
    public static void reportDifference(String expected, String got) {
        if (expected.equals(got))
            return;
        StringBuilder diff_b = new StringBuilder();
        int firstDiff = -1;
        for (int i = 0; i < Math.min(expected.length(), got.length()); i++) {
            if (expected.charAt(i) != got.charAt(i)) {
                diff_b.append("*");
                if (firstDiff == -1)
                    firstDiff = i;
            } else {
                diff_b.append(" ");
            }
        }
        DebugLog.log("First diff at " + firstDiff);
        DebugLog.log("expct:" + truncate(expected, 1000));
        DebugLog.log("got:  " + truncate(got, 1000));
        DebugLog.log("diff: " + truncate(diff_b.toString(), 1000));
        // When the first mismatch lies past column 100, the line truncation could hide it. So the
        // three lines are logged again from ten columns before it; firstDiff-10 is at least 91 and
        // lies within all three strings.
        if (firstDiff > 100) {
            DebugLog.log("...:" + truncate(expected.substring(firstDiff - 10), 1000));
            DebugLog.log("...:" + truncate(got.substring(firstDiff - 10), 1000));
            DebugLog.log("...:" + truncate(diff_b.substring(firstDiff - 10), 1000));
        }
    }

    /**
     * The result can be len+3 characters long because the ellipsis is appended after cutting.
     */
    public static String truncate(String str, int len) {
        if (str.length() > len)
            str = str.substring(0, len) + "...";
        return str;
    }

    /**
     * Counts consecutive '-' symbols from rawpos, stepping by inc and stopping after limit
     * positions or at the first non-gap. It reads the raw bytes when given, otherwise asks the
     * sequence. A limit of zero or less returns 0, and callers must keep every visited position
     * inside the sequence.
     */
    static int countLeadingGaps(ImmutableSequence sequence, byte[] seqbytes, int rawpos, int inc, int limit) {
        int n_gaps = 0;
        if (seqbytes != null) {
            while (limit > 0 && seqbytes[rawpos] == '-') {
                n_gaps++;
                rawpos += inc;
                limit--;
            }
        } else {
            while (limit > 0 && sequence.isGap(rawpos)) {
                n_gaps++;
                rawpos += inc;
                limit--;
            }
        }
        return n_gaps;
    }

    /**
     * checks if adjacent reads disagree, with an excessive number.
     */
    static void checkConflict(Contig contig, AssemblyState work, ContigRead s1, ContigRead s2, int map_l, int map_r, boolean closing, boolean prefix,
            ContigBlastResult br) throws DocumentOperationException {
        int confs = 0;
        int agrees = 0;
        // The overlap is the intersection of both reads' spans. If they do not overlap, the loops
        // do nothing and no exception is thrown.
        int ovlp_start = Math.max(s2.getStart(), s1.getStart());
        int ovlp_end = Math.min(s2.getEnd(), s1.getEnd());

        byte[] seqbytes1 = work.scoreParams.getSequenceBytes(s1.sequenceIndex);
        byte[] seqbytes2 = work.scoreParams.getSequenceBytes(s2.sequenceIndex);

        for (int ci = ovlp_start; ci <= ovlp_end; ci++) {
            byte b1 = s1.getBaseAt(seqbytes1, ci);
            byte b2 = s2.getBaseAt(seqbytes2, ci);
            // A column where either base is not an uppercase A, C, G, T or U counts as agreement,
            // so gaps and ambiguity codes never add conflicts.
            if (b1 != b2 && !(isNonStandardBase(b1) || isNonStandardBase(b2))) {
                confs++;
            } else {
                agrees++;
            }
        }

        // Fails only when conflicts outnumber agreements, exceed five, and the assembly is
        // circular. For example, 8 conflicts against 4 agreements throws on a circular assembly,
        // while 5 against 1 never does.
        if (confs > agrees && confs > 5 && work.isCircular()) {
            StringBuilder s1_sb = new StringBuilder();
            StringBuilder s2_sb = new StringBuilder();
            for (int ci = ovlp_start; ci <= ovlp_end; ci++) {
                byte b1 = s1.getBaseAt(seqbytes1, ci);
                byte b2 = s2.getBaseAt(seqbytes2, ci);
                s1_sb.append((char)b1);
                s2_sb.append((char)b2);

            }
            String msg = "When adding contig, sameCount=" + agrees + " differentCount=" + confs + " for existing seq=" + s1.sequenceIndex + " adding "
                    + s2.sequenceIndex + " s1=" + s1_sb + " s2=" + s2_sb;
            // The contig range is widened to the mapped bounds before the optional re-evaluation,
            // so the dumped consensus covers the new read's columns.
            contig.minStart = Math.min(contig.minStart, map_l);
            contig.maxEnd = Math.max(contig.maxEnd, map_r);
            if (prefix) {
                contig.evaluateRange(work, contig.minStart, contig.maxEnd, false, false, false);
                dumpConsensus(contig);
            }
            dumpRead(work, s1);
            dumpRead(work, s2);
            // The hit is applied only after both reads are dumped, so the log shows them before
            // the change; the exception follows regardless.
            if (closing)
                s1.applyHit(work, br);
            else
                s2.applyHit(work, br);
            throw new IllegalStateException(msg);
        }
    }

    private static boolean isNonStandardBase(byte b) {
        char c = (char)b;
        return c != 'A' && c != 'C' && c != 'G' && c != 'T' && c != 'U';
    }

    public static void dumpContig(Contig contig, String prefix, AssemblyState work) {
        dumpContigDetailed(contig, prefix, work, true);
    }


    /**
     * Logs a header, then the consensus when detail is set, then one line for every read in
     * sequence order.
     */
    public static void dumpContigDetailed(Contig contig, String prefix, AssemblyState work, boolean detail) {
        DebugLog.log(prefix + " length=" + contig.getLength() + " minLH=" + contig.minStart + " maxRH=" + contig.maxEnd + " minCons=" + contig.offset
                + " contig=" + contig.contigIndex);
        if (detail)
            dumpConsensus(contig);
        for (int i1 = 0; i1 < contig.sequenceCount; i1++) {
            dumpRead(work, contig.sequences[i1]);
        }
    }


    /**
     * Per-base counters exist only after initialisation, so they are printed only then; the
     * consensus string is always logged.
     */
    static void dumpConsensus(Contig contig) {
        if (contig.initialised) {
            DebugLog.log("ConsTot %s", new Object[]{ContigUtils2.formatConsensusCounts(contig, contig.totalCounts)});
            DebugLog.log("Cons-A  %s", new Object[]{ContigUtils2.formatConsensusCounts(contig, contig.countsA)});
            DebugLog.log("Cons-C  %s", new Object[]{ContigUtils2.formatConsensusCounts(contig, contig.countsC)});
            DebugLog.log("Cons-G  %s", new Object[]{ContigUtils2.formatConsensusCounts(contig, contig.countsG)});
            DebugLog.log("Cons-T  %s", new Object[]{ContigUtils2.formatConsensusCounts(contig, contig.countsT)});
            DebugLog.log("Cons--  %s", new Object[]{ContigUtils2.formatConsensusCounts(contig, contig.countsGap)});
        }
        DebugLog.log("Cons    %s", new Object[]{ContigUtils2.getConsensusString(contig)});
    }


    static void dumpRead(AssemblyState work, ContigRead sw) {
        ContigRead dent = sw;
        DebugLog.log("%7d %s", new Object[]{Integer.valueOf(dent.sequenceIndex), dent.toSequence(work)});
    }

    /**
     * Reverse complements a contig in place.
     */
    public static void reverseContig(Contig contig, AssemblyState work) throws DocumentOperationException {
        contig.pendingCount = -1;

        // Move all the sequences to their new position, and flip reversed.
        // finding new ungapped start

        for (int i = 0; i < contig.sequenceCount; i++) {
            ContigRead s1 = contig.sequences[i];
            // The read is placed at minStart plus its right extent, measured before its gaps and
            // orientation are changed below.
            s1.start = contig.minStart + s1.getRightExtent();
            s1.checkGaps();
            // Gaps are reversed against the ungapped length before the orientation flag flips.
            // checkGaps runs on both sides of the change.
            s1.setGaps(s1.gaps.reverse(s1.getUngappedLength()), work);
            s1.reversed = !s1.reversed;
            s1.checkGaps();
        }

        // Walks inwards from both ends and swaps each pair with complementing. For example,
        // minStart=0 and maxEnd=4 swaps (0,4) and (1,3), then column 2 meets itself and is
        // complemented in place.
        for (int start = contig.minStart, end = contig.maxEnd; start <= end; start++, --end) {
            if (start == end) {
                copyColumn(work, contig, start, contig, start, true);
            } else {
                // swap chars and counters
                int si = start - contig.offset;
                int ei = end - contig.offset;
                byte c_top = contig.consensus[si];
                byte c_bot = contig.consensus[ei];
                // Each column receives the complement of its mirror column, not of itself.
                contig.consensus[si] = complementTable[c_bot];
                contig.consensus[ei] = complementTable[c_top];
                if (contig.initialised) {
                    int sa = contig.countsA[si];
                    int ea = contig.countsA[ei];
                    int sc = contig.countsC[si];
                    int ec = contig.countsC[ei];
                    int sg = contig.countsG[si];
                    int eg = contig.countsG[ei];
                    int st = contig.countsT[si];
                    int et = contig.countsT[ei];
                    int sgap = contig.countsGap[si];
                    int egap = contig.countsGap[ei];
                    // Counts cross over as they swap: the A count at si takes ei's T count, and
                    // the C count takes ei's G count, matching the complemented consensus.
                    contig.countsA[si] = et;
                    contig.countsA[ei] = st;
                    contig.countsC[si] = eg;
                    contig.countsC[ei] = sg;
                    contig.countsG[si] = ec;
                    contig.countsG[ei] = sc;
                    contig.countsT[si] = ea;
                    contig.countsT[ei] = sa;
                    contig.countsGap[si] = egap;
                    contig.countsGap[ei] = sgap;
                }
                // Totals (and gap counts above) only swap, since complementing does not change
                // them.
                int ctot_top = contig.totalCounts[si];
                int ctot_bot = contig.totalCounts[ei];
                contig.totalCounts[si] = ctot_bot;
                contig.totalCounts[ei] = ctot_top;

            }
        }

        // The consensus is recomputed only after every column has moved.
        ContigUtils2.updateConsensus(contig, work, 0);
    }

    /**
     * Copy a column from another contig
     */
    public static void copyColumn(AssemblyState work, Contig fromContig, int fromPos, Contig toContig, int toPos, boolean reverseComplement)
            throws DocumentOperationException {
        // When the target keeps per-base counters, the source is initialised first so there are
        // counts to copy.
        if (toContig.initialised && !fromContig.initialised) {
            fromContig.initialise(work);
        }

        int to_idx = toPos - toContig.offset;
        int from_idx = fromPos - fromContig.offset;
        if (reverseComplement) {
            toContig.consensus[to_idx] = complementTable[fromContig.consensus[from_idx]];
            if (toContig.initialised) {
                // All four source counts are read before any write. This keeps an in-place
                // complement correct when source and target are the same column, as reverseContig
                // does.
                int ft = fromContig.countsT[from_idx];
                int fg = fromContig.countsG[from_idx];
                int fc = fromContig.countsC[from_idx];
                int fa = fromContig.countsA[from_idx];
                toContig.countsA[to_idx] = ft;
                toContig.countsC[to_idx] = fg;
                toContig.countsG[to_idx] = fc;
                toContig.countsT[to_idx] = fa;
            }
        } else {
            toContig.consensus[to_idx] = fromContig.consensus[from_idx];
            if (toContig.initialised) {
                toContig.countsA[to_idx] = fromContig.countsA[from_idx];
                toContig.countsC[to_idx] = fromContig.countsC[from_idx];
                toContig.countsG[to_idx] = fromContig.countsG[from_idx];
                toContig.countsT[to_idx] = fromContig.countsT[from_idx];
            }
        }
        // Gap counts and totals are copied unchanged in either orientation.
        if (toContig.initialised)
            toContig.countsGap[to_idx] = fromContig.countsGap[from_idx];
        toContig.totalCounts[to_idx] = fromContig.totalCounts[from_idx];
        // hitCount takes the larger of the two rather than their sum.
        toContig.hitCount = Math.max(toContig.hitCount, fromContig.hitCount);
    }

    /** similar to copyColumn, but counters are merged, not overwritten. */
    public static void addColumn(AssemblyState work, Contig fromContig, int fromPos, Contig toContig, int toPos, boolean reverseComplement)
            throws DocumentOperationException {
        // Counters are added into the target, so it must already be initialised, and the source
        // must be a different contig.
        if (!toContig.initialised)
            throw new IllegalStateException();
        if (fromContig == toContig)
            throw new IllegalArgumentException();
        if (!fromContig.initialised)
            fromContig.initialise(work);

        int to_idx = toPos - toContig.offset;
        int from_idx = fromPos - fromContig.offset;
        // Counts are added with complementing: the source's T count adds to the target's A count,
        // G to C, C to G and A to T.
        if (reverseComplement) {
            int ft = fromContig.countsT[from_idx];
            int fg = fromContig.countsG[from_idx];
            int fc = fromContig.countsC[from_idx];
            int fa = fromContig.countsA[from_idx];
            toContig.countsA[to_idx] += ft;
            toContig.countsC[to_idx] += fg;
            toContig.countsG[to_idx] += fc;
            toContig.countsT[to_idx] += fa;
        } else {
            toContig.countsA[to_idx] += fromContig.countsA[from_idx];
            toContig.countsC[to_idx] += fromContig.countsC[from_idx];
            toContig.countsG[to_idx] += fromContig.countsG[from_idx];
            toContig.countsT[to_idx] += fromContig.countsT[from_idx];
        }
        toContig.countsGap[to_idx] += fromContig.countsGap[from_idx];
        toContig.totalCounts[to_idx] += fromContig.totalCounts[from_idx];
        // Unlike copyColumn, the consensus byte is not copied; the base at toPos is called again
        // from the merged counts.
        ContigEditor.callBase(toContig, toPos);
    }
}
