/*
 * Draws the tree in the viewer's tree area, once at the start of each displayed line. paint
 * switches off antialiasing, picks a stroke from the level width, and for each line start in the
 * range draws the level control boxes, when controls are shown, and then recurses through drawNode
 * from the root. It restores the stroke and antialiasing afterwards. drawNode places each node at
 * x + depth × level width; leaves and collapsed nodes sit on their own row, and expanded nodes sit
 * midway between their first and last child. drawBox and drawLabel leave the colour set to
 * LINE_COLOR, which later line drawing relies on.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.CanvasCoordinates;
import com.nordedex.plugins.sequenceviewer.LineLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.TreeModel;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

import unnamed.AntialiasSupport;

public final class TreeRenderer {
    private SequenceViewer2 viewer;
    private LineLayout lineLayout;
    private CanvasCoordinates coordinates;
    /**
     * The thin stroke is used for narrow levels and for the glyphs inside boxes.
     */
    private static final Stroke THICK_STROKE = new BasicStroke(2.0F);
    private static final Stroke THIN_STROKE = new BasicStroke(1.0F);
    private static final Color LINE_COLOR = new Color(64, 160, 255);
    private static final Color SELECTED_COLOR = Color.ORANGE;
    private static final Color LABELLED_COLOR = Color.GREEN.darker();

    public TreeRenderer(SequenceViewer2 viewer, LineLayout lineLayout, CanvasCoordinates coordinates) {
        this.viewer = viewer;
        this.lineLayout = lineLayout;
        this.coordinates = coordinates;
    }

    /**
     * Scratch point for canvas y positions, reused across calls.
     */
    private static Point2D.Double tmpPoint = new Point2D.Double();

    // Draws the subtree below node and returns the y coordinate of node.
    private double drawNode(RootedTree tree, Node node, int column, int x, int parentDepth, GeneiousGraphics2D g) {
        TreeModel treeModel = this.viewer.treeModel;
        int depth = TreeModel.getDepth(node);
        // The horizontal connector runs from the parent's x to this node's x, both measured from x
        // in steps of the level width.
        int parentX = x + this.viewer.treeModel.getLevelWidth() * parentDepth;
        int nodeX = x + this.viewer.treeModel.getLevelWidth() * depth;
        // A leaf is drawn on its own row. A selected leaf gets a dot box, and its unrounded y is
        // returned so the parent can centre on it.
        if (tree.isExternal(node)) {
            int row = TreeModel.getRow(node);
            Point2D point = coordinates.toCanvasPoint(row, column, CanvasCoordinates.CanvasPosition.TREE, tmpPoint);
            int y = (int) point.getY();
            g.drawLine(parentX, y, nodeX, y);
            if (node == this.viewer.treeModel.getSelectedNode()) {
                drawBox(nodeX, y, g, SELECTED_COLOR, BoxType.Dot);
            }
            return point.getY();
        }
        boolean expanded = TreeModel.isExpanded(node);
        double y;
        // An expanded node draws its children first, then a vertical line joining the first and
        // last child, and sits halfway between them: children at y 10 and 30 place it at 20.
        if (expanded) {
            List<Node> children = tree.getChildren(node);
            double firstChildY = 0.0;
            double lastChildY = 0.0;
            for (int i = 0; i < children.size(); i++) {
                double childY = drawNode(tree, children.get(i), column, x, depth, g);
                if (i == 0) {
                    firstChildY = childY;
                }
                if (i == children.size() - 1) {
                    lastChildY = childY;
                }
            }
            g.drawLine(nodeX, (int) Math.round(firstChildY), nodeX, (int) Math.round(lastChildY));
            y = (firstChildY + lastChildY) / 2.0;
        } else {
            // A collapsed node does not draw its children; it takes the row that TreeModel gives
            // it.
            int row = TreeModel.getRow(node);
            y = coordinates.toCanvasPoint(row, column, CanvasCoordinates.CanvasPosition.TREE, tmpPoint).getY();
        }
        int intY = (int) y;
        // The root, at depth 0, gets no connector to a parent.
        if (depth > 0) {
            g.drawLine(parentX, intY, nodeX, intY);
        }
        if (this.viewer.treeModel.isShowingControls()) {
            // A node counts as selected if it is the selected node itself or if its depth is the
            // selected level.
            boolean selected = this.viewer.treeModel.getSelectedNode() == node || TreeModel.getDepth(node) == this.viewer.treeModel.getSelectedLevel();
            drawBox(nodeX, (int) y, g, selected ? SELECTED_COLOR : LINE_COLOR, expanded ? BoxType.Minus : BoxType.Plus);
            if (false || selected) {
                drawNodeLabel(node, g, nodeX, intY);
            }
        }
        return y;
    }

    /**
     * Scratch point for the x position of each line start, kept apart from tmpPoint.
     */
    private static Point2D.Double tmpPoint2 = new Point2D.Double();

    public void paint(int firstColumn, int lastColumn, GeneiousGraphics2D g, double xOffset) {
        g.setColor(LINE_COLOR);
        boolean antialiased = AntialiasSupport.isAntialiased(g);
        AntialiasSupport.setAntialiased(g, false);
        Stroke oldStroke = g.getStroke();
        // Levels under 4 pixels wide use the 1-pixel stroke so branches do not merge.
        if (this.viewer.treeModel.getLevelWidth() < 4) {
            g.setStroke(THIN_STROKE);
        } else {
            g.setStroke(THICK_STROKE);
        }
        // the tree is drawn again at the start of every line
        int lineStart = firstColumn - firstColumn % lineLayout.residuesPerLine;
        RootedTree tree = this.viewer.treeModel.getTree();
        Node rootNode = tree.getRootNode();
        int levelCount = this.viewer.treeModel.getLevelCount();
        this.viewer.treeModel.getSelectedNode();
        for (int column = lineStart; column <= lastColumn; column += lineLayout.residuesPerLine) {
            // The x position is shifted by the caller's offset plus 2 pixels.
            int x = (int) (coordinates.toCanvasPoint(0, column, CanvasCoordinates.CanvasPosition.TREE, tmpPoint2).getX() + xOffset
                    + 2.0);
            int y = (int) coordinates.toCanvasPoint(0, column, CanvasCoordinates.CanvasPosition.TREE, tmpPoint).getY();
            if (this.viewer.treeModel.isShowingControls()) {
                drawLevelBoxes(x, y, levelCount, g);
            }
            // levelCount is passed as the parent depth for the root; the root draws no connector
            // anyway because its depth check fails.
            drawNode(tree, rootNode, column, x, levelCount, g);
        }
        g.setStroke(oldStroke);
        AntialiasSupport.setAntialiased(g, antialiased);
    }

    /**
     * Draws one box per level, 15 pixels above the line's first row, from the highest shown level
     * down to level 0.
     */
    private void drawLevelBoxes(int x, int y, int levelCount, GeneiousGraphics2D g) {
        int boxY = y - 15;
        for (int level = Math.min(viewer.treeModel.getMaxLevel(), levelCount - 1); level >= 0; level--) {
            Color color = LINE_COLOR;
            String label = viewer.treeModel.getLevelLabel(level);
            boolean selected = viewer.treeModel.getSelectedLevel() == level;
            if (label != null) {
                color = LABELLED_COLOR;
            }
            if (selected) {
                color = SELECTED_COLOR;
            }
            // Colour priority is grey for a disabled level, then orange for the selected level,
            // then green for a labelled level.
            if (!viewer.treeModel.isLevelEnabled(level)) {
                color = Color.GRAY;
            }
            BoxType type;
            if (viewer.treeModel.isLevelCollapsed(level)) {
                type = BoxType.Plus;
            } else if (viewer.treeModel.isLevelExpanded(level)) {
                type = BoxType.Minus;
            } else {
                type = BoxType.Dot;
            }
            int boxX = x + level * viewer.treeModel.getLevelWidth();
            drawBox(boxX, boxY, g, color, type);
            // A level's label is shown only when that level is both labelled and selected.
            if (label != null && selected) {
                drawLabel(label, g, boxX, boxY);
            }
        }
    }

    private enum BoxType {
        Plus,
        Minus,
        Dot
    }

    /**
     * Draws an 8 by 8 box centred on x and y, with a white fill and a border in the given colour,
     * and a black plus, minus or dot inside. It restores the stroke but sets the colour to
     * LINE_COLOR rather than the caller's colour.
     */
    private static void drawBox(int x, int y, GeneiousGraphics2D g, Color color, BoxType type) {
        g.setColor(Color.WHITE);
        g.fillRect(x - 4, y - 4, 8, 8);
        g.setColor(color);
        g.drawRect(x - 4, y - 4, 8, 8);
        Stroke oldStroke = g.getStroke();
        g.setStroke(THIN_STROKE);
        g.setColor(Color.BLACK);
        if (type == BoxType.Plus) {
            g.drawLine(x, y - 2, x, y + 2);
            g.drawLine(x - 2, y, x + 2, y);
        }
        if (type == BoxType.Minus) {
            g.drawLine(x - 2, y, x + 2, y);
        }
        if (type == BoxType.Dot) {
            g.drawLine(x, y, x, y);
        }
        g.setColor(LINE_COLOR);
        g.setStroke(oldStroke);
    }

    private static void drawNodeLabel(Node node, GeneiousGraphics2D g, int x, int y) {
        drawLabel(TreeModel.getLabel(node), g, x, y);
    }

    /**
     * Paints a white background starting 8 pixels right of x, clear of the 4-pixel half-width of a
     * box, vertically centred on y, and centres the text inside it.
     */
    private static void drawLabel(String label, GeneiousGraphics2D g, int x, int y) {
        int textWidth = StringDimensionUtilities.textWidth(label, g.getFont());
        int textHeight = StringDimensionUtilities.textHeight(label, g.getFont());
        g.setColor(new Color(255, 255, 255));
        g.fillRect(x + 8, y - textHeight / 2, textWidth, textHeight);
        g.setColor(Color.BLACK);
        g.drawStringCentred(label, x + 8 + textWidth / 2, y);
        g.setColor(LINE_COLOR);
    }
}
