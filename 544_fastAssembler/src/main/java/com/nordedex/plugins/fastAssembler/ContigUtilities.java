package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

class ContigUtilities {
    /**
     * Byte-indexed complement table; characters other than ACGTU in either case map to themselves,
     * so gaps and ambiguity codes pass through.
     */
    public static final byte[] COMPLEMENT = new byte[256];

    static {
        for(int i=0; i<256; i++) {
            COMPLEMENT[i] = (byte)i;
        }
        // U maps to A but nothing maps to U, so complementing twice turns U into T.
        COMPLEMENT['A'] = 'T'; COMPLEMENT['T'] = 'A'; COMPLEMENT['U'] = 'A';
        COMPLEMENT['G'] = 'C'; COMPLEMENT['C'] = 'G';
        COMPLEMENT['a'] = 't'; COMPLEMENT['t'] = 'a'; COMPLEMENT['u'] = 'a';
        COMPLEMENT['g'] = 'c'; COMPLEMENT['c'] = 'g';
    }

    public static boolean verboseLogging = false;
    public static boolean checkConsistency = true;

    /**
     * Builds both gapped sequences aligned at offset s1 and only logs them; nothing in the contig
     * is changed.
     */
    public static void adjustBlastHit(AssemblyContext context, ContigRead c1, ContigRead c2, boolean reversed, int s1, ContigGaps g1, ContigGaps g2) {
        CharSequence s1Sequence = new ByteBackedCharSequence(context.columnIndex.getSequence(c1.sequenceIndex));
        CharSequence s2Sequence = new ByteBackedCharSequence(context.columnIndex.getSequence(c2.sequenceIndex));

        // alignment is reversed if one, but not both of the contigs is reversed
        boolean alignmentReversed = false;
        if(reversed) {
            alignmentReversed = !alignmentReversed;
        }
        if(c2.reversed) {
            alignmentReversed = !alignmentReversed;
        }
        // s1 is made 5' to 3'
        if(c1.reversed) {
            s1Sequence = SequenceUtilities.reverseComplement(s1Sequence);
        }
        // s2 is made 5' to 3'
        if(alignmentReversed) {
            s2Sequence = SequenceUtilities.reverseComplement(s2Sequence);
        }
        s1Sequence = g1.createGappedSequence(s1Sequence);
        s2Sequence = g2.createGappedSequence(s2Sequence);

        // Positive s1 pads s2 on the left, otherwise s1 is padded by -s1.
        if(s1>0) {
            s2Sequence = SequenceCharSequence.withTerminalGaps(s1, s2Sequence, 0);
        }
        else {
            s1Sequence = SequenceCharSequence.withTerminalGaps(-s1, s1Sequence, 0);
        }

        Logs.temp("Adjusted Blast Hit="+s1Sequence);
        Logs.temp("Adjusted Blast Hit="+s2Sequence);
    }

    /**
     * Is c2 reversed relative to c1 for the specified alignment? (i.e. if the blast was looking for a match to
     * the reverse sequence)
     */
    public static boolean isReversed(ContigRead c1, ContigRead c2, boolean s1First, Alignment m) {
        // Orientation flips once for a reversed hit and once more when the hit runs from s2 to s1,
        // so a reversed hit with s1 not first leaves c1's orientation unchanged.
        boolean reversed = m.reversed;
        boolean thisFwd = c1.reversed;
        if(reversed) {
            thisFwd = !thisFwd;
        }
        if(!s1First && reversed) {
            thisFwd = !thisFwd;
        }
        return thisFwd;
    }

    /**
     * What is the bseup/bsdown adjustment required to true up the entire alignment?
     * @param s1 ContigRead for database query
     * @param s2 ContigRead for database hit
     * @param s1First does the result start at s1 or s2? (swap arguments if not).
     * @param isStart does this relate to real start or real end?  (i.e. s2 start vs end)
     * @param g1 gap list for cr1
     * @return The result is sometimes positive, sometimes negative. When positive, a positive bsup represents a
     * longer overlap and start = min(s1.start, s2.start-bsup) and a positive bsdown represents a shorted end=min(s1.end, s2.end-bsdown).
     * Gaps may need to be added to the up-shift if they are for positions < s1.start. Gaps may need to be added to the down-shift if the are for
     * positions > s1.end.
     */
    public static int calculateShift(ContigRead s1, ContigRead s2, boolean s1First, boolean isStart, ContigGaps g1, Alignment m) {
        ContigRead r1 = s1First?s1:s2;
        ContigRead r2 = s1First?s2:s1;

        boolean reversed = isReversed(s1, s2, s1First, m);

        int shift;
        if(reversed) {
            if(isStart) {
                shift = r1.relativeOffset(r2, m);
            }
            else {
                shift = -r1.getOffset(m);
            }
        }
        else {
            if(isStart) {
                shift = r1.getOffset(m);
            }
            else {
                shift = -r1.relativeOffset(r2, m);
            }
        }

        // The shift is computed for r1 and negated when the roles are swapped, so it always refers
        // to s1.
        if(!s1First) {
            shift = -shift;
        }

        // up-shift - anything less than zero requires gaps to cover the difference.  anything more than 0 actually
        //            shortens the overlap such that up-shift is added to minimum start
        // down-shift - anything more than zero requires gaps. anything less than zero actually shortens the overlap.
        // this seems backwards, but no budging...
        if(g1.getTotalLengthOfGaps() > 0) {
            // A positive up-shift is counted in ungapped bases, so gaps within the first shift
            // columns of s1 are added to land on the right gapped column.
            if(isStart && shift>0) {
                shift += g1.getTotalGapsInRange(0, shift);
            }
            if(!isStart && shift<0) {
                // For the end case the gaps between l1+shift and the last base are subtracted;
                // e.g. l1 100 and shift -5 checks range 95 to 99.
                int l1 = s1.getUngappedLength();
                // in the end case, shift+l1 is the largest base in s1 that is < s2.end
                shift -= g1.getTotalGapsInRange(l1+shift, l1-1);
            }
        }
        return shift;
    }

