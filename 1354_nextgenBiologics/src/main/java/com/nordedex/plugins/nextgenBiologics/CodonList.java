/*
 * Holds a sequence of codons as integer codon-state indices, with -1 for any triplet the codon
 * table does not recognise. Lists built with the public constructor can grow through addCodon and
 * addAllCodons. Lists from fromString or read wrap whatever IntList was parsed, and addCodon
 * refuses to grow them. toString, fromString, write and read convert the same integer list to and
 * from text or a stream.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.io.IOException;
import java.util.Objects;

import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;

/**
 * Represents a list of codons (i.e. sequences of 3 nucleotides).
 */
public class CodonList {

    private final IntList codons;

    public CodonList() {
        this(new IntList.Array(5));
    }

    private CodonList(IntList codons) {
        this.codons = codons;
    }

    public void addCodon(String codon) {
        CodonState code = Codons.getState(codon);

        // Only a growable IntList.Array accepts appends; any other backing list, which fromString
        // or read may supply, makes this throw.
        if(codons instanceof IntList.Array) {
            ((IntList.Array)codons).add(code != null ? code.getIndex() : -1);
        }
        else {
            throw new IllegalStateException("Can't add codon after calling fromString");
        }
    }

    /**
     * Copies the other list's indices in order, -1 entries included; the cast requires this list's
     * backing store to be an IntList.Array.
     */
    public void addAllCodons(CodonList codonsToAdd) {
        for(int i = 0; i < codonsToAdd.codons.size(); i++) {
            ((IntList.Array)codons).add(codonsToAdd.codons.get(i));
        }
    }

    /**
     * @return a string that can be parsed by {@link #fromString(String)}
     */
    public String toString() {
        return codons.toString();
    }

    public static CodonList fromString(String string) {
        return new CodonList(IntList.fromString(string));
    }

    /**
     * @return an array where each codon is the index of its {@link jebl.evolution.sequences.CodonState}.
     * -1 indicates that the codon had no matching codon state.
     */
    public int[] toIntArray() {
        return codons.toIntArray();
    }

    public void write(GeneiousObjectOutputStream out) throws IOException {
        codons.writeObject(out);
    }

    public static CodonList read(GeneiousObjectInputStream in) throws IOException {
        return new CodonList(IntList.readObject(in));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CodonList codonList = (CodonList) o;
        // Equality and hash both rest on the backing IntList, so two lists match when their
        // IntLists do.
        return Objects.equals(codons, codonList.codons);
    }

    @Override
    public int hashCode() {
        return Objects.hash(codons);
    }
}
