package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.plugins.jmol.controlpanel.pdb.AtomRecordParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Populates a tree node with chain, residue and atom nodes so that the nodes reflect the contents of the PDB file.
 *
 */
class StructureTreeBuilder {
    private final Map<Level, StructureTreeNode> nodesByLevel = new HashMap<Level, StructureTreeNode>();

    private final StructureTreeNode root;



    StructureTreeBuilder(StructureTreeNode root) {
        this.root = root;
    }

    /**
     * Append the nodes for the records in the PDB file into the tree. The file should be supplied as a reader that is
     * already parsed for the header for the MolecularStructureDocument.
     *
     * @param lastReadLine Last line read from the reader. HETATM and TER records are not added to the tree.
     * @param reader Reader containing the PDB file, ready to parse ATOM records or the record type given in
     * lastReadLine
     * @throws IOException if the IOException is thrown while reading the PDB file
     */
    void parseRecords(String lastReadLine, BufferedReader reader) throws IOException {
        // Atom indexes are 1-based and count every HETATM and ATOM record, so a node's index
        // matches its position among all atoms in the file, not only those shown in the tree.
        int atomIndex = 1;
        String currentLine = lastReadLine;
        // Parsing stops at the first record that is not an atom-type record (e.g. ENDMDL), leaving
        // the reader positioned after that line; a null line means end of file.
        while(currentLine != null && isAtomRecord(currentLine)) {
            if(currentLine.startsWith("HETATM")) {
                // HETATM lines still advance the index so later ATOM indexes stay aligned with the
                // atom numbering of the whole file.
                atomIndex++;
                //we ignore the details of HetAtoms
            } else if(currentLine.startsWith("ATOM")) {
                addAtomLine(currentLine, atomIndex);
                atomIndex++;
            }

            currentLine = reader.readLine();
        }
    }

    /**
     * TER, ANISOU and SIGATM style records keep the loop running but add no node and do not
     * advance the atom index.
     */
    public static final String[] RECORD_TYPES = new String[] {"ATOM", "TER", "ANISOU", "SIGATM", "SIGUIJ", "HETATM"};

    private static boolean isAtomRecord(String line) {
        for (String s : RECORD_TYPES) {
            if(line.startsWith(s)) return true;
        }
        return false;
    }

    private void addAtomLine(String line, int absoluteIndex) {
        AtomRecordParser.Atom atom = AtomRecordParser.parse(line);

        // Chain must be attached before residue and residue before atom, because each step looks
        // up its parent in nodesByLevel as set by the previous step.
        addChainNode(atom);
        addResidueNode(atom);
        addAtomNode(atom, absoluteIndex);
    }

    private boolean hasNumericChain() {
        StructureTreeNode oldChainNode = nodesByLevel.get(Level.Chain);
        // Reflects the most recently attached chain, so a residue's numeric-chain flag follows
        // whichever chain was last seen.
        return oldChainNode != null && Character.isDigit(oldChainNode.index.charAt(0));
    }

    private void addChainNode(AtomRecordParser.Atom atom) {
        // Atoms without a chain id add no chain node; their residues then attach to the previous
        // chain or, if none was seen, to the root.
        if(hasNoChainId(atom) || !isNewChain(atom)) return;

        StructureTreeNode chain = StructureTreeNode.forChain(atom);

        attachNode(chain, root);
    }

    private boolean hasNoChainId(AtomRecordParser.Atom atom) {
        return atom.chainId == null;
    }

    private boolean isNewChain(AtomRecordParser.Atom atom) {
        StructureTreeNode oldChainNode = nodesByLevel.get(Level.Chain);
        return oldChainNode == null || !oldChainNode.sameAs(atom);
    }

    private void addResidueNode(AtomRecordParser.Atom atom) {
        if(!isNewResidue(atom)) return;

        StructureTreeNode parent = currentChainOrRoot();

        // The last argument is the residue's 1-based position under its parent, e.g. 3 when the
        // parent already has two children.
        StructureTreeNode residue = StructureTreeNode.forResidue(atom, hasNumericChain(), parent.getChildCount() + 1);

        attachNode(residue, parent);
    }

    private boolean isNewResidue(AtomRecordParser.Atom atom) {
        StructureTreeNode oldResidueNode = nodesByLevel.get(Level.Residue);
        return oldResidueNode == null || !oldResidueNode.sameAs(atom);
    }

    private void addAtomNode(AtomRecordParser.Atom atom, int index) {
        StructureTreeNode atomNode = StructureTreeNode.forAtom(atom, index);

        attachNode(atomNode, currentResidueOrRoot());
    }

    private StructureTreeNode currentResidueOrRoot() {
        StructureTreeNode node = nodesByLevel.get(Level.Residue);
        return node == null ? root : node;
    }

    /**
     * Records the node as the current one for its level, so later atoms keep attaching beneath it
     * until a differing chain or residue replaces it.
     */
    private void attachNode(StructureTreeNode chain, StructureTreeNode parent) {
        parent.add(chain);

        nodesByLevel.put(chain.level, chain);
    }

    private StructureTreeNode currentChainOrRoot() {
        StructureTreeNode node = nodesByLevel.get(Level.Chain);
        return node == null ? root : node;
    }
}
