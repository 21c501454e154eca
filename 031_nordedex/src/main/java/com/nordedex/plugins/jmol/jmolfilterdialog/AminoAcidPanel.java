/*
 * Builds a single-word amino acid filter whose choices are the codes of the amino acids present in
 * the viewer, testing bit index plus one for each list entry. It maps the base panel's collective
 * words to the viewer's amino keyword.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.jmol.api.JmolViewer;

/**
 * A simple filter for amino acids.
 */
public class AminoAcidPanel extends SingleWordFilterPanel {

	public AminoAcidPanel(JmolViewer viewer) {
        List names = new ArrayList();

        BitSet groups = viewer.getGroupsPresentBitSet();
		BitSet ligands = (BitSet)viewer.getGroupsPresentBitSet().clone();

		for (int i = 0; i < AminoAcid.aminoAcids.size(); i++) {
            if (groups.get(i + 1)) names.add(((AminoAcid) AminoAcid.aminoAcids.get(i)).code);
			ligands.clear(i);
		}

		setUp("Amino acid", names);
	}


    /**
     * Accepts the not-amino form this class produces, as well as whatever the base panel accepts.
     */
    public boolean isValid(String expression) {
        return super.isValid(expression) || expression.equals("(not amino)");
    }

    public void setValue(String value) {
        if (value.equals("(not amino)")) value = "(none)";
        super.setValue(value);
    }

    /**
     * Turns "(none)" into "(not amino)" and "(any)" into "(amino)"; setValue performs the reverse
     * for the first.
     */
    public String getValue() throws IllegalStateException {
        String value = super.getValue();
        if (value.equals("(none)")) {
            value = "(not amino)";
        }
        if (value.equals("(any)")) {
            value = "(amino)";
        }
        return value;
    }
}
