/*
 * Shows the parsed structure as a JTree and keeps its selection in step with the viewer through a
 * ScriptWriter. A selection made by the user sends a script built by SelectionScriptBuilder.
 * Changes reported by the writer's selection tracker are applied back to the tree through
 * SelectionRestorer. The doNotWriteScript flag is raised while the tree changes its own selection
 * or reloads, so those changes are not echoed back as scripts. populate rebuilds the tree on the
 * Swing thread and waits for it, then restores the selection from the tracker.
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

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

public class StructureTree extends JTree {

    private ScriptWriter writer = null;
    private final JScrollPane scrollPane;
    private TreeSelectionListener treeSelectionListener;

    StructureTree(ScriptWriter scriptWriter) {
        // Starts with an empty root until populate installs a parsed tree.
        super(StructureTreeNode.forRoot());
        this.setLargeModel(true);
        this.setShowsRootHandles(true);
        this.setCellRenderer(new StructureTreeCellRenderer());
        setScriptWriter(scriptWriter);
        // This must come after setScriptWriter, because selectAll uses the writer field.
        selectAll();
        this.scrollPane = createScrollPane();
    }

    private void setScriptWriter(ScriptWriter scriptWriter) {
        this.writer = scriptWriter;
        if(treeSelectionListener != null) {
            this.removeTreeSelectionListener(treeSelectionListener);
        }
        // Any earlier listener is removed first, so only one listener sends scripts at a time.
        treeSelectionListener = getTreeSelectionListener(scriptWriter);
        this.addTreeSelectionListener(treeSelectionListener);
        // The listener fires once at once, so the writer gets a script for the current selection.
        selectionChanged();
    }

    private TreeSelectionListener getTreeSelectionListener(final ScriptWriter scriptWriter) {
        return new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The event argument is ignored: the script is built from the tree's whole current
                // selection. Nothing is sent off the event thread or while the flag is raised.
                if (EventQueue.isDispatchThread() && !doNotWriteScript) {
                    scriptWriter.sendCommand(SelectionScriptBuilder.buildScript(StructureTree.this));
                }
            }
        };
    }

    /**
     * Expands depth-first from the given node down to every leaf. The node must be a
     * StructureTreeNode.
     */
    void expandAll(Object node) {
        StructureTreeNode actual = (StructureTreeNode)node;
        this.expandPath(new TreePath(actual.getPath()));
        for (int i = 0; i < getModel().getChildCount(node); i++) {
            expandAll(getModel().getChild(node, i));
        }
    }

    void collapseAll() {
        clearSelection();
        // Collapsing from the bottom row upward keeps the indexes of the rows still to be handled
        // unchanged.
        for(int i=getRowCount()-1; i>=0; i--)
            collapseRow(i);
        if(getRowCount() == 1)
            expandRow(0);
        // Selecting the root fires the listener, so the viewer gets the script for the whole tree.
        setSelectionPath(new TreePath(getRoot().getPath()));
    }

    JScrollPane getScrollPane() {
        return scrollPane;
    }


    private JScrollPane createScrollPane() {
        JScrollPane sp = new JScrollPane(this);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return sp;
    }

    void populate(final MolecularStructureDocument doc, final ModelSelector model) {
        // Because this waits for the Swing thread, callers such as StructureTreePanel can check
        // hasAtomRecords right after it returns.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                buildTree(doc, model);
                reload();
            }
        });
    }

    private volatile boolean doNotWriteScript = false;

    private void reload() {
        // Reloading the model fires tree events that can change the selection. The flag keeps
        // those events from sending scripts.
        doNotWriteScript = true;
        ((DefaultTreeModel)getModel()).reload();
        doNotWriteScript = false;
        // Restores the tracker's selection onto the new nodes, starting from an empty list rather
        // than from paths into the old tree.
        selectFromScript(true);
    }

    void setSelectionListener() {
        // Clears the selection, then has the tracker push script-side changes into the tree,
        // merging them with the current paths.
        setSelectionPaths(new TreePath[0]);
        writer.getSelectionTracker().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                selectFromScript(false);
            }
        });
    }

    private void buildTree(MolecularStructureDocument doc, ModelSelector model) {
        if(doc instanceof PdbDocument) {
            ModelTreeParser parser = new ModelTreeParser(doc, model);
            final StructureTreeNode root;
            // A failed parse installs an empty root, and hasAtomRecords then reports false. A
            // document that is not a PdbDocument leaves the current tree in place.
            if(!parser.parse()) {
                root = StructureTreeNode.forRoot();
            } else {
                root = parser.getRoot();
            }
            ((DefaultTreeModel)getModel()).setRoot(root);
        }
    }

    void selectionChanged() {
        // A null event is fine because the listener never reads it.
        treeSelectionListener.valueChanged(null);
    }

    boolean hasAtomRecords() {
        return getRoot().getChildCount() > 0;
    }
    
    private StructureTreeNode getRoot() {
        return (StructureTreeNode)getModel().getRoot();
    }

    void selectAll() {
        writer.sendCommand("select all");
    }

    private void selectFromScript(final boolean startFromEmpty) {
        StructureTreeNode root = getRoot();
        StructureTreeListener tracker = writer.getSelectionTracker();
        SelectionRestorer restorer;
        if(startFromEmpty) {
            // Passing an empty starting list means only the tracker's selection is applied.
            restorer = new SelectionRestorer(root, Collections.<TreePath>emptyList(), tracker, selectionOnSwingThread) {};
        } else {
            restorer = new SelectionRestorer(root, getCurrentSelectionPaths(), tracker, selectionOnSwingThread);
        }
        restorer.run();
    }

    SelectionRestorer.SelectionHandler selectionOnSwingThread = new SelectionRestorer.SelectionHandler() {
        public void handle(StructureTreeNode node, List<TreePath> treePathsFromScript) {
            // Nodes are expanded first when the selection is small and reaches below residue
            // level, so the chosen rows become visible.
            if (shouldExpandAllFirst(treePathsFromScript)) {
                expandAll(node);
            }
            TreePath[] paths = treePathsFromScript.toArray(new TreePath[treePathsFromScript.size()]);
            // Selection is set only when the set of paths really differs, and under the flag, so
            // restoring a selection never sends a script back.
            if(!pathsEqual(paths, getSelectionPaths())) {
                doNotWriteScript = true;
                setSelectionPaths(paths);
                doNotWriteScript = false;
            }
        }
    };

    private static boolean pathsEqual(TreePath[] paths1, TreePath[] paths2) {
        // Compares by each path's string form, so order and duplicates are ignored and a null
        // array counts as empty.
        return pathSet(paths1).equals(pathSet(paths2));
    }

    private static Set<String> pathSet(TreePath[] paths) {
        Set<String> set = new HashSet<String>();
        if(paths == null) {
            return set;
        }
        for (TreePath p : paths) {
            set.add(p.toString());
        }
        return set;
    }

    private static boolean shouldExpandAllFirst(List<TreePath> treePathsFromScript) {
        // 100 or more paths never trigger expansion, however deep they go.
        if(treePathsFromScript.size() >= 100) {
            return false; // Large selections are not expanded
        }
        for (TreePath treePath : treePathsFromScript) {
            Level level = ((StructureTreeNode)treePath.getLastPathComponent()).level;
            // True as soon as any path ends at a level that Residue ranks higher than.
            if(Level.Residue.isHigherThan(level)) {
                return true;
            }
        }
        return false;
    }

    private List<TreePath> getCurrentSelectionPaths() {
        TreePath[] selectionPaths = getSelectionPaths();
        if(selectionPaths == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(selectionPaths);
    }

    public void setModelOffsets(Map<Integer, Integer> modelOffsets) {
        // The offsets are passed to the selection tracker, which the restore steps read.
        writer.getSelectionTracker().setModelOffsets(modelOffsets);
    }

    public void setUI(TreeUI ui) {
        super.setUI(ui);
    }
}
