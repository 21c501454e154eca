// Stand-in for jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer.decorators;

import java.awt.Color;
import java.awt.Paint;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.Tree;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;

/**
 * Paints each branch in the color stored on its node ({@link TreeViewerUtilities#KEY_NODE_COLOR}), black when
 * there is none.
 */
public class RgbBranchDecorator implements BranchDecorator {

    public Paint getBranchPaint(Tree tree, Node node) {
        Object color = node.getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
        Color result = color == null ? null : getColorFromString(color.toString());
        return result == null ? Color.black : result;
    }

    /**
     * @param rgb "r,g,b", e.g. "0,128,255"
     * @return the color, or null if the text is not of that form
     */
    public static Color getColorFromString(String rgb) {
        String[] parts = rgb.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
