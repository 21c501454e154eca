/*
 * Rebuilds the query row of a BLAST hit alignment from the full query sequence. The result keeps
 * the hit row's gaps but uses the original query's characters wherever a residue sits. The
 * constructor checks the hit's 1-based range against the full query. If BLAST gave the range
 * end-first, it swaps the ends and reverse-complements the gapped row. It then walks the row,
 * copying each gap and replacing each residue with the next character of the query fragment. If
 * the sequence types differ, no full query is given, or the range length disagrees with the
 * ungapped row, the BLAST row is kept and the result is not marked reversed.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.Interval;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

class AlignedQueryRange {
    /**
     * Same length as the gapped hit row it was built from, with gaps in the same columns.
     */
    private final String alignedQuery;
    /**
     * True when the hit range ran end-before-start, so alignedQuery is in the orientation of the
     * reverse-complemented BLAST row.
     */
    private final boolean reversed;

    String getAlignedQuery() {
        return alignedQuery;
    }

    boolean isReversed() {
        return reversed;
    }

    AlignedQueryRange(String fullQuerySequence, BlastProgram program, String hitQuerySequence, Interval hitQueryRange, String hitName) throws HitRetrievalException {
        // Residues can only be swapped one-for-one when the query type equals the summary sequence
        // type; otherwise the BLAST row is used unchanged.
        if (program.querySequenceType != program.summarySequenceType || fullQuerySequence == null) {
            alignedQuery = hitQuerySequence;
            reversed = false;
            return;
        }
        assert program.equals(BlastProgram.BLASTN) || program.equals(BlastProgram.BLASTP) || program.equals(BlastProgram.TBLASTN);

        int hitQuerySequenceLength = fullQuerySequence.length();
        int from = hitQueryRange.getStart();
        int to = hitQueryRange.getEnd();
        // Both ends are 1-based positions inside the full query and may come in either order.
        if (from < 1 || to < 1 || from > hitQuerySequenceLength || to > hitQuerySequenceLength) {
            throw new HitRetrievalException(hitName, "Unexpected Blast query range", false, true);
        }
        // Example: from 10 and to 3 give 8 residues, which must equal the count of non-gap
        // characters in the hit row.
        int expectedLength = Math.abs(to - from) + 1;
        if (expectedLength != hitQuerySequence.replace("-", "").length()) {
            // Range does not match the ungapped hit query; keep the hit query unchanged
            alignedQuery = hitQuerySequence;
            reversed = false;
            return;
        }

        reversed = from > to;

        if (reversed)  {
            int temp = from;
            from = to;
            to = temp;
        }

        // Whitespace is stripped before slicing, so positions count residues only. substring(from
        // - 1, to) covers from..to inclusive; for example 3..10 takes indices 2 to 9.
        String actualFragment = fullQuerySequence.replaceAll("\\s+", "");
        actualFragment = actualFragment.substring(from - 1, to);
        if (reversed) {
            // The gapped row is flipped so it lines up position by position with the forward
            // fragment taken above.
            hitQuerySequence = AbstractBlastHitDocument.reverseComplementAlignment(program, hitQuerySequence);
        }

        int offset = 0;
        StringBuilder newAligned = new StringBuilder();
        Character uChar = 'U';
        Character tChar = 't';
        // Lower-case t and upper-case U must map to the same nucleotide state, so DNA and RNA
        // letters compare equal in the loop.
        assert Nucleotides.getState(tChar).equals(Nucleotides.getState(uChar));
        // Each non-gap character uses up exactly one fragment character through offset, and gaps
        // use none. offset therefore ends at the ungapped length, which expectedLength has already
        // matched.
        for(int hhh=0;hhh<hitQuerySequence.length();hhh++) {
            char gappedChar = hitQuerySequence.charAt(hhh);
            State gappedState = program.querySequenceType.getState(gappedChar);
            if(gappedState.isGap()) {
                newAligned.append(gappedChar);
            }
            else {
                char trueChar = actualFragment.charAt(offset++);
                State trueState = program.querySequenceType.getState(trueChar);
                // A query character that the program's query type cannot parse aborts the whole
                // reconstruction.
                if(trueState == null) {
                    throw new RuntimeException("Character "+(offset-1)+" from original " +
                            "query was not a valid character from a "+program.querySequenceType.getName()+ " sequence: "+trueChar+
                            ". Entire query sequence: " + fullQuerySequence);
                }
                else if(!trueState.equals(gappedState)) {
                    // A differing residue is accepted only if the BLAST state can stand for the
                    // original state, or if BLAST shows X where the query has a stop. Any other
                    // mismatch rejects the hit.
                    if(!SequenceUtilities.isStateAssignableFrom(gappedState, trueState) &&
                            !(gappedState == AminoAcids.X_STATE && trueState == AminoAcids.STOP_STATE)) {
                        throw new HitRetrievalException(hitName, "Invalid blast query change", true, true);
                    }
                }

                // The original character is written even when the states are equal, so its exact
                // letter and case are kept.
                newAligned.append(trueChar);
            }
        }
        assert offset == actualFragment.length() : "Expected to have traversed all "+actualFragment.length()+
                " characters but only did "+offset;
        alignedQuery = newAligned.toString();
    }
}
