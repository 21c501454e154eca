/*
 * Tallies codons by their index among 64 states, keeps a running total, and derives overall and
 * synonymous frequencies, caching amino acid totals per genetic code until the next add or merge.
 * PositionalCodonCounts keeps one overall CodonCounts plus one per codon position. Each
 * addCodonSet builds a temporary CodonCounts tagged with a sequence id through setSingleCodon and
 * merges it into the overall counts, which record, for each codon, the ids of the sequences
 * containing it; getSequences reads those lists back.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.utilities.IntList;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;

/**
 *
 * Counts of Codons
 */
public class CodonCounts {
    public static final int CODON_COUNT = 64;

    public static class PositionalCodonCounts {
        /**
         * Only this aggregate receives the tagged merges, so only it can answer getSequences; the
         * per-position counters hold plain counts.
         */
        CodonCounts total = new CodonCounts();
        CodonCounts[] positionCodonCounts;

        public PositionalCodonCounts(int length) {
            positionCodonCounts = new CodonCounts[length];
            for(int i = 0; i < length; i++) {
                positionCodonCounts[i] = new CodonCounts();
            }
        }

        /**
         * codonIndex here is a sequence id, not a codon; a negative value merges counts without
         * recording an id. Example: set [5, 5, 10] with id 7 adds 2 to codon 5 and 1 to codon 10
         * in total, and appends 7 once to each of those two codons' lists.
         */
        public void addCodonSet(CodonIndexList codonIndices, int codonIndex) {
            CodonCounts codonCounts = new CodonCounts();
            codonCounts.addCodons(codonIndices);
            if(codonIndex >= 0) {
                codonCounts.setSingleCodon(codonIndex);
            }
            total.merge(codonCounts);
            int[] codonIndicesInts = codonIndices.getIndices();
            // The set must have exactly one codon per position given to the constructor.
            if(codonIndicesInts.length != positionCodonCounts.length) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < codonIndicesInts.length; i++) {
                positionCodonCounts[i].addCodonIndex(codonIndicesInts[i]);
            }
        }
    }

    private int[] codonCounts = new int[CODON_COUNT];
    private int total;
    /**
     * Cached amino acid totals for geneticCode; null means they must be recomputed.
     */
    private int[] aminoAcidCounts = null;
    private GeneticCode geneticCode = null;
    /**
     * Sequence id for this tally, or -1 when untagged.
     */
    private int singleCodon = -1;
    /**
     * Per-codon lists of sequence ids, allocated only once a merged source carries ids.
     */
    private IntList.Array[] codonPositions = null;


    public void addCodon(String codon) {
        CodonState codonState = Codons.getState(codon);
        addCodonIndex(codonState != null ? codonState.getIndex() : -1);
    }

    private void addCodonIndex(int id) {
        // Out-of-range ids, such as the -1 used for unrecognised codons, are not counted but still
        // invalidate the cache.
        if(id >= 0 && id < codonCounts.length) {
            codonCounts[id]++;
            total++;
        }
        aminoAcidCounts = null;
    }

    public void merge(CodonCounts other) {
        if (codonPositions == null && (other.singleCodon >= 0 || other.codonPositions != null)) {
            codonPositions = new IntList.Array[codonCounts.length];
        }
        for(int i = 0; i < codonCounts.length; i++) {
            if(other.codonCounts[i] > 0) {
                if (codonPositions != null && codonPositions[i] == null) {
                    codonPositions[i] = new IntList.Array(1);
                }
                // A tagged source adds its id once for each codon it contains, however many times
                // that codon occurs in it.
                if (other.singleCodon >= 0) {
                    codonPositions[i].add(other.singleCodon);
                } else if (other.codonPositions != null) {
                    // An untagged source passes on the id lists it accumulated from earlier
                    // merges.
                    codonPositions[i].addAll(other.codonPositions[i]);
                }
                this.codonCounts[i] += other.codonCounts[i];
            }
        }
        total += other.total;
        aminoAcidCounts = null;
    }

    public void addCodons(CodonIndexList codonIndexes) {
        for (int i : codonIndexes.getIndices()) {
            addCodonIndex(i);
        }
    }

    public IntList getSequences(int codonIndex) {
        // Returns IntList.EMPTY when no ids were recorded for the codon.
        return codonPositions != null && codonPositions[codonIndex] != null ? codonPositions[codonIndex] : IntList.EMPTY;
    }

    private void computeAminoAcidCounts(GeneticCode geneticCode) {
        this.geneticCode = geneticCode;
        this.aminoAcidCounts = new int[AminoAcids.getStateCount()];
        for(int i = 0; i < codonCounts.length; i++) {
            // Each of the 64 codons is translated, and its count is added to that amino acid's
            // slot.
            AminoAcidState aa = geneticCode.getTranslation(Codons.getState(i));
            aminoAcidCounts[aa.getIndex()] += codonCounts[i];
        }
    }

    public int getCount(int codonIndex) {
        return codonCounts[codonIndex];
    }

    public double getSynonymousFrequency(GeneticCode geneticCode, int codonIndex) {
        // The cache is rebuilt when it is stale or when a different GeneticCode object (compared
        // by reference) is passed.
        if(aminoAcidCounts == null || geneticCode != this.geneticCode) {
            computeAminoAcidCounts(geneticCode);
        }
        AminoAcidState aa = geneticCode.getTranslation(Codons.getState(codonIndex));
        int synonymousCount = aminoAcidCounts[aa.getIndex()];
        // Example: codon count 3 among 12 codons for the same amino acid gives 0.25; if that amino
        // acid has no counts, the result is 0.
        return synonymousCount > 0 ? ((double)codonCounts[codonIndex]) / synonymousCount : 0;
    }


    public int getTotal() {
        return total;
    }

    public double getFrequency(int codonIndex) {
        // Returns 0 rather than dividing when nothing has been counted.
        return total > 0 ? codonCounts[codonIndex] / (double) total : 0;
    }

    public void setSingleCodon(int index) {
        this.singleCodon = index;
    }
}
