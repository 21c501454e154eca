/*
 * Maps menu labels to viewer select commands, grouped into fixed tables for basic, element,
 * molecule-type and secondary-structure selections. An instance either wraps one table or merges
 * several into a new insertion-ordered map, and offers key and value lookups over it.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.common.B;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SelectExpressions {
    /**
     * The single-map constructor stores the given map itself, so changes to that map show through
     * this instance.
     */
    protected final Map<String, String> values;

    public SelectExpressions(Map<String, String> values) {
        this.values = values;
    }

    /**
     * Merges in argument order; a key seen again takes the later value but keeps its first
     * position.
     */
    public SelectExpressions(SelectExpressions... contained) {
        values = new LinkedHashMap<String, String>();
        for(SelectExpressions expressions : contained) {
            values.putAll(expressions.values);
        }
    }

    /**
     * A live view of the keys, in the map's iteration order.
     */
    public Set<String> keys() {
        return values.keySet();
    }

    public boolean hasValue(String value) {
        return values.containsValue(value);
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public String lookup(String keyToLookup) {
        return values.get(keyToLookup);
    }

    /**
     * Each key starts with "select ", which SelectFromHumanReadablePanel asserts and strips to
     * form the menu title.
     */
    public static final Map<String, String> BASIC_SELECTS = B.b(
            B.a("select all", "select all"),
            B.a("select inverse", "select not selected")
            );

    public static final Map<String, String> ATOM_SELECTS = B.b(
            B.a("select hydrogen atoms", "select elemno=1"),
            B.a("select carbon atoms", "select elemno=6"),
            B.a("select nitrogen atoms", "select elemno=7"),
            B.a("select oxygen atoms", "select elemno=8"),
            B.a("select phosphorus atoms", "select elemno=15"),
            B.a("select sulfur atoms", "select elemno=16")
            );

    public static final Map<String, String> MOLECULE_SELECTS = B.b(
            B.a("select amino acids", "select amino"),
            B.a("select nucleotides", "select nucleic"),
            B.a("select water", "select water"),
            B.a("select heterogeneous", "select hetero")
            );

    public static final Map<String, String> STRUCTURE_SELECTS = B.b(
            B.a("select alpha helices", "select helix"),
            B.a("select beta sheets", "select sheet"),
            B.a("select turns", "select turn")
            );

    /**
     * Built from the element, molecule and structure tables only; BASIC_SELECTS is not passed in.
     */
    public static final Map<String, String> ALL_SELECTS = B.b(
            ATOM_SELECTS,
            MOLECULE_SELECTS,
            STRUCTURE_SELECTS
            );
}
