/*
 * Shows one or several rooted trees in a jebl TreeViewer inside a panel and offers root,
 * swap-siblings, color, font and save actions. Their enabled states are recomputed by
 * updateActionStates from shared fields: modified, outgroupNode, swapNode with swapIndices, and
 * canEdit. A selection listener derives the outgroup and swap candidates from the selected nodes
 * and forwards the selection to extensions. When the document is an alignment, it also sends the
 * selection to other viewers as a sequence selection, and incoming sequence selections are mapped
 * back to nodes by taxon name. Edits either rewrite node attributes or install a new tree in
 * treePane, then set modified. Saving rebuilds the viewer from the current trees and stores them
 * in the editable document.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedFromUnrooted;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.TransformedRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeChangeListener;
import jebl.evolution.trees.TreeSelectionChangeEvent;
import jebl.evolution.trees.Utils;
import jebl.gui.trees.treeviewer.MultipleTreeViewer;
import jebl.gui.trees.treeviewer.TreePane;
import jebl.gui.trees.treeviewer.TreeSelectionListener;
import jebl.gui.trees.treeviewer.TreeViewer;
import jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator;
import jebl.gui.trees.treeviewer.painters.BasicLabelPainter;
import jebl.gui.trees.treeviewer.painters.Painter;

import org.jdom.Element;
import org.virion.jam.controlpanels.ControlPalette;
import org.virion.jam.controlpanels.Controls;
import org.virion.jam.controlpanels.ControlsProvider;
import org.virion.jam.controlpanels.ControlsSettings;
import org.virion.jam.util.SimpleListener;

/**
 * Viewer for Tree documents
 */
@SuppressWarnings({"FloatingPointEquality"})
class TreeDocumentViewer extends DocumentViewer {
    // Holds the current TreeViewer as its only child at CENTER; saving replaces that child by
    // removing component zero and adding a new viewer.
    private final JPanel panel = new GPanel(new BorderLayout());
    private TreeViewer treeViewer;
    // Reassigned by every setTreeViewer call, so code must not keep an older pane once the viewer
    // has been rebuilt; FontAction reads it directly.
    TreePane treePane;
    // Stays false until the end of the constructor, so any updateActionStates call made earlier
    // keeps the root, swap and color actions disabled.
    private boolean initialized;
    // Null when the document is not an EditableSameTaxaTreesDocument; canEdit then returns false
    // and every editing action stays disabled.
    private EditableSameTaxaTreesDocument editableDocument;
    // Set by every edit, cleared only after a successful save; it also decides whether the save
    // action is enabled.
    boolean modified = false;
    private AnnotatedPluginDocument annotatedDocument;
    private List<TreeViewerExtension> extensions = new ArrayList<TreeViewerExtension>();
    // Candidate outgroup for the root action. The selection listener only overwrites it with a
    // non-null candidate, so it is cleared only by a tree change, by rooting or by saving a single
    // tree.
    private Node outgroupNode = null;
    private Node swapNode = null;
    // Positions, within swapNode's children, of the two children to swap. They are reset to 0 and
    // 1 on each selection change, which covers a selected node with exactly two children.
    private final int[] swapIndices = new int[] {0, 1};
    // Alignment sequences in alignment order, so an incoming sequence index can be turned back
    // into a sequence name.
    List<SequenceDocument> sequences;
    /* Map of sequence names to their corresponding SequenceDocuments.
     * Taxa in the tree may not match these names, e.g. in trees edited in a previous version. */
    private Map<String, SequenceEntry> sequenceEntries;
    private SequenceAlignmentDocument alignment;
    // getAndSet makes the corrupt-tree warning appear at most once for each viewer instance.
    private final AtomicBoolean corruptWarningShown = new AtomicBoolean(false);
    // Only set for DefaultPhylogenyDocument; otherwise stays false, so canEdit allows edits only
    // on the first tree of a multiple-tree viewer.
    private boolean allTreesWritable = false;

    @SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter"})
    public TreeDocumentViewer(List<RootedTree> trees, AnnotatedPluginDocument annotatedDocument) {
        this(createMultipleViewer(trees), annotatedDocument);
    }

