/*
 * Translates a three-letter codon into an amino-acid state. The first call for a genetic code
 * builds a table of every codon made from the nucleotide states, and stores it in a static map
 * keyed by that code. Later calls for the same code only look the codon up.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;

import java.util.HashMap;
import java.util.Map;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

// wraps jebl translations with a cached codon table for each genetic code

public class SequenceViewerTranslation {

    public static AminoAcidState translate(final GeneticCode code, String codon) {
        // Upper-casing before replacing means both "u" and "U" become T, so "aug" is looked up as
        // "ATG".
        codon = codon.toUpperCase().replace('U', 'T');
        SequenceViewerTranslation$Translation translation = (SequenceViewerTranslation$Translation) translations.get(code);
        if (translation == null) {
            translation = new SequenceViewerTranslation$Translation() {
                private final Map table = new HashMap();

                {
                    long t = System.currentTimeMillis();

                    // Each codon key is formed from the states' codes in the same order that the
                    // lookup string uses.
                    for (NucleotideState i0 : Nucleotides.STATES) {
                        for (NucleotideState i1 : Nucleotides.STATES) {
                            for (NucleotideState i2 : Nucleotides.STATES) {
                                String codon = i0.getCode() + i1.getCode() + i2.getCode();
                                table.put(codon, code.getTranslation(i0, i1, i2));
                            }
                        }
                    }
                    // Logs only when building the table took longer than 100 ms.
                    Logs.logIfSlow(t, 100, " build translation table for " + code);
                }

                public AminoAcidState lookup(String codon) {
                    return (AminoAcidState) table.get(codon);
                }
            };
            translations.put(code, translation);
        }
        AminoAcidState aaState = translation.lookup(codon);
        // A codon absent from the table, such as one of the wrong length or with an unknown
        // letter, yields the unknown amino acid rather than null.
        if (aaState == null) {
            aaState = AminoAcids.UNKNOWN_STATE;
        }
        return aaState;
    }

    private static Map translations = new HashMap();

}
