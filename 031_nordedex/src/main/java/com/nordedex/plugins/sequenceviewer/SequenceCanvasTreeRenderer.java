/*
 * Draws a dendrogram in the tree column beside the sequence rows. drawTrees repeats the whole tree
 * once for each block of residuesPerLine residues, starting from the block that contains firstRow.
 * renderSubtree recurses depth-first: each leaf takes the next sequence row, passed forward
 * through the one-element newRow array, and each internal node draws a horizontal branch to each
 * child and a vertical connector between the first and last child. The static point fields are
 * scratch targets for location lookups and are shared by all instances.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

public final class SequenceCanvasTreeRenderer {

    private SequenceViewerManager manager;
    private SequenceViewerProperties properties;
    private SequenceViewerLocations locations;


    public SequenceCanvasTreeRenderer(SequenceViewerManager manager, SequenceViewerProperties properties, SequenceViewerLocations locations) {
        this.manager = manager;
        this.properties = properties;
        this.locations = locations;

    }


    private static final Stroke thickStroke = new BasicStroke(2);
    private static final Stroke thinStroke = new BasicStroke(1);

    private static Point2D.Double externalPoint = new Point2D.Double();

    /**
     * Returns the y of this subtree's join point. For a leaf, that is the location of row baseRow
     * at residue index row, and newRow[0] is advanced so the next leaf lands one row lower.
     */
    private double renderSubtree(RootedTree tree, Node node, int baseRow, int row, int[] newRow,
                                 int treeX, int depth,
                                 final GeneiousGraphics2D graphics) {
        if (tree.isExternal(node)) {
            final Point2D point = locations.getLocation(baseRow, row, SequenceViewerLocations.CanvasPosition.TREE, externalPoint);
            newRow[0] = baseRow + 1;
            return point.getY();
        }

        List children = tree.getChildren(node);
        int i = 0;
        double y = 0;
        double fy = 0;
        double ly = 0;
        for (Iterator iterator = children.iterator(); iterator.hasNext(); i++) {
            Node child = (Node) iterator.next();
            y = renderSubtree(tree, child, baseRow, row, newRow, treeX + manager.treeDisplay.getBranchLength(), depth - 1,
                              graphics);
            // Children are laid out in order, each starting at the row where the previous child's
            // leaves ended.
            baseRow = newRow[0];

            if (i == 0) {
                fy = y;
            }
            if (i == children.size() - 1) {
                ly = y;
            }

            int xx = treeX;
            int yy = (int) Math.round(y);

            int widthMultiplier = 1;
            // A leaf's branch is stretched by the remaining depth so all leaves end at the same x.
            // For example, with a branch length of 5 and depth 2, the line is 10 pixels.
            if (tree.isExternal(child)) {
                widthMultiplier = depth;
            }
            graphics.drawLine(xx, yy, xx
                                      + widthMultiplier * manager.treeDisplay.getBranchLength(), yy);
        }

        int tf = (int) Math.round(fy);
        int tl = (int) Math.round(ly);
        graphics.drawLine(treeX, tf, treeX, tl);

        newRow[0] = baseRow;
        // The parent's branch meets this node midway between its first and last child.
        return (fy + ly) / 2;
    }

    private static Point2D.Double rootPoint = new Point2D.Double();

    public void drawTrees(int firstRow, int lastRow, final GeneiousGraphics2D graphics, double dendrogramXOffset) {
        graphics.setColor(new Color(255, 210, 0));

        Stroke original = graphics.getStroke();
        if (manager.treeDisplay.getBranchLength() < 3) {
            graphics.setStroke(thinStroke);
        } else {
            graphics.setStroke(thickStroke);
        }
        // Aligns the start down to its block boundary. For example, with 60 residues per line, 130
        // becomes 120, and the loop then visits 120, 180 and so on.
        firstRow -= (firstRow % properties.residuesPerLine);

        final RootedTree tree = manager.treeDisplay.getTree();
        final Node root = tree.getRootNode();
        final int depth = manager.treeDisplay.getDepth();

        for (int i = firstRow; i <= lastRow; i += properties.residuesPerLine) {

            final Point2D rootPoint = locations.getLocation(0, i, SequenceViewerLocations.CanvasPosition.TREE, SequenceCanvasTreeRenderer.rootPoint);

            double rootX = rootPoint.getX() + dendrogramXOffset;
            int[] baseRow = new int[1];
            baseRow[0] = 0;
            renderSubtree(tree, root, 0, i, baseRow, (int) rootX, depth, graphics);
        }

        graphics.setStroke(original);
    }
}
