/*
 * Shows a structure's model, chain, residue and atom hierarchy and keeps the tree's selection in
 * step with a Jmol ScriptWriter in both directions. A user selection change on the Swing event
 * thread runs a select script built from the tree. Selection changes made by the script arrive
 * through the writer's SelectionTracker, are turned into tree paths by SelectedPathsCollector and
 * are applied through selectionOnSwingThread. The volatile doNotWriteScript flag is raised around
 * programmatic selection changes and model reloads so those changes do not send new commands back
 * to the writer.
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

public class StructureTree extends JTree {

    private ScriptWriter writer = null;
    private final JScrollPane scrollPane;
    private TreeSelectionListener treeSelectionListener;

    /**
     * setScriptWriter must run before selectAll, since selectAll uses the writer field;
     * setScriptWriter itself already pushes the current selection through selectionChanged.
     */
    StructureTree(ScriptWriter writer) {
        super(StructureTreeNode.forRoot());
        setLargeModel(true);
        setShowsRootHandles(true);
        setCellRenderer(new StructureTreeCellRenderer());
        setScriptWriter(writer);
        selectAll();

        // The scroll pane is built last and wraps this tree.
        scrollPane = createScrollPane();
    }

    private void setScriptWriter(ScriptWriter scriptWriter) {
        this.writer = scriptWriter;
        // Removing the old listener first means replacing the writer never leaves two listeners
        // each sending commands.
        if(treeSelectionListener != null){
            removeTreeSelectionListener(treeSelectionListener);
        }
        this.treeSelectionListener = getTreeSelectionListener(scriptWriter);
        addTreeSelectionListener(treeSelectionListener);
        selectionChanged();
    }

    private TreeSelectionListener getTreeSelectionListener(final ScriptWriter scriptWriter) {
        return new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Events arriving off the event thread are dropped; the event object itself is
                // never read, which is why selectionChanged can pass null.
                if(EventQueue.isDispatchThread()){
                    if(!doNotWriteScript){
                        scriptWriter.runCommand(SelectionScriptBuilder.selectionScript(StructureTree.this));
                    }
                }// else do nothing
            }
        };
    }

    /**
     * Expands recursively, depth first, from the given node down to every descendant.
     */
    void expandAll(Object o) {
        StructureTreeNode node = (StructureTreeNode) o;
        expandPath(new TreePath(node.getPath()));
        for (int i = 0; i < getModel().getChildCount(o); i++) {
            expandAll(getModel().getChild(o, i));
        }
    }


    void collapseAll() {
        clearSelection();
        // Rows are collapsed from the bottom up because collapsing a row removes the rows beneath
        // it, which would shift the indices of a forward loop.
        for(int i = getRowCount() - 1; i >= 0; --i){
            collapseRow(i);
        }
        // When only the root row is left, it is re-expanded so the top level stays visible;
        // selecting the root afterwards goes through the selection listener.
        if(getRowCount() == 1){
            expandRow(0);
        }
        setSelectionPath(new TreePath(getRoot().getPath()));
    }

    JScrollPane getScrollPane(){
        return scrollPane;
    }

    private JScrollPane createScrollPane() {
        JScrollPane scrollpane = new JScrollPane(StructureTree.this);
        scrollpane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);  // no horizontal scroll bar, so the tree's width is constrained to the window
        return scrollpane;
    }

    void populate(final MolecularStructureDocument doc, final ModelNode model) {
        // Building and reloading share one Runnable, so the model is never reloaded before its new
        // root is set.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                buildTree(doc, model);
                reload();
            }
        });
    }

    /**
     * Shared by the selection listener, reload and selectionOnSwingThread; while it is true,
     * selection events send no commands.
     */
    private volatile boolean doNotWriteScript = false;

    private void reload() {
        // Selection events fired during the model reload are kept from writing scripts; afterwards
        // the selection is rebuilt in full from the script's current selection.
        doNotWriteScript = true;
        ((DefaultTreeModel)getModel()).reload();
        doNotWriteScript = false;
        selectFromScript(true);
    }

    void setSelectionListener() {
        // After the selection is cleared, every later tracker change resyncs the tree
        // incrementally from its current selection.
        setSelectionPaths(new TreePath[0]);
        writer.getSelectionTracker().setListener(new SimpleListener() {
            public void objectChanged() {
                selectFromScript(false);
            }
        });
    }

    private void buildTree(MolecularStructureDocument doc, ModelNode model){
        // Only PDB documents rebuild the tree, and other documents keep the existing root; a
        // loader without a root gives an empty root node.
        if(doc instanceof PdbDocument){
            ModelTreeLoader loader = new ModelTreeLoader(doc, model);
            StructureTreeNode root;
            if(!loader.hasRoot()){
                root = StructureTreeNode.forRoot();
            }else{
                root = loader.getRootNode();
            }
            ((DefaultTreeModel)getModel()).setRoot(root);
        }
    }

    void selectionChanged(){
        // Invokes the listener directly, so the current tree selection is sent to the writer when
        // this runs on the event thread and sending is not suppressed.
        treeSelectionListener.valueChanged(null);
    }

    boolean hasAtomRecords() {
        return getRoot().getChildCount() > 0;
    }

    private StructureTreeNode getRoot(){
        return (StructureTreeNode)getModel().getRoot();
    }


    void selectAll() {
        writer.runCommand("select all");
    }

    private void selectFromScript(boolean full) {
        final StructureTreeNode root = getRoot();

        SelectionTracker scriptSelection = writer.getSelectionTracker();

        SelectedPathsCollector c;
        // A full resync gives the collector an empty starting list, while an incremental one
        // passes the tree's current selection.
        if(full){
            c = new SelectedPathsCollector(root, Collections.<TreePath>emptyList(), scriptSelection, selectionOnSwingThread);
        }else{
            c = new SelectedPathsCollector(root, getCurrentSelectionPaths(), scriptSelection, selectionOnSwingThread);
        }
        c.run();
    }

    SelectedPathsCollector.PathsListener selectionOnSwingThread = new SelectedPathsCollector.PathsListener() {
        public void pathsChanged(StructureTreeNode rootNode, final List<TreePath> selection) {
            // Fewer than 100 paths with any path ending above residue level expands the whole tree
            // first; for example, 3 chain paths expand it, while 150 paths never do.
            if(shouldExpandAllFirst(selection)){
                expandAll(rootNode);
            }
            TreePath[] arr = selection.toArray(new TreePath[selection.size()]);
            // Paths are compared as sets of strings, so the same selection in a different order
            // does not reset it and fire extra events.
            if(!pathsEqual(arr, getSelectionPaths())){
                doNotWriteScript = true;
                setSelectionPaths(arr);
                doNotWriteScript = false;
            }
        }
    };

    private static boolean pathsEqual(TreePath[] paths1, TreePath[] paths2) {
        return pathSet(paths1).equals(pathSet(paths2));
    }

    private static Set<String> pathSet(TreePath[] paths) {
        Set<String> result = new HashSet<String>();
        // A null array counts as an empty set, so no selection equals an empty selection.
        if(paths == null){
            return result;
        }
        for (TreePath path : paths) {
            result.add(path.toString());
        }
        return result;
    }

    private static boolean shouldExpandAllFirst(List<TreePath> treePathsFromScript) {
        if(treePathsFromScript.size() < 100 && treeLevelIsTooShallow(treePathsFromScript)){
            return true;
        }
        return false;
    }

    private static boolean treeLevelIsTooShallow(List<TreePath> treePathsFromScript) {
        for (TreePath treePath : treePathsFromScript) {
            if(Level.Residue.isHigherThan(((StructureTreeNode)treePath.getLastPathComponent()).level)){
                return true;
            }
        }
        return false;
    }

    private List<TreePath> getCurrentSelectionPaths() {
        // JTree returns null when nothing is selected, and this is turned into an empty list.
        TreePath[] paths = getSelectionPaths();
        if(paths == null){
            return Collections.emptyList();
        }
        return Arrays.asList(paths);
    }

    /**
     * Sets the model offsets used by the script's selection tracker.
     */
    public void setModelOffsets(Map<Integer, Integer> modelOffsets) {
        // The offsets are stored on the tracker owned by the writer, not on the tree.
        final SelectionTracker scriptSelection = writer.getSelectionTracker();
        scriptSelection.setOffsets(modelOffsets);
    }

    @Override
    public void setUI(TreeUI ui) {
        super.setUI(ui);
    }
}
