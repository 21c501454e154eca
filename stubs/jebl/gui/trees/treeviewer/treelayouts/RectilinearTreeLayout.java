// Stand-in for jebl.gui.trees.treeviewer.treelayouts.RectilinearTreeLayout (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.treelayouts;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

/**
 * The rectangular layout: x is a node's distance from the root (by branch lengths, or one per branch when the
 * tree has none), y is the tip's row (0, 1, 2... in child order); an internal node sits midway between its first
 * and last child.
 */
public class RectilinearTreeLayout implements TreeLayout {

    public Map<Node, Point2D> layout(RootedTree tree) {
        Map<Node, Point2D> points = new LinkedHashMap<Node, Point2D>();
        place(tree, tree.getRootNode(), 0.0, new int[]{0}, points);
        return points;
    }

    private static double place(RootedTree tree, Node node, double x, int[] nextRow, Map<Node, Point2D> points) {
        double y;
        if (tree.isExternal(node)) {
            y = nextRow[0]++;
        } else {
            double first = 0, last = 0;
            int i = 0;
            for (Node child : tree.getChildren(node)) {
                double length = tree.hasLengths() ? Math.max(0.0, tree.getLength(child)) : 1.0;
                double childY = place(tree, child, x + length, nextRow, points);
                if (i++ == 0) {
                    first = childY;
                }
                last = childY;
            }
            y = (first + last) / 2;
        }
        points.put(node, new Point2D.Double(x, y));
        return y;
    }
}
