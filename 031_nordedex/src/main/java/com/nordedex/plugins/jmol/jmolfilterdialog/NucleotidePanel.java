/*
 * Lists the nucleotide letters whose groups the viewer reports as present, plus grouped words, for
 * a single-word rule. "(any)" and "(none)" appear as words but are written out as explicit letter
 * lists. matches and setValue accept those long forms and map them back.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jmol.api.JmolViewer;

/**
 * Allows the selection of one of the nucleotides present in the molecule.
 *
 */
public class NucleotidePanel extends SingleWordFilterPanel {

    public NucleotidePanel(JmolViewer viewer) {
        // Jmol group ids of the nucleotides
        codeNames.put(24, "A");
        codeNames.put(26, "C");
        codeNames.put(30, "G");
        codeNames.put(32, "T");
        codeNames.put(34, "U");

        List codes = new ArrayList();
        // Works on a copy so clearing leaves the viewer's set untouched; afterwards the copy holds
        // only groups outside the five keys.
        BitSet bs = (BitSet) viewer.getGroupsPresentBitSet().clone();

        for(Object code : codeNames.keySet()) {
            int i = (Integer) code;
            if(viewer.getGroupsPresentBitSet().get(i)) {
                codes.add(codeNames.get(i));
                bs.clear(i);
            }
        }

        boolean others = !bs.isEmpty();
        // Grouped words need other groups present: A and G plus others give A, G, purine, at, cg,
        // none, any.
        if(others && (codes.contains("A") || codes.contains("G"))) codes.add("purine");
        if(others && (codes.contains("C") || codes.contains("T") || codes.contains("U"))) codes.add("pyrimidine");
        if(others && (codes.contains("A") || codes.contains("T"))) codes.add("at");
        if(others && (codes.contains("C") || codes.contains("G"))) codes.add("cg");

        if(others && codes.size() != 0) { // we don't want this if its ONLY nucleotides
            codes.add("none");
            codes.add("any");
        }

        // A single nucleotide with nothing else leaves one word, so the inherited isAvailable
        // hides the rule.
        initialize("Nucleotide", codes);
    }

    public boolean matches(String expression) {
        return super.matches(expression) ||
                expression.equals("(A or C or G or T or U)") ||
                expression.equals("(not A and not C and not G and not T and not U)");
    }

    public void setValue(String expression) {
        if(expression.equals("(A or C or G or T or U)")) expression = "(any)";
        if(expression.equals("(not A and not C and not G and not T and not U)")) expression = "(none)";
        super.setValue(expression);
    }

    public String getExpression() throws IllegalStateException {
        String exp = super.getExpression();
        if(exp.equals("(none)")) {
            exp = "(not A and not C and not G and not T and not U)";
        }
        if(exp.equals("(any)")) {
            exp = "(A or C or G or T or U)";
        }
        return exp;
    }

    /**
     * Shared by all instances; each constructor puts the same five entries again, and insertion
     * order gives A, C, G, T, U.
     */
    private static Map codeNames = new LinkedHashMap();
}
