/*
 * Defines the tree nodes for a structure: a root, models, chains, residues and atoms. Each node
 * carries a level, icon, index string and display text. The sameAs method lets AtomTreeBuilder
 * decide whether a new atom record still belongs to the last node at a level. Root and model nodes
 * always answer false. Chain, residue and atom nodes compare progressively more record fields.
 * getModel walks up the parents until a root or model node supplies the model number.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.jmol.controlpanel.pdb.AtomLineParser;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

abstract class StructureTreeNode extends DefaultMutableTreeNode {

    final Level level;
    final Icon icon;
    final String index;
    final boolean parentIsHetatm;
    /**
     * This field is not final, because ModelTreeParser sets the root's text after construction.
     */
    String text;

    private StructureTreeNode(Level level, Icon icon, String index, String text) {
        this(level, icon, index, text, false);
    }

    private StructureTreeNode(Level level, Icon icon, String index, String text, boolean isHetatm) {
        this.level = level;
        this.icon = icon;
        this.index = index;
        this.text = text;
        this.parentIsHetatm = isHetatm;
    }

    /**
     * Equality uses level, index and text only, not position or children. This matches the
     * hashCode below.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof StructureTreeNode)) return false;
        StructureTreeNode object = (StructureTreeNode)obj;
        return level == object.level && index.equals(object.index) && text.equals(object.text);
    }

    public int hashCode() {
        int result;
        result = level.hashCode();
        result = 37*result + index.hashCode();
        result = 37*result + text.hashCode();
        return result;
    }

    abstract boolean sameAs(AtomLineParser.AtomRecord data);

    static StructureTreeNode forRoot() {
        return new StructureTreeNode(Level.All, AtomIcons.getStructureIcon(), "", "") {
            boolean sameAs(AtomLineParser.AtomRecord data) {
                return false;
            }

            @Override
            protected int getModel() {
                // An empty text means the root was never labelled with a model. Otherwise the
                // number after the last space is parsed, so "Model 7" gives 7.
                if("".equals(text)) {
                    throw new IllegalArgumentException("Should not be asking about the model of a root with models beneath it");
                } else {
                    return Integer.parseInt(text.substring(text.lastIndexOf(" ") + 1));
                }
            }
        };
    }

    static StructureTreeNode forModel(final int model) {
        // The index is the model serial, e.g. "4", and the text is "Model 4". sameAs is always
        // false because models are never merged by record content.
        return new StructureTreeNode(Level.Model, AtomIcons.getStructureIcon(), ""+model, "Model "+model) {
            @Override
            boolean sameAs(AtomLineParser.AtomRecord data) {
                return false;
            }

            @Override
            protected int getModel() {
                return model;
            }
        };
    }

    static StructureTreeNode forChain(final AtomLineParser.AtomRecord data) {
        // A null chain id gives the text "Chain " followed by a single space.
        final String chainName = "Chain " + ((data.chainId == null) ?  " " : data.chainId);
        return new StructureTreeNode(Level.Chain, AtomIcons.getProteinIcon(), data.chainId+"", chainName) {
            boolean sameAs(AtomLineParser.AtomRecord data2) {
                return GeneralUtilities.safeEquals(data.chainId, data2.chainId);
            }
        };
    }

    static StructureTreeNode forResidue(AtomLineParser.AtomRecord data, boolean parentIsHetatm, int indexInChain) {
        return new ResidueStructureTreeNode(data, parentIsHetatm, indexInChain);
    }

    static class ResidueStructureTreeNode extends StructureTreeNode {

        private final AtomLineParser.AtomRecord data;
        final int indexInChain;

        private ResidueStructureTreeNode(AtomLineParser.AtomRecord data, boolean parentIsHetatm, int indexInChain) {
            super(Level.Residue, parentIsHetatm ? null : AtomIcons.getLabelIcon(data.residueName), data.residueId, data.residueId+" "+data.residueName);
            this.data = data;
            this.indexInChain = indexInChain;
        }

        boolean sameAs(AtomLineParser.AtomRecord data2) {
            // Matches on the same chain id (null-safe) and the same residue id. residueId is
            // compared with equals, so this record's residueId must be non-null.
            return GeneralUtilities.safeEquals(data.chainId, data2.chainId) && data.residueId.equals(data2.residueId);
        }
    }

    static StructureTreeNode forAtom(final AtomLineParser.AtomRecord data, final int absoluteIndex) {
        return new AtomStructureTreeNode(data, absoluteIndex);
    }

    static class AtomStructureTreeNode extends StructureTreeNode {

        private final AtomLineParser.AtomRecord data;
        final int absoluteIndex;


        private AtomStructureTreeNode(AtomLineParser.AtomRecord data, int index) {
            // The index string is the absolute record index from AtomTreeBuilder, not the atom
            // serial.
            super(Level.Atom, AtomIcons.getAtomIcon(data.element), ""+ index, getText(data));
            this.data = data;
            absoluteIndex = index;
        }

        private static String getText(AtomLineParser.AtomRecord data) {
            // For serial 12, atom name CA and element C, the text is "12 CA (C)". The bracketed
            // part is dropped when element is null.
            return data.serial + " "+ data.atomName +
                        ((data.element == null) ? "" : " ("+data.element+")");
        }

        boolean sameAs(AtomLineParser.AtomRecord data2) {
            // Matches only when chain, residue id and atom serial all agree.
            return GeneralUtilities.safeEquals(data.chainId, data2.chainId) && data.residueId.equals(data2.residueId) && data.serial ==data2.serial;
        }
    }

    public String toString() {
        return text;
    }

    protected int getModel() {
        // Chain, residue and atom nodes inherit this, so they report the model of their nearest
        // root or model ancestor.
        return ((StructureTreeNode)getParent()).getModel();
    }

    public TreeNode getChildAt(int index) {
        return super.getChildAt(index);
    }

}
