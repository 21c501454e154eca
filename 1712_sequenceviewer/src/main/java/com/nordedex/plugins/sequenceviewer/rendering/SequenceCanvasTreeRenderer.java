/*
 * Draws the sequence tree beside each wrapped line of the sequence canvas, plus an optional row of
 * per-level toggle boxes above it. drawTree visits every line from the one holding startRow up to
 * lastRow, computes the tree's x origin for that line, and calls drawSubtree on the root.
 * drawSubtree recurses depth-first: leaves and collapsed nodes take their y from the canvas
 * position of their sequence, while expanded nodes sit at the midpoint of their first and last
 * child and draw the vertical line joining them. Horizontal offsets come from level spacing in the
 * manager's tree layout, and hover state there decides which boxes are highlighted and labelled.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceTreeLayout;
import com.nordedex.utilities.TextMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

/**
 * A class that can render the tree portions of a SequenceViewer canvas
 */
public final class SequenceCanvasTreeRenderer {

    private SequenceViewerManager manager;
    private CanvasLayout properties;
    private SequenceViewerLocations locations;
    private static final Stroke thickStroke = new BasicStroke(2);
    private static final Stroke thinStroke = new BasicStroke(1);
    private static final Color defaultColor = new Color(64, 160, 255);

    /**
     * Constructor for the TreeRenderer.
     *
     * @param manager    The sequence viewer manager.
     * @param properties The details of the current canvas layout
     * @param locations  The instance which maps sequence positions in each row to canvas co-ordinates.
     */
    public SequenceCanvasTreeRenderer(SequenceViewerManager manager,
                                      CanvasLayout properties, SequenceViewerLocations locations) {
        this.manager = manager;
        this.properties = properties;
        this.locations = locations;
    }

    /**
     * Static and reused as the output point of every position lookup; each result is read at once,
     * before the next lookup overwrites it.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();

    /**
     * Distance above a line's first tree position at which drawNodeBoxes draws its row of level
     * boxes.
     */
    static public final int BOX_MARGIN_DEFAULT = 15;

    /**
     * Method for drawing the tree, recursively down nodes.
     *
     * @param tree   The tree we are drawing
     * @param node   The node we are drawing
     * @param row    The row in the canvas we are drawing at. Used to look up the positions of the nodes.
     * @param x      The x co-ord of the tree in this row. Nodes are drawn offset from it by the spacing of their level.
     * @param parent The level at which the connector to this node starts.
     * @param g      The output graphics
     * @return The y co-ord of this nodes vertical connector.
     */
    private double drawSubtree(RootedTree tree, Node node, int row, int x, int parent, GeneiousGraphics2D g) {
        SequenceTreeLayout t = this.manager.sequenceTree;
        int level = t.getLevel(node);
        // The horizontal connector runs from the parent level's x to this node's level x; drawTree
        // passes maxTreeDepth as the root's parent level.
        int px = x + this.manager.sequenceTree.getScaledSpacing(parent);
        int cx = x + this.manager.sequenceTree.getScaledSpacing(level);

        double py;
        // A leaf draws only its horizontal stub at its sequence's y and returns that y so the
        // parent can join its children.
        if (tree.isExternal(node)) {
            int num = SequenceTreeLayout.getNumber(node);
            Point2D p =
                    locations.getPositionAt(num, row, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint);
            py = p.getY();
            g.setColor(getNodeColor(node));
            g.drawLine(px, (int) py, cx, (int) py);
            // A hovered leaf gets a dot box at the end of its stub.
            if (node == this.manager.sequenceTree.getHoveredNode()){
                drawBox(cx, (int) py, g, SequenceCanvasTreeRenderer.selectedColor, BoxType.Dot);
            }
            return py;
        }
        boolean isNodeExpandable = SequenceTreeLayout.isExpandable(node);
        // An expanded node recurses into every child but keeps only the first and last child's y,
        // because the vertical connector spans exactly between them.
        if (isNodeExpandable) {
            List children = tree.getChildren(node);
            double high = 0, low = 0;
            for (int i = 0; i < children.size(); i++) {

                double pos = drawSubtree(tree, (Node) children.get(i), row, x, level, g);
                if (i == 0) {
                    high = pos;
                }
                if (i == children.size() - 1) {
                    low = pos;
                }
            }
            g.setColor(getNodeColor(node));
            g.drawLine(cx, (int) Math.round(high), cx, (int) Math.round(low));
            // The node sits halfway between its outer children; children at 40 and 100 put it at
            // 70.
            py = (high + low) / 2;
        }
        else{
            // A collapsed node takes the row of the sequence number the layout assigns to it, as a
            // leaf would.
            int num = SequenceTreeLayout.getNumber(node);
            Point2D p =
                locations.getPositionAt(num, row, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint);
            py = p.getY();
        }
        int ipy = (int) py;
        if (level > 0) // don't draw a line for the root node back to sequence level 0.
            g.drawLine(px, ipy, cx, ipy);
        if (this.manager.sequenceTree.isDisplayingLevels()) {
            // A node is highlighted if it is hovered itself or if its whole level is hovered in
            // the box row.
            boolean justMoused = this.manager.sequenceTree.getHoveredNode() == node || SequenceTreeLayout.getLevel(node) == this.manager.sequenceTree.getHoveredIndex();
            // Minus marks an expanded node and Plus a collapsed one, matching the glyphs in the
            // level boxes.
            drawBox(cx, (int) py, g, justMoused ? selectedColor : defaultColor, isNodeExpandable ? BoxType.Minus : BoxType.Plus);
            if (justMoused) {
                drawNodeLabel(node, g, cx, ipy);
            }
        }
        return py;
    }

