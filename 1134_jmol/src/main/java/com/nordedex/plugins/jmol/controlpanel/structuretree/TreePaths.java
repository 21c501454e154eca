/*
 * Converts between Swing TreePaths and lists of child indexes in which the root is recorded as 0.
 * A selection can therefore be stored as positions and rebuilt against a tree of the same shape,
 * and toIndexPaths and toTreePaths reverse each other when the shape is unchanged. It also turns a
 * residue node's residue number into an index counted across the whole chain, using the
 * PdbDocument's count of missing residues.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings({"OverlyLongMethod", "unchecked"})
public class TreePaths {
	  public static <T> List<T> toList(Enumeration enumeration, Class<T> destinationClass)
	    {
	        List <T> theList = new ArrayList <T> ();
	        // The cast is unchecked, so an element of the wrong type fails only later, when it is
	        // used as T.
	        while (enumeration.hasMoreElements())
	            theList.add((T) enumeration.nextElement());
	        return theList;
	    }
	
	
	 @SuppressWarnings("rawtypes")
	public static List<List<Integer>> toIndexPaths(TreeNode rootNode, List<TreePath> paths) {
	        List<List<Integer>> indexPaths = new ArrayList();
	        for (TreePath path: paths) {
	            List<Integer> indexPath = new ArrayList();
	            Object[] paths1 = path.getPath();
	            // An empty path gives an empty index list. The first element is assumed to be the
	            // root and always recorded as 0. Each later element is recorded as its index in
	            // the previous node, and getIndex gives -1 when it is not a child there. For
	            // example, root, its second child, then that child's fifth child gives [0, 1, 4].
	            if (paths1.length > 0) {
	                TreeNode parentNode = rootNode;
	                for (int ii = 0; ii < paths1.length; ii++) {
	                    if (ii == 0) {
	                        indexPath.add(0);
	                    }
	                    else {
	                        TreeNode childNode = (TreeNode) paths1[ii];
	                        indexPath.add(parentNode.getIndex(childNode));
	                        parentNode = childNode;
	                    }
	                }
	            }
	            indexPaths.add(indexPath);
	        }
	        return indexPaths;
	    }
	 // A TreePath that keeps its own node array and answers getPath, getPathCount and
	 // getPathComponent from that array.
	 private static class TreePathFromIndexPaths extends TreePath {
	        private TreeNode[] path;
	        @SuppressWarnings("rawtypes")
			public TreePathFromIndexPaths(TreeNode rootNode, List<Integer> indexPath) {
	            TreeNode[] path = new TreeNode[indexPath.size()];
	            int ii =0;
	            TreeNode previousNode = rootNode;
	            for (Integer index: indexPath) {
	                if (ii == 0) {
	                    // A first index other than 0 throws. [0, 1, 4] resolves to the root,
	                    // root.getChildAt(1), then getChildAt(4) on that node.
	                    if (index != 0) {
	                        throw new IllegalStateException("Expected first node in path to have index of 0 (just the root), but was " + index);
	                    }
	                    path[ii] = rootNode;
	                }
	                else {
	                    TreeNode node = previousNode.getChildAt(index);
	                    path[ii] = node;
	                    previousNode = node;
	                }
	                ii += 1;
	            }
	            this.path = path;
	        }

	        public Object[] getPath() {
	            return path;
	        }

	        public int getPathCount() {
	            return path.length;
	        }

	        public Object getPathComponent(int element) {
	            return this.path[element];
	        }
	    }

	    @SuppressWarnings("rawtypes")
		public static List<TreePath> toTreePaths(TreeNode rootNode, List<List<Integer>> indexPaths) {
	        List<TreePath> toReturn = new ArrayList<TreePath>(indexPaths.size());
	        for (List<Integer> indexPath: indexPaths) {
	            toReturn.add(new TreePathFromIndexPaths(rootNode, indexPath));
	        }
	        return toReturn;
	    }

	    // Matches an optional minus sign, digits and optional trailing letters, capturing the
	    // number: "12A" gives 12 and "-3" gives -3, while "A12" does not match.
	    private static final Pattern residueIndexPattern = Pattern.compile("^(-?[0-9]+)[a-zA-Z]*$");

	    // Returns null when the index does not match the pattern, when the number overflows an
	    // int, or when the document reports -1 missing residues. Otherwise it returns indexInChain
	    // plus the missing residues before this one; for example, indexInChain 10 with 2 missing
	    // gives 12.
	    static Integer absoluteResidueIndex(StructureTreeNode.ResidueStructureTreeNode node, PdbDocument pdbDocument, String chainId) {
	        Matcher matcher = residueIndexPattern.matcher(node.index);
	        if (!matcher.find()) {
	            return null;
	        }
	        try {
	            
				Integer relativeResidueIndex = Integer.valueOf(matcher.group(1));
	           if (relativeResidueIndex == null) {
	                return null;
	            }
	            int missingResiduesBefore = pdbDocument.getChainMissingResiduesBefore(chainId, relativeResidueIndex);
	            if (missingResiduesBefore == -1) {
	                return null;
	            }
	            return node.indexInChain + missingResiduesBefore;
	        } catch (NumberFormatException e) {
	            return null;
	        }
	    }

}
