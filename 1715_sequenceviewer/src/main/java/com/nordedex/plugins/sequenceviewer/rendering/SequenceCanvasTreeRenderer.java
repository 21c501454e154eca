/*
 * Paints a rooted tree next to the sequence canvas, once per column block. It takes level
 * positions, colours, selection and collapse state from the manager's tree model, and uses the
 * locations object to map a row and column to a canvas point. drawTree sets the stroke, steps
 * through the columns, draws a row of per-level marker boxes above each block and calls
 * drawTreeBranch on the root. drawTreeBranch recurses depth first and draws each child before its
 * parent, so the parent can join its first and last child with a vertical line. The stroke and the
 * annotated flag are changed while painting and restored at the end.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.TreeNodeHelper;
import com.nordedex.plugins.sequenceviewer.graphics.AnnotationSequenceHelper;
import com.nordedex.utilities.ColumnAligner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.List;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

/**
 * Paints the tree onto a graphics object
 */
public final class SequenceCanvasTreeRenderer {
  // Common to trees
  private SequenceViewerManager treeState;
  private CanvasLayout settings;
  private SequenceViewerLocations locations;
  private static final Stroke thickStroke = new BasicStroke(2);
  private static final Stroke thinStroke = new BasicStroke(1);
  private static final Color lineColor = new Color(64,160,255);
  /**
   * Number of pixels above a column's top row at which the per-level marker boxes are drawn.
   */
  public static final int labelOffset = 15;
  private static final Color highlightColor = Color.ORANGE;

  private enum BoxType {Plus, Minus, Dot}
  /**
   * Boxes span 2 * 4 = 8 pixels around their centre, and the plus, minus and dot marks use half of
   * that, 2 pixels.
   */
  private static final int boxHalfSize = 4;
  private static final Color labelBackground = Color.GREEN.darker();

  public SequenceCanvasTreeRenderer(SequenceViewerManager ts, CanvasLayout settings, SequenceViewerLocations locations) {
    treeState = ts;
    this.settings=settings;
    this.locations = locations;
  }

  /**
   * One scratch point is shared by every instance and passed to getLocation. A result must be read
   * before the next call, because recursive calls overwrite it.
   */
  private static Point2D.Double tempPoint = new Point2D.Double();

  /**
   * Returns the y of this node's branch point. xOffset is the column's tree origin, and prevNodeId
   * is the parent's depth; together with this node's depth it selects the two level x positions
   * that the horizontal connector spans.
   */
  private double drawTreeBranch(RootedTree tree, Node node, int col, int xOffset, int prevNodeId, GeneiousGraphics2D g) {
    int id = TreeNodeHelper.getDepth(node);
    int topX = xOffset + treeState.treeModel.getLevelX(prevNodeId);
    int bottomX = xOffset + treeState.treeModel.getLevelX(id);
    double top, bottom, nodeY;

    // A leaf takes its y from its own sequence row, and its connector is drawn at any depth.
    if (tree.isExternal(node)) {
      int seqNumber = TreeNodeHelper.getRow(node);

      Point2D point = locations.getLocation(seqNumber, col, SequenceViewerLocations.CanvasPosition.TREE, tempPoint);
      int intY = (int) point.getY();
      setNodeColor(node, g);
      g.drawLine(topX, intY, bottomX, intY);

      if (node==treeState.treeModel.getSelectedNode()) {
        drawBox(bottomX, intY, g, highlightColor, BoxType.Dot);
      }

      return point.getY();
    }

    boolean collapsed = !TreeNodeHelper.isExpanded(node);
    // A collapsed node is placed on its own row like a leaf, and none of its descendants are
    // drawn.
    if (collapsed) {
      int row = TreeNodeHelper.getRow(node);
      nodeY = locations.getLocation(row, col, SequenceViewerLocations.CanvasPosition.TREE, tempPoint).getY();
    }
    else {
      List children = tree.getChildren(node);
      top = 0.0;
      bottom = 0.0;
      for (int i = 0; i < children.size(); i++) {
        Node child = (Node) children.get(i);

        double childY = drawTreeBranch(tree, child, col, xOffset, id, g);

        // Only the first and last child's y set the vertical span. With a single child, top and
        // bottom are the same y.
        if (i == 0) top = childY;
        if (i == children.size() - 1) bottom = childY;
      }

      setNodeColor(node, g);
      g.drawLine(bottomX, (int) Math.round(top), bottomX, (int) Math.round(bottom));
      // Example: a first child at y 40 and a last child at y 80 give a branch point at 60.
      nodeY = (top + bottom) / 2.0;
    }

    // Depth 0 is the root, which gets no connector to a parent.
    if (id > 0) {
      int intNodeY = (int) nodeY;
      g.drawLine(topX, intNodeY, bottomX, intNodeY);
    }

    if (treeState.treeModel.areNodeBoxesVisible()) {
      // A node is highlighted when it is the selected node or lies on the selected level.
      boolean isSelected = (treeState.treeModel.getSelectedNode() == node ||
                              (TreeNodeHelper.getDepth(node) == treeState.treeModel.getSelectedLevel()));
      drawBox(bottomX, (int) nodeY, g, isSelected ? highlightColor : lineColor, collapsed ? BoxType.Plus : BoxType.Minus);

      boolean alwaysDrawLabel = false;
      if (alwaysDrawLabel || isSelected) {
        int intNodeY = (int)nodeY;
        drawNodeLabel(node, g, bottomX, intNodeY);
      }
    }

    return nodeY;
  }

