/*
 * Tree nodes for the All, Model, Chain, Residue and Atom levels, built through static factories.
 * Each carries a level, icon, index string and display text. Equality uses level, index and text,
 * so TreePaths built from distinct nodes with equal values compare equal, which selection matching
 * relies on. sameAs tells the builder whether an atom record still belongs to a node, and getModel
 * climbs parents until a root or model node answers.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.jmol.controlpanel.pdb.Pdbs.AtomRecord;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

abstract class StructureTreeNode extends DefaultMutableTreeNode {

    final Level level;
    final Icon icon;
    final String index;
    final boolean parentIsHetatm;
    /**
     * The text is not final, yet equals and hashCode read it, so it must not change while the node
     * is a key in a hashed set or map.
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

    public boolean equals(Object obj) {
        if(!(obj instanceof StructureTreeNode)) {
            return false;
        }
        StructureTreeNode node = (StructureTreeNode)obj;
        return level == node.level && index.equals(node.index) && text.equals(node.text);
    }

    public int hashCode() {
        // Combines the same three fields as equals, keeping hashCode consistent with it.
        return 37 * (37 * level.hashCode() + index.hashCode()) + text.hashCode();
    }

    abstract boolean sameAs(AtomRecord data);

    static StructureTreeNode forRoot() {
        return new StructureTreeNode(Level.All, NodeIcons.modelIcon(), "", "") {
            // Root and model nodes match no record.
            boolean sameAs(AtomRecord data) {
                return false;
            }

            @Override
            protected int getModel() {
                // An empty text leaves no model number to parse; otherwise the number after the
                // last space is used, so "Model 3" gives 3.
                if("".equals(text)) {
                    throw new IllegalArgumentException("Should not be asking about the model of a root with models beneath it");
                }
                return Integer.parseInt(text.substring(text.lastIndexOf(" ") + 1));
            }
        };
    }

    static StructureTreeNode forModel(final int model) {
        return new StructureTreeNode(Level.Model, NodeIcons.modelIcon(), "" + model, "Model " + model) {
            boolean sameAs(AtomRecord data) {
                return false;
            }

            @Override
            protected int getModel() {
                return model;
            }
        };
    }

    static StructureTreeNode forChain(final AtomRecord data) {
        // A null chain id gives a label of "Chain " followed by a space, and the index string
        // "null".
        String label = "Chain " + (data.chainId == null ? " " : data.chainId);
        return new StructureTreeNode(Level.Chain, NodeIcons.chainIcon(), "" + data.chainId, label) {
            boolean sameAs(AtomRecord data2) {
                return GeneralUtilities.safeEquals(data.chainId, data2.chainId);
            }
        };
    }

    static StructureTreeNode forResidue(AtomRecord data, boolean parentIsHetatm, int indexInChain) {
        return new ResidueStructureTreeNode(data, parentIsHetatm, indexInChain);
    }

    static class ResidueStructureTreeNode extends StructureTreeNode {
        private final AtomRecord data;
        final int indexInChain;

        private ResidueStructureTreeNode(final AtomRecord data, boolean parentIsHetatm, int indexInChain) {
            // Example: residue number "12" and name "ALA" give index "12" and text "12 ALA".
            super(Level.Residue, parentIsHetatm ? null : NodeIcons.residueIcon(data.residueName), data.residueNumber, data.residueNumber + " " + data.residueName);
            this.data = data;
            this.indexInChain = indexInChain;
        }

        boolean sameAs(AtomRecord data2) {
            // Matches on chain id (null-safe) and residue number, so the same number in another
            // chain starts a new residue.
            return GeneralUtilities.safeEquals(data.chainId, data2.chainId) && this.data.residueNumber.equals(data2.residueNumber);
        }
    }

    static StructureTreeNode forAtom(AtomRecord data, final int index) {
        return new AtomStructureTreeNode(data, index);
    }

    static class AtomStructureTreeNode extends StructureTreeNode {
        private final AtomRecord data;
        final int absoluteIndex;

        private AtomStructureTreeNode(final AtomRecord data, final int absoluteIndex) {
            // The index is the absolute atom index from the builder, which SelectionPathsUpdater
            // passes to the selection source.
            super(Level.Atom, NodeIcons.atomIcon(data.qualifier), "" + absoluteIndex, getText(data));
            this.data = data;
            this.absoluteIndex = absoluteIndex;
        }

        private static String getText(AtomRecord data) {
            // Example: serial 7, name "CA" and no qualifier give "7 CA"; qualifier "X" gives "7 CA
            // (X)".
            return "" + data.atomSerial + " " + data.atomName + (data.qualifier == null ? "" : " (" + data.qualifier + ")");
        }

        boolean sameAs(AtomRecord data2) {
            return GeneralUtilities.safeEquals(data.chainId, data2.chainId) && this.data.residueNumber.equals(data2.residueNumber) && this.data.atomSerial == data2.atomSerial;
        }
    }

    public String toString() {
        return text;
    }

    /**
     * Asks the parent; the root and model factories override this to end the climb.
     */
    protected int getModel() {
        return ((StructureTreeNode)getParent()).getModel();
    }

    public TreeNode getChildAt(int index) {
        return super.getChildAt(index);
    }
}
