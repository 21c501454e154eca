package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

/**
 * A choice of the score matrix used to compare residues: the nucleotide or the amino acid matrices that come
 * with JEBL. The default is 65% similarity for nucleotides and BLOSUM62 for amino acids.
 */
public class CostMatrixOption extends Options.ComboBoxOption<CostMatrixOption.CostMatrixValue> {

    /**
     * A score matrix as a value of the option, named by the matrix.
     */
    public static class CostMatrixValue extends Options.OptionValue {
        private final Scores scores;

        public CostMatrixValue(Scores scores) {
            super(scores.getName(), scores.getName());
            this.scores = scores;
        }

        public Scores getScores() {
            return scores;
        }
    }

    /**
     * @param nucleotides true to offer the nucleotide matrices, false for the amino acid matrices
     */
    public CostMatrixOption(String name, String label, boolean nucleotides) {
        this(name, label, values(nucleotides), nucleotides);
    }

    private CostMatrixOption(String name, String label, List<CostMatrixValue> values, boolean nucleotides) {
        super(name, label, values, find(values, nucleotides ? ScoresFactory.NUCLEOTIDE_65_PERCENT_SIMILARITY : ScoresFactory.BLOSUM_62));
    }

    private static List<CostMatrixValue> values(boolean nucleotides) {
        Scores[] available = nucleotides ? ScoresFactory.getAvailableNucleotideScores() : ScoresFactory.getAvailableAminoAcidScores();
        List<CostMatrixValue> values = new ArrayList<CostMatrixValue>(available.length);
        for (Scores scores : available) {
            values.add(new CostMatrixValue(scores));
        }
        return values;
    }

    /**
     * @return the value for the matrix, or the first value if it is not among them
     */
    private static CostMatrixValue find(List<CostMatrixValue> values, Scores scores) {
        for (CostMatrixValue value : values) {
            if (value.getName().equals(scores.getName())) {
                return value;
            }
        }
        return values.get(0);
    }
}
