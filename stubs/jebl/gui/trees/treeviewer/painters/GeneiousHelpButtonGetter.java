// Stand-in for jebl.gui.trees.treeviewer.painters.GeneiousHelpButtonGetter (the tree-viewer GUI part of JEBL, which
// Debian's libjebl2-java does not ship; not served by any registry).
package jebl.gui.trees.treeviewer.painters;

/**
 * Hook through which the tree viewer's painters get their help buttons. The tree-viewer GUI is not part of this
 * build, so there is nothing to set up.
 */
public class GeneiousHelpButtonGetter {

    private GeneiousHelpButtonGetter() {
    }

    /**
     * Sets up the help buttons of the tree viewer's painters; a no-op here, as no painters are present.
     */
    public static void a() {
    }
}
