/*
 * Translates nucleotide text into amino acid text three characters at a time. An optional mode
 * writes a bracketed set of candidates for an ambiguous triplet instead of 'X'. forCode builds
 * both lookup tables once per genetic code and caches them, so every translator for the same code
 * shares the same maps. The translate methods walk the input codon by codon through
 * translateCodon, optionally recording each codon into a CodonList. The static helpers move
 * between the bracketed text form, a per-position list of candidate characters, and a collapsed
 * form in which each bracketed group becomes 'X'.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Maps 3 continuous letters representing nucleotides to an amino acid symbol.
 *
 */
public class CodonTranslator {
    /**
     * Keyed by genetic code. Both caches are read and filled together under the lock on
     * PLAIN_CACHE, so a code is either in both or in neither.
     */
    private static final Map<GeneticCode, Map<String, String>> PLAIN_CACHE = new HashMap<GeneticCode, Map<String, String>>();
    private static final Map<GeneticCode, Map<String, String>> AMBIGUOUS_CACHE = new HashMap<GeneticCode, Map<String, String>>();

    private static final char OPEN_BRACKET = '[';
    private static final char CLOSE_BRACKET = ']';

    private final Map<String, String> plainTranslations;
    private final Map<String, String> ambiguousTranslations;

    private CodonTranslator(Map<String, String> nonAmbiguous, Map<String, String> ambiguous) {
        this.plainTranslations = nonAmbiguous;
        this.ambiguousTranslations = ambiguous;
    }

    public static CodonTranslator forCode(GeneticCode code) {
        synchronized (PLAIN_CACHE) {
            Map<String, String> plainTranslations = PLAIN_CACHE.get(code);
            Map<String, String> ambiguousTranslations = AMBIGUOUS_CACHE.get(code);
            if(plainTranslations == null) {
                plainTranslations = new HashMap<String, String>();
                ambiguousTranslations = new HashMap<String, String>();
                buildTables(plainTranslations, ambiguousTranslations, code);
                PLAIN_CACHE.put(code, plainTranslations);
                AMBIGUOUS_CACHE.put(code, ambiguousTranslations);
            }
            return new CodonTranslator(plainTranslations, ambiguousTranslations);
        }
    }


    /**
     * Returns null instead of throwing when start is negative or end runs past the input;
     * otherwise translates the half-open range from start to end.
     */
    String translateRange(CharSequence nucleotides, int start, int end, CodonList codonsOut, boolean includeAmbiguous) {
        if(start < 0 || end > nucleotides.length()) {
            return null;
        }
        return translate(nucleotides.subSequence(start, end), codonsOut, includeAmbiguous);
    }

    String translate(CharSequence nucleotides, CodonList codonsOut, boolean includeAmbiguous) {
        StringBuilder result = new StringBuilder();

        String nucleotidesString = nucleotides.toString();
        // Stops before a trailing 1 or 2 nucleotides: with 8 characters, codons start at 0 and 3
        // and the last 2 are ignored.
        for(int i = 0; i < (nucleotides.length() - 2); i += 3) {
            String codon = nucleotidesString.substring(i, i + 3);
            // Each codon is recorded before its translation, so if translateCodon throws,
            // codonsOut already holds that codon.
            if (codonsOut != null) {
                codonsOut.addCodon(codon);
            }
            result.append(translateCodon(codon, includeAmbiguous));
        }
        return result.toString();
    }

    /**
     * Gap characters are removed after cutting the slice, so the slice bounds count gapped
     * positions. For example "AT-GCC" becomes "ATGCC", which yields one codon and drops "CC".
     */
    String translateSlice(String nucleotides, Integer nucleotideStart, Integer nucleotideEnd) {
        return translateUngapped(nucleotides.substring(nucleotideStart, nucleotideEnd));
    }

    private String translateUngapped(String nucleotides) {
        return translate(nucleotides.replace("-", ""), null, false);
    }

    /**
     * Empty input gives an empty string; any triplet outside the tables, such as one holding '-'
     * or another unknown character, throws.
     */
    public String translateCodon(CharSequence codon, boolean includeAmbiguous) {
        if(codon.length() == 0) {
            return "";
        }
        Map<String, String> translations = includeAmbiguous ? ambiguousTranslations : plainTranslations;
        String translation = translations.get(codon.toString());
        if(translation == null) {
            throw new IllegalArgumentException("Invalid nucleotide triplet '" + codon.toString() + "'");
        }
        return translation;
    }

