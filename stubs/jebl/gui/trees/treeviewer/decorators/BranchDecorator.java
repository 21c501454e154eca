// Stand-in for jebl.gui.trees.treeviewer.decorators.BranchDecorator (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.decorators;

import java.awt.Paint;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.Tree;

/**
 * Gives the paint of the branch above a node.
 */
public interface BranchDecorator {
    Paint getBranchPaint(Tree tree, Node node);
}
