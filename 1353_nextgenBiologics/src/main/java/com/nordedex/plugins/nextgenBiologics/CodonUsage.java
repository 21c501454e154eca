package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.utilities.CodonIndexSequence;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;

public class CodonUsage {
    // The number of codons in the standard genetic code.

    public static final int CODON_COUNT = 64;

    /**
     * The given number of codon-usage objects: the total, and then an object for each position.
     * Also provides methods to modify the object set.
     */
    public static class CodonUsageSet {
        CodonUsage codonUsage;
        CodonUsage[] perPosition;

        /**
         * Size must equal the codon length of every sequence later added.
         */
        public CodonUsageSet(int size) {
            codonUsage = new CodonUsage();
            perPosition = new CodonUsage[size];
            for (int i = 0; i < size; i++)
                perPosition[i] = new CodonUsage();
        }

        /**
         * Add a sequence for use in calculating codon statistics. The sequence's codons are
         * tallied in a separate CodonUsage object, which is then merged into the total. Each
         * codon is also counted in the object for its position.
         *
         * @param sequence      a sequence, translated into codon indices
         * @param frame         if nonnegative, the value recorded for the sequence's codons and
         *                      returned by getReadIndices()
         */

        public void addSequence(CodonIndexSequence sequence, int frame) {
            CodonUsage addition = new CodonUsage();
            addition.addCodons(sequence);

            if (frame >= 0)
                addition.setFrame(frame);

            codonUsage.merge(addition);

            int[] indices = sequence.getIndices();
            // Thrown after the total is already updated, so a wrong-length sequence leaves the
            // total changed.
            if (indices.length != perPosition.length)
                throw new IllegalArgumentException();

            for (int i = 0; i < indices.length; i++)
                perPosition[i].increment(indices[i]);
        }
    }

    // Codon counts, indexed by CodonState.getIndex().

    private int[] counts;
    private int total;
    private int[] aminoCounts = null;
    private GeneticCode geneticCode = null;

    private int frame = -1;

    private IntList.Array[] readIndices = null;

    public CodonUsage() {
        counts = new int[CODON_COUNT];
    }

    // Count the codon with the given text; unknown codons are not counted.
    public void addCodon(String text) {
        CodonState codon = Codons.getState(text);
        increment(codon != null ? codon.getIndex() : -1);
    }

    // Add 1 to the count for the given index.
    private void increment(int index) {
        // Indices outside 0..63, such as -1 for an unknown codon, are skipped and do not count
        // toward the total.
        if (index >= 0 && index < counts.length) {
            counts[index]++;
            total++;
        }
        // Cached amino acid totals are dropped after every change, even a skipped one.
        aminoCounts = null;
    }

    public void merge(CodonUsage other) {
        // Create the read-position index lists if the other object has a
        // frame value or its own read-position lists.

        if (readIndices == null && (other.frame >= 0 || other.readIndices != null))
            readIndices = new IntList.Array[counts.length];

        for (int i = 0; i < counts.length; i++) {
            if (other.counts[i] > 0) {
                if (readIndices != null && readIndices[i] == null)
                    readIndices[i] = new IntList.Array(1);

                // A frame is added once per codon present, not once per occurrence.
                if (other.frame >= 0)
                    readIndices[i].add(other.frame);
                else if (other.readIndices != null)
                    readIndices[i].addAll(other.readIndices[i]);

                counts[i] += other.counts[i];
            }
        }

        total += other.total;

        aminoCounts = null;
    }

    // Increment the counts for the codons of the given sequence.

    public void addCodons(CodonIndexSequence codonIndices) {
        for (int codon : codonIndices.getIndices())
            increment(codon);
    }

    /**
     * Return the list of read indexes recorded for the given codon index.
     *
     * @param codon
     * @return an index list, possibly empty but never null
     */
    public IntList getReadIndices(int codon) {
        // The codon index must be within 0..63.
        return readIndices != null && readIndices[codon] != null ? readIndices[codon] : IntList.EMPTY;
    }

    private void computeAminoCounts(GeneticCode code) {
        geneticCode = code;
        aminoCounts = new int[AminoAcids.getStateCount()];
        for (int i = 0; i < counts.length; i++) {
            // Covers all 64 codon indices, so every count lands in its amino acid's total.
            AminoAcidState aminoAcid = code.getTranslation(Codons.getState(i));
            aminoCounts[aminoAcid.getIndex()] += counts[i];
        }
    }

    // Return the number of occurrences of the codon with the given index.
    public int getCount(int index) {
        return counts[index];
    }

    // Return the fraction of the given codon among codons for the same amino
    // acid under the given genetic code.

    public double getUsageFraction(GeneticCode code, int index) {
        // Recomputes when the code changes, compared by identity rather than equality.
        if (aminoCounts == null || code != geneticCode)
            computeAminoCounts(code);
        AminoAcidState aminoAcid = code.getTranslation(Codons.getState(index));
        int aminoTotal = aminoCounts[aminoAcid.getIndex()];
        // Zero when no codon of that amino acid has been seen, avoiding division by zero.
        return aminoTotal > 0 ? (double) counts[index] / aminoTotal : 0.0;
    }

    // Return the total number of codons.
    public int getTotal() {
        return total;
    }

    public double getFrequency(int index) {
        // For example, 3 of 12 codons gives 0.25.
        return total > 0 ? (double) counts[index] / total : 0.0;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