    private static void buildTables(Map<String, String> plainTranslations, Map<String, String> ambiguousTranslations, GeneticCode code) {
        long lastTime = com.nordedex.geneious.common.b.b.a();
        // Both cases of each non-gap nucleotide code are collected, and the set drops duplicates
        // while keeping their order, so every triplet of these characters, in any mix of cases,
        // gets an entry.
        Set<Character> bases = new LinkedHashSet<Character>();
        for(State state : Nucleotides.getStates()) {
            if(state.isGap()) {
                continue;
            }
            String bothCases = state.getCode();
            bases.add(Character.toLowerCase(bothCases.charAt(0)));
            bases.add(Character.toUpperCase(bothCases.charAt(0)));
        }

        for(char base1 : bases) {
            for(char base2 : bases) {
                for(char base3 : bases) {
                    String code3 = "" + base1 + base2 + base3;

                    String unambiguousTranslation = SequenceUtilities.asTranslation(code3, code, false).toString();
                    plainTranslations.put(code3, unambiguousTranslation);
                    ambiguousTranslations.put(code3, unambiguousTranslation);

                    // Only triplets whose plain translation is X are expanded. A triplet with 2 to
                    // 19 candidate amino acids is stored in the ambiguous table as the candidates'
                    // codes in brackets, in the set's iteration order, for example [DE] for two
                    // candidates coded D and E. With fewer or more candidates the triplet keeps
                    // the plain X.
                    if(unambiguousTranslation.equalsIgnoreCase("X")) {
                        Set<AminoAcidState> possibleTranslations = code.getTranslations(Nucleotides.getState(base1), Nucleotides.getState(base2), Nucleotides.getState(base3), false);
                        if (possibleTranslations.size() < 2 || possibleTranslations.size() >= 20) {
                            continue;
                        } //don't support ambiguity if there's only 1 possible translation or if it could be anything
                        StringBuilder translationStringBuilder = new StringBuilder();
                        translationStringBuilder.append(OPEN_BRACKET);
                        for (AminoAcidState aminoAcidState : possibleTranslations) {
                            translationStringBuilder.append(aminoAcidState.getCode());
                        }
                        translationStringBuilder.append(CLOSE_BRACKET);
                        ambiguousTranslations.put(code3, translationStringBuilder.toString());
                    }
                }
            }
        }
        com.nordedex.geneious.common.b.b.a(lastTime, 0, "Build translations for " + code.getName());
    }

    /**
     * Turns each bracketed group into a single 'X', so "A[DE]K" becomes "AXK"; text without '['
     * comes back unchanged, and an unclosed '[' throws.
     */
    public static String collapseAmbiguity(String translation) {
        if(translation.indexOf(OPEN_BRACKET) < 0) {
            return translation;
        }
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < translation.length(); i++) {
            char c = translation.charAt(i);
            if(c == OPEN_BRACKET) {
                int end = translation.indexOf(CLOSE_BRACKET, i);
                if(end < 0) {
                    throw new IllegalStateException("Invalid translation: " + translation);
                }
                i = end;
                c = 'X';
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Pre-filled with a one-element list for each character code from 0 to 255, so
     * parseTranslation can reuse them; expandChar builds a fresh one-element list for any higher
     * code.
     */
    private static Map<Character, List<Character>> charExpansions = new HashMap<Character, List<Character>>();

    static {
        for(char i = 0; i < 256; i++) {
            charExpansions.put(i, Collections.singletonList(i));
        }
    }

    private static List<Character> expandChar(char c) {
        List<Character> result = charExpansions.get(c);
        if(result == null) {
            return Collections.singletonList(c);
        }
        return result;

    }


    /**
     * Inverse of parseTranslation: one-element lists are written bare and all others in brackets,
     * so "[D]K" parses to [[D],[K]] and comes back as "DK".
     */
    public static String toTranslationString(List<List<Character>> ambiguousPlainTranslations) {
        StringBuilder s = new StringBuilder();
        for(List<Character> chars : ambiguousPlainTranslations) {
            if(chars.size() ==1) {
                s.append(chars.get(0));
            }
            else {
                s.append(OPEN_BRACKET);
                for(Character c : chars) {
                    s.append(c);
                }
                s.append(CLOSE_BRACKET);
            }
        }
        return s.toString();
    }
    /**
     * Returns one list per amino acid position: a bracketed group gives its characters in order,
     * and any other character gives a one-element list; an unclosed '[' throws.
     */
    public static List<List<Character>> parseTranslation(String translation) {
        List<List<Character>> translationList = new ArrayList<List<Character>>();

        for(int i = 0; i < translation.length(); i++) {
            char c = translation.charAt(i);
            if(c == OPEN_BRACKET) {
                int end = translation.indexOf(CLOSE_BRACKET, i);
                if(end < 0) {
                    throw new IllegalStateException("Invalid translation: " + translation);
                }
                List<Character> ambiguousGroup = new ArrayList<Character>(end - i - 1);
                for(int j = i + 1; j < end; j++) {
                    ambiguousGroup.add(translation.charAt(j));
                }
                translationList.add(ambiguousGroup);
                i = end;
            }
            else {
                translationList.add(expandChar(c));
            }
        }
        return translationList;
    }
}
