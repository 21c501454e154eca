// Stand-in for jebl.gui.trees.treeviewer.treelayouts.TreeLayout (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.treelayouts;

import java.awt.geom.Point2D;
import java.util.Map;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

/**
 * Places the nodes of a tree in tree units, before scaling to a component.
 */
public interface TreeLayout {
    Map<Node, Point2D> layout(RootedTree tree);
}