    public static int getStart(ContigRead s1, ContigRead s2, boolean s1First, Alignment m) {
        int shift = calculateShift(s1, s2, s1First, true, s1.gaps, m);
        int start = s1.getStart();
        // Only a positive shift moves the start; a negative one would need gaps, and the start
        // stays at s1's start.
        if(shift > 0) {
            start += shift;
        }
        return start;
    }

    public static int getEnd(ContigRead s1, ContigRead s2, boolean s1First, Alignment m) {
        int shift = calculateShift(s1, s2, s1First, false, s1.gaps, m);
        int end = s1.getEnd();
        // Only a negative shift pulls the end in; a positive one leaves s1's end.
        if(shift < 0) {
            end -= -shift;
        }
        return end;
    }

    /**
     * Logs the first differing index and a star line marking mismatches; only the shorter string's
     * length is compared, so a length-only difference logs -1.
     */
    public static void compareStrings(String expected, String real) {
        if(expected.equals(real)) {
            return;
        }

        StringBuilder stars = new StringBuilder();
        int delta=-1;
        for(int i=0; i<Math.min(expected.length(), real.length()); i++) {
            if(expected.charAt(i) != real.charAt(i)) {
                stars.append("*");
                if(delta==-1) {
                    delta = i;
                }
            }
            else {
                stars.append(" ");
            }
        }
        Logs.temp("First diff at "+delta);
        Logs.temp("expct:"+truncate(expected, 1000));
        Logs.temp("got:  "+truncate(real, 1000));
        Logs.temp("diff: "+truncate(stars.toString(), 1000));

        // Past index 100 a second view from 10 before the first difference is logged, which the
        // 1000-character head may already contain.
        if(delta > 100) {
            Logs.temp("...:"+truncate(expected.substring(delta-10), 1000));
            Logs.temp("...:"+truncate(real.substring(delta-10), 1000));
            Logs.temp("...:"+truncate(stars.substring(delta-10), 1000));
        }
    }

    public static String truncate(String string, int length) {
        if(string.length()>length) {
            string = string.substring(0, length)+"...";
        }
        return string;
    }

    /**
     * Counts consecutive gap characters from i stepping by inc, checking at most range positions;
     * uses the byte array when present, otherwise the sequence.
     */
    static int countLeadingGaps(ImmutableSequence sequence, byte[] values, int i, int inc, int range) {
        int count = 0;
        if(values != null) {
            while(range > 0 && values[i]=='-') {
                count++;
                i += inc;
                range--;
            }
        }
        else {
            while(range>0 && sequence.isGap(i)) {
                count++;
                i += inc;
                range--;
            }
        }
        return count;
    }


