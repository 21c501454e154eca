package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Util {

    public static <T> List<T> enumerationToList(Enumeration enumeration, Class<T> aClass) {
        List<T> list = new ArrayList<T>();
        while(enumeration.hasMoreElements()) {
            list.add((T)enumeration.nextElement());
        }
        return list;
    }

    /**
     * Converts tree paths to indexes in a tree. These are neater for storing and can easily be converted back to
     * TreePaths using {@link #toTreePaths(javax.swing.tree.TreeNode, java.util.List)}
     *
     * @param rootNode The root of the tree which the tree paths are from
     * @param paths The tree paths to store
     * @return A List of indexes which can be used to reconstruct the tree paths
     */
    public static List<List<Integer>> toIndexPaths(TreeNode rootNode, List<TreePath> paths) {
        List<List<Integer>> indexPaths = new ArrayList<List<Integer>>();
        for (TreePath treePath : paths) {
            List<Integer> indices = new ArrayList<Integer>();
            Object[] pathObjects = treePath.getPath();
            if(pathObjects.length > 0) {
                TreeNode previous = rootNode;
                int i = 0;
                for (Object pathObject : pathObjects) {
                    if(i==0) {
                        indices.add(0);
                    } else {
                        TreeNode node = (TreeNode) pathObject;
                        indices.add(previous.getIndex(node));
                        previous = node;
                    }
                    i++;
                }
            }
            indexPaths.add(indices);
        }
        return indexPaths;
    }

    /**
     * Path built again from index lists. It overrides only the accessors that return the node
     * array.
     */
    private static class TreePathFromIndexPaths extends TreePath {
        
        private TreeNode[] path;

        public TreePathFromIndexPaths(TreeNode rootNode, List<Integer> nodeIndexes) {
            path = new TreeNode[nodeIndexes.size()];
            int i=0;
            TreeNode previous = rootNode;
            for (Integer nodeIndex : nodeIndexes) {
                if(i == 0) {
                    // The first index stands for the root and must be 0.
                    if(nodeIndex != 0) {
                        throw new IllegalStateException("Expected first node in path to have index of 0 (just the root), but was "+nodeIndex);
                    }
                    path[i] = rootNode;
                } else {
                    // Throws if an index is out of range, which happens when the tree has changed
                    // since the indexes were stored.
                    TreeNode next = previous.getChildAt(nodeIndex);
                    path[i] = next;
                    previous = next;
                }
                i++;
            }
        }

        @Override
        public Object[] getPath() {
            return path;
        }

        @Override
        public int getPathCount() {
            return path.length;
        }

        @Override
        public Object getPathComponent(int element) {
            return path[element];
        }
    }

    /**
     * Converts indexes stored by {@link #toIndexPaths(javax.swing.tree.TreeNode, java.util.List)} to TreePaths in the
     * given rootNode
     *
     * @param rootNode The root of the tree to build the tree paths in
     * @param indexes The indexes storing the information about the tree paths
     * @return TreePaths which the given indexes represent
     */
    public static List<TreePath> toTreePaths(TreeNode rootNode, List<List<Integer>> indexes) {
        List<TreePath> paths = new ArrayList<TreePath>(indexes.size());
        for (List<Integer> nodeIndexes : indexes) {
            paths.add(new TreePathFromIndexPaths(rootNode, nodeIndexes));
        }
        return paths;
    }

    /**
     * A residue id such as "52A" or "-3" gives its leading signed number.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("^(-?[0-9]+)[a-zA-Z]*$");
    static Integer toAbsoluteResidueIndex(StructureTreeNode.ResidueStructureTreeNode node, PdbDocument doc, String chainName) {
            Matcher matcher = INDEX_PATTERN.matcher(node.index);
            if(!matcher.find()) {
                return null;
            }
            try {
                Integer residueIndex = Integer.valueOf(matcher.group(1));
                if(residueIndex == null) {
                    return null;
                }
                // Returns null when the document reports -1, or when the number overflows an int.
                int missingResidues = doc.getChainMissingResiduesBefore(chainName, residueIndex);
                if(missingResidues == -1) {
                    return null;
                }
                // The residue's 1-based position in its chain plus any missing residues before it,
                // e.g. position 5 with 2 missing gives 7.
                return node.indexInChain + missingResidues;
            } catch(NumberFormatException e) {
                return null;
            }
    }
}
