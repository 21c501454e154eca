/*
 * Turns the atom records of one model into a chain, residue and atom tree under a given root node.
 * parseLines reads lines until ENDMDL or the end of input. It numbers every ATOM and HETATM record
 * but builds nodes only for ATOM lines. nodesByLevel holds the node most recently attached at each
 * level. A chain or residue node is added only when the parsed line differs from that current
 * node, and each atom goes under the current residue.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.plugins.jmol.controlpanel.pdblineparser.PdbLineParser;
import com.nordedex.plugins.jmol.controlpanel.pdblineparser.PdbLineParser.ParsedLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates a molecular structure tree from the lines of a molecular structure document.
 */
class StructureTreeBuilder {
    /**
     * Holds the current node per level for the whole model and is never reset, which works because
     * the loader makes a new builder for each model.
     */
    private final Map<Level, StructureTreeNode> nodesByLevel = new HashMap<Level, StructureTreeNode>();
    private final StructureTreeNode root;

    StructureTreeBuilder(StructureTreeNode root) {
        this.root = root;
    }

    void parseLines(String firstLine, BufferedReader reader) throws IOException {
        // 1-based index of the atom within the model; HETATM records are counted too.
        int atomCount = 1;
        String line = firstLine;
        while(line != null) {
            // HETATM lines advance the count without adding nodes, so atom indices stay equal to
            // record positions in the model. For example, ATOM, HETATM, ATOM gives atoms 1 and 3.
            if(line.startsWith("HETATM")) {
                atomCount++;
            }
            else if(line.startsWith("ATOM")) {
                parseAtomLine(line, atomCount);
                atomCount++;
            }
            else if(line.startsWith("ENDMDL")) {
                // Stops at the model's end, leaving the reader just after the ENDMDL line. Other
                // records such as TER are read past without effect.
                return;
            }
            line = reader.readLine();
        }
    }

    // Some of these represent data that aren't displayed in the tree, but they are records before the end of the model.
    public static final String[] RECORD_TYPES = new String[] {"ATOM", "TER", "ANISOU", "SIGATM", "SIGUIJ", "HETATM"};

    private void parseAtomLine(String line, int index) {
// 10        20        30        40        50        60        70        80
// 01234567890123456789012345678901234567890123456789012345678901234567890
// ATOM      1  N   ALA A   1      11.664   6.530   6.025  0.00  0.00           N  
// ATOM     11  O2  ALA A   1      13.148   4.765   5.921  0.00  0.00           O  
// ATOM     16  CA  ALA A   2      15.623   0.300   4.654  0.00  0.00           C  
// HETATM 3210  O   HOH X 353      38.146  65.473   4.223  0.00  0.00           O
// TER  3210      HOH X 353 ...

        ParsedLine parsed = PdbLineParser.parseLine(line);
        // The order is required: the chain is updated first because the residue's parent and
        // numbering come from the current chain, and the residue comes before the atom that hangs
        // under it.
        addChainIfChanged(parsed);
        addResidueIfChanged(parsed);
        addAtom(parsed, index);
    }

    /**
     * True when the current chain's identifier begins with a digit. Its result is passed to
     * forResidue as parentIsHetatm, which leaves the residue without an icon.
     */
    private boolean chainIdIsDigit() {
        StructureTreeNode chainNode = nodesByLevel.get(Level.Chain);
        return chainNode != null && Character.isDigit(chainNode.index.charAt(0));
    }

    private void addChainIfChanged(ParsedLine parsed) {
        // A line with no chain identifier creates no chain node, so its residue goes under the
        // last chain seen, or under the root if there was none.
        if(!hasNoChain(parsed) && chainChanged(parsed)) {
            StructureTreeNode chainNode = StructureTreeNode.forChain(parsed);
            attachChild(chainNode, root);
        }
    }

    private boolean hasNoChain(ParsedLine parsed) {
        return parsed.chain == null;
    }

    private boolean chainChanged(ParsedLine parsed) {
        StructureTreeNode current = nodesByLevel.get(Level.Chain);
        return current == null || !current.sameAs(parsed);
    }

    private void addResidueIfChanged(ParsedLine parsed) {
        if(residueChanged(parsed)) {
            StructureTreeNode parent = currentChainOrRoot();
            // The new residue's number is one more than the parent's current child count, so
            // residues are numbered 1, 2, 3 within each chain or within the root.
            StructureTreeNode residueNode = StructureTreeNode.forResidue(parsed, chainIdIsDigit(), parent.getChildCount() + 1);
            attachChild(residueNode, parent);
        }
    }

    private boolean residueChanged(ParsedLine parsed) {
        StructureTreeNode current = nodesByLevel.get(Level.Residue);
        // Residue sameAs compares both the chain and the residue id. For example, residue 1 of
        // chain A followed by residue 1 of chain B gives two nodes.
        return current == null || !current.sameAs(parsed);
    }

    private void addAtom(ParsedLine parsed, int index) {
        // After addResidueIfChanged a residue node always exists, so atoms from this builder land
        // under a residue rather than the root.
        StructureTreeNode parent = currentResidueOrRoot();
        StructureTreeNode atomNode = StructureTreeNode.forAtom(parsed, index);
        attachChild(atomNode, parent);
    }

    private StructureTreeNode currentResidueOrRoot() {
        StructureTreeNode current = nodesByLevel.get(Level.Residue);
        return current == null ? root : current;
    }

    private void attachChild(StructureTreeNode child, StructureTreeNode parent) {
        parent.add(child);
        // Replacing the level's entry makes this node the current one. Adding a chain leaves the
        // old residue entry in place, but the next residue check sees a different chain and adds a
        // new residue.
        nodesByLevel.put(child.level, child);
    }

    private StructureTreeNode currentChainOrRoot() {
        StructureTreeNode current = nodesByLevel.get(Level.Chain);
        return current == null ? root : current;
    }
}
