/*
 * Models a node of the structure tree at one Level, with an icon, an index and a display text.
 * Factory methods build the root and chain, residue and atom nodes from an atom record. Each
 * node's sameAs decides whether a record belongs under it. Equality looks only at level, index and
 * text, so nodes built afresh from records compare equal to those already in the tree.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import unnamed.PdbAtomParser.AtomRecord;

abstract class StructureTreeNode extends DefaultMutableTreeNode {
    final Level level;
    final Icon icon;
    final String index;
    final boolean parentIsHetatm;
    /**
     * Not final, because the root's text is replaced with the model label on each populate.
     */
    String text;

    private StructureTreeNode(Level level, Icon icon, String index, String text) {
        this(level, icon, index, text, false);
    }

    private StructureTreeNode(Level level, Icon icon, String index, String text, boolean parentIsHetatm) {
        this.level = level;
        this.icon = icon;
        this.index = index;
        this.text = text;
        this.parentIsHetatm = parentIsHetatm;
    }

    /**
     * Icon, parentIsHetatm and tree position are ignored; TreePath.equals compares components with
     * equals, so paths of fresh nodes can match paths in the tree.
     */
    public boolean equals(Object o) {
        if (!(o instanceof StructureTreeNode)) {
            return false;
        }
        StructureTreeNode node = (StructureTreeNode) o;
        return level == node.level && index.equals(node.index) && text.equals(node.text);
    }

    /**
     * Built from the same three fields as equals, so equal nodes share a hash code.
     */
    public int hashCode() {
        int hashCode = level.hashCode();
        hashCode = 37*hashCode + index.hashCode();
        hashCode = 37*hashCode + text.hashCode();
        return hashCode;
    }

    abstract boolean sameAs(AtomRecord record);

    static StructureTreeNode forRoot() {
        return new StructureTreeNode(Level.All, StructureIcons.get3DStructureIcon(), "", "") {
            boolean sameAs(AtomRecord other) {
                return false; // The root is not supposed to match a record.
            }
        };
    }

    static StructureTreeNode forChain(final AtomRecord data) {
        // A null chainId gives the text "Chain " but the index "null", since string concatenation
        // turns null into that word.
        String text = "Chain " + (data.chainId == null ? "" : data.chainId);
        return new StructureTreeNode(Level.Chain, StructureIcons.getChainIcon(), "" + data.chainId, text) {
            boolean sameAs(AtomRecord other) {
                // Matches on chainId alone, compared with ==.
                return data.chainId == other.chainId;
            }
        };
    }

    static StructureTreeNode forResidue(final AtomRecord data, boolean isHetatm) {
        String text = data.residueKey + " " + data.residueName;
        Icon icon = null;
        // Hetatm residues get no icon; other residues get one chosen by residue name.
        if (!isHetatm) {
            icon = StructureIcons.getResidueIcon(data.residueName);
        }

        return new StructureTreeNode(Level.Residue, icon, data.residueKey, text, isHetatm) {
            boolean sameAs(AtomRecord other) {
                return data.chainId == other.chainId && data.residueKey.equals(other.residueKey);
            }
        };
    }

    static StructureTreeNode forAtom(final AtomRecord data) {
        // Serial 7, atom name CA and element C give "7 CA (C)"; with a null element the part in
        // brackets is left out.
        String text = "" + data.serial + " " + data.atomName + (data.element == null ? "" : " (" + data.element + ")");
        return new StructureTreeNode(Level.Atom, StructureIcons.getAtomIcon(data.element), "" + data.serial, text) {
            boolean sameAs(AtomRecord other) {
                // An atom matches by chain, residue key and serial number together.
                return data.chainId == other.chainId
                        && data.residueKey.equals(other.residueKey)
                        && data.serial == other.serial;
            }
        };
    }

    public String toString() {
        return text;
    }
}
