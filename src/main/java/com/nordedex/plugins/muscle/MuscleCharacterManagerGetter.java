/*
 * Supplies the characters flagged for MUSCLE input: the unknown state for nucleotides, and the
 * unknown, stop, J, O and U states for proteins.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManager;
import com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManagerGetter;

import java.util.Arrays;
import java.util.Collections;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;

public class MuscleCharacterManagerGetter extends UnacceptedCharacterManagerGetter{

    @Override
    protected UnacceptedCharacterManager getNucleotideManager() {
        // The nucleotide set holds only the unknown state; the true flag is passed through to the
        // manager unchanged.
        return UnacceptedCharacterManager.forNucleotideSequence(Collections.singletonList(Nucleotides.UNKNOWN_STATE), true);
    }

    @Override
    protected UnacceptedCharacterManager getProteinManager() {
        // The protein set lists five amino acid states.
        return UnacceptedCharacterManager.forProteinSequence(Arrays.asList(new AminoAcidState[]{
                AminoAcids.UNKNOWN_STATE, AminoAcids.STOP_STATE, AminoAcids.J_STATE, AminoAcids.O_STATE, AminoAcids.U_STATE}));
    }
}
