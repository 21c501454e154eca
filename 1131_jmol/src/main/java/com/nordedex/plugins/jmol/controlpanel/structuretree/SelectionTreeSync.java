package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.TreePath;

public class SelectionTreeSync {
    /**
     * Make the {@code tree} selection match the given {@code selection}
     *
     *
     * @param tree the tree to change the selection of
     * @param selection the selection to make the tree selection match
     * @param document the PdbDocument that contains the structures
     *
     * @return false if the document could not be loaded or a chain's SEQRES and ATOM records do not match
     *
     * @throws IllegalStateException if a node in the tree is the wrong type.  This will only ever be thrown when there is a programming mistake
     */
    public static boolean selectMatchingNodes(StructureTree tree, SequenceSelection selection, AnnotatedPluginDocument document) {
        final List<TreePath> newSelectionPaths = new ArrayList<TreePath>();
        for(SequenceSelection.SelectionInterval interval : selection.getIntervals(true)) {
            final SequenceSelection.SequenceIndex sequenceIndex = interval.getSequenceIndex();
            // The document is fetched for every interval, and a null here aborts the whole sync
            // before the tree selection is touched.
            PdbDocument pdb = (PdbDocument) document.getDocumentOrNull();
            if(pdb == null) {
                return false;
            }
            // Only a chain node named after the interval's sequence is matched; intervals whose
            // sequence names no chain in this tree are skipped without affecting the result.
            StructureTreeNode node = findChainNodeByName(sequenceIndex.getSequenceFromPluginDocuments(Collections.singletonList(pdb)).getName(), tree);
            if(node != null) {
                //noinspection StringBufferReplaceableByString
                final String sequenceName = "" + SequenceText.getText(node);
                // Residue indices are compared against the selection only when SEQRES and ATOM
                // agree for this chain, otherwise the caller is told the match failed.
                if(!pdb.seqresAndAtomMatch(sequenceName)) {
                    //The selection can't be safely matched to residues in the tree
                    return false;
                }

                final int minimum = interval.getMinResidue();
                final int maximum = interval.getMaxResidue();

                List<TreePath> residuePaths = new ArrayList<TreePath>();
                for(StructureTreeNode residueNode : Util.enumerationToList(node.children(), StructureTreeNode.class)) {

                    if(!(residueNode instanceof StructureTreeNode.ResidueStructureTreeNode)) {
                        throw new IllegalStateException("Child of chain node " + node.text + " is a " +
                                residueNode.getClass().getSimpleName() + ": " + residueNode.text);
                    }

                    // The index is taken from SEQRES when the chain has one, else from the
                    // residue's position in the chain, so both branches yield an index comparable
                    // to the selection interval.
                    final Integer absoluteIndex;
                    if(pdb.hasSeqres(sequenceName)) {
                        absoluteIndex = Util.toAbsoluteResidueIndex((StructureTreeNode.ResidueStructureTreeNode)residueNode, pdb, sequenceName);
                    } else {
                        absoluteIndex = ((StructureTreeNode.ResidueStructureTreeNode)residueNode).indexInChain;
                    }

                    // Residues with no absolute index cannot be placed in the interval and are
                    // left out of the selection.
                    if(absoluteIndex == null) {
                        continue;
                    }
                    //note at this point absoluteIndex now reflects the actual index within the actual chain
                    //whether or not it was derived from a SEQRES.  Therefore it is now safe to compare to the selection interval (gapless index in SEQRES)

                    if(absoluteIndex > minimum && absoluteIndex <= maximum) {
                        residuePaths.add(new TreePath(residueNode.getPath()));
                    }
                }

                //if not every residue of the interval was found in the tree, clear the selection
                if(residuePaths.size() != maximum - minimum) {
                    tree.setSelectionPaths(new TreePath[0]);
                    return true;
                }

                newSelectionPaths.addAll(residuePaths);
            }
        }

        // An empty selection, or one whose sequences match no chain, leaves the tree with nothing
        // selected.
        tree.setSelectionPaths(newSelectionPaths.toArray(new TreePath[newSelectionPaths.size()]));
        return true;
    }

    /**
     * The model group is optional, so a name with only a leading space before "Chain" also
     * matches, leaving the model null.
     */
    private static final Pattern modelChainPattern = Pattern.compile("^(Model [0-9]*)? Chain ([a-zA-Z]*)$");
    private static final Pattern chainOnlyPattern = Pattern.compile("^Chain ([a-zA-Z]*)$");

    /**
     * Returns null when the name fits neither pattern or no matching chain exists.
     */
    static StructureTreeNode findChainNodeByName(String name, StructureTree tree) {
        StructureTreeNode root = (StructureTreeNode) tree.getModel().getRoot();
        // This exact name maps to the root node rather than a chain.
        if(name.equals("Chain  ")) {
            return root;
        }
        Matcher matcher;
        String model = null;
        String chain;
        if((matcher = modelChainPattern.matcher(name)).find()) {
            model = matcher.group(1);
            chain = matcher.group(2);
        } else if((matcher = chainOnlyPattern.matcher(name)).find()) {
            chain = matcher.group(1);
        } else {
            return null;
        }

        return findChainInModel(model, root, chain);
    }

    private static StructureTreeNode findChainInModel(String model, StructureTreeNode root, String chain) {
        // The root itself may be the model node when its level is All and its text equals the
        // model name.
        if(model != null) {
            if(root.level == Level.All && root.text.equals(model)) {
                return findChainByIndex(root, chain);
            }

            for(StructureTreeNode potential : Util.enumerationToList(root.children(), StructureTreeNode.class)) {
                // Model nodes are expected to come first among the root's children; the scan stops
                // at the first non-model child.
                if(potential.level != Level.Model) {
                    break;
                }
                if(potential.text.equals(model)) {
                    return findChainByIndex(potential, chain);
                }
            }
        } else {
            return findChainByIndex(root, chain);
        }

        return null;
    }

    /**
     * Depth-first search; the first chain node whose index equals the target wins, and chain nodes
     * are not searched below.
     */
    private static StructureTreeNode findChainByIndex(StructureTreeNode root, String target) {
        if(root.level == Level.Chain) {
            return root.index.equals(target) ? root : null;
        } else {
            for (StructureTreeNode node : Util.enumerationToList(root.children(), StructureTreeNode.class)) {
                StructureTreeNode candidate;
                if ((candidate = findChainByIndex(node, target)) != null) {
                    return candidate;
                }
            }
        }
        return null;
    }
}
