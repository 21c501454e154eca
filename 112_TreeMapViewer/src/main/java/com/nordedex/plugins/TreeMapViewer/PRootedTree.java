/*
 * Draws one rooted subtree as a Piccolo path sized to a given width and height, with leaf labels
 * as child text nodes. createTreePath must be called once after construction. It sets the row
 * height from the leaf count and computes a horizontal scale that fits branches and labels. It
 * then recursively lays the nodes into one GeneralPath. Leaves take consecutive rows from 0.5, so
 * currentY, scaleX and scaleY are state shared across that recursion, and the finished path is
 * attached as a child.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

/**
 * Extends PPath in order to paint a tree
 */
class PRootedTree extends PPath {

    /**
     * Y position, in leaf units, of the next leaf to be laid out.
     */
    private double currentY;

    /**
     * The scaling used for X for this subtree.
     */
    private double scaleX;
    /**
     * Pixels per leaf row: height divided by leaf count, possibly enlarged by getScaleX when
     * labels are too wide.
     */
    private double scaleY;
    private TreeMapViewer treeMapViewer;
    /**
     * Dimensions of subtree being painted
     */
    private double width;
    private double height;
    /**
     * Leaf count held as a double so height / externalCount divides in floating point.
     */
    private double externalCount;

    /**
     * Cache of every node in the tree, set only when getNodesInSubtree is asked for the tree's
     * real root.
     */
    private Set<Node> allNodes = null;

    private RootedTree tree;
    private Node rootNode;
    private Font labelFont;
    /**
     * Controls both whether labels are drawn and whether label widths shrink the horizontal scale.
     */
    private boolean SHOW_LABELS = true;
    private GeneralPath path;

    public PRootedTree(RootedTree tree, TreeMapViewer treeMapViewer, Node toBePainted, double width, double height) {
        super();
        this.treeMapViewer = treeMapViewer;
        this.width = width;
        this.height = height;
        this.tree = tree;
        this.rootNode = toBePainted;
        path = new GeneralPath();
    }


    /**
     * Overridden to make the entire tree invisible if it is very thin or short.
     */
    @Override
    public void paint(PPaintContext aPaintContext) {
        // Skips drawing when the on-screen area, bounds area times scale squared, is under 100.
        // Example: 50 by 20 at scale 0.3 gives 1000 × 0.09 = 90, so nothing is painted.
        if (getWidth() * getHeight() * aPaintContext.getScale() * aPaintContext.getScale() < 100.0) return; // don't paint
        super.paint(aPaintContext);
    }