      /**
       * Uses the layout's colour for the node; when that is null, falls back to black or the
       * default blue, depending on the layout's setting.
       */
      private Color getNodeColor(Node node) {
        Color c = this.manager.sequenceTree.getNodeColor(node, false);
        if (c == null) {
            if (this.manager.sequenceTree.isUncoloredBlack()) {
                c = Color.BLACK;
            } else {
                c = defaultColor;
            }
        }
        return c;
    }

    private static Point2D.Double scratchPoint2 = new Point2D.Double();

    public void drawTree(int startRow, int lastRow, GeneiousGraphics2D g, double shape) {
        g.setColor(defaultColor);
        // Antialiasing and stroke are changed for the tree and restored at the end, leaving the
        // caller's graphics state as it was.
        boolean oldAA = ViewerUtils.isAntialiased(g);
        ViewerUtils.setAntialiased(g, false);
        Stroke oldStroke = g.getStroke();
        // Level spacing under 4 gets the 1-pixel stroke; wider spacing gets the 2-pixel stroke.
        if (this.manager.sequenceTree.getLevelSpacing() < thickLineThreshold) {
            g.setStroke(thinStroke);
        } else {
            g.setStroke(thickStroke);
        }
        // Snaps startRow down to the start of its wrapped line, so the loop visits only line
        // starts; with 60 characters per line, 130 becomes 120.
        startRow -= startRow % properties.charactersPerLine;

        RootedTree tree = this.manager.sequenceTree.getTree();
        Node rootNode = tree.getRootNode();
        int maxTreeDepth = this.manager.sequenceTree.getTreeDepth();
        this.manager.sequenceTree.getHoveredNode();
        for (int row = startRow; row <= lastRow; row += properties.charactersPerLine) {
            Point2D p = locations.getPositionAt(0, row, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint2);
            // The x origin sits 2 pixels plus the shape offset to the right of the first tree
            // position on this line.
            int x = (int) (p.getX()+shape+2);

            p = locations.getPositionAt(0, row, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint);
            int y = (int) p.getY();

            if (this.manager.sequenceTree.isDisplayingLevels()) {
                drawNodeBoxes(x, y, maxTreeDepth, g);
            }
            drawSubtree(tree, rootNode, row, x, maxTreeDepth, g);
        }
        g.setStroke(oldStroke);

        ViewerUtils.setAntialiased(g, oldAA);

    }

    private static final Color selectedColor = Color.ORANGE;
    private static final int thickLineThreshold = 4;
    private static final Color labelColor = Color.GREEN.darker();

