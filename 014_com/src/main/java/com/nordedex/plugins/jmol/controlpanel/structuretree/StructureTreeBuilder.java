/*
 * Builds the chain, residue and atom nodes of the structure tree from PDB coordinate records.
 * parseRecords reads lines until the first record type not in recordTypes. Each ATOM line is
 * parsed and attached, and the other listed types are passed over. nodesByLevel holds the node
 * most recently attached at each level. It is used both to detect when a new chain or residue
 * starts and as the parent for the next node.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.PdbAtomParser;

class StructureTreeBuilder {
    private final Map<Level, StructureTreeNode> nodesByLevel = new HashMap<Level, StructureTreeNode>();
    private final StructureTreeNode root;

    StructureTreeBuilder(StructureTreeNode root) {
        this.root = root;
    }

    void parseRecords(String line, BufferedReader reader) throws IOException {
        // Starts from the line the caller already read. The loop ends at end of input or at the
        // first other record, and that record has by then been read from the reader.
        while (line != null && isAtomRecord(line)) {
            if (line.startsWith("ATOM")) {
                addAtom(line);
            }
            line = reader.readLine();
        }
    }

    /**
     * Record types that keep the loop going. Only ATOM adds nodes, so HETATM lines, for example,
     * are skipped.
     */
    private static final String[] recordTypes = new String[]{"ATOM", "TER", "ANISOU", "SIGATM", "SIGUIJ", "HETATM"};

    private static boolean isAtomRecord(String line) {
        for (String recordType : recordTypes) {
            if (line.startsWith(recordType)) {
                return true;
            }
        }
        return false;
    }

    private void addAtom(String line) {
        PdbAtomParser.AtomRecord atomRecord = PdbAtomParser.parse(line);
        // Order matters: the chain must be current before its residue is attached, and the residue
        // before its atom.
        addChainIfNew(atomRecord);
        addResidueIfNew(atomRecord);
        addAtomNode(atomRecord);
    }

    private boolean hasNumericChain() {
        StructureTreeNode chainNode = nodesByLevel.get(Level.Chain);
        // Reads the first character of the current chain's index, so that index must not be empty.
        return chainNode != null && Character.isDigit(chainNode.index.charAt(0));
    }

    private void addChainIfNew(PdbAtomParser.AtomRecord atomRecord) {
        // A record without a chain id adds no chain. Its residue then goes under the last chain
        // seen, or under the root if there is none.
        if (hasNoChainId(atomRecord)) return;
        if (isNewChain(atomRecord)) {
            attachNode(StructureTreeNode.forChain(atomRecord), root);
        }
    }

    private boolean hasNoChainId(PdbAtomParser.AtomRecord atomRecord) {
        return atomRecord.chainId == null;
    }

    private boolean isNewChain(PdbAtomParser.AtomRecord atomRecord) {
        StructureTreeNode chainNode = nodesByLevel.get(Level.Chain);
        return chainNode == null || !chainNode.sameAs(atomRecord);
    }

    private void addResidueIfNew(PdbAtomParser.AtomRecord atomRecord) {
        if (isNewResidue(atomRecord)) {
            // The flag is taken from the chain made current by addChainIfNew just before.
            attachNode(StructureTreeNode.forResidue(atomRecord, hasNumericChain()), currentChainOrRoot());
        }
    }

    private boolean isNewResidue(PdbAtomParser.AtomRecord atomRecord) {
        StructureTreeNode residueNode = nodesByLevel.get(Level.Residue);
        return residueNode == null || !residueNode.sameAs(atomRecord);
    }

    private void addAtomNode(PdbAtomParser.AtomRecord atomRecord) {
        attachNode(StructureTreeNode.forAtom(atomRecord), currentResidueOrRoot());
    }

    private StructureTreeNode currentResidueOrRoot() {
        StructureTreeNode residueNode = nodesByLevel.get(Level.Residue);
        return residueNode == null ? root : residueNode;
    }

    private void attachNode(StructureTreeNode child, StructureTreeNode parent) {
        parent.add(child);
        // Replacing the entry makes this node the current one for its level. Nodes at lower levels
        // stay current until they are replaced.
        nodesByLevel.put(child.level, child);
    }

    private StructureTreeNode currentChainOrRoot() {
        StructureTreeNode chainNode = nodesByLevel.get(Level.Chain);
        return chainNode == null ? root : chainNode;
    }
}
