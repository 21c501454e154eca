/*
 * Holds the codon indices of one sequence, either appended one at a time through addCodon, with -1
 * for codons that are not recognised, or parsed from its own toString form, after which it cannot
 * be appended to.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.utilities.IntList;

import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;

public class CodonIndexList {
    private final IntList indices;

    public CodonIndexList() {
        this(new IntList.Array(5));
    }

    private CodonIndexList(IntList indices) {
        this.indices = indices;
    }

    public void addCodon(String codonString) {
        CodonState codonState = Codons.getState(codonString);
        // Appending needs the IntList.Array made by the public constructor; any other list type is
        // rejected.
        if(indices instanceof IntList.Array) {
            ((IntList.Array)indices).add(codonState != null ? codonState.getIndex() : -1);
        } else {
            throw new IllegalStateException("Can't add codon after calling fromString");
        }
    }

    @Override
    public String toString() {
        return indices.toString();
    }

    /**
     * Inverse of toString: parses the text that toString produces.
     */
    public static CodonIndexList fromString(String toString) {
        return new CodonIndexList(IntList.fromString(toString));
    }

    public int[] getIndices() {
        return indices.toIntArray();
    }
}