    static void checkOverlap(Contig contig, AssemblyContext context, ContigRead existing, ContigRead toAdd, int s1, int s2, boolean s1First, boolean tuneIfBad, Alignment m) {
        // Only the columns both reads cover are compared; if they do not overlap the loop does
        // nothing.
        int start = Math.max(existing.getStart(), toAdd.getStart());
        int end = Math.min(existing.getEnd(), toAdd.getEnd());

        byte[] es=context.columnIndex.getSequence(existing.sequenceIndex);
        byte[] as=context.columnIndex.getSequence(toAdd.sequenceIndex);

        int sameCount = 0;
        int diffCount = 0;
        for(int i=start; i<=end; i++) {
            byte e=existing.getBaseAt(es, i);
            byte a=toAdd.getBaseAt(as, i);
            // Anything other than uppercase A, C, G, T or U counts as a match, so gaps and
            // lowercase bases never count as differences.
            if(e==a || isAmbiguous(e) || isAmbiguous(a)) {
                sameCount++;
            }
            else {
                diffCount++;
            }
        }

        // more mismatches than matches: the overlap is inconsistent
        if(diffCount > sameCount && diffCount>5) {
            StringBuilder existingBases = new StringBuilder();
            StringBuilder addedBases = new StringBuilder();
            for(int i=start; i<=end; i++) {
                byte e=existing.getBaseAt(es, i);
                byte a=toAdd.getBaseAt(as, i);
                existingBases.append((char)e);
                addedBases.append((char)a);
            }
            String msg = "When adding contig, sameCount="+sameCount+" differentCount="+diffCount+" for existing seq="+existing.sequenceIndex+" adding "+toAdd.sequenceIndex+""+" s1="+existingBases+" s2="+addedBases;
            // The overhangs are widened to include s1 and s2 before the optional gap resolution so
            // it covers both reads.
            contig.minLeftOverhang = Math.min(contig.minLeftOverhang, s1);
            contig.maxRightOverhang = Math.max(contig.maxRightOverhang, s2);
            if(tuneIfBad) {
                contig.resolveGaps(context, contig.minLeftOverhang, contig.maxRightOverhang, false, false);
                logConsensus(contig);
            }
            logSequence(context, existing);
            logSequence(context, toAdd);
            if(s1First) {
                existing.logAlignment(context, m);
            }
            else {
                toAdd.logAlignment(context, m);
            }
            // Always throws once the overlap is judged inconsistent, after logging the context.
            throw new IllegalStateException(msg);
        }
    }

    /**
     * True for every byte except uppercase A, C, G, T and U.
     */
    private static boolean isAmbiguous(byte v) {
        t1:{
            final char o = (char)v;
            if(o != 'A') { break t1; }
            return false;
        }
        t1:{
            final char o = (char)v;
            if(o != 'C') { break t1; }
            return false;
        }
        t1:{
            final char o = (char)v;
            if(o != 'G') { break t1; }
            return false;
        }
        t1:{
            final char o = (char)v;
            if(o != 'T') { break t1; }
            return false;
        }
        t1:{
            final char o = (char)v;
            if(o != 'U') { break t1; }
            return false;
        }

        return true;
    }

    public static void logContig(Contig contig, String message, AssemblyContext context) {
        logContig(contig, message, context, true);
    }

    public static void logContig(Contig contig, String message, AssemblyContext context, boolean real) {
        Logs.temp(message+" length="+contig.getLength()+
                    " minLH="+contig.minLeftOverhang+
                    " maxRH="+contig.maxRightOverhang+
                    " minCons="+contig.minConsensus+
                    " contig="+contig.contigId);
        if(real) {
            logConsensus(contig);
        }
        for(int i=0; i<contig.readCount; i++) {
            logSequence(context, contig.reads[i]);
        }
    }

    static void logConsensus(Contig contig) {
        if(contig.hasCounts) {
            Logs.temp("ConsTot %s", ContigEditor.formatCounts(contig, contig.countTotal));
            Logs.temp("Cons-A  %s", ContigEditor.formatCounts(contig, contig.countA));
            Logs.temp("Cons-C  %s", ContigEditor.formatCounts(contig, contig.countC));
            Logs.temp("Cons-G  %s", ContigEditor.formatCounts(contig, contig.countG));
            Logs.temp("Cons-T  %s", ContigEditor.formatCounts(contig, contig.countT));
            Logs.temp("Cons--  %s", ContigEditor.formatCounts(contig, contig.countGap));
        }
        Logs.temp("Cons    %s", ContigEditor.formatConsensus(contig));
    }

    static void logSequence(AssemblyContext context, ContigRead cr) {
        Logs.temp("%7d %s", cr.sequenceIndex, cr.getGappedSequence(context));
    }

