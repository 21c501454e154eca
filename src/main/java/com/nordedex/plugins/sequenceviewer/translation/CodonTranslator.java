/*
 * Translates a three-letter codon string to an amino-acid state for a given genetic code. Each
 * code gets a table built once from every triplet of Nucleotides.STATES codes and kept in a static
 * cache. Input is upper-cased and U becomes T before lookup, so "aug" is looked up as "ATG", and a
 * triplet missing from the table yields UNKNOWN_STATE.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.common.logs.Logs;

import java.util.HashMap;
import java.util.Map;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

public class CodonTranslator {
    public static AminoAcidState translateCodon(GeneticCode code, String codon) {
        // "---", the string codonAt gives for gap cells, is matched before any case conversion.
        if ("---".equals(codon)) {
            return AminoAcids.GAP_STATE;
        }
        codon = codon.toUpperCase();
        codon = codon.replace('U', 'T');
        
        CodonTable table = tableCache.get(code);
        if (table == null) {
            table = new CodonTable(code);
            tableCache.put(code, table);
        }
        AminoAcidState aa = table.lookup(codon);
        if (aa == null) aa = AminoAcids.UNKNOWN_STATE;
        return aa;
    }

    private static class CodonTable {
        private final Map<String, AminoAcidState> states = new HashMap<String, AminoAcidState>();

        public CodonTable(GeneticCode code) {
            long start = Logs.start();
            for (NucleotideState n1 : Nucleotides.STATES) {
                for (NucleotideState n2 : Nucleotides.STATES) {
                    for (NucleotideState n3 : Nucleotides.STATES) {
                        String triplet = n1.getCode() + "" + n2.getCode() + "" + n3.getCode();
                        states.put(triplet, code.getTranslation(n1, n2, n3));
                    }
                }
            }
            Logs.duration(start, 100, " build translation table for " + code);
        }

        AminoAcidState lookup(String codon) {
            return states.get(codon);
        }
    }

    /**
     * Keyed by GeneticCode and filled lazily by translateCodon.
     */
    private static Map<GeneticCode, CodonTable> tableCache = new HashMap<GeneticCode, CodonTable>();
}
