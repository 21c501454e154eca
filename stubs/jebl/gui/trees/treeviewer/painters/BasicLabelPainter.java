// Stand-in for jebl.gui.trees.treeviewer.painters.BasicLabelPainter (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.painters;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;

/**
 * Draws a node's taxon name, in the node's own font ({@link TreeViewerUtilities#KEY_LABEL_FONT}) or the
 * painter's label font.
 */
public class BasicLabelPainter implements Painter<Node> {
    private Font labelFont;
    private RootedTree tree;
    private boolean visible = true;

    public BasicLabelPainter(int fontSize) {
        labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    /**
     * @param tree the tree whose taxa are named
     */
    public void setTree(RootedTree tree) {
        this.tree = tree;
    }

    /**
     * @return the taxon name of the node, or null when it has no taxon
     */
    public String getLabel(Node node) {
        Taxon taxon = tree == null ? null : tree.getTaxon(node);
        return taxon == null ? null : taxon.getName();
    }

    /**
     * @return the node's own label font if it has a readable one, else the painter's
     */
    public Font getLabelFont(Node node) {
        Object font = node.getAttribute(TreeViewerUtilities.KEY_LABEL_FONT);
        if (font != null) {
            try {
                return TreeViewerUtilities.fontFromString(font.toString());
            } catch (IllegalArgumentException e) {
                // unreadable: the painter's font is used
            }
        }
        return labelFont;
    }

    public void paint(Graphics2D g2, Node node, Justification justification, Rectangle2D bounds) {
        String label = getLabel(node);
        if (!visible || label == null) {
            return;
        }
        g2.setFont(getLabelFont(node));
        double width = g2.getFontMetrics().getStringBounds(label, g2).getWidth();
        double x = bounds.getX();
        if (justification == Justification.RIGHT) {
            x = bounds.getMaxX() - width;
        } else if (justification == Justification.CENTER) {
            x = bounds.getCenterX() - width / 2;
        }
        float y = (float) (bounds.getCenterY() + g2.getFontMetrics().getAscent() / 2.0 - 1);
        g2.drawString(label, (float) x, y);
    }

    public double getPreferredHeight(Graphics2D g2, Node node) {
        return g2.getFontMetrics(getLabelFont(node)).getHeight();
    }

    /**
     * @return the width of the node's label, 0 when it has none
     */
    public double getPreferredWidth(Graphics2D g2, Node node) {
        String label = getLabel(node);
        return label == null ? 0 : g2.getFontMetrics(getLabelFont(node)).getStringBounds(label, g2).getWidth();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
