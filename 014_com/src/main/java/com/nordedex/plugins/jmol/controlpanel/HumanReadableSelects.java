/*
 * Maps human-readable labels to select scripts. BASIC, ATOMS, RESIDUES and STRUCTURES are label
 * groups for menus, and ALL joins three of them. The varargs constructor merges several
 * collections into one LinkedHashMap in argument order. A label seen twice keeps its first
 * position but takes the later script.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.common.Maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A collection of 'select' scripts with human readable names.
 * e.g 'select hydrogen atoms' -> 'select elemno=1'
 */
public class HumanReadableSelects {
    /**
     * The single-map constructor stores the given map itself, so changes to that map show through
     * here.
     */
    protected final Map<String, String> entries;

    public HumanReadableSelects(Map<String, String> entries) {
        this.entries = entries;
    }

    /**
     * With no arguments, the result is empty.
     */
    public HumanReadableSelects(HumanReadableSelects... selects) {
        this.entries = new LinkedHashMap<String, String>();
        for (HumanReadableSelects select : selects) {
            entries.putAll(select.entries);
        }
    }

    public Set<String> keys() {
        return entries.keySet();
    }

    /**
     * Searches the scripts (values), not the labels.
     */
    public boolean hasValue(String s) {
        return entries.containsValue(s);
    }

    public boolean hasKey(String s) {
        return entries.containsKey(s);
    }

    /**
     * Looks up by label; Map.get yields null for a label that is not present.
     */
    public String getScript(String s) {
        return entries.get(s);
    }

    public static final Map<String, String> BASIC = Maps.sortedMap(
                Maps.p("select all", "select all"),
                Maps.p("select inverse", "select not selected")
    );

    public static final Map<String, String> ATOMS = Maps.sortedMap(
        Maps.p("select hydrogen atoms", "select elemno=1"),
        Maps.p("select carbon atoms", "select elemno=6"),
        Maps.p("select nitrogen atoms", "select elemno=7"),
        Maps.p("select oxygen atoms", "select elemno=8"),
        Maps.p("select phosphorus atoms", "select elemno=15"),
        Maps.p("select sulfur atoms", "select elemno=16")
    );

    public static final Map<String, String> RESIDUES = Maps.sortedMap(
        Maps.p("select amino acids", "select amino"),
        Maps.p("select nucleotides", "select nucleic"),
        Maps.p("select water", "select water"),
        Maps.p("select heterogeneous", "select hetero")
    );

    public static final Map<String, String> STRUCTURES = Maps.sortedMap(
        Maps.p("select alpha helices", "select helix"),
        Maps.p("select beta sheets", "select sheet"),
        Maps.p("select turns", "select turn")
    );

    /**
     * ALL joins ATOMS, RESIDUES and STRUCTURES only; the BASIC entries are not in it.
     */
    public static final Map<String, String> ALL = Maps.sortedMap(ATOMS, RESIDUES, STRUCTURES);
}
