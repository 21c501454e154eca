// Stand-in for jebl.gui.trees.treeviewer.TreeViewerUtilities (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer;

import java.awt.Font;

/**
 * Node attribute keys used by the tree viewer, and the text form of a label font.
 */
public class TreeViewerUtilities {
    /** Node attribute holding the node's color as "r,g,b", e.g. "255,0,0". */
    public static final String KEY_NODE_COLOR = "&nodeColor";
    /** Node attribute holding the node's label font, in the form of {@link #fontToString(Font)}. */
    public static final String KEY_LABEL_FONT = "&labelFont";

    private TreeViewerUtilities() {
    }

    /**
     * @return the font as "family-STYLE-size", e.g. "Dialog-BOLD-12" (the form {@link Font#decode} reads)
     */
    public static String fontToString(Font font) {
        String style;
        if (font.isBold() && font.isItalic()) {
            style = "BOLDITALIC";
        } else if (font.isBold()) {
            style = "BOLD";
        } else if (font.isItalic()) {
            style = "ITALIC";
        } else {
            style = "PLAIN";
        }
        return font.getFamily() + "-" + style + "-" + font.getSize();
    }

    /**
     * Reads the form written by {@link #fontToString(Font)}.
     *
     * @throws IllegalArgumentException if the text is not of that form
     */
    public static Font fontFromString(String text) {
        int sizeDash = text.lastIndexOf('-');
        int styleDash = sizeDash > 0 ? text.lastIndexOf('-', sizeDash - 1) : -1;
        if (styleDash <= 0) {
            throw new IllegalArgumentException("Not a font: " + text);
        }
        String styleName = text.substring(styleDash + 1, sizeDash);
        int style;
        switch (styleName) {
            case "PLAIN": style = Font.PLAIN; break;
            case "BOLD": style = Font.BOLD; break;
            case "ITALIC": style = Font.ITALIC; break;
            case "BOLDITALIC": style = Font.BOLD | Font.ITALIC; break;
            default: throw new IllegalArgumentException("Not a font style: " + styleName);
        }
        int size = Integer.parseInt(text.substring(sizeDash + 1));
        return new Font(text.substring(0, styleDash), style, size);
    }
}