  private void setNodeColor(Node node, GeneiousGraphics2D g) {
    Color c = treeState.treeModel.getBranchColor(node, false);
    if (c == null) {
      if (treeState.treeModel.useBlackBranches()) {
        c = Color.BLACK;
      }
      else c = lineColor;
    }

    g.setColor(c);
  }

  private static Point2D.Double tempLabelPoint = new Point2D.Double();

  public void drawTree(int left, int right, GeneiousGraphics2D g, double shift) {
    g.setColor(lineColor);
    // Annotation is switched off while the tree paints, and the previous flag is put back at the
    // end.
    boolean wasAnnotated = AnnotationSequenceHelper.isAnnotated(g);
    AnnotationSequenceHelper.setAnnotated(g, false);
    Stroke originalStroke = g.getStroke();
    int treeSize = treeState.treeModel.getTreeSize();
    // A tree size below 4 gets the 1-pixel stroke; any larger tree gets 2 pixels.
    if (treeSize < 2*2) {
      g.setStroke(thinStroke);
    }
    else {
      g.setStroke(thickStroke);
    }
    // align the first column to the column step
    left = left - left % settings.columnStep;
    RootedTree tree = treeState.treeModel.getTree();
    Node root = tree.getRootNode();
    int nodeLevel = treeState.treeModel.getNodeLevel();
    treeState.treeModel.getSelectedNode();

    // Example: left 23 with a column step of 10 starts at column 20, then 30, 40 and so on up to
    // right.
    for (int col = left; col <= right; col += settings.columnStep){
      // x is read from the label scratch point before tempPoint is reused for top. The caller's
      // shift plus 2 pixels moves the whole tree block.
      int x = (int) (locations.getLocation(0, col, SequenceViewerLocations.CanvasPosition.TREE, tempLabelPoint).getX() + shift + 2);
      int top = (int) locations.getLocation(0, col, SequenceViewerLocations.CanvasPosition.TREE, tempPoint).getY();
      
      if (treeState.treeModel.areNodeBoxesVisible()) {
        drawNodeMarkers(x, top, nodeLevel, g);
      }
      // nodeLevel serves as the root's parent level; the root's own connector is skipped because
      // its depth is 0.
      drawTreeBranch(tree, root, col, x, nodeLevel, g);
    }

    g.setStroke(originalStroke);
    AnnotationSequenceHelper.setAnnotated(g, wasAnnotated);
  }

