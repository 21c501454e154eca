/*
 * Carries a sequence selection back into the structure tree by selecting the residue nodes it
 * covers. For each interval, the sequence's name is parsed into an optional model name and a chain
 * id. findInModel and findChainById then locate the matching chain node, and residues whose
 * position falls inside the interval are collected. The tree's selection is replaced once at the
 * end; the method returns false when the document is not loaded or a chain's SEQRES and atom
 * records disagree.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.TreePath;

public class TreeSelectionSync {
    /**
     * Intervals on sequences that match no chain node are ignored. A residue is selected when its
     * position is above the interval's minimum and at most its maximum, using the SEQRES index if
     * the chain has SEQRES and its index in the chain otherwise. For example, min 4 and max 9
     * select positions 5 to 9. If the number of residues found differs from max minus min, the
     * selection is cleared and true is returned.
     */
    public static boolean selectMatchingNodes(StructureTree tree, SequenceSelection selection, AnnotatedPluginDocument doc) {
        List<TreePath> nodePaths = new ArrayList<TreePath>();
        for (SelectionInterval interval : selection.getIntervals(true)) {
            SequenceIndex sequenceIndex = interval.getSequenceIndex();
            PdbDocument pdb = (PdbDocument) doc.getDocumentOrNull();
            if (pdb == null) {
                return false;
            }
            String sequenceName = sequenceIndex.getSequenceFromPluginDocuments(Collections.singletonList(pdb)).getName();
            StructureTreeNode chainNode = findChainNode(sequenceName, tree);
            if (chainNode != null) {
                String matchingSeqres = "" + StructureSelectionBuilder.getChainChar(chainNode);
                if (!pdb.seqresAndAtomMatch(matchingSeqres)) {
                    return false;
                }
                int minResidue = interval.getMinResidue();
                int maxResidue = interval.getMaxResidue();

                List<TreePath> paths = new ArrayList<TreePath>();
                for (StructureTreeNode child : Util.toTypedList(chainNode.children(), StructureTreeNode.class)) {
                    // Children of a chain node are expected to be residues; any other kind of
                    // child raises an exception.
                    if (!(child instanceof StructureTreeNode.ResidueStructureTreeNode)) {
                        throw new IllegalStateException("Child of chain node " + chainNode.text + " is a " + child.getClass().getSimpleName() + ": " + child.text);
                    }
                    Integer index;
                    if (pdb.hasSeqres(matchingSeqres)) {
                        index = Util.getSeqresIndex((StructureTreeNode.ResidueStructureTreeNode) child, pdb, matchingSeqres);
                    } else {
                        index = ((StructureTreeNode.ResidueStructureTreeNode) child).indexInChain;
                    }
                    if (index != null && index > minResidue && index <= maxResidue) {
                        paths.add(new TreePath(child.getPath()));
                    }
                }
                if (paths.size() != maxResidue - minResidue) {
                    tree.setSelectionPaths(new TreePath[0]);
                    return true;
                }
                nodePaths.addAll(paths);
            }
        }
        tree.setSelectionPaths(nodePaths.toArray(new TreePath[nodePaths.size()]));
        return true;
    }

    /**
     * "Model 2 Chain B" gives model "Model 2" and chain "B". A name starting with "Chain" has no
     * leading space, so it fails this pattern and falls through to the second one.
     */
    private static final Pattern MODEL_CHAIN_PATTERN = Pattern.compile("^(Model [0-9]*)? Chain ([a-zA-Z]*)$");
    private static final Pattern CHAIN_PATTERN = Pattern.compile("^Chain ([a-zA-Z]*)$");
    static StructureTreeNode findChainNode(String chainName, StructureTree tree) {
        StructureTreeNode root = (StructureTreeNode) tree.getModel().getRoot();
        // This exact name, with two trailing spaces, maps to the root node instead of being
        // parsed.
        if (chainName.equals("Chain  ")) {
            return root;
        }

        String modelName = null;
        String chainId;
        Matcher matcher;
        if ((matcher = MODEL_CHAIN_PATTERN.matcher(chainName)).find()) {
            modelName = matcher.group(1);
            chainId = matcher.group(2);
        } else {
            matcher = CHAIN_PATTERN.matcher(chainName);
            if (matcher.find()) {
                chainId = matcher.group(1);
            } else {
                return null;
            }
        }
        return findInModel(modelName, root, chainId);
    }

    /**
     * With a model name, the node itself is searched if it is at All level with that text.
     * Otherwise its children are scanned in order up to the first non-model child, and only a
     * model with exactly that text is searched. Without a model name, the whole subtree is
     * searched.
     */
    private static StructureTreeNode findInModel(String modelName, StructureTreeNode node, String chainId) {
        if (modelName != null) {
            if (node.level == Level.All && node.text.equals(modelName)) {
                return findChainById(node, chainId);
            } else {
                for (StructureTreeNode child : Util.toTypedList(node.children(), StructureTreeNode.class)) {
                    if (child.level != Level.Model) {
                        break;
                    }
                    if (child.text.equals(modelName)) {
                        return findChainById(child, chainId);
                    }
                }
                return null;
            }
        } else {
            return findChainById(node, chainId);
        }
    }

    /**
     * Depth-first search that stops descending at chain level and returns the first chain whose id
     * equals the given one, or null.
     */
    private static StructureTreeNode findChainById(StructureTreeNode node, String chainId) {
        if (node.level == Level.Chain) {
            if (node.index.equals(chainId)) {
                return node;
            }
        } else {
            for (StructureTreeNode child : Util.toTypedList(node.children(), StructureTreeNode.class)) {
                StructureTreeNode result;
                if ((result = findChainById(child, chainId)) != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
