/*
 * Turns a run of PDB coordinate lines into chain, residue and atom nodes under a given root. It
 * reads until a line is not an atom-type record. For each ATOM line it adds a chain node when the
 * chain id changes, a residue node when the chain or residue number changes, and always an atom
 * node.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.plugins.jmol.controlpanel.pdb.Pdbs;
import com.nordedex.plugins.jmol.controlpanel.pdb.Pdbs.AtomRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class StructureTreeBuilder {

    /**
     * Holds the most recent node attached at each level, which the next record is compared with.
     * Entries are replaced, never removed, so a chain entry persists across records with no chain
     * id.
     */
    private final Map<Level, StructureTreeNode> nodesByLevel = new HashMap<Level, StructureTreeNode>();
    private final StructureTreeNode rootNode;

    StructureTreeBuilder(StructureTreeNode root) {
        this.rootNode = root;
    }

    void readRecords(String line, BufferedReader reader) throws IOException {
        // HETATM records count towards the atom index but get no node
        int index = 1;
        // Only ATOM and HETATM lines are counted, starting from 1; TER, ANISOU, SIGATM and SIGUIJ
        // lines are passed over. For example, ATOM, TER, HETATM, ATOM give atom nodes with indexes
        // 1 and 3.
        while(line != null && isAtomRecordLine(line)) {
            if(line.startsWith("HETATM")) {
                index++;
            }
            else if(line.startsWith("ATOM")) {
                addAtomLine(line, index);
                index++;
            }
            line = reader.readLine();
        }
    }

    public static final String[] RECORD_PREFIXES = {
            "ATOM", "TER", "ANISOU", "SIGATM", "SIGUIJ", "HETATM"
    };

    private static boolean isAtomRecordLine(String line) {
        for(String prefix : RECORD_PREFIXES) {
            if(line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void addAtomLine(String line, int index) {
        AtomRecord record = Pdbs.parseAtomRecord(line);
        addChainNode(record);
        addResidueNode(record);
        addAtomNode(record, index);
    }

    private boolean chainIsNumeric() {
        StructureTreeNode node = nodesByLevel.get(Level.Chain);
        return node != null && Character.isDigit(node.index.charAt(0));
    }

    private void addChainNode(AtomRecord record) {
        // A record with no chain id adds no chain node, so its residue goes under the last chain
        // seen, or under the root if there is none.
        if (hasNoChainId(record)) return;
        if (isNewChain(record)) {
            attachNode(StructureTreeNode.forChain(record), rootNode);
        }
    }

    private boolean hasNoChainId(AtomRecord record) {
        return record.chainId == null;
    }

    private boolean isNewChain(AtomRecord record) {
        StructureTreeNode node = nodesByLevel.get(Level.Chain);
        return node == null || !node.sameAs(record);
    }

    private void addResidueNode(AtomRecord record) {
        if (isNewResidue(record)) {
            StructureTreeNode parent = currentChainOrRoot();
            // The index is the 1-based position under the parent. A chain whose id starts with a
            // digit gives its residues no icon.
            attachNode(StructureTreeNode.forResidue(record, chainIsNumeric(), parent.getChildCount() + 1), parent);
        }
    }

    private boolean isNewResidue(AtomRecord record) {
        StructureTreeNode node = nodesByLevel.get(Level.Residue);
        return node == null || !node.sameAs(record);
    }

    private void addAtomNode(AtomRecord record, int index) {
        // addResidueNode always runs first and creates a residue when none exists, so atoms here
        // always get a residue parent.
        attachNode(StructureTreeNode.forAtom(record, index), currentResidueOrRoot());
    }

    private StructureTreeNode currentResidueOrRoot() {
        StructureTreeNode node = nodesByLevel.get(Level.Residue);
        return node == null ? rootNode : node;
    }

    private void attachNode(StructureTreeNode node, StructureTreeNode parent) {
        parent.add(node);
        nodesByLevel.put(node.level, node);
    }

    private StructureTreeNode currentChainOrRoot() {
        StructureTreeNode node = nodesByLevel.get(Level.Chain);
        return node == null ? rootNode : node;
    }
}
