/*
 * Builds the nucleotide and protein character managers this aligner hands to the alignment
 * framework, each from a fixed list of sequence states.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManager;
import com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManagerGetter;

import java.util.Arrays;
import java.util.Collections;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;

class ClustalUnacceptedCharacterManagerGetter extends UnacceptedCharacterManagerGetter {
    protected UnacceptedCharacterManager getNucleotideManager() {
        // The nucleotide manager lists only the unknown state and passes true as its second
        // argument.
        return UnacceptedCharacterManager.forNucleotideSequence(Collections.singletonList(Nucleotides.UNKNOWN_STATE), true);
    }

    protected UnacceptedCharacterManager getProteinManager() {
        // The protein manager lists four states (unknown, stop, J and O) and takes no flag
        // argument.
        return UnacceptedCharacterManager.forProteinSequence(Arrays.asList(new AminoAcidState[] {
                AminoAcids.UNKNOWN_STATE,
                AminoAcids.STOP_STATE,
                AminoAcids.J_STATE,     // leu or ile
                AminoAcids.O_STATE
        }));
    }
}
