/*
 * Converts one read's placement against a gapped reference alignment row into a SAM CIGAR. The
 * builder is constructed per reference, keeping the reference's gap mask, its leading-gap count
 * and where its trailing gaps begin. buildCigar then walks the read's untrimmed columns alongside
 * the matching reference columns. It classifies each column by whether the reference and the read
 * are gapped and merges runs of equal classes into elements. Trimmed read bases become soft clips
 * at both ends, and columns beyond the reference's trailing gaps become padding.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.LinkedList;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

class CigarBuilder {
    private final boolean[] gapMask;
    private final boolean padded;
    private final int leadingGaps;
    /**
     * Column index where the reference's trailing gaps begin; for example, "--ACG--" has length 7
     * and 2 trailing gaps, giving 5.
     */
    private final int trailingGapStart;

    CigarBuilder(CharSequence refSequence, boolean padded) {
        this.gapMask = gapFlags(refSequence);
        this.leadingGaps = SequenceUtilities.getLeadingGapsLength(refSequence);
        this.trailingGapStart = refSequence.length() - SequenceUtilities.getTrailingGapsLength(refSequence);
        this.padded = padded;
    }

    private static boolean[] gapFlags(CharSequence sequence) {
        int len = sequence.length();
        boolean[] flags = new boolean[len];
        for (int i = 0; i < len; i++) {
            flags[i] = '-' == sequence.charAt(i);
        }
        return flags;
    }

    Cigar buildCigar(AbstractSamRecordBuilder.SequenceData	data) {
        if(data.chars.length() == 0) {
            throw new IllegalArgumentException("Cannot add a read with no bases");
        }
        LinkedList<CigarElement> cigarOperations = new LinkedList<CigarElement>();
        //LEADING SOFT CLIP
        int hardTrimToSoftClip = data.trimInfo.leadingTrim;
        if(hardTrimToSoftClip != 0) {
            cigarOperations.add(new CigarElement(hardTrimToSoftClip, CigarOperator.S));
        }
        //LEADING PADDING
        int gapElemSize = data.leadingGaps + data.documentTrim.start - trailingGapStart;
        if(gapElemSize > 0) {
            if(!padded) {
                throw new IllegalArgumentException("One or more reads start after the end of the reference sequence.  This contig must be exported with the \"Export padded CIGARs\" option checked");
            }
            cigarOperations.add(new CigarElement(gapElemSize, CigarOperator.P));
        }
        // A fully trimmed read has no aligned columns, so only the clip and any padding are
        // emitted.
        if(data.trimInfo.leadingTrim == data.chars.length()) {
            return new Cigar(cigarOperations);
        }

        // refPos is the reference column aligned with the read's first untrimmed column. The loop
        // indexes both masks from there, relative to that start.
        int refPos = data.leadingGaps + data.documentTrim.start;
        int totalLen = data.gapMask.length;
        boolean previousCIsRefGap = gapMask[refPos]; //gapMask is the gap mask of the reference
        boolean previousCIsDocGap = data.gapMask[data.documentTrim.start]; //data.gapMask is the gap mask of the read
        int elemSize = 1;

        int trimmedlength = totalLen - data.documentTrim.start - data.documentTrim.end;
        for (int trimmedPos = 1; trimmedPos < trimmedlength; trimmedPos++) {
            boolean currentCIsRefGap = gapMask[refPos + trimmedPos];
            boolean currentCIsDocGap = data.gapMask[data.documentTrim.start + trimmedPos];
            // Without padding, columns gapped in both rows are skipped without closing the current
            // run. For example, M, both-gap, M merges into a single 2M.
            if(!padded && currentCIsDocGap && currentCIsRefGap) {
                continue;
            }
            if(currentCIsRefGap == previousCIsRefGap && currentCIsDocGap == previousCIsDocGap) {
                elemSize++;
            }
            else {
                //without padding, columns gapped in both read and reference are not written
                if(padded || !previousCIsDocGap || !previousCIsRefGap) {
                    cigarOperations.add(new CigarElement(elemSize, cigarOperator(previousCIsRefGap, previousCIsDocGap)));
                }
                previousCIsDocGap = currentCIsDocGap;
                previousCIsRefGap = currentCIsRefGap;
                elemSize = 1;
            }
        }
        // The loop emits a run only when the class changes, so the last run is always flushed
        // here.
        cigarOperations.add(new CigarElement(elemSize, cigarOperator(previousCIsRefGap, previousCIsDocGap)));
        //TRAILING PADDING
        int trailingRefGapLen = leadingGaps - (refPos + trimmedlength + data.documentTrim.end);
        if(trailingRefGapLen > 0) {
            if(!padded) {
                throw new IllegalArgumentException("One or more reads start after the end of the reference sequence.  This contig must be exported with the \"Export padded CIGARs\" option checked");
            }
            cigarOperations.add(new CigarElement(trailingRefGapLen, CigarOperator.P));
        }
        //TRAILING SOFT CLIP
        int trailingHardClip = data.trimInfo.trailingTrim;
        if(trailingHardClip > 0) {
            cigarOperations.add(new CigarElement(trailingHardClip, CigarOperator.S));
        }
        return new Cigar(cigarOperations);
    }

    /**
     * Reference gap with read gap gives P, reference gap alone gives I, read gap alone gives D,
     * and neither gives M. For example, reference "AC-G" against read "A-TG" yields 1M1D1I1M.
     */
    private static CigarOperator cigarOperator(boolean previousCIsRefGap, boolean previousCIsReadGap) {
        if(previousCIsRefGap) {
            return previousCIsReadGap ? CigarOperator.P : CigarOperator.I;
        }
        return previousCIsReadGap ? CigarOperator.D : CigarOperator.M;
    }
}
