/*
 * Immutable pair of leading and trailing soft-trim lengths. A flag says whether they count
 * residues only (ungapped) or positions in a sequence containing '-' gaps (gapped). toGapped and
 * toUngapped convert between the two forms against a given sequence, and each throws if the trims
 * are already in the target form. The flag takes part in equals and hashCode but not in toString.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

public class SoftTrim {
    public final int leadingTrim;
    public final int trailingTrim;
    private final boolean gapped;

    public SoftTrim(int leadingTrim, int trailingTrim, boolean gapped) {
        this.leadingTrim = leadingTrim;
        this.trailingTrim = trailingTrim;
        this.gapped = gapped;
    }

    public SoftTrim toGapped(CharSequence sequence) throws DocumentImportException {
        if (gapped) {
            throw new IllegalStateException("Trims are already gapped");
        }
        int sequenceLength = sequence.length();
        int leadingGaps = 0;
        // Walks from the start, passing '-' without counting, until leadingTrim residues have been
        // passed, stopping at the next residue. Example: "--AC-GT" with a trim of 2 stops at index
        // 5, so the gap after "AC" falls inside the trim.
        if (leadingTrim != 0) {
            int copiedChars = 0;
            for (; leadingGaps < sequenceLength; leadingGaps++) {
                if (sequence.charAt(leadingGaps) == '-') continue;
                if (copiedChars == leadingTrim) break;
                copiedChars++;
            }
            // Fewer residues than the trim makes the loop reach the end with a short count, which
            // is an error. A trim equal to the residue count passes.
            if (copiedChars != leadingTrim) {
                throw new DocumentImportException("Leading soft trim exceeds length of whole sequence");               
            }
        }
        int trailingGaps = 0;

        if (trailingTrim !=0) {
            int copiedChars = 0;
            // Mirrors the leading walk from the end, so gaps just inside the trimmed residues are
            // included.
            for (; trailingGaps < sequenceLength; trailingGaps++) {
                if (sequence.charAt(sequenceLength - trailingGaps - 1) == '-') {
                    continue;
                }
                if (copiedChars == trailingTrim) break;
                copiedChars++;
            }
            if (copiedChars != trailingTrim) {
                throw new DocumentImportException("Trailing soft trim exceeds length of whole sequence");
            }
        }
        // Leading and trailing gapped trims may each fit but still overlap when added together,
        // which is rejected.
        if ((leadingGaps + trailingGaps) > sequence.length()) {
            throw new DocumentImportException("Soft trims exceed length of whole sequence");
        }
        return new SoftTrim(leadingGaps, trailingGaps, true);
    }

    public SoftTrim toUngapped(CharSequence sequence) {
        if (!gapped) {
            throw new IllegalStateException("Trims are already ungapped");
        }
        int sequenceLength = sequence.length();
        // Clamps both trims so they stay within the sequence and never overlap before gaps are
        // counted.
        int leadingTrim = Math.min(this.leadingTrim, sequenceLength);
        int trailingTrim = Math.min(this.trailingTrim, sequenceLength - leadingTrim);
        
        int newLeading = leadingTrim;
        int newTrailing = trailingTrim;

        // Subtracts every gap inside the trimmed prefix. Example: "--AC-GT" with a gapped leading
        // trim of 5 holds three gaps, giving 2.
        for (int i = leadingTrim; i > 0; ) {
            if (sequence.charAt(--i) == '-') {
                newLeading--;
            }
        }
        if (trailingTrim > 0) {
            // Subtracts every gap inside the trimmed suffix, i.e. the last trailingTrim positions.
            for (int i = sequenceLength - trailingTrim; i < sequenceLength; ) {
                if (sequence.charAt(i++) == '-') {
                    newTrailing--;
                }
            }
        }

        return new SoftTrim(newLeading, newTrailing, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SoftTrim trim = (SoftTrim) o;

        if (gapped != trim.gapped) return false;
        if (leadingTrim != trim.leadingTrim) return false;
        if (trailingTrim != trim.trailingTrim) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = leadingTrim;
        result = 31 * result + trailingTrim;
        result = 31 * result + (gapped ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "" + leadingTrim + ", " + trailingTrim;
    }
}