    /**
     * Flips the whole contig in place: each read is remirrored and reversed, then consensus
     * columns are swapped end to end and complemented.
     */
    public static void reverseContig(Contig contig, AssemblyContext context) {
        for(int i=0; i<contig.readCount; i++) {
            ContigRead current = contig.reads[i];
            // The new start mirrors the read's right overhang about the left edge of the contig.
            current.contigStart = contig.minLeftOverhang + current.getRightOverhang();
            current.gaps = current.gaps.reverse(current.getUngappedLength());
            current.reversed = !current.reversed;
            current.checkGaps();
        }
        // Swaps columns from both ends inward; the middle column of an odd length is complemented
        // in place.
        for(int s=contig.minLeftOverhang, e=contig.maxRightOverhang; s<=e; s++, e--) {
            if(s==e) {
                copyColumn(context, contig, s, contig, s, true);
            }
            else {
                int is = s-contig.minConsensus;
                int ie = e-contig.minConsensus;

                byte cs = contig.bases[is];
                byte ce = contig.bases[ie];

                contig.bases[is] = ContigUtilities.COMPLEMENT[ce];
                contig.bases[ie] = ContigUtilities.COMPLEMENT[cs];
                
                if(contig.hasCounts) {
                    int aas = contig.countA[is], aae = contig.countA[ie];
                    int acs = contig.countC[is], ace = contig.countC[ie];
                    int ags = contig.countG[is], age = contig.countG[ie];
                    int ats = contig.countT[is], ate = contig.countT[ie];
                    int xs = contig.countGap[is], xe = contig.countGap[ie];
                    int ts = contig.countTotal[is], te = contig.countTotal[ie];

                    // Counts move to the mirrored column with A and T swapped and C and G swapped;
                    // gap and total counts only move.
                    contig.countA[is] = ate; contig.countA[ie] = ats;
                    contig.countC[is] = age; contig.countC[ie] = ags;
                    contig.countG[is] = ace; contig.countG[ie] = acs;
                    contig.countT[is] = aae; contig.countT[ie] = aas;
                    contig.countGap[is] = xe; contig.countGap[ie] = xs;
                    contig.countTotal[is] = te; contig.countTotal[ie] = ts;
                }
            }
        }

        // Recomputes the consensus after the columns have been reordered.
        ContigEditor.updateConsensus(contig, context, 0);
    }

    /**
     * Copy the base and support values (_counts() + gaps + total) from src at srcIndex to dest at destIndex
     * @param src the contig providing the column to copy
     * @param srcIndex the column in src to copy to the column in dest
     * @param dest the contig where the values are to be copied
     * @param destIndex the column in dest where the values are to be copied
     * @param complement whether the copied base and counts are complemented
     */
    public static void copyColumn(AssemblyContext context, Contig src, int srcIndex, Contig dest, int destIndex, boolean complement) {
        // Counts are computed on src when dest tracks them, so the copy below reads filled arrays.
        if(dest.hasCounts && !src.hasCounts) {
            src.computeCounts(context);
        }
        // Indices are relative to each contig's minConsensus, so the contigs may start at
        // different positions.
        int destI = destIndex-dest.minConsensus;
        int srcI = srcIndex-src.minConsensus;

        if(complement) {
            dest.bases[destI] = COMPLEMENT[src.bases[srcI]];
            if(dest.hasCounts) {
                int aa = src.countT[srcI];
                int cc = src.countG[srcI];
                int gg = src.countC[srcI];
                int tt = src.countA[srcI];
                dest.countA[destI] = aa;
                dest.countC[destI] = cc;
                dest.countG[destI] = gg;
                dest.countT[destI] = tt;
            }
        }
        else {
            dest.bases[destI] = src.bases[srcI];
            if(dest.hasCounts) {
                dest.countA[destI] = src.countA[srcI];
                dest.countC[destI] = src.countC[srcI];
                dest.countG[destI] = src.countG[srcI];
                dest.countT[destI] = src.countT[srcI];
            }
        }
        if(dest.hasCounts) {
            dest.countGap[destI] = src.countGap[srcI];
            dest.countTotal[destI] = src.countTotal[srcI];
        }
    }

    /**
     * Add support values (_counts() + gaps + total) from src at srcIndex to dest at destIndex
     * @param src the contig providing the column to add
     * @param srcIndex the column in src to add to the column in dest
     * @param dest the contig where the values are to be added
     * @param destIndex the column in dest where the values are to be added
     * @param complement whether the added counts are complemented
     */
    public static void addColumn(AssemblyContext context, Contig src, int srcIndex, Contig dest, int destIndex, boolean complement) {
        // dest must already track counts, and src must be a different contig.
        if(!dest.hasCounts) {
            throw new IllegalStateException();
        }
        if(src==dest) {
            throw new IllegalArgumentException();
        }
        if(!src.hasCounts) {
            src.computeCounts(context);
        }
        int destI = destIndex-dest.minConsensus;
        int srcI = srcIndex-src.minConsensus;

        if(complement) {
            int aa = src.countT[srcI];
            int cc = src.countG[srcI];
            int gg = src.countC[srcI];
            int tt = src.countA[srcI];
            dest.countA[destI] += aa;
            dest.countC[destI] += cc;
            dest.countG[destI] += gg;
            dest.countT[destI] += tt;
        }
        else {
            dest.countA[destI] += src.countA[srcI];
            dest.countC[destI] += src.countC[srcI];
            dest.countG[destI] += src.countG[srcI];
            dest.countT[destI] += src.countT[srcI];
        }
        dest.countGap[destI] += src.countGap[srcI];
        dest.countTotal[destI] += src.countTotal[srcI];
        // The base of dest is called again since the added counts can change it.
        GapResolver.callBase(dest, destIndex);
    }
}
