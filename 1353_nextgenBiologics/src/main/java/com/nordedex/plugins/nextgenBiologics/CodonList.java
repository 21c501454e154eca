/*
 * Stores a run of codons as jebl codon state indices in an IntList, with text and stream round
 * trips through IntList's own formats. Only a list made by the public constructor can grow. Lists
 * rebuilt by fromString or readFrom wrap whatever IntList those return, and add refuses them.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.io.IOException;

import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;

public class CodonList {
    private final IntList codons;

    public CodonList() {
        // Starts with room for five entries.
        this(new IntList.Array(5));
    }

    private CodonList(IntList codons) {
        this.codons = codons;
    }

    /**
     * A codon that jebl does not recognise is stored as -1.
     */
    public void add(String codon) {
        CodonState state = Codons.getState(codon);
        if(codons instanceof IntList.Array) {
            ((IntList.Array) codons).add(state != null ? state.getIndex() : -1);
        }
        else {
            throw new IllegalStateException("Can't add codon after calling fromString");
        }
    }

    /**
     * Appends the other list's indices in order, as stored, without parsing codons again.
     */
    public void addAll(CodonList codons) {
        for (int i = 0; i < codons.codons.size(); i++) {
            ((IntList.Array) this.codons).add(codons.codons.get(i));
        }
    }

    @Override
    public String toString() {
        return codons.toString();
    }

    public static CodonList fromString(String codonList) {
        return new CodonList(IntList.fromString(codonList));
    }

    public int[] toIntArray() {
        return codons.toIntArray();
    }

    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        codons.writeObject(out);
    }

    public static CodonList readFrom(GeneiousObjectInputStream in) throws IOException {
        return new CodonList(IntList.readObject(in));
    }
}
