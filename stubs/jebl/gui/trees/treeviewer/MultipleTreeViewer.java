// Stand-in for jebl.gui.trees.treeviewer.MultipleTreeViewer (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.virion.jam.controlpanels.ControlPalette;

/**
 * A {@link TreeViewer} over a list of trees, showing one at a time, chosen with a "Current tree" spinner.
 */
public class MultipleTreeViewer extends TreeViewer {
    private final List<RootedTree> trees = new ArrayList<RootedTree>();
    private final SpinnerNumberModel currentTreeModel = new SpinnerNumberModel(1, 1, 1, 1);
    private int currentIndex;

    public MultipleTreeViewer(ControlPalette controlPalette, int alignment) {
        super(controlPalette, alignment);
        JPanel chooser = new JPanel(new FlowLayout(FlowLayout.LEFT));
        chooser.add(new JLabel("Current tree:"));
        chooser.add(new JSpinner(currentTreeModel));
        add(chooser, BorderLayout.NORTH);
        currentTreeModel.addChangeListener(e -> showTree((Integer) currentTreeModel.getValue() - 1));
    }

    /**
     * Shows the first of these trees (each rooted if it is not).
     *
     * @param defaultLabelSize the point size of the tip labels
     */
    public void setTrees(List<? extends Tree> trees, int defaultLabelSize) {
        this.trees.clear();
        for (Tree tree : trees) {
            this.trees.add(tree instanceof RootedTree ? (RootedTree) tree : Utils.rootTheTree(tree));
        }
        currentIndex = 0;
        currentTreeModel.setMaximum(Math.max(1, this.trees.size()));
        currentTreeModel.setValue(1);
        if (!this.trees.isEmpty()) {
            setTree(this.trees.get(0), defaultLabelSize);
        }
    }

    private void showTree(int index) {
        if (index == currentIndex || index < 0 || index >= trees.size()) {
            return;
        }
        trees.set(currentIndex, getTree());
        currentIndex = index;
        setTree(trees.get(index));
    }

    /**
     * @return all the trees, the one shown as it is now in the pane
     */
    public List<RootedTree> getAllTrees() {
        List<RootedTree> result = new ArrayList<RootedTree>(trees);
        if (!result.isEmpty() && getTree() != null) {
            result.set(currentIndex, getTree());
        }
        return result;
    }
}
