/*
 * Turns one read's alignment against a gapped consensus into an htsjdk Cigar by walking read and
 * consensus columns together and merging consecutive columns of the same kind into runs. The
 * consensus gap layout is computed once in the constructor, so one builder can serve many reads of
 * the same consensus. The padded flag decides whether columns gapped in both read and consensus
 * become P operations or are dropped.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.util.LinkedList;

class CigarBuilder {

    /**
     * True at each consensus column holding '-'.
     */
    private final boolean[] gapFlags;
    private final boolean padded;

    private final int leadingGapLength;
    /**
     * Index just past the last column before the consensus's trailing gaps. A read whose first
     * aligned column is beyond it yields leading padding.
     */
    private final int trailingGapStart;

    CigarBuilder(CharSequence consensus, boolean padded) {
        gapFlags = toGapFlags(consensus);
        leadingGapLength = SequenceUtilities.getLeadingGapsLength(consensus);
        trailingGapStart = consensus.length() - SequenceUtilities.getTrailingGapsLength(consensus);
        this.padded = padded;
    }

    private static boolean[] toGapFlags(CharSequence sequence) {
        final int length = sequence.length();
        boolean isGap[] = new boolean[length];
        for(int i=0; i<length; ++i) {
            isGap[i] = '-' == sequence.charAt(i);
        }
        return isGap;
    }

    Cigar buildCigar(SamRecordBuilder.SequenceView alignment) {
        if(alignment.bases.length() == 0) {
            throw new IllegalArgumentException("Cannot add a read with no bases");
        }

        LinkedList<CigarElement> cigarList = new LinkedList<>();

        int softClipStart = alignment.trim.fromStart;

        if(softClipStart != 0) {
            cigarList.add(new CigarElement(softClipStart, CigarOperator.S));
        }

        // Positive when the read's first aligned column lies past trailingGapStart. For example,
        // with trailingGapStart 8, leadingGaps 9 and no document trim, this gives 1P, or an
        // exception when unpadded.
        int leadingPadding = alignment.leadingGaps + alignment.documentTrim.fromStart - trailingGapStart;

        if(leadingPadding > 0) {
            if(padded) {
                cigarList.add(new CigarElement(leadingPadding, CigarOperator.P));
            } else {
                throw new IllegalArgumentException("One or more reads start after the end of the reference sequence.  This contig must be exported with the \"Export padded CIGARs\" option checked");
            }
        }

        // A read trimmed over all its bases gets only its soft clip and any leading padding.
        if(alignment.trim.fromStart==alignment.bases.length()) {
            return new Cigar(cigarList);
        }

        int startAt = alignment.leadingGaps+alignment.documentTrim.fromStart;
        final int alignedLength = alignment.gapMask.length;

        // matchState is true when the consensus has a gap in the column and gapState when the read
        // does; operatorFor maps the pair to an operator.
        boolean matchState = gapFlags[startAt];
        boolean gapState = alignment.gapMask[alignment.documentTrim.fromStart];
        int run = 1;
        final int maxPos = alignedLength-alignment.documentTrim.fromStart-alignment.documentTrim.fromEnd;
        for(int i=1; i<maxPos; ++i) {
            boolean match = gapFlags[startAt+i];
            boolean gap = alignment.gapMask[alignment.documentTrim.fromStart+i];

            if(!padded && gap && match) continue; // We're ignoring this backbone position in gapped format
            if(match==matchState && gap==gapState) {
                ++run;
            } else {
                // In unpadded mode, a run where both read and consensus are gapped is left out
                // instead of written.
                if(padded || !gapState || !matchState) {
                    CigarOperator operator = operatorFor(matchState, gapState);
                    cigarList.add(new CigarElement(run, operator));
                }
                run = 1;
                matchState = match;
                gapState = gap;
            }
        }
        // The last run is always added here. Example: consensus "AC-GT" with read gap flags
        // F,F,F,T,F over those columns, padded, gives 2M1I1D1M.
        cigarList.add(new CigarElement(run, operatorFor(matchState, gapState)));

        // startAt + maxPos + documentTrim.fromEnd equals leadingGaps plus the read's aligned
        // length, so this is positive when the read ends before the consensus's leading gaps do.
        int trailingPadding = leadingGapLength - (startAt + maxPos + alignment.documentTrim.fromEnd);

        if(trailingPadding > 0) {
            if(padded) {
                cigarList.add(new CigarElement(trailingPadding, CigarOperator.P));
            } else {
                throw new IllegalArgumentException("One or more reads start after the end of the reference sequence.  This contig must be exported with the \"Export padded CIGARs\" option checked");
            }
        }

        int fromEnd = alignment.trim.fromEnd;
        if(fromEnd>0) {
            cigarList.add(new CigarElement(fromEnd, CigarOperator.S));
        }

        return new Cigar(cigarList);
    }

    /**
     * Both gapped gives P, a consensus-only gap gives I, a read-only gap gives D, and neither
     * gives M.
     */
    private static CigarOperator operatorFor(boolean match, boolean gap) {
        if(match) {
            return gap ? CigarOperator.P : CigarOperator.I;
        } else {
            return gap ? CigarOperator.D : CigarOperator.M;
        }
    }

}
