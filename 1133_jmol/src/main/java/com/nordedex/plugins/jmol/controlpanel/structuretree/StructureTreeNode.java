/*
 * Defines the tree nodes of a structure hierarchy (root, model, chain, residue and atom), each
 * made by a static factory as an anonymous or nested subclass. Every node carries a level, an
 * icon, an index string and display text. Equality and hashing use only level, index and text, so
 * nodes with the same labels at the same level are equal whatever their parents. sameAs reports
 * whether a parsed atom record belongs to a node, checking more fields at deeper levels, and
 * getModel climbs the parents until a model or root node answers.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.jmol.controlpanel.pdb.PdbLine;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

abstract class StructureTreeNode extends DefaultMutableTreeNode {
    final Level level;
    final Icon icon;
    final String index;
    /**
     * The only mutable field, and it feeds equals and hashCode, so it must not change while the
     * node sits in a hashed collection.
     */
    String text;
    final boolean parentIsHetatm;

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

    public boolean equals(Object obj){
        if(!(obj instanceof StructureTreeNode)){
            return false;
        }
        StructureTreeNode other = (StructureTreeNode)obj;
        // Icon, parentIsHetatm, parent and children are ignored, which replaces the identity
        // equality inherited from DefaultMutableTreeNode.
        return level == other.level && index.equals(other.index) && text.equals(other.text);
    }

    public int hashCode(){
        return 37 * (37 * level.hashCode() + index.hashCode()) + text.hashCode();
    }

    abstract boolean sameAs(PdbLine.AtomRecord ar);

    static StructureTreeNode forRoot(){
        return new StructureTreeNode(Level.All, IconCache.get3DStructureIcon(), "", "") {
            // Root and model nodes never match an atom record.
            boolean sameAs(PdbLine.AtomRecord ar) {
                return false;
            }

            @Override
            protected int getModel() {
                // A root whose text is still empty throws; otherwise the number after the last
                // space is parsed, so text "Model 3" gives 3.
                if("".equals(text)){
                    throw new IllegalArgumentException(
                            "Should not be asking about the model of a root with models beneath it");
                }
                return Integer.parseInt(text.substring(text.lastIndexOf(" ") + 1));
            }
        };
    }

    static StructureTreeNode forModel(final int model){
        return new StructureTreeNode(Level.Model, IconCache.get3DStructureIcon(), "" + model, "Model " + model) {
            boolean sameAs(PdbLine.AtomRecord ar) {
                return false;
            }

            @Override
            protected int getModel() {
                return model;
            }
        };
    }
    
    static StructureTreeNode forChain(final PdbLine.AtomRecord data){
        // A null chain id is shown as "Chain  " with a blank, while string concatenation makes its
        // index "null".
        String text = "Chain " + (data.chainId == null ? " " : data.chainId);
        return new StructureTreeNode(Level.Chain, IconCache.getChainIcon(), "" + data.chainId, text) {
            @Override
            boolean sameAs(PdbLine.AtomRecord ar) {
                return GeneralUtilities.safeEquals(data.chainId, ar.chainId);
            }
        };
    }
    
    static StructureTreeNode forResidue(final PdbLine.AtomRecord data, boolean parentIsHetatm, final int indexInChain){
        return new ResidueStructureTreeNode(data, parentIsHetatm, indexInChain);
    }

    static class ResidueStructureTreeNode extends StructureTreeNode {
        private final PdbLine.AtomRecord data;
        final int indexInChain;
        private ResidueStructureTreeNode(PdbLine.AtomRecord data, boolean parentIsHetatm, int indexInChain) {
            // Residues under a HETATM parent get no letter icon. The index is the sequence number
            // including any insertion code, and the text joins it with the name, e.g. "52A ALA".
            super(Level.Residue, parentIsHetatm ? null : IconCache.getLetterIcon(data.residueName), data.residueSeq, data.residueSeq + " " + data.residueName);
            this.data = data;
            this.indexInChain = indexInChain;
        }

        @Override
        boolean sameAs(PdbLine.AtomRecord ar) {
            // A residue matches on a null-safe chain comparison plus the full sequence string, so
            // "52" and "52A" are different residues.
            return GeneralUtilities.safeEquals(data.chainId, ar.chainId) && this.data.residueSeq.equals(ar.residueSeq);
        }
    }

    static StructureTreeNode forAtom(final PdbLine.AtomRecord data, int absoluteIndex) {
        return new AtomStructureTreeNode(data, absoluteIndex);
    }
    
    static class AtomStructureTreeNode extends StructureTreeNode {
        private final PdbLine.AtomRecord data;
        final int absoluteIndex;

        private AtomStructureTreeNode(PdbLine.AtomRecord data, int absoluteIndex) {
            // The index is the absolute atom index; the text is the serial and atom name with the
            // element in brackets when present, e.g. "10 CA (C)" or just "10 CA".
            super(Level.Atom, IconCache.getAtomIcon(data.element), "" + absoluteIndex, getText(data));
            this.data = data;
            this.absoluteIndex = absoluteIndex;
        }

        private static String getText(PdbLine.AtomRecord data) {
            return data.serial + " " + data.atomName + (data.element == null ? "" : " (" + data.element + ")");
        }

        @Override
        boolean sameAs(PdbLine.AtomRecord ar) {
            // An atom matches only when chain, residue sequence and serial all agree.
            return GeneralUtilities.safeEquals(data.chainId, ar.chainId) && this.data.residueSeq.equals(ar.residueSeq) && this.data.serial == ar.serial ;
        }
    }

    public String toString(){
        return text;
    }

    protected int getModel() {
        // Chain, residue and atom nodes pass the request to their parent until a model node
        // returns its number or the root parses its own text.
        return ((StructureTreeNode) getParent()).getModel();
    }
    
    @Override
    public TreeNode getChildAt(int childIndex){
        return super.getChildAt(childIndex);
    }
}
