/*
 * Defines the tree nodes for the structure view, one kind per level, all extending Swing's
 * DefaultMutableTreeNode. Factory methods create root, model, chain, residue and atom nodes, each
 * holding its level, icon, an index string and display text. Each kind implements sameAs, which
 * the builder uses to tell whether a parsed line still belongs to the current chain or residue.
 * Equality uses level, index and text, and getModel climbs through parents until a root or model
 * node answers.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.jmol.controlpanel.pdblineparser.PdbLineParser.ParsedLine;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node in a molecular structure tree.
 */
abstract class StructureTreeNode extends DefaultMutableTreeNode {
    final Level level;
    final Icon icon;
    /**
     * Holds an empty string for the root, the model number, the chain character, the residue id,
     * or the atom's position in its model.
     */
    final String index;
    final boolean parentIsHetatm;
    /**
     * Not final because the loader sets the root's label after construction, and the root's
     * getModel reads it back.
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
     * This doesn't allow comparison with a {@link ParsedLine} since an Object can't be equal to two different classes.
     * For this, use {@link #sameAs(com.nordedex.plugins.jmol.controlpanel.pdblineparser.PdbLineParser.ParsedLine)}
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object other) {
        if(!(other instanceof StructureTreeNode)) {
            return false;
        }
        StructureTreeNode that = (StructureTreeNode)other;
        // Nodes with the same level, index and text are equal even when they sit under different
        // parents or models.
        return level == that.level && index.equals(that.index) && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal nodes share a hash code.
        return 37 * (37 * level.hashCode() + index.hashCode()) + text.hashCode();
    }

    abstract boolean sameAs(ParsedLine other);

    static StructureTreeNode forRoot() {
        return new StructureTreeNode(Level.All, StructureIcons.getModelIcon(), "", "") {
            @Override
            boolean sameAs(ParsedLine data) {
                return false;
            }

            @Override
            protected int getModel() {
                if("".equals(text)) {
                    throw new IllegalArgumentException("Should not be asking about the model of a root with models beneath it");
                }
                // For example, the text "Model 3" gives 3, taken from the text after the last
                // space.
                return Integer.parseInt(text.substring(text.lastIndexOf(" ") + 1));
            }
        };
    }

    static StructureTreeNode forModel(final int model) {
        return new StructureTreeNode(Level.Model, StructureIcons.getModelIcon(), "" + model, "Model " + model) {
            @Override
            boolean sameAs(ParsedLine data) {
                return false;
            }

            @Override
            protected int getModel() {
                return model;
            }
        };
    }

    static StructureTreeNode forChain(final ParsedLine data) {
        final String string = "Chain " + (data.chain == null ? " " : data.chain);
        return new StructureTreeNode(Level.Chain, StructureIcons.getChainIcon(), data.chain + "", string) {
            @Override
            boolean sameAs(ParsedLine data2) {
                // A chain node matches any line with the same chain character, and the comparison
                // also handles a null chain.
                return GeneralUtilities.safeEquals(data.chain, data2.chain);
            }
        };
    }

    static StructureTreeNode forResidue(ParsedLine data, boolean parentIsHetatm, int indexInChain) {
        return new ResidueStructureTreeNode(data, parentIsHetatm, indexInChain);
    }

    static class ResidueStructureTreeNode extends StructureTreeNode {
        private final ParsedLine data;
        final int indexInChain;

        private ResidueStructureTreeNode(final ParsedLine data, boolean parentIsHetatm, int indexInChain) {
            // A true parentIsHetatm gives no icon. The index is the residue id and the label adds
            // the residue name, as in "52A ALA".
            super(Level.Residue, parentIsHetatm ? null : StructureIcons.getResidueIcon(data.residueName), data.residueId, data.residueId + " " + data.residueName);
            this.data = data;
            this.indexInChain = indexInChain;
        }

        @Override
        boolean sameAs(ParsedLine data2) {
            // A match needs both the same chain and the same residue id, so the same residue
            // number in another chain counts as a new residue.
            return GeneralUtilities.safeEquals(data.chain, data2.chain) && data.residueId.equals(data2.residueId);
        }
    }
    static StructureTreeNode forAtom(ParsedLine data, int index) {
        return new AtomStructureTreeNode(data, index);
    }

    static class AtomStructureTreeNode extends StructureTreeNode {
        private final ParsedLine data;
        final int absoluteIndex;

        private AtomStructureTreeNode(final ParsedLine data, int absoluteIndex) {
            // The index is the atom's position in the model, not its serial. The label looks like
            // "1 N (N)", or "1 N" when no element was read.
            super(Level.Atom, StructureIcons.getAtomIcon(data.element), absoluteIndex + "", getText(data));
            this.data = data;
            this.absoluteIndex = absoluteIndex;
        }

        private static String getText(ParsedLine data) {
            return data.atomSerial + " " + data.atomName + (data.element == null ? "" : " (" + data.element + ")");
        }

        @Override
        boolean sameAs(ParsedLine data2) {
            // Atom matching adds the serial number to the chain and residue comparison.
            return GeneralUtilities.safeEquals(data.chain, data2.chain) && data.residueId.equals(data2.residueId) && data.atomSerial == data2.atomSerial;
        }
    }

    @Override
    public String toString() {
        return text;
    }

    protected int getModel() {
        // Chain, residue and atom nodes ask their parent, so this works only once the node sits
        // under a model or root node.
        return ((StructureTreeNode)getParent()).getModel();
    }

    @Override
    public TreeNode getChildAt(int index) {
        return super.getChildAt(index);
    }
}