    public TreeDocumentViewer(RootedTree tree, AnnotatedPluginDocument annotatedDocument) {
        this(createViewer(tree), annotatedDocument);
    }

    // setTreeViewer must run first, because the later steps use treePane, which it assigns.
    public TreeDocumentViewer(TreeViewer treeViewer, AnnotatedPluginDocument annotatedDocument) {
        setTreeViewer(treeViewer);
        PluginDocument pluginDoc = annotatedDocument.getDocumentOrNull();
        this.editableDocument = (pluginDoc instanceof EditableSameTaxaTreesDocument ? (EditableSameTaxaTreesDocument)pluginDoc : null);
        this.annotatedDocument = annotatedDocument;
        if(DocumentType.isAlignment(this.annotatedDocument)) {
            this.alignment = (SequenceAlignmentDocument) this.annotatedDocument.getDocumentOrNull();
            if(this.alignment != null) {
                sequences = new ArrayList<SequenceDocument>();
                sequenceEntries = new HashMap<String, SequenceEntry>();
                for (int i = 0; i < this.alignment.getNumberOfSequences(); i++) {
                    SequenceDocument sequenceDocument = this.alignment.getSequence(i);
                    // Keyed by sequence name; if two sequences share a name, the later one
                    // replaces the earlier entry.
                    sequenceEntries.put(sequenceDocument.getName(), new SequenceEntry(sequenceDocument, i));
                    sequences.add(sequenceDocument);
                }
                int referenceIndex = this.alignment.getContigReferenceSequenceIndex();
                // A negative reference index means the alignment has no reference sequence, so
                // none is marked in the tree.
                if(referenceIndex >= 0) {
                    String taxonName = this.alignment.getSequence(referenceIndex).getName();
                    treePane.setReferenceSequenceName(taxonName);
                }
            }
        }

        if(DefaultPhylogenyDocument.class.isAssignableFrom(this.annotatedDocument.getDocumentClass())) {
            allTreesWritable = ((DefaultPhylogenyDocument) this.annotatedDocument.getDocumentOrCrash()).areAllTreesWritable();
        }

        initialized = true;

        // Walks up from one selected node through selected ancestors to the topmost node of that
        // selected chain. A lone selected leaf, or a subtree that contains the whole selection,
        // becomes the candidate for outgroup and swap. If the selection reaches outside that
        // subtree, the children of the top node's parent are checked for a sibling swap instead.
        this.selectionListener = new TreeSelectionListener() {
            @Override
            public void selectionChanged() {
                RootedTree tree = treePane.getTree();
                Set<Node> selection = treePane.getSelectedNodes();
                // Only one node of the selection is used as the starting point; the set's
                // iteration order decides which one.
                Node selectedNode = selection.isEmpty() ? null : selection.iterator().next();

                swapNode = null;
                swapIndices[0] = 0;
                swapIndices[1] = 1;
                while (selectedNode != null) {
                    Node parent = tree.getParent(selectedNode);
                    // The root's parent is null, which the selection never contains, so the walk
                    // always stops at the root at the latest.
                    if (!selection.contains(parent)) {
                        // A single selected leaf is kept as selectedNode, so it can become the
                        // outgroup.
                        if (tree.isExternal(selectedNode) && selection.size() == 1) {
                            break;
                        }

                        List<Node> nodes = new ArrayList<Node>();
                        collectNodes(tree, selectedNode, nodes);

                        boolean selectionOutsideSubTree = false;
                        for (Node node : selection) {
                            if (!nodes.contains(node)) {
                                selectionOutsideSubTree = true;
                                break;
                            }
                        }

                        // The whole selection lies inside the subtree rooted at selectedNode, so
                        // that node is kept as the candidate.
                        if (!selectionOutsideSubTree) {
                            break;
                        }

                        Node nodeParent = tree.getParent(selectedNode);
                        if (nodeParent != null) {
                            List<Node> children = tree.getChildren(nodeParent);

                            int count = 0;
                            for (int i = 0; i < children.size(); i++) {
                                Node child = children.get(i);

                                if (selection.contains(child)) {
                                    // Exactly two selected children are needed. With children [a,
                                    // b, c] and selection {a, c}, the indices become 0 and 2 and
                                    // swapNode becomes the parent. A third selected child resets
                                    // count to 0, so no swap is offered.
                                    if (count < 2) {
                                        swapIndices[count] = i;
                                        count++;
                                    } else {
                                        count = 0;
                                        break;
                                    }
                                }
                            }

                            if (count == 2) {
                                swapNode = nodeParent;
                            }
                        }

                        // A selection that spans subtrees yields no outgroup candidate.
                        selectedNode = null;
                        break;
                    }
                    selectedNode = parent;
                }

                Node selectedRootedNode = selectedNode;
                if (selectedRootedNode == tree.getRootNode()) {
                    selectedRootedNode = null;
                }
                if (selectedRootedNode != null) {
                    // In a rooted tree, a child of the root is excluded because making it the
                    // outgroup would leave the rooting unchanged.
                    if (!tree.conceptuallyUnrooted() && tree.getParent(selectedRootedNode) == tree.getRootNode()) {
                        selectedRootedNode = null;
                    }
                }
                if (selectedRootedNode != null) {
                    outgroupNode = selectedRootedNode;
                }

                // A candidate subtree with exactly two children is offered for swapping, using the
                // default indices 0 and 1.
                if (selectedNode != null && tree.getChildren(selectedNode).size() == 2) {
                    swapNode = selectedNode;
                }

                updateActionStates();
                onSelectionChanged(selection);
            }
        };
        this.treePane.addTreeSelectionListener(selectionListener);
        // Extensions are created before the first state update, so they receive the initial tree
        // through initExtensions.
        initExtensions();
        updateActionStates();
    }

