/*
 * Turns PDB-style atom records into a chain, residue and atom hierarchy under a given root node.
 * build reads from a supplied first line and then from the reader until it sees ENDMDL or the
 * stream ends. Only ATOM lines create nodes, while HETATM lines only advance the running atom
 * index. nodesByLevel holds the last node attached at each level, so a new chain or residue node
 * is created only when the parsed record no longer matches that node. Residues attach under the
 * last chain (or the root), and atoms attach under the last residue (or the root).
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.plugins.jmol.controlpanel.pdb.AtomLineParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class AtomTreeBuilder {

    /**
     * Holds the most recently attached node per level. The sameAs checks compare each new record
     * against these nodes.
     */
    private final Map<Level,StructureTreeNode> nodesByLevel = new HashMap<Level,StructureTreeNode>();
    private final StructureTreeNode root;

    AtomTreeBuilder(StructureTreeNode root) {
        this.root = root;
    }

    void build(String firstLineToParse, BufferedReader br) throws IOException {
        // The index is 1-based and counts both ATOM and HETATM lines, but no other record type.
        // For ATOM, HETATM, ATOM the two atom nodes get indexes 1 and 3.
        int index = 1;
        String line = firstLineToParse;
        while(line != null) {
            if(line.startsWith("HETATM")) {
                index++;
            } else if(line.startsWith("ATOM")) {
                addLine(line, index);
                index++;
            } else if (line.startsWith("ENDMDL")) {
                // The ENDMDL line has already been consumed, so the caller's reader continues
                // after it.
                break;
            }
            line = br.readLine();
        }
    }

    /**
     * ModelTreeParser uses these as start tokens, together with MODEL.
     */
    public static final String[] recordTypes = { "ATOM", "TER", "ANISOU", "SIGATM", "SIGUIJ", "HETATM"};

    private void addLine(String line, int index) {
        final AtomLineParser.AtomRecord data = AtomLineParser.parse(line);
        addChainIfNew(data);
        addResidueIfNew(data);
        addAtom(data, index);
    }

    /**
     * True when the last chain node's index string starts with a digit. The result is passed to
     * forResidue as its parentIsHetatm flag, which leaves the residue without an icon.
     */
    private boolean hasNumberedChain() {
        StructureTreeNode chainNode = nodesByLevel.get(Level.Chain);
        return chainNode != null && Character.isDigit(chainNode.index.charAt(0));
    }

    private void addChainIfNew(AtomLineParser.AtomRecord data) {
        // Records with no chain id never create a chain node. Their residues go under whichever
        // chain was seen last, or under the root.
        if(!lacksChainId(data) && chainChanged(data)) {
            attach(StructureTreeNode.forChain(data), root);
        }
    }

    private boolean lacksChainId(AtomLineParser.AtomRecord data) {
        return data.chainId == null;
    }

    private boolean chainChanged(AtomLineParser.AtomRecord data) {
        StructureTreeNode lastChain = nodesByLevel.get(Level.Chain);
        // With no chain node yet, the first record with a chain id always starts a chain.
        return lastChain == null || !lastChain.sameAs(data);
    }

    private void addResidueIfNew(AtomLineParser.AtomRecord data) {
        // After a chain change, the stored residue still belongs to the old chain. Because residue
        // sameAs also compares chain ids, a new residue node is forced even when residue ids
        // repeat.
        if(residueChanged(data)) {
            StructureTreeNode parent = chainOrRoot();
            // indexInChain is the parent's current child count plus one, so the first residue
            // under a chain gets 1 and the third gets 3.
            attach(StructureTreeNode.forResidue(data, hasNumberedChain(), parent.getChildCount()+1), parent);
        }
    }

    private boolean residueChanged(AtomLineParser.AtomRecord data) {
        StructureTreeNode lastResidue = nodesByLevel.get(Level.Residue);
        return lastResidue == null || !lastResidue.sameAs(data);
    }

    private void addAtom(AtomLineParser.AtomRecord data, int index) {
        attach(StructureTreeNode.forAtom(data, index), residueOrRoot());
    }

    private StructureTreeNode residueOrRoot() {
        StructureTreeNode nodeToAddTo = nodesByLevel.get(Level.Residue);
        return nodeToAddTo != null ? nodeToAddTo : root;
    }

    private void attach(StructureTreeNode node, StructureTreeNode parent) {
        // Replacing the per-level entry makes later records compare against this node.
        parent.add(node);
        nodesByLevel.put(node.level, node);
    }

    private StructureTreeNode chainOrRoot() {
        StructureTreeNode potentialParent = nodesByLevel.get(Level.Chain);
        return potentialParent != null ? potentialParent : root;
    }
}
