/*
 * Offers nine fixed group-type words, such as "water" or "ligand", as a single-word rule that
 * yields expressions like "(water)".
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import java.util.Arrays;

import org.jmol.api.JmolViewer;

/**
 * Allows selection of a single group type.
 * 
 */
public class GroupTypePanel extends SingleWordFilterPanel {
    public GroupTypePanel(JmolViewer viewer) {
        String[] types = {"amino", "protein", "nucleic", "rna", "dna", "water", "ions", "solvent", "ligand"};
        initialize("Group type", Arrays.asList(types));
    }
}