    public void createTreePath() {
        externalCount = getExternalNodesInSubtree(tree, rootNode).size();
        if (tree == null) return;
        // Starting at half a row centres each leaf in its row: leaves land at 0.5, 1.5, 2.5 and so
        // on.
        currentY = 0.5;

        // One row per leaf: height 200 with 4 leaves gives scaleY 50.
        scaleY = height / externalCount;
        // getScaleX may also overwrite scaleY when the labels do not fit on the first pass.
        scaleX = getScaleX(tree, rootNode, true); // note that scaleY must be set before calling this
        addNodeToTreePath(tree, rootNode, 0.0, 0.0);
        path.closePath();
        // The path node is added through ThreadUtilities.invokeNowOrLater, so the scene graph
        // changes on the thread that utility picks.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                addChild(new PPath(path));
            }
        }
        );
    }


    /**
     * Get horizontal scaling so that the whole tree, including its labels, fits within width.
     */
    private Double getScaleX(RootedTree tree, Node rootNode, boolean firstTime) {

        Set nodes = getNodesInSubtree(tree, rootNode);
        // find the minimum scaling such that all the leaves fit within width.

        double scaleXsofar = Double.MAX_VALUE;
        String longestLabel = "";
        double fontHeight = 0.0;
        if (SHOW_LABELS) {
            // A sample string with tall and descending letters sizes the label font to 90% of a
            // row, so labels fit between neighbouring leaves.
            PTreeText t = new PTreeText("this is a tree labelQqppPp!", null, null, null, null, true);
            t.setFontSizeToHeight(0.9 * scaleY);
            labelFont = t.getFont();
            fontHeight = t.getSizeHeight();
            if (fontHeight > scaleY) {
                com.nordedex.geneious.common.b.b.a("The font height was " + fontHeight + " and scaleY was " + scaleY + " on " + t.getText());

            }
        }
        int externalNodeCount = 0;

        double maxHeight = 0.0;
        double maxLabelWidth = 0.0;
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Node node = (Node) iter.next();
            if (tree.isExternal(node)) {
                externalNodeCount++;
                // A leaf's horizontal distance from the subtree root, in tree-height units.
                double height = tree.getHeight(rootNode) - tree.getHeight(node);
                maxHeight = Math.max(height, maxHeight);
                if (SHOW_LABELS) {
                    String nodeLabel = " " + tree.getTaxon(node).getName();
                    double width = PTreeText.getSize(labelFont, nodeLabel).getWidth();
                    if (width > maxLabelWidth) {
                        longestLabel = nodeLabel;
                        maxLabelWidth = width;
                    }
                    // The label must fit right of the leaf. Width 300, label width 60 and depth 4
                    // give (300 − 60) / 4 = 60 pixels per unit. The smallest value over all leaves
                    // wins.
                    scaleXsofar = Math.min(scaleXsofar, (this.width - width) / height);
                } else {
                    scaleXsofar = Math.min(scaleXsofar, this.width / height);
                }
            }
        }

        if (!SHOW_LABELS) return scaleXsofar;

        // This retry runs only on the first pass, when some label leaves no room or the widest
        // label exceeds half the width. The longest label's font is sized to half the width, and
        // rows become 1.1 times that text height. The scale is then recomputed once; the second
        // call cannot retry again.
        if ((scaleXsofar <= 0.0 || maxLabelWidth > this.width / 2.0) && firstTime) {

            PTreeText t = new PTreeText(longestLabel, null, null, null, null, true);
            t.setFontSizeToWidth(0.5 * this.width);
            scaleY = 1.1 * (t.getSizeHeight());
            return getScaleX(tree, rootNode, false); //at most the label will be 50% of the width
        }

        // No room even after the retry is an error, and the message records every value that
        // produced it.
        if (scaleXsofar <= 0.0)
            throw new RuntimeException("scale=" + scaleXsofar + " width=" + width + " height=" + height +
                                       " scaley=" + scaleY + " #nodes=" + nodes.size() + " maxHeight=" + maxHeight +
                                       " #leaves=" + externalNodeCount + " rootHeight=" + tree.getHeight(rootNode) +
                                       "labelFont=" + labelFont.getSize() + " fontHeight=" + fontHeight +
                                       " maxLabelWidth=" + maxLabelWidth);

        return scaleXsofar;
    }

    /**
     * Smallest node height in the subtree. The set always contains the subroot, so
     * Double.MAX_VALUE is never returned.
     */
    private double getMinHeight(RootedTree tree, Node rootNode) {
        Set nodes = getNodesInSubtree(tree, rootNode);

        double minHeight = Double.MAX_VALUE;
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Node node = (Node) iter.next();
            if (tree.getHeight(node) < minHeight) minHeight = tree.getHeight(node);
        }
        return minHeight;
    }

    /**
     * Add the given node and its descendants to the tree path.
     *
     * @param x0   is the x coordinate of the relationship between this node and its parent
     * @param x1   is the x coordinate of this node.
     * @return y-coordinate of node
     */

    private double addNodeToTreePath(RootedTree tree, Node node, double x0, double x1) {
        double y;

        // Each leaf takes the next row and advances currentY, so rows follow depth-first child
        // order.
        if (tree.isExternal(node)) {
            y = currentY;
            currentY++;
            if (SHOW_LABELS) {

                String nodeLabel = " " + tree.getTaxon(node).getName();

                String url = (String)node.getAttribute("URL");
                PTreeText pText=new PTreeText(nodeLabel,url,treeMapViewer.a()? node : null,TreeMapViewer.f(node),TreeMapViewer.e(node),true);

                pText.setOverrideFontSize(12, true);
                pText.setMaximumFontSize(labelFont);

                // The label starts half a pixel right of the leaf tip and is centred on its row: y
                // × scaleY minus half the label height.
                pText.setOffset(x1 * scaleX + 0.5, y * scaleY - pText.getSize().getHeight() / 2);
                this.addChild(pText);
                treeMapViewer.a(pText, node);
            }
        } else {
            List children = tree.getChildren(node);
            Node child1 = (Node)children.get(0);
            // A child's x is the parent's x plus the branch length, taken as the height difference
            // between parent and child.
            double maxacc = x1 + (tree.getHeight(node) - tree.getHeight(child1));

            double y0 = addNodeToTreePath(tree, child1, x1, maxacc);
            double y1 = y0;
            for(int i = 1; i < children.size(); i++) {
                Node child = (Node)children.get(i);
                double accumulated = x1 + (tree.getHeight(node) - tree.getHeight(child));
                y1 = addNodeToTreePath(tree, child, x1, accumulated);
            }
            // The vertical connector spans the first child's y to the last child's y. Children are
            // laid out in order, so those two are the extremes.
            moveToScaled(x1, y0);
            lineToScaled(x1, y1);
            // An internal node sits midway between its first and last child: children at rows 0.5
            // and 2.5 put it at 1.5.
            y = (y0 + y1) / 2;


        }


        //if x0 is at x1 there is no horizontal line
        if (x0 != x1) {
            moveToScaled(x0, y);
            lineToScaled(x1, y);
        }
        return y;
    }

    /**
     * @return the original (unscaled) width of the nodes.
     */
    double getRawWidth() {
        return this.width;
    }


    /**
     * Converts tree units to pixels with the current scales, so scaleX and scaleY must be set
     * before any path segment is added.
     */
    public final void moveToScaled(double x, double y) {
        float xf = (float)(x * scaleX);
        float yf = (float)(y * scaleY);
        path.moveTo(xf, yf);
    }

    public final void lineToScaled(double x, double y) {
        float xf = (float)(x * scaleX);
        float yf = (float)(y * scaleY);
        path.lineTo(xf, yf);
    }

    public Set<Node> getExternalNodesInSubtree(RootedTree tree, Node subroot) {
        Set nodes = getNodesInSubtree(tree, subroot);
        Set result = new HashSet();
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Node node = (Node) iter.next();
            if (tree.isExternal(node)) {
                result.add(node);
            }
        }
        return result;
    }

    public Set<Node> getNodesInSubtree(RootedTree tree, Node subroot) {
        // Only the whole-tree set is cached; subtree sets are rebuilt on each call. Callers
        // receive the cached set itself, so they must not modify it.
        if (tree.isRoot(subroot) && allNodes != null) {
            return allNodes;
        }

        Set set = new HashSet();
        set.add(subroot);
        fillSetWithChildren(tree, subroot, set);

        if (tree.isRoot(subroot)) {
            allNodes = set;
        }

        return set;
    }

    private void fillSetWithChildren(RootedTree tree, Node node, Set<Node> set) {
        // Depth-first recursion using one stack frame per tree level.
        for (Iterator iter = tree.getChildren(node).iterator(); iter.hasNext();) {
            Node child = (Node) iter.next();
            set.add(child);
            fillSetWithChildren(tree, child, set);
        }
    }

}
