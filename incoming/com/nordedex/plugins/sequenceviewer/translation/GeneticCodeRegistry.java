package com.nordedex.plugins.sequenceviewer.translation;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Translates codons with a genetic code. A first codon that is a start codon translates to
 * methionine.
 */
public final class GeneticCodeRegistry {
    private GeneticCodeRegistry() {
    }

    /**
     * @param codon      three nucleotides, ambiguity codes allowed
     * @param firstCodon whether the codon starts the translation, so a start codon gives M
     */
    public static AminoAcidState translateCodon(GeneticCode code, String codon, boolean firstCodon) {
        if (firstCodon && code.isStartCodonString(codon) == MaybeBoolean.True) {
            return AminoAcids.M_STATE;
        }
        return code.getTranslation(codon);
    }

    /** Same as {@link #translateCodon}. */
    public static AminoAcidState getTranslation(GeneticCode code, String codon, boolean firstCodon) {
        return translateCodon(code, codon, firstCodon);
    }

    /**
     * @return every amino acid the codon can stand for, trying each nucleotide its ambiguity codes
     * can mean
     */
    public static Set<AminoAcidState> getPossibleTranslations(GeneticCode code, String codon, boolean firstCodon) {
        List<String> codons = new ArrayList<String>();
        codons.add("");
        for (int i = 0; i < codon.length(); i++) {
            NucleotideState state = Nucleotides.getState(codon.charAt(i));
            List<String> longer = new ArrayList<String>();
            for (String prefix : codons) {
                if (state == null) {
                    longer.add(prefix + codon.charAt(i));
                    continue;
                }
                for (State canonical : state.getCanonicalStates()) {
                    longer.add(prefix + canonical.getCode());
                }
            }
            codons = longer;
        }
        Set<AminoAcidState> translations = new LinkedHashSet<AminoAcidState>();
        for (String possible : codons) {
            translations.add(translateCodon(code, possible, firstCodon));
        }
        return translations;
    }
}
