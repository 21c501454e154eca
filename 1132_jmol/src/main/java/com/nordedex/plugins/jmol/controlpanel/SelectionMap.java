/*
 * Wraps a map from a menu label to the Jmol select command it stands for, and holds the fixed
 * label-to-command tables used by the selection menu. In every table shown, both labels and
 * commands begin with "select ".
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.common.C;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SelectionMap {
    /**
     * With the single-map constructor, this is the caller's own map, not a copy.
     */
    protected final Map<String, String> selections;

    public SelectionMap(Map<String, String> selections) {
        this.selections = selections;
    }

    /**
     * Copies the sources into a LinkedHashMap in argument order. A key found in several sources
     * keeps its first position but takes the last source's command.
     */
    public SelectionMap(SelectionMap... sources) {
        selections = new LinkedHashMap<String, String>();
        for (SelectionMap source : sources) {
            selections.putAll(source.selections);
        }
    }

    public Set<String> keys() {
        // Returns the map's live key view, so iteration follows the backing map's order.
        return selections.keySet();
    }

    public boolean hasValue(String value) {
        return selections.containsValue(value);
    }

    public boolean hasKey(String key) {
        return selections.containsKey(key);
    }

    public String get(String key) {
        return selections.get(key);
    }

    public static final Map<String, String> GENERAL_SELECTS = C.b(
                C.a("select all", "select all"),
                C.a("select inverse", "select not selected")
    );


    /**
     * Atoms are chosen by atomic number, for example elemno=6 for carbon.
     */
    public static final Map<String, String> ATOM_SELECTS = C.b(

                C.a("select hydrogen atoms", "select elemno=1"),
                C.a("select carbon atoms", "select elemno=6"),
                C.a("select nitrogen atoms", "select elemno=7"),
                C.a("select oxygen atoms", "select elemno=8"),
                C.a("select phosphorus atoms", "select elemno=15"),
                C.a("select sulfur atoms", "select elemno=16")
    );

    public static final Map<String, String> RESIDUE_SELECTS = C.b(
                C.a("select amino acids", "select amino"),
                C.a("select nucleotides", "select nucleic"),
                C.a("select water", "select water"),
                C.a("select heterogeneous", "select hetero")
    );

    public static final Map<String, String> STRUCTURE_SELECTS = C.b(
                C.a("select alpha helices", "select helix"),
                C.a("select beta sheets", "select sheet"),
                C.a("select turns", "select turn")
    );


    public static final Map<String, String> ALL_SELECTS = C.b(
                ATOM_SELECTS, RESIDUE_SELECTS, STRUCTURE_SELECTS
    );
}