  /**
   * Draws one box per level, from min(maxLevel, nodeLevel - 1) down to 0, all 15 pixels above the
   * column's top. Example: a max level of 5 and a node level of 3 draw levels 2, 1 and 0.
   */
  private void drawNodeMarkers(int xOffset, int top, int nodeLevel, GeneiousGraphics2D g) {
     int labelY = top - labelOffset;
     int clade = treeState.treeModel.getMaxLevel();
    clade = Math.min(clade, nodeLevel - 1);
    for (int i=clade; i>=0; i--) {
      Color nodeColor = lineColor;
      String label = treeState.treeModel.getLevelLabel(i);
      boolean isSelected = treeState.treeModel.getSelectedLevel() == i;
      // Colour precedence: a label gives dark green, selection overrides that with orange, and a
      // disabled level overrides both with grey.
      if (label!=null) nodeColor = labelBackground;
      if (isSelected) nodeColor = highlightColor;
      if (!treeState.treeModel.isLevelEnabled(i)) {
        nodeColor = Color.GRAY;
      }

      // Collapsed takes priority over expanded, and a level that is neither gets a dot.
      BoxType boxType = treeState.treeModel.isLevelCollapsed(i) ? BoxType.Plus : (treeState.treeModel.isLevelExpanded(i) ? BoxType.Minus : BoxType.Dot);

      int cladeX = xOffset + treeState.treeModel.getLevelX(i);
      drawBox(cladeX, labelY, g, nodeColor, boxType);
      // A level's label is shown only while that level is selected.
      if (label!=null && isSelected) {
        drawLabel(label, g, cladeX, labelY);
      }
    }
  }


  /**
   * Fills white first so lines under the box are hidden, then outlines it. drawRect reaches one
   * pixel past the fill, giving a 9-pixel square around (x, y). The stroke is restored and the
   * colour is left at lineColor.
   */
  private static void drawBox(int x, int y, GeneiousGraphics2D g, Color drawColor, BoxType boxType) {
    g.setColor(Color.WHITE);
    g.fillRect(x - boxHalfSize, y - boxHalfSize, 2 * boxHalfSize, 2 * boxHalfSize);
    g.setColor(drawColor);
    g.drawRect(x - boxHalfSize, y - boxHalfSize, 2 * boxHalfSize, 2 * boxHalfSize);
    
    // draw plus or minus
    Stroke originalStroke = g.getStroke();
    // The plus, minus and dot marks are always 1 pixel wide, even when branches use the thick
    // stroke.
    g.setStroke(thinStroke);

    g.setColor(Color.BLACK);
    if (boxType == BoxType.Plus) {
      g.drawLine(x, y - boxHalfSize / 2, x, y + boxHalfSize / 2);
      g.drawLine(x - boxHalfSize / 2, y, x + boxHalfSize / 2, y);
    }

    if (boxType == BoxType.Minus) {
      g.drawLine(x - boxHalfSize / 2, y, x + boxHalfSize / 2, y);
    }

    if (boxType == BoxType.Dot) {
      g.drawLine(x, y, x, y);
    }

    g.setColor(lineColor);
    g.setStroke(originalStroke);
  }

  private static void drawNodeLabel(Node node, GeneiousGraphics2D g, int x, int y) {
    String label;

    label = TreeNodeHelper.getLabel(node);
    drawLabel(label, g, x, y);
  }

  private static void drawLabel(String label, GeneiousGraphics2D g, int x, int y) {
    // The cast requires g to be the viewer's own graphics implementation; any other
    // GeneiousGraphics2D throws ClassCastException here.
    int width = ColumnAligner.getStringWidth(label, g.getFont(), ((SequenceViewerGeneiousGraphicsImplementation)g).getInnerGraphics());
    int height = ColumnAligner.getStringHeight(label, g.getFont());

    g.setColor(new Color(255, 255, 255));
    // The label is placed 8 pixels right of x on a white box centred vertically on y, with the
    // text centred in the box. The colour is left at lineColor.
    g.fillRect(x + 8, y - height / 2, width, height);

    g.setColor(Color.BLACK);
    g.drawStringCentred(label, x + 8 + width/2, y);
    g.setColor(lineColor);
  }
}
