/*
 * Describes one motif to search for: display text with whitespace collapsed, a name, a search
 * regex, a mismatch count, and whether the given pattern was RNA. Every other constructor funnels
 * into the five-argument string constructor, from a plain string (named "motif"), from a sequence
 * document's string, or from Prosite options. The regex is built by converting the pattern to DNA
 * and then expanding ambiguity codes inside braces. equals and hashCode use only patternText,
 * regex and mismatches, so two patterns that differ only in name or isRna are equal.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

class MotifPattern {
    final String patternText;
    final String name;
    final String regex;
    final int mismatches;
    final boolean isRna;

    MotifPattern(String text, String pattern, int mismatches, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this(text, "motif", pattern, mismatches, alphabet);
    }

    MotifPattern(String text, String name, String pattern, int mismatches, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        // isRna is taken from the pattern as given, before toDna rewrites it.
        isRna = SequenceUtilities.isRna(pattern);
        // Any run of whitespace becomes one space, e.g. "A  B\tC" becomes "A B C".
        patternText = text.replaceAll("\\s+", " ");
        this.name = name;
        regex = expandStates(toDna(pattern), alphabet);
        this.mismatches = mismatches;
    }

    /**
     * Splits on "{" and, in each piece containing "}", replaces each character before the "}" with
     * all of its canonical states. Characters with no state are kept unchanged. For example,
     * nucleotide "AC{R}T" splits into "AC" and "R}T", and R expands to A and G, giving "AC{AG}T".
     * Text outside braces is copied as is.
     */
    private String expandStates(String pattern, SequenceDocument.Alphabet alphabet) {
        StringBuilder stringBuilder = new StringBuilder();
        for(String s : pattern.split("\\{")) {
            int closedCurlyBrace = s.indexOf("}");
            if(closedCurlyBrace != -1) {
                stringBuilder.append("{");
                for(char c : s.substring(0, closedCurlyBrace).toCharArray()) {
                    // The alphabet decides whether characters are looked up as nucleotide or amino
                    // acid states.
                    State state = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? Nucleotides.getState(c) : AminoAcids.getState(c);
                    if(state == null) {
                        stringBuilder.append(c);
                    } else {
                        stringBuilder.append(StringUtilities.join("", state.getCanonicalStates()));
                    }
                }
                stringBuilder.append(s.substring(closedCurlyBrace));
            }
            else {
                stringBuilder.append(s);
            }
        }
        return stringBuilder.toString();
    }

    MotifPattern(String text, String name, SequenceDocument pattern, int mismatches, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this(text, name, pattern.getSequenceString(), mismatches, alphabet);
    }

    MotifPattern(PrositeMotifOptions options, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        // The trimmed annotation name becomes the display text, and the annotation type becomes
        // the name.
        this(options.getAnnotationName().trim(), options.getAnnotationType(), options.getMotifPattern(), options.getMismatches(), alphabet);
    }

    private static String toDna(String sequence) {
        return SequenceUtilities.asDna(sequence).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MotifPattern that = (MotifPattern) o;

        if (mismatches != that.mismatches) return false;
        if (regex != null ? !regex.equals(that.regex) : that.regex != null) return false;
        if (patternText != null ? !patternText.equals(that.patternText) : that.patternText != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = patternText != null ? patternText.hashCode() : 0;
        result = 31 * result + (regex != null ? regex.hashCode() : 0);
        result = 31 * result + mismatches;
        return result;
    }
}
