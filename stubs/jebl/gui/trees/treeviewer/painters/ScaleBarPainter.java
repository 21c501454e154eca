// Stand-in for jebl.gui.trees.treeviewer.painters.ScaleBarPainter (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.painters;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import jebl.gui.trees.treeviewer.TreePane;

/**
 * Draws a scale bar for the tree pane's branch lengths: a round length (1, 2 or 5 times a power of ten) of about a
 * tenth of the tree's depth, with its value underneath.
 */
public class ScaleBarPainter implements Painter<TreePane> {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private boolean visible = true;

    public void paint(Graphics2D g2, TreePane treePane, Justification justification, Rectangle2D bounds) {
        double pixelsPerUnit = treePane.getPixelsPerUnit();
        if (!visible || pixelsPerUnit <= 0) {
            return;
        }
        double value = getScaleValue(treePane.getTreeDepth());
        double length = value * pixelsPerUnit;
        double x = justification == Justification.CENTER ? bounds.getCenterX() - length / 2 : bounds.getX() + 4;
        double y = bounds.getY() + 4;
        g2.setColor(Color.black);
        g2.draw(new Line2D.Double(x, y, x + length, y));
        g2.setFont(FONT);
        String text = String.valueOf((float) value);
        double textWidth = g2.getFontMetrics().getStringBounds(text, g2).getWidth();
        g2.drawString(text, (float) (x + (length - textWidth) / 2), (float) (y + 2 + g2.getFontMetrics().getAscent()));
    }

    /**
     * @return the bar's length in tree units for a tree of the given depth, e.g. 0.05 for a depth of 0.6
     */
    public static double getScaleValue(double depth) {
        if (depth <= 0) {
            return 1;
        }
        double target = depth / 10;
        double power = Math.pow(10, Math.floor(Math.log10(target)));
        double m = target / power;
        return (m < 2 ? 1 : m < 5 ? 2 : 5) * power;
    }

    public double getPreferredHeight(Graphics2D g2, TreePane treePane) {
        return g2.getFontMetrics(FONT).getHeight() + 8;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
