/*
 * Shows the parsed structure as a Swing tree and keeps its selection in step with Jmol in both
 * directions. User selection changes on the event thread are turned into a select script and sent
 * through the script writer. Changes in Jmol's selection are read back through
 * SelectionPathsUpdater and applied to the tree. The doNotWriteScript flag is raised around the
 * tree's own selection changes, so those are not echoed back to Jmol as scripts.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

/**
 * A JTree showing the structure of the molecule.  This includes a SelectionListener which sends the choices to the Jmol using a ScriptWriter
 */
public class StructureTree extends JTree {
    private ScriptWriter writer = null;
    private final JScrollPane scrollPane;
    private TreeSelectionListener treeSelectionListener;

    /**
     * setScriptWriter must come before selectAll, which uses the writer. Its selectionChanged call
     * sends a script for the still-empty selection when run on the event thread.
     */
    StructureTree(ScriptWriter scriptWriter) {
        super(StructureTreeNode.forRoot());
        setLargeModel(true);
        setShowsRootHandles(true);
        setCellRenderer(new StructureTreeCellRenderer());
        setScriptWriter(scriptWriter);
        selectAll();
        scrollPane = createScrollPane();
    }

    private void setScriptWriter(final ScriptWriter scriptWriter) {
        this.writer = scriptWriter;
        if(treeSelectionListener != null) {
            removeTreeSelectionListener(treeSelectionListener);
        }
        treeSelectionListener = getTreeSelectionListener(scriptWriter);
        addTreeSelectionListener(treeSelectionListener);
        selectionChanged();
    }