    private TreeSelectionListener selectionListener;

    private static ExpandableOptionsControlPalette createPalette() {
        return new ExpandableOptionsControlPalette(TreeViewer.class);
    }

    @SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter"})
    private static MultipleTreeViewer createMultipleViewer(List<? extends Tree> trees) {
        ExpandableOptionsControlPalette palette = createPalette();
        MultipleTreeViewer viewer = new MultipleTreeViewer(palette, 4);
        viewer.setTrees(trees, 11);
        viewer.setBranchDecorator(new RgbBranchDecorator());
        return viewer;
    }

    private static TreeViewer createViewer(RootedTree tree) {
        ExpandableOptionsControlPalette palette = createPalette();
        TreeViewer viewer = new TreeViewer(palette, 4);
        viewer.setBranchDecorator(new RgbBranchDecorator());
        // The viewer is given the result of Utils.copyTree rather than the tree object passed to
        // the constructor.
        viewer.setTree(Utils.copyTree(tree), 11);
        palette.setupControls();

        return viewer;
    }

    TreePane getTreePane() {
        return treePane;
    }

    private void setTreeViewer(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
        // Callers that replace the viewer must remove the old one from the panel first, as the
        // save action does.
        panel.add(this.treeViewer, BorderLayout.CENTER);
        this.treeViewer.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Any change reported by the viewer invalidates both candidates. They are rebuilt
                // from the current selection, and extensions are told about the change.
                outgroupNode = null;
                swapNode = null;
                selectionListener.selectionChanged();
                updateActionStates();
                notifyTreeChanged();
            }
        });
        this.treePane = (TreePane) this.treeViewer.getExportableComponent();
    }

    // Links an alignment sequence to its index so that a tree selection can be expressed as an
    // alignment selection.
    private static class SequenceEntry {
        SequenceDocument sequence;
        int index;

        private SequenceEntry(SequenceDocument sequence, int index) {
            this.sequence = sequence;
            this.index = index;
        }

        public SequenceSelection.SequenceIndex getSequenceIndex() {
            return new SequenceSelection.SequenceIndex(index,
                    SequenceUtilities.getSequenceType(sequence),
                    SequenceSelection.SequenceDocumentType.Alignment);
        }

        public SequenceSelection.SelectionInterval getSelectionInterval() {
            // Selects the sequence's full length, from 0 to getSequenceLength.
            return new SequenceSelection.SelectionInterval(getSequenceIndex(),
                    new Interval(0, sequence.getSequenceLength()));
        }
    }

    // Only nodes with a taxon contribute. Taxon names without a matching sequence trigger the
    // corrupt-tree warning and are skipped, and an empty selection sends an empty
    // SequenceSelection.
    private void sendSequenceSelection(Collection<Node> selectedNodes) {
        if(sequenceEntries == null) {
            return;
        }
        RootedTree tree = treePane.getTree();
        List<String> taxonNames = new ArrayList<String>();
        for (Node selectedNode : selectedNodes) {
            Taxon taxon = tree.getTaxon(selectedNode);

            if (taxon != null) {
                taxonNames.add(taxon.getName());
            }
        }
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for(String taxonName : taxonNames) {
            SequenceEntry sequenceEntry = sequenceEntries.get(taxonName);
            if(sequenceEntry == null) {
                showCorruptTreeWarning();
                continue;
            }
            intervals.add(sequenceEntry.getSelectionInterval());
        }
        SequenceSelection selection = new SequenceSelection(intervals);
        // The class name is passed as the sender id with the outgoing selection.
        getOutgoingMessageHandler().setSequenceSelection(selection, TreeDocumentViewer.class.getName());
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // Generic messages are not handled; only sequence selections are acted on.
            public boolean handleMessage(Element elMessage, String operation, boolean fromMe) { return false; }

            @Override
            public boolean setSequenceSelection(SequenceSelection sequenceSelection, String senderID) {
                if(alignment == null) {
                    return false;
                }
                RootedTree tree = treePane.getTree();
                Set<Node> nodes = new HashSet<Node>();
                for (SequenceSelection.SequenceIndex sequenceIndex : sequenceSelection.getSelectedSequenceIndices()) {
                    int index = sequenceIndex.getSequenceIndex();
                    // Negative sequence indices are skipped.
                    if(index < 0) {
                        continue;
                    }
                    // The index is resolved to a name through sequences, and that name to a node
                    // through Taxon.getTaxon, so tree taxa must carry the alignment's sequence
                    // names.
                    Taxon taxon = Taxon.getTaxon((sequences.get(index).getName()));
                    Node node = tree.getNode(taxon);
                    if(node != null) {
                        nodes.add(node);
                    } else {
                        showCorruptTreeWarning();
                    }
                }
                // The tree selection is replaced by the matched nodes; unmatched indices simply
                // leave nodes out.
                treePane.setSelectedNodes(nodes);
                return true;
            }
        };
    }

    private void showCorruptTreeWarning() {
        if(corruptWarningShown.getAndSet(true)) {
            return;
        }
        String message = "<html><b>Warning:</b> The taxa in this tree do not match the sequence names in the alignment. Selection cannot be passed between viewers and you will not be able to edit names in the tree.\n\n"+
                "This problem occurs with trees edited in a previous version of " + Geneious.getName() + ". If necessary, build the tree again or contact us using the Support button in the Geneious toolbar for assistance.</html>";
        // The "corruptTree2" key is what the don't-show-again choice is stored under.
        Dialogs.showDialogWithDontShowAgain(
                new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Corrupt Tree", null, Dialogs.DialogIcon.INFORMATION),
                message, "corruptTree2", "Don't warn me about corrupt trees" );
    }

    // Adds the extension's panel to the control palette under its title and subscribes to tree
    // edits the extension makes. The settings methods do nothing, so nothing is saved or restored
    // for these panels.
    private void addExtension(final TreeViewerExtension extension) {
        extensions.add(extension);
        treeViewer.getControlPalette().addControlsProvider(new ControlsProvider() {
            public void setControlPalette(ControlPalette palette) { }

            public List<Controls> getControls(boolean horizontal) {
                List<Controls> controls = new ArrayList<Controls>();
                controls.add(new Controls(extension.getPanelTitle(), extension.getPanel(), true));
                return controls;
            }

            public void setSettings(ControlsSettings settings) {}

            public void getSettings(ControlsSettings settings) {}
        }, false);
        extension.addTreeChangedListener(treeChangeListener);
    }

    // Field initializers run before the constructor body, so this listener already exists when
    // initExtensions calls addExtension.
    private TreeChangeListener treeChangeListener = new TreeChangeListener() {
        public void treeChanged(TreeChangeEvent treeChangeEvent) {
            // A tree produced by an extension replaces the displayed tree and counts as an unsaved
            // edit.
            treeViewer.setTree(treeChangeEvent.getTree());
            modified = true;
            updateActionStates();
        }

        public void selectionChanged(TreeSelectionChangeEvent treeSelectionChangeEvent) {
            treePane.setSelectedNodes(treeSelectionChangeEvent.getSelectedNodes());
        }
    };

    // Any branch transform is switched off while the event's tree is read and switched back on
    // afterwards, so extensions receive the tree as returned with the transform disabled.
    private void notifyTreeChanged() {
        TransformedRootedTree.Transform transform = treePane.getBranchTransform();
        if (transform != null) {
            treePane.setBranchTransform(false, transform);
        }
        TreeChangeEvent event = new TreeChangeEvent(treePane.getTree());
        if (transform != null) {
            treePane.setBranchTransform(true, transform);
        }
        for (TreeViewerExtension extension : extensions) {
            extension.treeChanged(event);
        }
    }

    private void onSelectionChanged(Set<Node> selection) {
        // Other viewers receive the sequence selection before the extensions receive the tree
        // selection.
        sendSequenceSelection(selection);

        TreeSelectionChangeEvent event = new TreeSelectionChangeEvent(selection);
        for (TreeViewerExtension extension : extensions) {
            extension.selectionChanged(event);
        }
    }

    private void initExtensions() {
        List<TreeViewerExtension.Factory> factories = PluginUtilities.getTreeViewerExtensionFactories();
        for (TreeViewerExtension.Factory factory : factories) {
            TreeViewerExtension extension = factory.createTreeViewerExtension(this, annotatedDocument);
            // Factories may return null; those are skipped.
            if (extension != null) {
                addExtension(extension);
            }
        }
        // Called after all extension providers are registered, so their panels appear among the
        // controls.
        treeViewer.getControlPalette().setupControls();
        notifyTreeChanged();
    }

    // Preorder, recursive collection of node and all its descendants; the recursion depth equals
    // the subtree depth.
    private void collectNodes(RootedTree tree, Node node, List<Node> nodes) {
        nodes.add(node);
        for (Node child : tree.getChildren(node)) {
            collectNodes(tree, child, nodes);
        }
    }

    GeneiousAction saveAction = new NordedexAction(new GeneiousActionOptions("Save", "Save changes made to the tree to disk", StandardIcons.save.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true)) {
        @Override
        public void actionDone(ActionEvent e) {
            // Nothing is written when there are no unsaved changes.
            if(!modified) {
                return;
            }
            if (editableDocument != null) {
                TransformedRootedTree.Transform transform = treePane.getBranchTransform();
                // The transform is switched off while the trees are collected and stored, and
                // switched back on for the new pane afterwards.
                if (transform != null) {
                    treePane.setBranchTransform(false, transform);
                }
                List<RootedTree> trees = new ArrayList<RootedTree>(1);
                panel.remove(0);
                TreeViewer newViewer;
                // A multiple-tree viewer is rebuilt from all of its trees. A single tree is
                // rebuilt from the current tree, and the outgroup, swap and selection state of the
                // old pane are cleared.
                if (treeViewer instanceof MultipleTreeViewer) {
                    trees.addAll(((MultipleTreeViewer) treeViewer).getAllTrees());
                    newViewer = createMultipleViewer(trees);
                } else {
                    RootedTree tree = treePane.getTree();
                    trees.add(tree);
                    newViewer = createViewer(tree);
                    swapNode = outgroupNode = null;
                    treePane.setSelectedNodes(Collections.<Node>emptySet());
                }

                setTreeViewer(newViewer);
                // The same tree list that built the new viewer is handed to the document before
                // saveDocument is called.
                editableDocument.setTrees(trees);
                if (transform != null) {
                    treePane.setBranchTransform(true, transform);
                }
            } else {
                assert false : "Should not have been able to make changes to a non-editable document";
            }
            annotatedDocument.saveDocument();
            modified = false;
            updateActionStates();
        }
    };

    // Recurses to the root first, then moves each node's attributes onto its parent, overwriting
    // matching keys. On a path R, A, B starting at B, A's attributes go to R, then B's go to A.
    // ignorePseudoRoot only affects the starting node: in a rooted tree it keeps its own
    // attributes while its ancestors still shift.
    private static void moveAttributesToParent(RootedTree tree, Node node, boolean ignorePseudoRoot) {
        Node parentNode = tree.getParent(node);
        if (parentNode != null) {
            moveAttributesToParent(tree, parentNode, false);

            if (tree.conceptuallyUnrooted() || !ignorePseudoRoot) {
                for (Map.Entry<String, Object> entry : node.getAttributeMap().entrySet()) {
                    parentNode.setAttribute(entry.getKey(), entry.getValue());
                }

                // The names are copied first so that attributes can be removed while looping over
                // them.
                for (String attr : new ArrayList<String>(node.getAttributeNames())) {
                    node.removeAttribute(attr);
                }
            }
        }
    }

    // Nodes missing from nodeMap are dropped from the returned set.
    private static Set<Node> mapNodes(Set<Node> oldNodes, Map<Node, Node> nodeMap) {
        Set<Node> newNodes = new HashSet<Node>();
        for (Node node : oldNodes) {
            Node mappedNode = nodeMap.get(node);
            if (mappedNode != null) {
                newNodes.add(mappedNode);
            }
        }
        return newNodes;
    }

    GeneiousAction rootAction = new NordedexAction(new GeneiousActionOptions("Root", "Root the tree such that the selected nodes are the outgroup",
            IconUtilities.getIcons("root16.png"), null, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        @Override
        public void actionDone(ActionEvent e) {
            if (!checkEditingEnabled()) return;
            assert outgroupNode != null;
            RootedTree sourceTree;
            // The untransformed source is used only when it has heights; otherwise the displayed
            // tree itself is rerooted.
            if (treePane.getTree() instanceof TransformedRootedTree && ((TransformedRootedTree) treePane.getTree()).getSource().hasHeights()) {
                sourceTree = ((TransformedRootedTree) treePane.getTree()).getSource();
            } else {
                sourceTree = treePane.getTree();
            }

            // Choosing the current root as outgroup leaves the tree unchanged.
            if (sourceTree.getRootNode() == outgroupNode) {
                return;
            }

            //noinspection unchecked
            Set<Node> selectedNodes = treePane.getSelectedNodes();
            Node fromNode = outgroupNode;
            if (sourceTree.conceptuallyUnrooted()) {
                // In an unrooted tree, a leaf outgroup starts the attribute shift at its parent.
                fromNode = sourceTree.isExternal(outgroupNode) ? sourceTree.getParent(outgroupNode) : outgroupNode;
            }
            moveAttributesToParent(sourceTree, fromNode, true);
            Map<Node, Node> nodeMap1 = new HashMap<Node, Node>();
            // Each copy step records old-to-new nodes in its own map, so the selection and the old
            // root are carried through both maps in turn.
            SimpleRootedTree tempTree = new SimpleRootedTree(sourceTree, nodeMap1);
            //noinspection unchecked
            Set<Node> newSelection = mapNodes(selectedNodes, nodeMap1);
            Node tempOutgroup = tempTree.addNode(nodeMap1.get(outgroupNode));

            Map<Node, Node> nodeMap2 = new HashMap<Node, Node>();
            RootedFromUnrooted tree2 = new RootedFromUnrooted(tempTree, tempOutgroup, false);

            final SimpleRootedTree newTree = new SimpleRootedTree(tree2, nodeMap2);
            newSelection = mapNodes(newSelection, nodeMap2);

            // When the old root had fewer than three neighbours, its node in the new tree is
            // deleted.
            if (sourceTree.getRootNode().getDegree() < 3) {
                newTree.deleteInternalNode(nodeMap2.get(nodeMap1.get(sourceTree.getRootNode())));
            }

            // A radial layout is replaced by a rectilinear one after rooting.
            if (treeViewer.getTreeLayoutType() == TreeViewer.TreeLayoutType.RADIAL) {
                treeViewer.setTreeLayoutType(TreeViewer.TreeLayoutType.RECTILINEAR);
            }
            treePane.setTree(newTree, newSelection);
            modified = true;
            swapNode = outgroupNode = null;
            // Both candidates were cleared, so the listener recomputes them against the new tree's
            // nodes.
            selectionListener.selectionChanged();
            updateActionStates();
            notifyTreeChanged();

        }
    };

    GeneiousAction swapSiblingsAction = new NordedexAction(new GeneiousActionOptions("Swap Siblings", "Swap two selected siblings or the children of the selected node, maintaining the topology of the tree",
                IconUtilities.getIcons("swap16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        @Override
        public void setEnabled(boolean newValue) {
            super.setEnabled(newValue);
        }

        public void actionDone(ActionEvent e) {
            if (!checkEditingEnabled()) return;
            assert swapNode != null;
            RootedTree tree = treePane.getTree();

            Collection selectedNodes = treePane.getSelectedNodes();
            Node node = swapNode;
            // A leaf swapNode leaves the tree unchanged, but it is still set again and marked
            // modified.
            if (!tree.isExternal(node)) {

                if (tree instanceof TransformedRootedTree) {
                    tree = ((TransformedRootedTree) tree).getSource();
                }
                // swapNodes needs a SimpleRootedTree. Other trees are copied, and swapNode,
                // outgroupNode and the selection are translated to the copy's nodes through
                // nodeMap.
                if (!(tree instanceof SimpleRootedTree)) {
                    Map<Node, Node> nodeMap = new HashMap<Node, Node>(tree.getNodes().size());
                    tree = new SimpleRootedTree(tree, nodeMap);
                    node = swapNode = nodeMap.get(swapNode);
                    assert swapNode != null;
                    if (outgroupNode != null) {
                        outgroupNode = nodeMap.get(outgroupNode);
                        assert outgroupNode != null;
                    }

                    Collection sel = new ArrayList();
                    //noinspection unchecked
                    for (Node node1 : (Collection<Node>) selectedNodes) {
                        sel.add(nodeMap.get(node1));
                    }
                    //noinspection unchecked
                    selectedNodes = sel;
                }

                ((SimpleRootedTree) tree).swapNodes(node, swapIndices[0], swapIndices[1]);
            }
            // Installs the unwrapped or copied tree, so the pane no longer shows the
            // TransformedRootedTree wrapper it had before.
            treePane.setTree(tree, selectedNodes);
            modified = true;
            updateActionStates();
        }
    };

    private Color getNodeColor(Node node) {
        Object oColor = node.getAttribute("nodeColor");
        if (oColor == null) {
            // Nodes without a nodeColor attribute count as black.
            return Color.black;
        } else {
            return RgbBranchDecorator.getColorFromString(oColor.toString());
        }
    }

    GeneiousAction fontAction = new FontAction(this, new GeneiousActionOptions("Font...", "Change the size and style of the selected node labels", IconUtilities.getIcons("text16.png"),
            GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true));

    GeneiousAction colorAction = new NordedexAction(new GeneiousActionOptions("Color Nodes...", "Change the color of the selected nodes",
                IconUtilities.getIcons("colorPalette_16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        public void actionDone(ActionEvent e) {
            if (!checkEditingEnabled()) return;
            @SuppressWarnings({"unchecked"})
            Node[] nodes = treePane.getSelectedNodes().toArray(new Node[treePane.getSelectedNodes().size()]);
            if (nodes.length == 0) {
                return;
            }

            // The dialog starts from the color shared by all selected nodes, or from black as soon
            // as any node differs.
            Color defaultColor = getNodeColor(nodes[0]);
            for (Node node : nodes) {
                if (!getNodeColor(node).equals(defaultColor)) {
                    defaultColor = Color.black;
                }
            }

            if (defaultColor == null) {
                assert false;
                return;
            }


            // A 15-pixel margin for the preview, which draws a bracket-shaped branch ending in two
            // labels. It uses the pane's line weight, label font and background.
            final int dist = 15;
            final String topLabel = "chicken";
            final String bottomLabel = "egg";

            Color c = GuiUtilities.getUserSelectedColor(defaultColor, new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(200, 75);
                }

                @Override
                public void paintComponent(Graphics g) {
                    Stroke stroke = ((Graphics2D)g).getStroke();
                    ((Graphics2D)g).setStroke(new BasicStroke(treePane.getBranchLineWeight()));
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    Painter painter = treePane.getTaxonLabelPainter();
                    if (painter instanceof BasicLabelPainter) {
                        g.setFont(((BasicLabelPainter)painter).getLabelFont());
                    }

                    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
                    Rectangle2D topBox = g.getFont().getStringBounds(topLabel, frc);
                    Rectangle2D bottomBox = g.getFont().getStringBounds(bottomLabel, frc);
                    g.setColor(treePane.getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(getForeground());
                    // Horizontal lines stop 3 pixels short of the space kept for each label, which
                    // is drawn right-aligned at the margin.
                    g.drawLine(dist, dist, getWidth() - (int)topBox.getWidth() - dist - 3, dist);
                    g.drawLine(dist, dist, dist, getHeight() - dist);
                    g.drawLine(dist, getHeight() - dist, getWidth() - (int)bottomBox.getWidth() - dist - 3, getHeight() - dist);
                    g.drawString(topLabel, getWidth() - (int)topBox.getWidth() - dist, dist + (int)topBox.getHeight()/2 - 1);
                    g.drawString(bottomLabel, getWidth() - (int)bottomBox.getWidth() - dist, getHeight() -  dist + (int)bottomBox.getHeight()/2 - 1);
                    ((Graphics2D)g).setStroke(stroke);
                }
            }, "Choose color");
            if (c != null) {
                for (Node node : nodes) {
                    // Stored as "r,g,b", so red is written as "255,0,0" and any alpha is dropped.
                    // A null result from the dialog leaves all nodes unchanged.
                    node.setAttribute("nodeColor", c.getRed() + "," + c.getGreen() + "," +c.getBlue());
                }
                modified = true;
                updateActionStates();
                treePane.recalibrate();
            }
        }
    };

    public JComponent getComponent() {
        return panel;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new TreeViewerPrintable(treeViewer);
    }

    public void updateActionStates() {
        // All enabled states are computed inside the Runnable, so the fields are read when it runs
        // rather than when this method is called.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                saveAction.setEnabled(canEdit() && modified);
                updateRootAction();
                swapSiblingsAction.setEnabled(initialized && swapNode != null && canEdit());
                // Font stays available with no selection because FontAction then applies to every
                // node, but Color needs at least one selected node.
                colorAction.setEnabled(initialized && !treePane.getSelectedNodes().isEmpty() && canEdit());
                fontAction.setEnabled(canEdit());
            }
        });
    }

    private void updateRootAction() {
        rootAction.setEnabled(initialized && outgroupNode != null && canEdit());
    }

    private boolean canEdit() {
        if(editableDocument == null) {
            return false;
        }
        // For a multiple-tree viewer, editing is refused when the displayed tree is not the first
        // one and not all trees are writable. For example, with three trees, the second shown, and
        // allTreesWritable false, canEdit is false.
        return !((treeViewer instanceof MultipleTreeViewer) && !treeViewer.getTree().equals(((MultipleTreeViewer)treeViewer).getAllTrees().get(0)) && !allTreesWritable);
    }

    public ActionProvider getActionProvider() {
        // Refreshes the states before the actions are handed out.
        updateActionStates();
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                // The root action's state is refreshed directly here, outside the Runnable. The
                // list is built anew on each call, in the order root, swap, color, font.
                updateRootAction();
                actions.add(rootAction);
                actions.add(swapSiblingsAction);
                actions.add(colorAction);
                actions.add(fontAction);
                return actions;
            }
        };
    }

    private String editingDisabledMessage = null;

    public void setEditingEnabled(boolean enabled, String message) {
        // A non-null message means editing is disabled. Passing enabled=false with a null message
        // leaves editing enabled.
        editingDisabledMessage = enabled ? null : message;
    }

    // Each editing action calls this first; when editing is disabled it shows the stored message
    // and the action stops.
    final boolean checkEditingEnabled() {
        if (editingDisabledMessage != null) {
            Dialogs.showMessageDialog(editingDisabledMessage);
            return false;
        }
        return true;
    }
}
