/*
 * Static helpers for the assembler, built around contig coordinates: a nucleotide complement
 * table, orientation and offset arithmetic, an overlap conflict check, debug logging, and column
 * operations on a contig's consensus and count arrays. getStartPosition and getEndPosition build
 * on getOffset, which builds on isReversedOrientation to turn a ContigBlastResult between two
 * placed reads into positions in the contig. Contig positions become array indices by subtracting
 * the contig's minConsensus, and the per-base count arrays are only touched when hasColumnCounts
 * is set. reverseContigSequence mirrors reads and columns, and it relies on copyColumn to
 * complement the odd middle column in place.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

class AssemblyUtils
{

    /**
     * Complement lookup table.
     */
    public static final byte[] COMPLEMENT = new byte[256];

    static
    {
        // Start from the identity so that unlisted codes pass through unchanged.
        for(int i = 0; i < 256; i++)
        {
            COMPLEMENT[i] = (byte) i;
        }
        COMPLEMENT['A'] = 'T';
        COMPLEMENT['T'] = 'A';
        COMPLEMENT['U'] = 'A';
        COMPLEMENT['G'] = 'C';
        COMPLEMENT['C'] = 'G';

        COMPLEMENT['a'] = 't';
        COMPLEMENT['t'] = 'a';
        COMPLEMENT['u'] = 'a';
        COMPLEMENT['g'] = 'c';
        COMPLEMENT['c'] = 'g';
    }


    public static boolean verbose = false;
    public static boolean strict = true;


    /**
     * Logs the two reads of a hit as gapped strings that line up column by column, for debugging.
     */
    public static void logAdjustedHit(AssemblyContext p, PlacedSequence me, PlacedSequence that, boolean forward, int offsetPos, com.nordedex.geneious.common.a.a gapsL, com.nordedex.geneious.common.a.a gapsR) {
        CharSequence as = new ByteBackedCharSequence(p.sequenceStore.getBytes(me.sequenceIndex));
        CharSequence bs = new ByteBackedCharSequence(p.sequenceStore.getBytes(that.sequenceIndex));

        // The second read is reverse complemented when exactly one of forward and that.reversed is
        // true.
        boolean doComplement = forward;
        doComplement = that.reversed ? !doComplement : doComplement;
        if(me.reversed)
            as = SequenceUtilities.reverseComplement(as);

        if(doComplement)
            bs = SequenceUtilities.reverseComplement(bs);

        as = gapsL.a(as);
        bs = gapsR.a(bs);

        // A positive offset pads the second string with that many leading gaps; otherwise the
        // first string is padded with -offsetPos gaps, which is zero padding when the offset is 0.
        // For example, offsetPos 3 shifts bs right by three columns.
        if(offsetPos>0)
        {
            bs = SequenceCharSequence.withTerminalGaps(offsetPos, bs, 0);
        } else
            as = SequenceCharSequence.withTerminalGaps(-offsetPos, as, 0);

        Logs.info("Adjusted Blast Hit=" +as);
        Logs.info("Adjusted Blast Hit=" +bs);
    }


    /**
     * The result is hit.isReverseHit flipped once if me is reversed, and flipped again if the hit
     * is reverse and forward is false. For example, reverse hit, me not reversed, forward false
     * gives true and then false. The that argument is not read.
     */
    public static boolean isReversedOrientation(PlacedSequence me, PlacedSequence that, boolean forward,
                                                ContigBlastResult hit) {
        boolean reversed = hit.isReverseHit;
        reversed = me.reversed ? !reversed : reversed;
        if(!forward && hit.isReverseHit)
            reversed = !reversed;
        return reversed;
    }

    public static int getOffset(PlacedSequence me, PlacedSequence that, boolean forward, boolean getLeftOffset,
                                com.nordedex.geneious.common.a.a correctedGaps, ContigBlastResult hit) {

        // The forward flag decides which read's hit geometry is measured from; the sign is undone
        // below for the non-forward case.
        PlacedSequence first, second;
        if(forward) { first = me; second = that; }
        else { first = that; second = me; }

        int offsetPos;
        // A reversed orientation swaps which quantity gives the left and which gives the right
        // offset. The right offset is always negated, so a negative right value means the end is
        // pulled in.
        if(isReversedOrientation(me, that, forward, hit)) {
            if(getLeftOffset) {
                offsetPos = first.getOffsetFrom(second, hit);
            } else offsetPos = -first.getOverlapLength(hit);
        } else {
            if(getLeftOffset) {
                offsetPos = first.getOverlapLength(hit);
            } else offsetPos = -first.getOffsetFrom(second, hit);
        }
        if(!forward)
            offsetPos = -offsetPos;

        // Only nonzero results are corrected, each on its own side. For example, myLen 100 and
        // offsetPos -10 subtracts correctedGaps.d(90, 99), the range covering the last ten
        // positions.
        if(correctedGaps.c() > 0) {
            if(getLeftOffset && offsetPos > 0)
                offsetPos += correctedGaps.d(0, offsetPos);
            if(!getLeftOffset && offsetPos < 0) {
                int myLen = me.getUngappedLength();
                offsetPos -= correctedGaps.d(myLen + offsetPos, myLen - 1);
            }
        }
        return offsetPos;
    }

    /**
     * Only a positive left offset moves the start: contigStart 50 with offset 12 gives 62, while
     * offset -5 leaves 50.
     */
    public static int getStartPosition(PlacedSequence me, PlacedSequence that, boolean forward, ContigBlastResult hit) {
        int offsetPos = getOffset(me, that, forward, true, me.gaps, hit);
        int retPos = me.getContigStart();
        if(offsetPos > 0)
            retPos += offsetPos;
        return retPos;
    }

    /**
     * Only a negative right offset moves the end inward: contigEnd 149 with offset -10 gives 139,
     * while a positive offset leaves 149.
     */
    public static int getEndPosition(PlacedSequence me, PlacedSequence that, boolean forward, ContigBlastResult hit) {
        int offsetPos = getOffset(me, that, forward, false, me.gaps, hit);
        int retPos = me.getContigEnd();
        if(offsetPos < 0)
            retPos -= -offsetPos;
        return retPos;
    }


    /**
     * Prints expected and actual strings with a marker line carrying '*' under each differing
     * column. Only the common prefix is compared, so if the strings differ only in length, pos
     * stays -1.
     */
    public static void logDiff(String s, String s1) {
        if(!s.equals(s1)) {
            StringBuilder buf = new StringBuilder();
            int pos = -1;
            for (int i = 0; i < Math.min(s.length(), s1.length()); i++) {
                if(s.charAt(i) != s1.charAt(i))
                {
                    buf.append("*");
                    if(pos == -1) pos = i;
                } else buf.append(" ");
            }
            Logs.info("First diff at " + pos);
            Logs.info("expct:" + truncate(s, 1000));
            Logs.info("got:  " + truncate(s1, 1000));
            Logs.info("diff: " + truncate(buf.toString(), 1000));
            // For a late first difference, the lines are repeated from ten columns before it. The
            // pos > 100 test keeps pos-10 from going negative.
            if(pos > 100) {
                Logs.info("...:" + truncate(s.substring(pos-10), 1000));
                Logs.info("...:" + truncate(s1.substring(pos-10), 1000));
                Logs.info("...:" + truncate(buf.substring(pos-10), 1000));
            }
        }
    }

    /**
     * Strings longer than len are cut to len characters and followed by "...", so the result can
     * be len+3 long.
     */
    public static String truncate(String s, int len) {
        if(s.length() > len) {
            s = s.substring(0, len) + "...";
        }
        return s;
    }

    /**
     * Return the number of consecutive gaps starting at the given position, moving by |step|
     * and looking at no more than |len| positions.
     */
    static int countLeadingGaps(ImmutableSequence seq, byte[] chars, int position, int step, int len) {
        int ret = 0;
        // The byte array is preferred when given, and the sequence object is used otherwise. A
        // negative step scans backwards. Only positions actually visited are read, so the caller
        // must keep each visited position, up to the first non-gap, inside the data.
        if(chars != null) {
            while(len > 0 && chars[position] == '-')
            {
                ret++;
                position += step;
                len--;
            }
        } else {
            while(len > 0 && seq.isGap(position)){
                ret++;
                position += step;
                len--;
            }
        }
        return ret;
    }



    /**
     * Check to see the contigs we are about to merge or add are not very inconsistent.
     * Throws an exception if more than half of the overlapping bases, and more than 5, differ.
     *
     */
    static void checkConflict(FastDeNovoAssemblyContig newContig, AssemblyContext p, PlacedSequence seq1, PlacedSequence seq2, int left, int right, boolean doAdd, boolean changeConsensus, ContigBlastResult hit) throws DocumentOperationException {
        // The check is a no-op unless the context enables conflict checking.
        if(!p.isCheckingConflicts())
            return;

        // The overlap is the inclusive intersection of the two reads' contig ranges. If they do
        // not overlap, end < start, both counts stay 0 and nothing is thrown.
        int start = Math.max(seq2.getContigStart(), seq1.getContigStart());
        int end = Math.min(seq2.getContigEnd(), seq1.getContigEnd());

        byte[] chars1 = p.sequenceStore.getBytes(seq1.sequenceIndex);
        byte[] chars2 = p.sequenceStore.getBytes(seq2.sequenceIndex);

        int sameCount = 0;
        int differentCount = 0;
        for(int i = start; i <= end; i++) {
            byte c1 = seq1.readNucleotide(chars1, i);
            byte c2 = seq2.readNucleotide(chars2, i);
            // A column counts as agreeing when either base is anything other than an upper-case A,
            // C, G, T or U. For example, a gap or an N against any base counts as the same.
            if(c1 == c2 || isAmbiguous(c1) || isAmbiguous(c2))
                sameCount++;
            else
                differentCount++;
        }
        // Both limits must be passed. 12 different against 8 same throws, while 4 different
        // against 0 same does not.
        if(differentCount > sameCount && differentCount > 5) {
            StringBuilder b1 = new StringBuilder();
            StringBuilder b2 = new StringBuilder();
            for(int i = start; i <= end; i++) {
                byte c1 = seq1.readNucleotide(chars1, i);
                byte c2 = seq2.readNucleotide(chars2, i);

                b1.append((char)c1);
                b2.append((char)c2);
            }
            String message = "When adding contig, sameCount=" + sameCount + " differentCount=" + differentCount + " for existing seq=" + seq1.sequenceIndex + " adding " + seq2.sequenceIndex + " s1=" + b1 + " s2=" + b2;
            // Before throwing, the contig bounds are widened, the consensus is optionally
            // recomputed and logged, and both reads and the hit are logged for diagnosis. The hit
            // is logged under seq1 when doAdd is set and under seq2 otherwise.
            newContig.minLeft = Math.min(newContig.minLeft, left);
            newContig.maxRight = Math.max(newContig.maxRight, right);
            if(changeConsensus) {
                newContig.computeConsensus(p, newContig.minLeft, newContig.maxRight, false, false, 1);
                logConsensus(newContig);
            }
            logRead(p, seq1);
            logRead(p, seq2);
            if(doAdd) seq1.addHit(p, hit);
            else seq2.addHit(p, hit);
            throw new IllegalStateException(message);
        }

    }

    /** Return true if not an unambiguous nucleotide. */
    private static boolean isAmbiguous(byte c1) {
        // Lower-case bases, gaps and IUB ambiguity codes all return true.
        return ((char)c1) != 'A' && ((char)c1) != 'C' && ((char)c1) != 'G' && ((char)c1) != 'T' && ((char)c1) != 'U';
    }

    public static void logContig(FastDeNovoAssemblyContig contig, String comment, AssemblyContext p)
    {
        logContigDetails(contig, comment, p, true);

        try
        {
            // The recalculation runs after the log output, and its checked exception is rethrown
            // unchecked so that callers need no throws clause.
            ContigConsensus.recalculate(contig, p);
        } catch(DocumentOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void logContigDetails(FastDeNovoAssemblyContig newContig, String comment, AssemblyContext p, boolean showConsensus)
    {
        Logs.info(comment + " length=" + newContig.getLength()
                + " minLH=" + newContig.minLeft + " maxRH=" + newContig.maxRight + " minCons=" + newContig.minConsensus + " contig=" + newContig.contigIndex);
        if(showConsensus)
            logConsensus(newContig);
        // Contigs with more than 100 reads log only the header and the consensus, not each read.
        if(newContig.readCount > 100)
            return;
        for (int i = 0; i < newContig.readCount; i++)
        {
            logRead(p, newContig.reads[i]);
        }
    }

    static void logConsensus(FastDeNovoAssemblyContig newContig) {
        // Per-base count rows exist only when column counts are kept; the consensus row is always
        // logged.
        if(newContig.hasColumnCounts) {
            Logs.info("ConsTot %s", new Object[]{ContigConsensus.countsToString(newContig, newContig.totalCount)});
            Logs.info("Cons-A  %s", new Object[]{ContigConsensus.countsToString(newContig, newContig.countA)});
            Logs.info("Cons-C  %s", new Object[]{ContigConsensus.countsToString(newContig, newContig.countC)});
            Logs.info("Cons-G  %s", new Object[]{ContigConsensus.countsToString(newContig, newContig.countG)});
            Logs.info("Cons-T  %s", new Object[]{ContigConsensus.countsToString(newContig, newContig.countT)});
            Logs.info("Cons--  %s", new Object[]{ContigConsensus.countsToString(newContig, newContig.countGap)});
        }
        Logs.info("Cons    %s", new Object[]{ContigConsensus.consensusToString(newContig)});
    }

    static void logRead(AssemblyContext p, PlacedSequence placedSequence)
    {
        PlacedSequence placedSequence2 = placedSequence;
        // The index is right-aligned to seven characters so that read lines stack under each
        // other.
        Logs.info("%7d %s", new Object[]{placedSequence2.sequenceIndex, placedSequence2.getSequence(p)});
    }


    /**
     * Always recomputes the consensus after reversing.
     */
    public static void reverseContig(FastDeNovoAssemblyContig contig, AssemblyContext p) throws DocumentOperationException {
        reverseContigSequence(contig, p, true);
    }

    /** Reverses the sequence in the contig, including the consensus. */
    public static void reverseContigSequence(FastDeNovoAssemblyContig contig, AssemblyContext p, boolean doConsensus) throws DocumentOperationException
    {
        // cachedIndex is reset to -1 before any position changes.
        contig.cachedIndex = -1;

        for(int i = 0;i<contig.readCount;i++){
            PlacedSequence me = contig.reads[i];

            // The new start mirrors the read about the contig: with minLeft 0 and maxRight 99, a
            // read at 10..29 has right overhang 70 and moves to 70..89. The overhang must be taken
            // before the gaps or reversed flag change, because it is computed from the current
            // end.
            me.contigStart = contig.minLeft + me.getRightOverhang();
            me.checkGaps();
            me.setGaps(me.gaps.d(me.getUngappedLength()), p);
            me.reversed = !me.reversed;
            me.checkGaps();
        }

        int left = contig.minLeft;
        int right = contig.maxRight;
        // Two indices walk inward and swap complemented columns. With minLeft 0 and maxRight 4,
        // the pairs are (0,4) and (1,3), and then column 2 meets itself.
        for (; left <= right; left++, right--)
        {
            if  (left == right) {
                // The single middle column is complemented in place. This works because copyColumn
                // reads all four counts into locals before writing them back.
                AssemblyUtils.copyColumn(p, contig, left, contig, left, true);
                continue;
            }

            // Consensus and count arrays are offset by minConsensus, so contig positions are
            // converted first.
            int b1 = left-contig.minConsensus;
            int b2 = right-contig.minConsensus;
            byte base1 = contig.consensus[b1];
            byte base2 = contig.consensus[b2];
            contig.consensus[b1] = AssemblyUtils.COMPLEMENT[base2];
            contig.consensus[b2] = AssemblyUtils.COMPLEMENT[base1];
            if(contig.hasColumnCounts)
            {
                int atop_pos = contig.countA[b1];
                int ctop_pos = contig.countA[b2];

                int abot_pos = contig.countC[b1];
                int cbot_pos = contig.countC[b2];

                int gtop_pos = contig.countG[b1];
                int ttop_pos = contig.countG[b2];

                int gbot_pos = contig.countT[b1];
                int tbot_pos = contig.countT[b2];

                int gaps_pos = contig.countGap[b1];
                int gaps2_pos = contig.countGap[b2];

                // Each base count at one end takes its complement's count from the other end, for
                // example countA at b1 takes countT from b2. Gap counts and totals are swapped
                // without complementing.
                contig.countA[b1] = tbot_pos;
                contig.countA[b2] = gbot_pos;

                contig.countC[b1] = ttop_pos;
                contig.countC[b2] = gtop_pos;

                contig.countG[b1] = cbot_pos;
                contig.countG[b2] = abot_pos;

                contig.countT[b1] = ctop_pos;
                contig.countT[b2] = atop_pos;

                contig.countGap[b1] = gaps2_pos;
                contig.countGap[b2] = gaps_pos;
            }
            int conspos = contig.totalCount[b1];
            int conspos2 = contig.totalCount[b2];
            contig.totalCount[b1] = conspos2;
            contig.totalCount[b2] = conspos;
        }
        // The consensus update runs only after every read and column has been mirrored.
        ContigConsensus.updateConsensus(contig, p, 0, doConsensus);

    }


    //   Fill column |newIndex| of |me2| from column |oldIndex| of |oldContig|,
    //   complementing it if |reversed|.  Previous column sums are erased.
    //   It is ok to copy from a contig into itself.
    public static void copyColumn(AssemblyContext p, FastDeNovoAssemblyContig oldContig, int oldIndex, FastDeNovoAssemblyContig me2, int newIndex, boolean reversed) throws DocumentOperationException {
        // A source without count arrays gets them created first, so that a target with counts can
        // read them.
        if(me2.hasColumnCounts && !oldContig.hasColumnCounts) oldContig.createColumnCounts(p);
        int newArrIndex = newIndex - me2.minConsensus;
        int oldArrIndex = oldIndex - oldContig.minConsensus;
        // The target column is ensured before any write to newArrIndex.
        me2.ensureColumn(newArrIndex);
        // When reversed, the consensus byte is complemented and the A/T and C/G counts trade
        // places; gap and total counts are copied the same way in both cases.
        if(reversed) {
            me2.consensus[newArrIndex] = AssemblyUtils.COMPLEMENT[oldContig.consensus[oldArrIndex]];
            if(me2.hasColumnCounts) {
                int A = oldContig.countT[oldArrIndex];
                int C = oldContig.countG[oldArrIndex];
                int G = oldContig.countC[oldArrIndex];
                int T = oldContig.countA[oldArrIndex];
                me2.countA[newArrIndex] = A;
                me2.countC[newArrIndex] = C;
                me2.countG[newArrIndex] = G;
                me2.countT[newArrIndex] = T;
            }
        } else {
            me2.consensus[newArrIndex] = oldContig.consensus[oldArrIndex];
            if(me2.hasColumnCounts) {
                me2.countA[newArrIndex] = oldContig.countA[oldArrIndex];
                me2.countC[newArrIndex] = oldContig.countC[oldArrIndex];
                me2.countG[newArrIndex] = oldContig.countG[oldArrIndex];
                me2.countT[newArrIndex] = oldContig.countT[oldArrIndex];
            }
        }

        if(me2.hasColumnCounts) me2.countGap[newArrIndex] = oldContig.countGap[oldArrIndex];
        me2.totalCount[newArrIndex] = oldContig.totalCount[oldArrIndex];
        // maxCoverage is contig-wide, so the target only keeps the larger of the two values, not
        // the column's value.
        me2.maxCoverage = Math.max(me2.maxCoverage, oldContig.maxCoverage);
    }


    /**
     * Add a column at <code>newIndex</code> in <code>me2</code> from <code>oldContig</code> at index <code>oldIndex</code>.
     * If reversed then complement the added data. Increase a count if already set.
     */
    public static void addColumn(AssemblyContext p, FastDeNovoAssemblyContig oldContig, int oldIndex, FastDeNovoAssemblyContig me2, int newIndex, boolean reversed) throws DocumentOperationException {
        // The target must keep column counts, and it must differ from the source; adding a column
        // to itself is rejected, unlike copyColumn.
        if(!me2.hasColumnCounts)
            throw new IllegalStateException();
        if(me2 == oldContig)
            throw new IllegalArgumentException();

        if(!oldContig.hasColumnCounts)
            oldContig.createColumnCounts(p);
        int newArrIndex = newIndex - me2.minConsensus;
        int oldArrIndex = oldIndex - oldContig.minConsensus;
        me2.ensureColumn(newArrIndex);
        // Counts are summed onto what the target column already holds, with A/T and C/G traded
        // when reversed. The consensus byte is not written here.
        if(reversed) {
            int A = oldContig.countT[oldArrIndex];
            int C = oldContig.countG[oldArrIndex];
            int G = oldContig.countC[oldArrIndex];
            int T = oldContig.countA[oldArrIndex];
            me2.countA[newArrIndex] += A;
            me2.countC[newArrIndex] += C;
            me2.countG[newArrIndex] += G;
            me2.countT[newArrIndex] += T;
        } else {
            me2.countA[newArrIndex] += oldContig.countA[oldArrIndex];
            me2.countC[newArrIndex] += oldContig.countC[oldArrIndex];
            me2.countG[newArrIndex] += oldContig.countG[oldArrIndex];
            me2.countT[newArrIndex] += oldContig.countT[oldArrIndex];
        }

        me2.countGap[newArrIndex] += oldContig.countGap[oldArrIndex];
        me2.totalCount[newArrIndex] += oldContig.totalCount[oldArrIndex];

        // Column statistics are refreshed for the contig position newIndex, not the array index.
        ContigStatistics.updateColumn(me2, newIndex);
    }

}
