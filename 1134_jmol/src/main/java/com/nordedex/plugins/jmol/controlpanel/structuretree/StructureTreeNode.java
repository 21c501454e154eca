/*
 * Defines the nodes of the structure tree: root, model, chain, residue and atom, each with a
 * Level, an optional icon, an index string and display text, all made by static factory methods.
 * sameAs tells whether a PDB atom record falls under a chain, residue or atom node; root and model
 * nodes always return false. Equality and hashing use only level, index and text, not the node's
 * place in the tree. getModel walks up through the parents until it reaches a model node or a root
 * that overrides it.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import unnamed.PdbRecords;

abstract class StructureTreeNode extends DefaultMutableTreeNode {
    final Level level;

    final Icon icon;

    /**
     * Holds the model number for models, the chain id for chains ("null" when the id is null), the
     * residue number for residues, the index passed in for atoms, and "" for the root.
     */
    final String index;
    /**
     * Not final. The root's getModel reads a model number from the last word of this text.
     */
    String text;
    final boolean parentIsHetatm;

    private StructureTreeNode(Level level, Icon icon, String indexString, String text) {
        this(level, icon, indexString, text, false);
    }

    private StructureTreeNode(Level level, Icon icon, String indexString, String text, boolean parentIsHetatm) {
        this.level = level;
        this.icon = icon;
        this.index = indexString;
        this.text = text;
        this.parentIsHetatm = parentIsHetatm;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof StructureTreeNode)) {
            return false;
        }
        StructureTreeNode other = (StructureTreeNode) obj;
        // Two nodes with the same level, index and text are equal even when they sit under
        // different parents.
        return level == other.level && index.equals(other.index) && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        int result = level.hashCode();
        result = 37 * result + index.hashCode();
        result = 37 * result + text.hashCode();
        return result;
    }


    abstract boolean sameAs(PdbRecords.AtomRecord atomRecord);

    static StructureTreeNode forRoot() {
        return new StructureTreeNode(Level.All, StructureIcons.getStructureIcon(),"", "") {
            boolean sameAs(PdbRecords.AtomRecord atomRecord) {
                return false;
            }
            @Override
            protected int getModel() {
                // A root with empty text throws. Otherwise the last space-separated word is
                // parsed, so "Model 3" gives 3.
                if("".equals(text)) {
                    throw new IllegalArgumentException("Should not be asking about the model of a root with models beneath it");
                }
                return Integer.parseInt(text.substring(text.lastIndexOf(" ") + 1));
            }

        };
    }

    static StructureTreeNode forModel(final int model) {
        return new StructureTreeNode(Level.Model, StructureIcons.getStructureIcon(), "" + model, "Model " + model) {
            boolean sameAs(PdbRecords.AtomRecord atomRecord) {
                return false;
            }

            @Override
            protected int getModel() {
                return model;
            }
        };
    }

    static StructureTreeNode forChain(PdbRecords.AtomRecord atomRecord) {
       final PdbRecords.AtomRecord data = atomRecord;
        // A null chain id is displayed as "Chain " followed by a space.
        String chainName = "Chain " + (data.chainId == null ? " " : data.chainId);
        return new StructureTreeNode(Level.Chain, StructureIcons.getChainIcon(), "" + data.chainId, chainName) {
            boolean sameAs(PdbRecords.AtomRecord atomRecord) {
                // Matches any atom record with the same chain id, compared through
                // GeneralUtilities.safeEquals.
                return GeneralUtilities.safeEquals(data.chainId, atomRecord.chainId);
            }
        };
    }

    static StructureTreeNode forResidue(PdbRecords.AtomRecord residueStart, boolean forHetAtoms, int indexInChain) {
        return new ResidueStructureTreeNode(residueStart,
                /* pass no icon explicitly if the parent is hetatoms */ forHetAtoms,
                indexInChain);
    }

    static class ResidueStructureTreeNode extends StructureTreeNode {
        final int indexInChain;

        private ResidueStructureTreeNode(PdbRecords.AtomRecord residueStart, boolean forHetAtoms, int indexInChain) {
            // Residues under hetero atoms get no icon. The index is the residue number, and the
            // text joins the number and the name, for example "12 GLY".
            super(Level.Residue, forHetAtoms ? null : StructureIcons.getResidueIcon(residueStart.residueName),
                    residueStart.residueNumber, residueStart.residueNumber + " " + residueStart.residueName);

            final PdbRecords.AtomRecord finalData = residueStart;
            this.data = finalData;

            this.indexInChain = indexInChain;
        }

        private final PdbRecords.AtomRecord data;


        boolean sameAs(PdbRecords.AtomRecord atomRecord) {
            // Matches on chain id and residue number. This node's residueNumber must not be null,
            // because equals is called on it.
            return GeneralUtilities.safeEquals(this.data.chainId, atomRecord.chainId)
                    && this.data.residueNumber.equals(atomRecord.residueNumber);
        }
    }

    static StructureTreeNode forAtom(PdbRecords.AtomRecord atomRecord, int currentIndexInstance) {
        return new AtomStructureTreeNode(atomRecord, currentIndexInstance);
    }

    static class AtomStructureTreeNode extends StructureTreeNode {
    	
        final int absoluteIndex;

        private AtomStructureTreeNode(PdbRecords.AtomRecord atomRecord, int currentIndexInstance) {
            super(Level.Atom, StructureIcons.getAtomIcon(atomRecord.element), "" + currentIndexInstance,
                    getText(atomRecord));                    

            this.data = atomRecord;
            this.absoluteIndex = currentIndexInstance;
        }

        private static String getText(PdbRecords.AtomRecord atomRecord) {
            // For example, serial 42, name CA and element C give "42 CA (C)"; when the element is
            // null, the part in parentheses is left out.
            return "" + atomRecord.serial + " " + atomRecord.atomName + (atomRecord.element == null ? "" : " (" + atomRecord.element + ")") + "";
        }

        private final PdbRecords.AtomRecord data;

        boolean sameAs(PdbRecords.AtomRecord atomRecord) {
            // An atom matches only when chain, residue number and serial number are all the same.
            return GeneralUtilities.safeEquals(this.data.chainId, atomRecord.chainId)
                    && this.data.residueNumber.equals(atomRecord.residueNumber)
                    && this.data.serial == atomRecord.serial;
        }
    }

    public String toString() {
        return text;
    }

    protected int getModel() {
        // Nodes without their own override ask their parent, so the answer comes from the nearest
        // model node or root.
        return ((StructureTreeNode) getParent()).getModel();
    }

    public TreeNode getChildAt(int index) {
        return super.getChildAt(index);
    }
}
