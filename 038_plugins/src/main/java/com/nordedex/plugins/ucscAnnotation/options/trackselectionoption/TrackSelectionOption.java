/*
 * Lets the user pick tracks from a checkbox tree and keeps the chosen tracks as this option's
 * value. A TrackSource fills one shared root node, which populateTree rebuilds in place so that
 * any JTree built on it shows the new nodes. The value flows from the tree when editing stops or
 * tracks load, by collecting checked leaf names and asking the source for their tracks. It flows
 * back by matching track names against leaves. String conversion always yields an empty list or
 * string.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/** This option shows a tree of tracks and lets the user select tracks with checkboxes.
 */

public class TrackSelectionOption extends Options.Option<List<Track>, JPanel> {
    /**
     * Until loadTracks supplies another source, the constructor builds the tree from this default
     * one.
     */
    private TrackSource source = new DefaultTrackSource();
    JTree tree;

    private MutableTreeNode rootNode;

    public TrackSelectionOption(String name, String label) {
        super(name, label, Collections.<Track>emptyList());
        // Runs before any component exists, so only the node model is filled and tree is still
        // null.
        populateTree(ProgressListener.EMPTY);
        setSpanningComponent(true);        
        setRestorePreferenceApplies(false);

    }

    public List<Track> getValueFromString(String tracks) {
        return Collections.emptyList();
    }

    protected void setValueOnComponent(JPanel panel, List<Track> tracks) {
        setSelectedTracks(getTrackNames(tracks));
    }

    private List<String> getTrackNames(List<Track> tracks) {
        // Lists.transform gives a lazy view, so names are read from the tracks on each access.
        return Lists.transform(tracks, new Function<Track, String>() {
            @Override
            public String apply(Track input) {
                return input.name;
            }
        });
    }

    public String getValueAsString(List<Track> tracks) {
        return "";
    }

    @Override
    protected JPanel createComponent() {
        tree = new JTree(new DefaultTreeModel(rootNode));
        tree.setRootVisible(false);
        tree.setBorder(new EmptyBorder(5, 5, 5, 5));

        final CheckboxTreeRenderer renderer = new CheckboxTreeRenderer();
        CheckboxTreeEditor editor = new CheckboxTreeEditor(tree);
        
        // Both stopping and cancelling recompute the value from the checkboxes, so the option
        // follows the tree after any edit.
        editor.addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                setValue(getSelectedTracks());
            }

            public void editingCanceled(ChangeEvent e) {
                setValue(getSelectedTracks());
            }
        });

        tree.setCellEditor(editor);
        tree.setCellRenderer(renderer);
        tree.setEditable(true);

        JPanel panel = new GPanel(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(320, 240));
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    public boolean loadTracks(TrackSource source, Cancelable cancelable) {
        // The new source is kept even when the tree comes back empty; false is then returned and
        // the value is left unchanged.
        this.source = source;
        boolean succeeded = populateTree(cancelable);
        if(!succeeded) {
            return false;
        }
        this.setValue(getSelectedTracks());
        return true;
    }

    private boolean populateTree(Cancelable cancelable) {
        // The root is reused rather than replaced because the JTree's model holds this node
        // object.
        if(rootNode == null) {
            rootNode = new DefaultMutableTreeNode();
        } else {
            // Removing index 0 repeatedly empties the node whatever its child count.
            while(rootNode.getChildCount() > 0) {
                rootNode.remove(0);
            }
        }
        Map<SelectableTreeNode, String> trackToNameMap = source.buildTree(rootNode);

        // Starts a thread with the node-to-name map and returns at once, so the tree is shown
        // before that thread finishes.
        populateTrackSizes(trackToNameMap, cancelable);
        if(tree != null) {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            // Tells the JTree the whole subtree changed; without this the view would keep showing
            // removed children.
            model.nodeStructureChanged(rootNode);
            for(int i = 0; i < rootNode.getChildCount(); i++) {
                TreeNode node1 = rootNode.getChildAt(i);
                if(node1 instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) node1;
                    // The root has no parent, so its direct children are at level 1 and each
                    // top-level group gets expanded.
                    if(node.getLevel() == 1) {
                        tree.expandPath(new TreePath(node.getPath()));
                    }
                }
            }
            tree.invalidate();
            tree.revalidate();
        }
        // An empty map from buildTree counts as failure.
        return !trackToNameMap.isEmpty();
    }

    private List<Track> getSelectedTracks() {
        return source.getTracks(collectSelectedNames(rootNode, new ArrayList<String>()));
    }

    private void setSelectedTracks(List<String> names) {
        List<String> tracks = source.findTracks(names);
        // A null result from the source leaves the checkboxes unchanged.
        if(tracks != null) {
            selectNodes(rootNode, tracks);
        }
    }

    /**
     * Only leaves are set: a leaf is checked exactly when its name is in the list. For example,
     * names [a] over leaves a and b checks a and clears b. Nodes with children are only descended
     * into.
     */
    private void selectNodes(TreeNode root, List<String> names) {
        for(int i = 0; i < root.getChildCount(); i++) {
            TreeNode node = root.getChildAt(i);
            if(node.getChildCount() > 0) {
                selectNodes(node, names);
            } else if (node instanceof SelectableTreeNode) {
                SelectableTreeNode n = (SelectableTreeNode)node;
                String name = n.getName();
                n.setSelected(names.contains(name));
            }
        }
    }

    /**
     * Walks depth first and appends to the passed list in tree order; the + "" turns a null name
     * into the text null.
     */
    private List<String> collectSelectedNames(TreeNode root, List<String> selectedTracks) {
        for(int i = 0; i < root.getChildCount(); i++) {
            TreeNode node = root.getChildAt(i);
            if(node.getChildCount() > 0) {
                collectSelectedNames(node, selectedTracks);
            } else if (node instanceof SelectableTreeNode) {
                SelectableTreeNode n = (SelectableTreeNode)node;
                if (n.isSelected()){
                    selectedTracks.add(n.getName() + "");
                }
            }
        }
        return selectedTracks;
    }

    private void populateTrackSizes(Map<SelectableTreeNode, String> trackToNameMap, Cancelable cancelable) {
        PopulateTrackSizesThread populateTrackSizesThread = new PopulateTrackSizesThread("Populate track sizes", trackToNameMap, cancelable);
        populateTrackSizesThread.start();
    }

    @Override
    protected void handleSetEnabled(JPanel component, boolean enabled) {
        // Relies on createComponent having added the scroll pane as the panel's first child, with
        // the tree as its view.
        JScrollPane pane = (JScrollPane) component.getComponent(0);
        JViewport viewport = pane.getViewport();
        viewport.getView().setEnabled(enabled);
        super.handleSetEnabled(component, enabled);
    }

}
