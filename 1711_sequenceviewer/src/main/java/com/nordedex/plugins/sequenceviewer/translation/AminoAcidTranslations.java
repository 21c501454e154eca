/*
 * Translates a three-letter codon into amino acid states under a given genetic code, caching one
 * precomputed lookup table per code. Both public methods map "---" to the gap state, normalise the
 * codon's case and RNA letters, then build the code's CodonTable on first use and look the codon
 * up in it. Each CodonTable holds four maps keyed by codon string: single and set translations,
 * each in a plain variant and one chosen by the vertebrateMitochondrial flag. The shared static
 * cache lasts until clearCache empties it.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

public class AminoAcidTranslations {

    public static AminoAcidState translate(GeneticCode geneticCode, String codon, boolean vertebrateMitochondrial)   {
        if ("---".equals(codon)) return
                AminoAcids.GAP_STATE;

        // Uppercasing and turning U into T lets input such as "aug" match the key "ATG", since
        // keys are built from nucleotide state codes.
        codon = codon.toUpperCase().replace('U', 'T');

        // The table is built lazily on the first request for a given code and reused afterwards.
        CodonTable table = tables.get(geneticCode);
        if (table == null)  {
            table = new CodonTable(geneticCode);
            tables.put(geneticCode, table);
        }

        AminoAcidState state = table.getState(codon, vertebrateMitochondrial);
        // Codons absent from the table, such as strings of the wrong length or with letters
        // outside the nucleotide state codes, become UNKNOWN_STATE instead of null.
        if (state == null) {
            state = AminoAcids.UNKNOWN_STATE;
        }
        return state;
    }

    public static Set<AminoAcidState> translateAll(GeneticCode geneticCode, String codon, boolean vertebrateMitochondrial)   {
        if ("---".equals(codon)) return
                Collections.singleton(AminoAcids.GAP_STATE);

        codon = codon.toUpperCase().replace('U', 'T');

        CodonTable table = tables.get(geneticCode);
        if (table == null)  {
            table = new CodonTable(geneticCode);
            tables.put(geneticCode, table);
        }

        // Unlike translate, a codon absent from the table comes back as null here.
        Set<AminoAcidState> states = table.getStates(codon, vertebrateMitochondrial);
        return states;
    }

    private static class CodonTable {

        private final Map<String, AminoAcidState> singleStates = new HashMap<String, AminoAcidState>();
        private final Map<String, AminoAcidState> singleStatesAlt = new HashMap<String, AminoAcidState>();

        private final Map<String, Set<AminoAcidState>> multiStates = new HashMap<String, Set<AminoAcidState>>();
        private final Map<String, Set<AminoAcidState>> multiStatesAlt = new HashMap<String, Set<AminoAcidState>>();

        /**
         * Static, so it is shared by all tables: the first build passes 500 to Logs.duration and
         * every later build passes 100.
         */
        private static AtomicBoolean tablesBuilt = new AtomicBoolean(false);

        /**
         * The triple loop over Nucleotides.STATES fills every combination, ambiguity codes
         * included, so N states give N cubed entries in each of the four maps.
         */
        public CodonTable(GeneticCode geneticCode)  {
            long time = Logs.start();
            for (NucleotideState state1 : Nucleotides.STATES)   {
                for (NucleotideState state2 : Nucleotides.STATES)   {
                    for (NucleotideState state3 : Nucleotides.STATES)   {
                        String codon = state1.getCode()+state2.getCode()+state3.getCode();
                        singleStates.put(codon, geneticCode.getTranslation(state1, state2, state3));
                        // The maps filled with the true argument are the ones read when
                        // vertebrateMitochondrial is set.
                        singleStatesAlt.put(codon, geneticCode.getTranslation(state1, state2, state3, true));
                        multiStates.put(codon, geneticCode.getTranslations(state1, state2, state3, false));
                        multiStatesAlt.put(codon, geneticCode.getTranslations(state1, state2, state3, true));
                    }
                }
            }
            Logs.duration(time, tablesBuilt.getAndSet(true) ? 100 : 500, " build translation table for " + geneticCode);
        }

        AminoAcidState getState(String codon, boolean vertebrateMitochondrial)  {
            return vertebrateMitochondrial ? singleStatesAlt.get(codon) : singleStates.get(codon);
        }

        Set<AminoAcidState> getStates(String codon, boolean vertebrateMitochondrial)  {
            return vertebrateMitochondrial ? multiStatesAlt.get(codon) : multiStates.get(codon);
        }
    }
    private static Map<GeneticCode, CodonTable> tables = new HashMap<GeneticCode, CodonTable>();

    /**
     * After clearing, the next translate or translateAll call rebuilds the table for its code.
     */
    public static void clearCache() {
        tables.clear();
    }
}
