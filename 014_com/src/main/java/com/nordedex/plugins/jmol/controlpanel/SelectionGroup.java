package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.common.j;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A collection of related selection operations
 */
public class SelectionGroup {

    protected final Map<String, String> selections;

    public SelectionGroup(Map<String, String> selections) {
        this.selections = selections;
    }

    /**
     * Later groups overwrite earlier ones on the same name, and insertion order decides the menu
     * order.
     */
    public SelectionGroup(SelectionGroup... selectionGroups) {
        this.selections = new LinkedHashMap<String, String>();
        for (SelectionGroup sg : selectionGroups) {
            selections.putAll(sg.selections);
        }
    }

    /**
     * The human readable name of the selection operations in this group
     *
     * @return the names of the selections in this group
     */
    public Set<String> getHumanReadableNames() {
        return selections.keySet();
    }

    /**
     * Check whether this group contains a given command
     *
     * @param command the command to test for
     * @return true if and only if the command is in this group
     */
    public boolean containsCommand(String command) {
        return selections.containsValue(command);
    }

    /**
     * Check whether a given human readable name is the name of a selection in this group
     *
     * @param humanReadableName the name to test
     * @return true if and only if the name given is that of a selection in this group
     */
    public boolean containsHumanReadable(String humanReadableName) {
        return selections.containsKey(humanReadableName);
    }

    /**
     * Gets the command associated with a particular human readable name
     *
     * @param humanReadable the name to get the associated command for
     * @return the command associated with the given name, or null if the given name is not in this group
     */
    public String getCommand(String humanReadable) {
        return selections.get(humanReadable);
    }

    /**
     * Each map goes from a menu name, which starts with "select ", to the script command it sends.
     */
    public static final Map<String, String> GENERAL = j.b(new Map[]{
            j.a("select all", "select all"),
            j.a("select inverse", "select not selected")
    });
    /**
     * Elements are picked by atomic number: 1 hydrogen, 6 carbon, 7 nitrogen, 8 oxygen, 15
     * phosphorus, 16 sulfur.
     */
    public static final Map<String, String> ATOMS = j.b(new Map[]{
            j.a("select hydrogen atoms", "select elemno=1"),
            j.a("select carbon atoms", "select elemno=6"),
            j.a("select nitrogen atoms", "select elemno=7"),
            j.a("select oxygen atoms", "select elemno=8"),
            j.a("select phosphorus atoms", "select elemno=15"),
            j.a("select sulfur atoms", "select elemno=16")
    });
    public static final Map<String, String> RESIDUES = j.b(new Map[]{
            j.a("select amino acids", "select amino"),
            j.a("select nucleotides", "select nucleic"),
            j.a("select water", "select water"),
            j.a("select heterogeneous", "select hetero")
    });
    public static final Map<String, String> STRUCTURES = j.b(new Map[]{
            j.a("select alpha helices", "select helix"),
            j.a("select beta sheets", "select sheet"),
            j.a("select turns", "select turn")
    });
    /**
     * Unlike the menu list, ALL leaves out GENERAL.
     */
    public static final Map<String, String> ALL = j.b(new Map[]{
            ATOMS,
            RESIDUES,
            STRUCTURES
    });
}
