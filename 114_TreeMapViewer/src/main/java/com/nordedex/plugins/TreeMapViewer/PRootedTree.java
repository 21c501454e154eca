/*
 * Draws a rooted subtree as a right-angled tree diagram that fits a given width and height. Each
 * leaf's taxon name is placed as a text label at the end of its branch. createTreePath first sets
 * the row height from the leaf count. getScaleX then picks pixels per branch length so every leaf
 * and its label fit. addNodeToTreePath walks the subtree depth-first, appends all branch lines to
 * one GeneralPath and adds the labels as child nodes. currentY, scaleX, scaleY and labelFont carry
 * state between these steps, so their order matters.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

class PRootedTree extends PPath {
    /**
     * Next free leaf row, in row units; each leaf takes the current value and then advances it by
     * one.
     */
    private double currentY;
    private double scaleX;
    private double scaleY;
    private TreeMapViewer treeMapViewer;
    private double width;
    private double height;
    private double externalNodeCount;
    /**
     * Cached set of every node, filled only when getNodesInSubtree is asked for the whole tree
     * from its root.
     */
    private Set<Node> allNodes = null;
    private RootedTree tree;
    private Node rootNode;
    private Font labelFont;
    private boolean SHOW_LABELS = true;
    private GeneralPath path;

    public PRootedTree(RootedTree tree, TreeMapViewer treeMapViewer, Node rootNode, double width, double height) {
        this.treeMapViewer = treeMapViewer;
        this.width = width;
        this.height = height;
        this.tree = tree;
        this.rootNode = rootNode;
        path = new GeneralPath();
    }

    @Override
    public void paint(PPaintContext context) {
        //skip painting trees that are too small on screen
        if ((getWidth() * getHeight() * context.getScale() * context.getScale()) < 100) {
            return;
        }
        super.paint(context);
    }

    public void createTreePath() {
        externalNodeCount = getExternalNodesInSubtree(tree, rootNode).size();

        if (tree == null) {
            return;
        }

        // Starting at half a row centres leaf k at (k + 0.5) * scaleY, so three leaves in 90
        // pixels sit at 15, 45 and 75.
        currentY = .5;
        scaleY = height / externalNodeCount;
        // Must follow scaleY, because getScaleX sizes the label font from the row height and may
        // replace scaleY with a larger one.
        scaleX = getScaleX(tree, rootNode, true);


        addNodeToTreePath(tree, rootNode, 0, 0);
        path.closePath();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                addChild(new PPath(path));
            }
        });
    }


    /**
     * Now we need to find out what the x-scale should be.
     */
    private Double getScaleX(RootedTree tree, Node rootNode, boolean firstTime) {
        Set nodes = getNodesInSubtree(tree, rootNode);
        double scaleX = Double.MAX_VALUE;
        double maxLabelWidth = 0;
        String maxLabel = "";
        double fontHeight = 0;
        if (SHOW_LABELS) {
            // A sample string with tall and descending letters sizes the label font to 90% of the
            // row height; that font is kept in labelFont as the cap for every leaf label.
            PTreeText treeText = new PTreeText("this is a tree labelQqppPp!", null, null, null, null, true);
            treeText.setFontSizeToHeight(.9 * scaleY);
            labelFont = treeText.getFont();
            fontHeight = treeText.getSizeHeight();
            if (fontHeight > scaleY) {
                Logs.info("The font height was " + fontHeight + " and scaleY was " + scaleY + " on " + treeText.getText());
            }
        }
        int externalNodeCount = 0;

        double maxDistance = 0;
        for (Object o : nodes) {
            Node node = (Node) o;
            if (tree.isExternal(node)) {
                externalNodeCount++;
                // Heights are measured from the tips, so root height minus leaf height is the
                // branch length from the subtree root to this leaf.
                double distanceFromRootToLeaf = tree.getHeight(rootNode) - tree.getHeight(node);
                maxDistance = Math.max(distanceFromRootToLeaf, maxDistance);
                if (SHOW_LABELS) {
                    String s = " " + tree.getTaxon(node).getName();
                    double l = PTreeText.getSize(labelFont, s).getWidth();
                    if (l > maxLabelWidth) {
                        maxLabel = s;
                        maxLabelWidth = l;
                    }
                    // The label starts where the branch ends, so the scale must leave room for it.
                    // With width 300, a leaf at distance 2 with a 100-pixel label allows 100, one
                    // at distance 4 with a 40-pixel label allows 65, and the smaller wins.
                    scaleX = Math.min(scaleX, (width - l) / distanceFromRootToLeaf);
                } else {
                    scaleX = Math.min(scaleX, width / distanceFromRootToLeaf);

                }
            }
        }

        if (!SHOW_LABELS) {
            return scaleX;
        }

        // If a label cannot fit, or the longest label needs over half the width, the first pass
        // takes action. It shrinks that label's font to half the width, sets the row height to
        // 110% of its text height and recomputes once.
        if (scaleX <= 0 || maxLabelWidth > (width / 2.0)) {
            if (firstTime) {
                PTreeText text = new PTreeText(maxLabel, null, null, null, null, true);
                text.setFontSizeToWidth(0.5 * width);
                scaleY = 1.1 * text.getSizeHeight();
                return getScaleX(tree, rootNode, false);

            }
        }
        if (scaleX <= 0) {
            throw new RuntimeException("scale=" + scaleX + " width=" + width + " height=" + height + " scaley=" + scaleY + " #nodes=" + nodes.size() + " maxHeight=" + maxDistance + " #leaves=" + externalNodeCount
                    + " rootHeight=" + tree.getHeight(rootNode) + "labelFont=" + labelFont.getSize() + " fontHeight=" + fontHeight + " maxLabelWidth=" + maxLabelWidth);
        }

        return scaleX;
    }

    private double getMinHeight(RootedTree tree, Node rootNode) {
        Set nodes = getNodesInSubtree(tree, rootNode);
        double minHeight = Double.MAX_VALUE;
        for (Object o : nodes) {
            Node node = (Node) o;
            if (tree.getHeight(node) < minHeight) {
                minHeight = tree.getHeight(node);
            }
        }
        return minHeight;
    }

    /**
     * X values are branch lengths from the subtree root and y values are in row units; the
     * returned row is what the parent uses for its vertical line.
     */
    private double addNodeToTreePath(RootedTree tree, Node node, double parentX, double nodeX) {
        double y;
        if (tree.isExternal(node)) {
            y = currentY;
            currentY += 1;
            if (SHOW_LABELS) {
                String s = " " + tree.getTaxon(node).getName();
                String url = (String) node.getAttribute("URL");
                PTreeText text = new PTreeText(s, url, treeMapViewer.hasAlignments() ? node : null,
                        TreeMapViewer.getEValue(node), TreeMapViewer.getIdentity(node), true);
                text.setOverrideFontSize(12, true);
                text.setMaximumFontSize(labelFont);
                // Places the label half a pixel right of the branch end, vertically centred on the
                // leaf's row.
                text.setOffset(nodeX * scaleX + .5, y * scaleY - text.getSize().getHeight() / 2.0);
                addChild(text);
                treeMapViewer.registerText(text, node);
            }
        } else {
            List<Node> childNodes = tree.getChildren(node);
            // Each child's x is this node's x plus the branch length between them; children are
            // visited in list order, so leaves get consecutive rows.
            double firstY = addNodeToTreePath(tree, childNodes.get(0), nodeX, nodeX + (tree.getHeight(node) - tree.getHeight(childNodes.get(0))));
            double lastY = firstY;
            for (int i = 1; i < childNodes.size(); i++) {
                Node childNode = childNodes.get(i);
                lastY = addNodeToTreePath(tree, childNode, nodeX, nodeX + (tree.getHeight(node) - tree.getHeight(childNode)));
            }
            moveToScaled(nodeX, firstY);
            lineToScaled(nodeX, lastY);
            // An inner node sits midway between its first and last child: children at rows 0.5 and
            // 2.5 put it at 1.5.
            y = ((firstY + lastY) / 2);
        }
        // The horizontal branch is drawn only when it has length, which skips it for the subtree
        // root, where both x values are 0.
        if (parentX != nodeX) {
            moveToScaled(parentX, y);
            lineToScaled(nodeX, y);
        }
        return y;
    }

    double getRawWidth() {
        return width;
    }

    public final void moveToScaled(double x, double y) {
        float x1 = (float) (x * scaleX);
        float y1 = (float) (y * scaleY);
        path.moveTo(x1, y1);
    }

    public final void lineToScaled(double x, double y) {
        float x1 = (float) (x * scaleX);
        float y1 = (float) (y * scaleY);
        path.lineTo(x1, y1);
    }

    public Set<Node> getExternalNodesInSubtree(RootedTree tree, Node subtreeRoot) {
        Set allNodes = getNodesInSubtree(tree, subtreeRoot);
        Set nodes = new HashSet();
        for (Object allNode : allNodes) {
            Node node = (Node) allNode;
            if (tree.isExternal(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public Set<Node> getNodesInSubtree(RootedTree tree, Node subtreeRoot) {
        // The cached set is returned as is, so callers share it; subtrees below the root are
        // collected anew on each call.
        if (tree.isRoot(subtreeRoot) && allNodes != null) {
            return allNodes;
        }
        Set result = new HashSet();
        result.add(subtreeRoot);
        fillSetWithChildren(tree, subtreeRoot, result);
        if (tree.isRoot(subtreeRoot)) {
            allNodes = result;
        }
        return result;
    }

    private void fillSetWithChildren(RootedTree tree, Node root, Set<Node> allNodes) {
        List<Node> children = tree.getChildren(root);
        for (Node child : children) {
            allNodes.add(child);
            fillSetWithChildren(tree, child, allNodes);
        }
    }
}
