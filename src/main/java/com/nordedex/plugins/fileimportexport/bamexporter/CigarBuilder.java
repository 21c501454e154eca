/*
 * Turns one aligned read into a SAM CIGAR against a gapped reference. The constructor records
 * which reference columns are gaps and the reference length without trailing gaps. buildCigar then
 * walks the read's columns: it emits soft clips for trimmed ends, a P element when the read starts
 * past the reference end, and run-length-encoded M, I, D or P elements from each column's pair of
 * gap states. Without the padded option, columns gapped in both reference and read are dropped,
 * and a read that starts past the reference end is rejected.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.LinkedList;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

class CigarBuilder {
    private final boolean[] gapFlags;
    private final boolean padded;
    private final int referenceLength;

    CigarBuilder(CharSequence reference, boolean padded) {
        gapFlags = gapMask(reference);
        // Trailing gaps are excluded, so a read that starts within them counts as past the end.
        referenceLength = reference.length() - SequenceUtilities.getTrailingGapsLength(reference);
        this.padded = padded;
    }

    private static boolean[] gapMask(CharSequence reference) {
        int len = reference.length();
        boolean[] mask = new boolean[len];
        for (int i = 0; i < len; i++) {
            mask[i] = '-' == reference.charAt(i);
        }
        return mask;
    }

    Cigar buildCigar(RecordBuilder.AlignedSequence alignedSequence) {
        int leadingGaps = alignedSequence.leadingGaps;
        if (alignedSequence.bases.length() == 0) {
            throw new IllegalArgumentException("Cannot add a read with no bases");
        }

        final LinkedList<CigarElement> cigarList = new LinkedList<CigarElement>();

        // trimLengths[0] counts trimmed bases only, which is exactly the soft clip length.
        int currentOffset = alignedSequence.trimLengths[0];

        int padding = 0;
        if (currentOffset > 0) {
            cigarList.add(new CigarElement(currentOffset, CigarOperator.S));
            // Adding the gaps that sat in the trimmed region turns the base count into a column
            // index in the read.
            currentOffset += alignedSequence.gapCount;
            if (leadingGaps + currentOffset > referenceLength) {
                // This is the number of columns by which the read starts beyond the reference. For
                // example, referenceLength 100, 98 leading gaps and offset 5 give padding 3, which
                // is then extended over any gap columns the read has at that point.
                padding = leadingGaps + currentOffset - referenceLength;

                if (alignedSequence.gapMask[currentOffset]) {
                    do {
                        padding++;
                    } while (alignedSequence.gapMask[currentOffset + padding]);
                }
            }
        }

        if (padding == 0) {
            // This also covers a trimmed read that starts inside the reference; a result of zero
            // or less adds no element.
            padding = leadingGaps + currentOffset - referenceLength;
        }

        if (padding > 0) {
            if (!padded) {
                throw new IllegalArgumentException("One or more reads start after the end of the reference sequence.  " +
                        "This contig must be exported with the \"Export padded CIGARs\" option checked");
            }
            cigarList.add(new CigarElement(padding, CigarOperator.P));
        }

        int trailingTrim = alignedSequence.trimLengths[1];

        // Reference columns sit leadingGaps ahead of the read's own columns, since the read's mask
        // starts after its leading gaps.
        boolean consensusGap = gapFlags[leadingGaps + currentOffset];
        boolean seqGap = alignedSequence.gapMask[currentOffset];
        int count = 1;

        int len = alignedSequence.gapMask.length;
        int start = currentOffset + 1;
        // Run-length encodes columns up to the trailing trim, and a run continues while both gap
        // states stay the same. For example, reference AC-G against read A-TG gives 1M1D1I1M.
        for (int i = start; i < len - trailingTrim; i++) {
            boolean consensusGap1 = gapFlags[leadingGaps + i] ;
            boolean seqGap1 = alignedSequence.gapMask[i];

            if (!padded && seqGap1 && consensusGap1) {
                //unpadded CIGARs skip columns gapped in both the reference and the read
                continue;
            }
            if (consensusGap1 == consensusGap && seqGap1 == seqGap) {
                count++;
            } else {
                // A finished run that is gapped on both sides is written only in padded mode.
                if (padded || !seqGap || !consensusGap) {
                    cigarList.add(new CigarElement(count, toCigarOperator(consensusGap, seqGap)));
                } //otherwise, if both the reference and sequences are gapped, we record nothing
                count = 1;
                consensusGap = consensusGap1;
                seqGap = seqGap1;
            }
        }
        // The last run is always written, because the loop only flushes a run when the state
        // changes.
        cigarList.add(new CigarElement(count, toCigarOperator(consensusGap, seqGap)));

        if (trailingTrim > 0) {
            cigarList.add(new CigarElement(trailingTrim, CigarOperator.S));
        }
        return new Cigar(cigarList);
    }

    private static CigarOperator toCigarOperator(boolean consensusGap, boolean seqGap) {
        // A reference gap together with a read gap gives P, a reference gap alone gives I, a read
        // gap alone gives D, and neither gives M.
        return consensusGap ?
                (seqGap ? CigarOperator.P : CigarOperator.I)
        :
                (seqGap ? CigarOperator.D : CigarOperator.M);
    }
}