    private TreeSelectionListener getTreeSelectionListener(final ScriptWriter scriptWriter) {
        return new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Events off the event thread, and those raised during the tree's own updates,
                // send nothing.
                if(EventQueue.isDispatchThread() && !doNotWriteScript) {
                    scriptWriter.sendScript(SelectionScriptBuilder.buildScript(StructureTree.this));
                }
            }
        };
    }

    void expandAll(Object node) {
        StructureTreeNode treeNode = (StructureTreeNode)node;
        expandPath(new TreePath(treeNode.getPath()));
        for(int i = 0; i < getModel().getChildCount(node); i++) {
            expandAll(getModel().getChild(node, i));
        }
    }

    void collapseAll() {
        clearSelection();
        // Rows are collapsed from last to first, so collapsing one row never shifts the rows still
        // to be visited.
        for(int row = getRowCount() - 1; row >= 0; row--) {
            collapseRow(row);
        }
        // With every row collapsed only the root remains; expanding it keeps the top level
        // visible. Selecting the root then fires the listener, which sends a script for the root.
        if(getRowCount() == 1) {
            expandRow(0);
        }
        setSelectionPath(new TreePath(getRoot().getPath()));
    }

    JScrollPane getScrollPane() {
        return scrollPane;
    }

    private JScrollPane createScrollPane() {
        JScrollPane pane = new JScrollPane(this);
        pane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return pane;
    }

    void populate(final MolecularStructureDocument doc, final ModelNumber model) {
        // invokeNowOrWait builds the tree before returning, so StructureTreePanel can check
        // hasAtomRecords right after this call.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                buildTree(doc, model);
                reload();
            }
        }
        );
    }

    private volatile boolean doNotWriteScript = false;

    private void reload() {
        // Reloading the model can change the selection; the flag keeps those changes from being
        // sent as scripts.
        doNotWriteScript = true;
        ((DefaultTreeModel)getModel()).reload();
        doNotWriteScript = false;
        // Passing true compares against an empty selection, so whatever Jmol has selected is
        // applied to the new nodes.
        selectFromScript(true);
    }

    void setSelectionListener() {
        // Clears the tree selection before registering; after that, every change in Jmol's
        // selection resyncs the tree against its current selection.
        setSelectionPaths(new TreePath[0]);
        writer.getSelectionListener().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                selectFromScript(false);
            }
        });
    }


    private void buildTree(MolecularStructureDocument doc, ModelNumber model) {
        // Only a PdbDocument is built; any other document leaves the current root in place. A
        // document without atom records gets an empty root, which makes hasAtomRecords false.
        if(doc instanceof PdbDocument) {
            PdbTreeBuilder builder = new PdbTreeBuilder(doc, model);
            StructureTreeNode node;
            if(!builder.hasRecords()) {
                node = StructureTreeNode.forRoot();
            }
            else {
                node = builder.buildRoot();
            }
            ((DefaultTreeModel)getModel()).setRoot(node);
        }
    }

    void selectionChanged() {
        // A null event is passed because the listener ignores its argument; this resends the
        // current selection as a script.
        treeSelectionListener.valueChanged(null);
    }

    boolean hasAtomRecords() {
        return getRoot().getChildCount() > 0;
    }

    private StructureTreeNode getRoot() {
        return (StructureTreeNode)getModel().getRoot();
    }

    void selectAll() {
        writer.sendScript("select all");
    }

    /**
     * The updater runs on the calling thread; only its callback is handed to the Swing thread.
     */
    private void selectFromScript(boolean startFromEmpty) {
        final StructureTreeNode root = getRoot();
        ScriptSelectionSource selectionSource = writer.getSelectionListener();
        SelectionPathsUpdater updater;
        if(startFromEmpty) {
            updater = new SelectionPathsUpdater(root, Collections.<TreePath>emptyList(), selectionSource, selectionOnSwingThread) {
            };
        }
        else {
            updater = new SelectionPathsUpdater(root, getCurrentSelectionPaths(), selectionSource, selectionOnSwingThread);
        }
        updater.run();
    }

    SelectionPathsUpdater.SelectionCallback selectionOnSwingThread = new SelectionPathsUpdater.SelectionCallback() {
        public void applySelection(StructureTreeNode node, List<TreePath> selectedPaths) {
            if(shouldExpandAllFirst(selectedPaths)) {
                expandAll(node);
            }
            TreePath[] paths = selectedPaths.toArray(new TreePath[selectedPaths.size()]);
            // An equal selection is skipped to avoid a redundant selection event. The flag around
            // setSelectionPaths keeps the applied Jmol selection from being sent back as a script.
            if(!pathsEqual(paths, getSelectionPaths())) {
                doNotWriteScript = true;
                setSelectionPaths(paths);
                doNotWriteScript = false;
            }
        }
    };

    /**
     * Compares the selections as sets of toString values, so order and duplicates are ignored and
     * a null selection equals an empty one.
     */
    private static boolean pathsEqual(TreePath[] paths1, TreePath[] paths2) {
        return pathSet(paths1).equals(pathSet(paths2));
    }

    private static Set<String> pathSet(TreePath[] paths) {
        Set<String> set = new HashSet<String>();
        if(paths == null) {
            return set;
        }
        for(TreePath path : paths) {
            set.add(path.toString());
        }
        return set;
    }

    private static boolean shouldExpandAllFirst(List<TreePath> treePathsFromScript) {
        boolean expand = false;
        // True only for fewer than 100 paths where at least one ends at a level that Residue
        // isHigherThan. For example, 3 such paths expand the tree, but 150 paths never do.
        if(treePathsFromScript.size() < 100) {
            for(TreePath path : treePathsFromScript) {
                if(Level.Residue.isHigherThan(((StructureTreeNode)path.getLastPathComponent()).level)) {
                    expand = true;
                    break;
                }
            }
        }
        return expand;
    }

    private List<TreePath> getCurrentSelectionPaths() {
        final TreePath[] selectionPaths = getSelectionPaths();
        return selectionPaths == null ? Collections.<TreePath>emptyList() : Arrays.asList(selectionPaths);
    }

    public void setModelOffsets(Map<Integer, Integer> modelOffsets) {
        writer.getSelectionListener().setModelOffsets(modelOffsets);
    }

    public void setUI(TreeUI ui) {
        super.setUI(ui);
    }
}
