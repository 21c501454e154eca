/*
 * Shows the chains, residues and atoms of one model as a tree and keeps the tree selection and the
 * script writer's selection in step both ways. User selections are written as select scripts,
 * under a pro licence only. Selection notices from the writer call selectFromScript, which
 * rebuilds the matching paths and applies them when they differ. Two volatile flags stop these two
 * directions from echoing each other. populate rebuilds the nodes off the event thread, and reload
 * refreshes the model later on it.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

class StructureTree extends JTree {

    private ScriptWriter writer = null;

    {
        // Instance initialisers run after the JTree constructor and before the rest of this
        // constructor's body, so the renderer is set before any listener fires.
        setShowsRootHandles(true);
        setCellRenderer(new StructureTreeCellRenderer());
    }

    StructureTree(ScriptWriter writer) {
        super(StructureTreeNode.forRoot());
        // Installing the listener also calls selectionChanged, which writes a selection script
        // under a pro licence; selectAll then writes "select all".
        setScriptWriter(writer);
        selectAll();
        addLicenseListener();
        // Created last; the scroll pane wraps this tree and is final, so it can only be assigned
        // here.
        scrollPane = createScrollPane();
    }

    void addLicenseListener() {
        SimpleListener l = new SimpleListener() {
            public void objectChanged() {
                StructureTree.this.reload();
            }
        };
        License.addLicenseTypeChangeListener(l);
        // Every licence change reloads the tree, so the renderer redraws with the new licence
        // state. Without pro, one reload also runs at once.
        if (!License.isProVersion()) {
            l.objectChanged();
        }
    }

    private void setScriptWriter(ScriptWriter writer) {
        this.writer = writer;
        // Dropping the old listener ensures only one listener writes scripts for tree selections.
        if (treeSelectionListener != null) {
            removeTreeSelectionListener(treeSelectionListener);
        }
        treeSelectionListener = getTreeSelectionListener(writer);
        addTreeSelectionListener(treeSelectionListener);
        selectionChanged();
    }

    /**
     * -1 means no model has been populated yet, so showing is false for any real model.
     */
    private int model = -1;
    private MolecularStructureDocument doc;
    private TreeSelectionListener getTreeSelectionListener(final ScriptWriter scriptWriter) {
        return new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                // Selections set by selectFromScript, or fired while the model reloads, are not
                // written back as scripts.
                if (!settingSelectionPathsFromScript && !reloading) {
                    if (License.isProVersion()) {
                        scriptWriter.write(SelectionScriptBuilder.toSelectionScript(StructureTree.this));
                    }
                }
            }
        };
    }

    /**
     * Depth-first: each node's path is expanded before its children are visited.
     */
    void expandAll(Object root) {
        StructureTreeNode rootNode = (StructureTreeNode) root;
        TreePath rootPath = new TreePath(rootNode.getPath());
        expandPath(rootPath);

        for (int i = 0; i < getModel().getChildCount(root); i++) {
            expandAll(getModel().getChild(root, i));
        }
    }

    void collapseAll() {
        clearSelection();
        // Rows are collapsed from the bottom up, so collapsing one row does not shift the indices
        // of the rows still to be visited.
        for (int i = getRowCount() - 1; i >= 0; i--) {
            collapseRow(i);
        }
        // When only the root row is left it is re-expanded so the chains stay visible, and the
        // root becomes the selection.
        if (getRowCount() == 1) {
            expandRow(0);
        }
        setSelectionPath(new TreePath(getRoot().getPath()));
    }

    private final JScrollPane scrollPane;
    private TreeSelectionListener treeSelectionListener;

    JScrollPane getScrollPane() {
        return scrollPane;
    }

    private JScrollPane createScrollPane() {
        JScrollPane scrollPane = new JScrollPane(this);
        scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    /**
     * Order: rename the root, rebuild its children, schedule the model reload, then listen for
     * script selection changes, which resync the tree.
     */
    void populate(MolecularStructureDocument doc, int model) {
        this.model = model;
        this.doc = doc;
        StructureTreeNode root = (StructureTreeNode) getModel().getRoot();
        modifyRoot(model, root);
        buildTree(doc, model, root);
        reload();
        setSelectionListener();
    }

    private void setSelectionListener() {
        writer.getSelectionListener().addListener(new SimpleListener() {
            public void objectChanged() {
                selectFromScript();
            }
        });
    }

    boolean showing(MolecularStructureDocument doc, int model) {
        return this.doc == doc && this.model == model;
    }

    private void modifyRoot(int model, StructureTreeNode root) {
        // For model 2 the root reads "Model 2".
        root.text = "Model " + model;
    }

    private void buildTree(MolecularStructureDocument doc, int model, StructureTreeNode rootNode) {
        rootNode.removeAllChildren();
        // Only PDB documents get children; for others the root stays empty and hasAtomRecords
        // returns false.
        if (doc instanceof PdbDocument) {

            // If the scan fails, any nodes added before the failure are removed.
            if (!new PdbTreeLoader(doc, rootNode, model).scan()) {
                rootNode.removeAllChildren();
            }

        }
    }

    private void reload() {
        // Runs on the event thread; reloading holds back the selection listener while the model
        // reload fires its events, and the selection is then rebuilt from the script state.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                reloading = true;
                ((DefaultTreeModel) getModel()).reload();
                reloading = false;
                selectFromScript();
            }
        });
    }

    void selectionChanged() {
        // The listener ignores the event, so null is passed; it writes the current selection as a
        // script when no flag is set.
        treeSelectionListener.valueChanged(null);
    }

    boolean hasAtomRecords() {
        // True when the root has at least one chain child, which buildTree adds only from parsed
        // records.
        return getRoot().getChildCount() > 0;
    }

    private StructureTreeNode getRoot() {
        return (StructureTreeNode) getModel().getRoot();
    }

    void selectAll() {
        writer.write("select all");
    }

    /**
     * Volatile because they are set on one thread and read by the selection listener on the event
     * thread.
     */
    private volatile boolean settingSelectionPathsFromScript = false, reloading = false;
    private void selectFromScript() {
        SelectedPathCollector collector = new SelectedPathCollector(this, writer.getSelectionListener(), model);

        List<TreePath> selectedPathsList = collector.collectSelectedPaths();
        final TreePath[] selectedPaths = selectedPathsList.toArray(new TreePath[selectedPathsList.size()]);
        TreePath[] currentSelectionPaths = getSelectionPaths();
        // Both arrays are sorted the same way so Arrays.equals compares the selections regardless
        // of order; getSelectionPaths may return null.
        sortIfNotNull(selectedPaths);
        sortIfNotNull(currentSelectionPaths);

        // Setting paths only on a real difference avoids needless selection events.
        if (!equivalent(selectedPaths, currentSelectionPaths)) {
            settingSelectionPathsFromScript = true;
            final boolean expandFirst = shouldExpandAllFirst(selectedPaths);

            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (expandFirst) {
                        expandAll(getModel().getRoot());
                    }
                    setSelectionPaths(selectedPaths);
                }
            });
            // Cleared only after invokeNowOrWait returns.
            settingSelectionPathsFromScript = false;
        }
    }

    // Large selections that reach atom level expand the whole tree before selecting.
    private boolean shouldExpandAllFirst(TreePath[] paths) {
        // Residue.isHigherThan is true only for Atom nodes, so 101 paths containing one atom
        // expand everything, while 100 paths never do.
        if (paths.length > 100) {
            for (TreePath path : paths) {
                StructureTreeNode pathNode = (StructureTreeNode) path.getLastPathComponent();
                if (Level.Residue.isHigherThan(pathNode.level)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean equivalent(TreePath[] t1, TreePath[] t2) {
        // Null and empty selections count as the same, since getSelectionPaths returns null when
        // nothing is selected.
        return Arrays.equals(t1, t2) || (nullOrEmpty(t1) && nullOrEmpty(t2));
    }

    private boolean nullOrEmpty(TreePath[] t) {
        return t == null || t.length == 0;
    }

    private void sortIfNotNull(TreePath[] selectedPaths) {
        if (selectedPaths != null) {
            Arrays.sort(selectedPaths, new Comparator<TreePath>() {
                public int compare(TreePath t1, TreePath t2) {
                    // TreePath.toString lists each component's toString, so paths are ordered by
                    // the text of their nodes.
                    return t1.toString().compareTo(t2.toString());
                }
            });
        }
    }
}
