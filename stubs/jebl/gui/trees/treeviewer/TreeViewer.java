// Stand-in for jebl.gui.trees.treeviewer.TreeViewer (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.gui.trees.treeviewer.decorators.BranchDecorator;
import jebl.gui.trees.treeviewer.painters.BasicLabelPainter;

import org.virion.jam.controlpanels.ControlPalette;
import org.virion.jam.util.SimpleListener;

/**
 * A {@link TreePane} in a scroll pane, with a control palette beside it. This stand-in draws every layout type
 * as the rectangular layout; the type is only remembered.
 */
public class TreeViewer extends JPanel {

    public enum TreeLayoutType {
        RECTILINEAR, POLAR, RADIAL
    }

    private final TreePane treePane = new TreePane();
    private final ControlPalette controlPalette;
    private final List<SimpleListener> changeListeners = new CopyOnWriteArrayList<SimpleListener>();
    private TreeLayoutType treeLayoutType = TreeLayoutType.RECTILINEAR;

    /**
     * @param controlPalette the palette of controls shown beside the tree
     * @param alignment      {@link SwingConstants#LEFT} or {@link SwingConstants#RIGHT}: the side of the palette
     */
    public TreeViewer(ControlPalette controlPalette, int alignment) {
        super(new BorderLayout());
        this.controlPalette = controlPalette;
        add(new JScrollPane(treePane), BorderLayout.CENTER);
        if (controlPalette != null) {
            add(controlPalette.getPanel(), alignment == SwingConstants.LEFT ? BorderLayout.WEST : BorderLayout.EAST);
        }
    }

    /**
     * Shows this tree (rooted first if it is not), and tells the change listeners.
     */
    public void setTree(Tree tree) {
        RootedTree rootedTree = tree instanceof RootedTree ? (RootedTree) tree : Utils.rootTheTree(tree);
        treePane.setTree(rootedTree, Collections.<Node>emptySet());
        for (SimpleListener listener : changeListeners) {
            listener.objectChanged();
        }
    }

    /**
     * @param defaultLabelSize the point size of the tip labels
     */
    public void setTree(Tree tree, int defaultLabelSize) {
        BasicLabelPainter painter = (BasicLabelPainter) treePane.getTaxonLabelPainter();
        painter.setLabelFont(painter.getLabelFont().deriveFont((float) defaultLabelSize));
        setTree(tree);
    }

    public RootedTree getTree() {
        return treePane.getTree();
    }

    public TreePane getTreePane() {
        return treePane;
    }

    /**
     * @return the component to save as an image or print: the tree pane
     */
    public JComponent getExportableComponent() {
        return treePane;
    }

    public ControlPalette getControlPalette() {
        return controlPalette;
    }

    public void setBranchDecorator(BranchDecorator branchDecorator) {
        treePane.setBranchDecorator(branchDecorator);
    }

    public TreeLayoutType getTreeLayoutType() {
        return treeLayoutType;
    }

    public void setTreeLayoutType(TreeLayoutType treeLayoutType) {
        this.treeLayoutType = treeLayoutType;
        treePane.recalibrate();
    }

    /**
     * @param listener told whenever the viewer is given a tree
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }
}