    /**
     * Draws one box per level, from the deepest shown level back to level 0, each at the same x as
     * that level's nodes.
     */
    private void drawNodeBoxes(int x, int y, int maxLevel, GeneiousGraphics2D g) {
        y -= BOX_MARGIN_DEFAULT;
        // The starting level is also capped one below maxLevel, which drawTree passes as the tree
        // depth.
        for (int i = Math.min(this.manager.sequenceTree.getMaxLevel(), maxLevel - 1); i >= 0; i--) {
            // Colour precedence, where the last match wins: default blue, green for a named level,
            // orange when hovered, and grey when nothing at that level is selected.
            Color c = defaultColor;
            String nodeLabel = this.manager.sequenceTree.getNodeName(i);
            boolean justMoused = false;
            if (this.manager.sequenceTree.getHoveredIndex() == i) {
                justMoused = true;
            }
            if (nodeLabel != null) {
                c = SequenceCanvasTreeRenderer.labelColor;
            }
            if (justMoused) {
                c = SequenceCanvasTreeRenderer.selectedColor;
            }
            if (!this.manager.sequenceTree.hasSelected(i)) {
                c = Color.GRAY;
            }
            BoxType type;
            // Plus when no node at the level is shown, Minus when all are, and Dot for a partial
            // mix.
            if (this.manager.sequenceTree.isNoneShown(i)) {
                type = BoxType.Plus;
            } else if (this.manager.sequenceTree.isFullyShown(i)) {
                type = BoxType.Minus;
            } else {
                type = BoxType.Dot;
            }
            int boxX = x + this.manager.sequenceTree.getScaledSpacing(i);
            drawBox(boxX, y, g, c, type);
            if (nodeLabel != null && (justMoused)) {
                drawLabel(nodeLabel, g, boxX, y);
            }
        }
    }

    private enum BoxType {
        Plus,
        Minus,
        Dot
    }

    /**
     * Draws an 8x8 box centred on (x, y): a white fill, an outline in c, then a black glyph drawn
     * with the thin stroke. The stroke is restored afterwards, but the colour is left at the
     * default blue for whatever draws next.
     */
    private static void drawBox(int x, int y, GeneiousGraphics2D g, Color c, BoxType t) {
        g.setColor(Color.WHITE);
        g.fillRect(x - 4, y - 4, 8, 8);
        g.setColor(c);
        g.drawRect(x - 4, y - 4, 8, 8);
        Stroke s = g.getStroke();
        g.setStroke(SequenceCanvasTreeRenderer.thinStroke);
        g.setColor(Color.BLACK);
        if (t == BoxType.Plus) {
            g.drawLine(x, y - 2, x, y + 2);
            g.drawLine(x - 2, y, x + 2, y);
        }
        if (t == BoxType.Minus) {
            g.drawLine(x - 2, y, x + 2, y);
        }
        if (t == BoxType.Dot) {
            g.drawLine(x, y, x, y);
        }
        g.setColor(SequenceCanvasTreeRenderer.defaultColor);

        g.setStroke(s);
    }

    private static void drawNodeLabel(Node node, GeneiousGraphics2D g, int x, int y) {
        String label = SequenceTreeLayout.describeNode(node);
        drawLabel(label, g, x, y);
    }

    private static void drawLabel(String label, GeneiousGraphics2D g, int x, int y) {
        // Width is measured against the graphics from getGraphicsForDrawing, so g must be a
        // SequenceViewerGeneiousGraphicsImplementation or the cast throws.
        int boxWidth = TextMetrics.getStringWidth(label, g.getFont(), ((SequenceViewerGeneiousGraphicsImplementation)g).getGraphicsForDrawing());
        int boxHeight = TextMetrics.getStringHeight(label, g.getFont());
        g.setColor(new Color(255, 255, 255));
        // The background starts 8 pixels right of x, beyond the 4-pixel half-width of a box drawn
        // there, and is vertically centred on y.
        g.fillRect(x + 8, y - boxHeight / 2, boxWidth, boxHeight);
        g.setColor(Color.BLACK);
        g.drawStringCentred(label, x + 8 + boxWidth / 2, y);
        g.setColor(SequenceCanvasTreeRenderer.defaultColor);
    }
}
