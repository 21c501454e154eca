// Stand-in for jebl.gui.trees.treeviewer.painters.Painter (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.painters;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws one kind of item (a label, the scale bar) of a tree view.
 */
public interface Painter<T> {

    enum Justification {
        FLUSH, LEFT, RIGHT, CENTER
    }

    void paint(Graphics2D g2, T item, Justification justification, Rectangle2D bounds);

    double getPreferredHeight(Graphics2D g2, T item);

    boolean isVisible();

    void setVisible(boolean visible);
}
