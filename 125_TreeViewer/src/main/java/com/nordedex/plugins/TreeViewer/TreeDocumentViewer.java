/*
 * Shows a phylogenetic tree in a JEBL tree viewer as a Geneious document viewer and links node
 * selection in the tree to sequence selection in an alignment. It also offers editing actions
 * (re-root, swap siblings, colour, label font) and saves edits back to an editable trees document.
 * The constructor builds a name-to-sequence map for alignments, attaches a viewer change listener
 * and a selection listener, and then loads extensions. The selection listener derives
 * rootSelection, swapNode and swapIndices from the selected nodes, and updateActions reads these
 * to enable the actions. Every edit sets modified, which enables Save until the next save.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FontUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeChangeListener;
import jebl.evolution.trees.TreeSelectionChangeEvent;
import jebl.gui.trees.treeviewer.MultipleTreeViewer;
import jebl.gui.trees.treeviewer.TreePane;
import jebl.gui.trees.treeviewer.TreeSelectionListener;
import jebl.gui.trees.treeviewer.TreeViewer;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;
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
 * Wraps a TreeViewer component and presents it as a Geneious DocumentViewer.
 */
class TreeDocumentViewer extends DocumentViewer {
    /**
     * Wrapped viewer returned by getComponent; when it is a MultipleTreeViewer, saving writes all
     * of its trees and editing is allowed only while the first tree is shown.
     */
    private final TreeViewer treeViewer;
    // The JEBL tree viewer component
    final TreePane treePane;
    //If editableDocumnet is not null, the viewer is in editable mode and we can save our changes
    private EditableSameTaxaTreesDocument editableDocument;
    /**
     * Its declared class decides whether alignment lookup is built, it is handed to each extension
     * factory, and saveDocument is called on it after the trees are written.
     */
    private AnnotatedPluginDocument document;
    // Select nodes in tree to update selection in Geneious.
    private TreeSelectionListener selectionListener;

    /**
     * Filled by initExtensions; each entry gets every tree-change and selection-change event, in
     * the order the extensions were added.
     */
    private List<TreeViewerExtension> extensions = new ArrayList<TreeViewerExtension>();

    //We must be ready (all components created) before actions are enabled
    private boolean ready;

    /**
     * Set by every edit, including trees pushed in by extensions; cleared only by Save. The font
     * dialog restores its earlier value when cancelled.
     */
    boolean modified = false;

    /**
     * Built only for an alignment that loads; keys are sequence names so tree taxa can be matched
     * by name. If two sequences share a name, the later one replaces the earlier.
     */
    private Map<String, SequenceDocument> sequencesByName;
    /**
     * Null unless the document is an alignment that loads, and incoming sequence selections are
     * refused while it is null.
     */
    private SequenceAlignmentDocument alignment;

    /**
     * The change listener, the tree pane, the selection listener and the extensions are set up in
     * this order; the extensions come last so they receive an initial tree event once everything
     * else exists.
     */
    public TreeDocumentViewer(final TreeViewer treeViewer, final AnnotatedPluginDocument document) {
        this.treeViewer = treeViewer;

        // A document that is not loaded, or is not an editable trees document, leaves
        // editableDocument null, and isEditable then keeps all editing actions disabled.
        final PluginDocument doc = document.getDocumentOrNull();
        editableDocument = (doc instanceof EditableSameTaxaTreesDocument) ? (EditableSameTaxaTreesDocument)doc : null;
        this.document = document;
        // The declared class is checked before loading, so only alignment documents are loaded
        // here; alignment stays null if loading gives null.
        if(SequenceAlignmentDocument.class.isAssignableFrom(this.document.getDocumentClass())) {
            alignment = (SequenceAlignmentDocument)this.document.getDocumentOrNull();
            if(alignment != null) {
                sequencesByName = new HashMap<String, SequenceDocument>();
                for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    SequenceDocument sequenceDocument = alignment.getSequence(i);
                    sequencesByName.put(sequenceDocument.getName(), sequenceDocument);
                }
            }
        }

        // If this form is ready (i.e. all the components are created)
        // then select/deselect the actions
        ready = true;
        // Any viewer change drops the root and swap candidates, because they point at nodes of the
        // previous tree. It then reruns the selection analysis against the current tree, refreshes
        // the actions and tells the extensions.
        treeViewer.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                rootSelection = null;
                swapNode = null;
                selectionListener.selectionChanged();
                updateActions();
                fireTreeChanged();
            }
        });

        // Every read of the tree, the selection and the branch transform in this class goes
        // through this pane.
        treePane = (TreePane) treeViewer.getExportableComponent();

        // Derives the targets of Root and Swap from the selection. Starting at one selected node,
        // it climbs while the parent is selected too, so a fully selected clade ends at its top
        // node. That node becomes the root candidate if the whole selection lies beneath it.
        selectionListener = new TreeSelectionListener() {
            public void selectionChanged() {
                final RootedTree tree = (RootedTree) treePane.getTree();

                Set<Node> selectedNodes = treePane.getSelectedNodes();
                // The start node is whichever node the set's iterator yields first; the climb
                // makes the result independent of that choice when the selection is one clade.
                Node baseNode = selectedNodes.isEmpty() ? null : selectedNodes.iterator().next();

                // Swap state is reset on every selection change, so an earlier sibling pair never
                // survives into a new selection.
                swapNode = null;
                swapIndices[0] = 0;
                swapIndices[1] = 1;
                if (baseNode != null) {
                    // climb tree until reach one that is not part of our selection
                    while (baseNode != null) {
                        final Node parent = tree.getParent(baseNode);
                        // The root has no parent, so the climb stops at the root at the latest.
                        if (selectedNodes.contains(parent)) {
                            baseNode = parent;
                        } else if (tree.isExternal(baseNode) && selectedNodes.size() == 1) {
                            // special case: we can root on an external node
                            break;
                        } else {
                            // if all selected nodes are in the subtree of node, root on node
                            List<Node> subtree = new ArrayList<Node>();
                            // The subtree includes baseNode itself, so a single selected internal
                            // node always passes the check below.
                            collectSubtree(tree, baseNode, subtree);
                            boolean allInSubtree = true;
                            for (Node selNode : selectedNodes) {
                                if (!subtree.contains(selNode)) {
                                    allInSubtree = false;
                                    break;
                                }
                            }
                            // The selection fits inside one clade topped by baseNode, which
                            // becomes the root candidate.
                            if (allInSubtree) {
                                break;
                            }
                            // otherwise two selected children of the parent may be swapped
                            if (parent != null) {
                                // The selection spans several clades, so no root candidate exists,
                                // but exactly two selected children of one parent can still be
                                // swapped.
                                List<Node> parentsChildren = tree.getChildren(parent);
                                // two children?
                                int impacted = 0;
                                // Counts selected children and records the positions of the first
                                // two. Example: children A, B, C with A and C selected gives
                                // swapIndices {0, 2}; with all three selected, the third resets
                                // the count to 0 and no swap is offered.
                                for (int i = 0; i < parentsChildren.size(); ++i) {
                                    final Node child = parentsChildren.get(i);
                                    if (selectedNodes.contains(child)) {
                                        if (impacted >= 2) {
                                            impacted = 0;
                                            break;
                                        } else {
                                            swapIndices[impacted++] = i;
                                        }
                                    }
                                }
                                // A third selected child leaves swapIndices holding the first two
                                // positions, but swapNode stays null, so the Swap action stays
                                // disabled.
                                if (impacted == 2) swapNode = parent;
                            }
                            // Clearing baseNode means neither a root candidate nor a single-node
                            // swap comes from this selection.
                            baseNode = null;
                            break;
                        }
                    }
                }
                // Selecting the current root yields no root candidate, since rooting there would
                // change nothing.
                Node newRootSelection = baseNode == tree.getRootNode() ? null : baseNode;
                // Only conceptually unrooted trees get a new root candidate; for other trees
                // rootSelection keeps the value it already had.
                if (tree.conceptuallyUnrooted()) rootSelection = newRootSelection;
                // Special case: swapping two leaves on a node that has exactly two children
                if (baseNode != null && tree.getChildren(baseNode).size() == 2) {
                    // A selected node with exactly two children (a leaf has none) swaps those two
                    // children, using the default indices 0 and 1.
                    swapNode = baseNode;
                }

                updateActions();
                onSelectionChanged(selectedNodes);
            }
        };
        // Registered after the pane exists; the initial updateActions below sets the action states
        // before any selection is made.
        treePane.addTreeSelectionListener(selectionListener);
        initExtensions();
        updateActions();
    }

    /**
     * Selects whole sequences in other viewers: each selected node with a taxon is matched by
     * name, and its sequence is selected from 0 to its length. Nodes without a taxon are skipped,
     * and without a name map nothing is sent.
     */
    private void updateSequenceSelection(final Collection<Node> nodes) {
        if(sequencesByName == null) {
            return;
        }

        RootedTree tree = treePane.getTree();
        List<String> taxonNames = new ArrayList<String>();
        // Internal nodes usually carry no taxon, so selecting a clade passes on only its leaves.
        for (Node node : nodes) {
            Taxon taxon = tree.getTaxon(node);
            if (taxon == null) {
                continue;
            }
            taxonNames.add(taxon.getName());
        }

        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        // A taxon name with no matching sequence raises the warning, at most once per viewer, and
        // is skipped so the other names still get selected.
        for(String name : taxonNames) {
            SequenceDocument sequenceDocument = sequencesByName.get(name);
            if(sequenceDocument == null) {
                showCorruptTreeWarning();
                continue;
            }

            int length = sequenceDocument.getSequenceLength();
            selectionIntervals.add(new SequenceSelection.SelectionInterval(0, length, sequenceDocument));
        }

        // The class name is passed as the sender of the selection.
        getOutgoingMessageHandler().setSequenceSelection(new SequenceSelection(selectionIntervals), TreeDocumentViewer.class.getName());
    }

    /**
     * @return A DocumentViewerMessageHandler that applies sequence selections made elsewhere
     *         to the nodes of this tree.
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        // No other message types are handled, so every message is refused with false.
        return new DocumentViewerMessageHandler() {
            public boolean handleMessage(Element message, String sender, boolean tellSender) {
                return false;
            }

            /**
             * Sets the selected sequences in this TreeViewer. The selection is not changed if false
             * is returned.
             *
             * @param selection The new sequence selection.
             * @param sender    The object to attribute the selection change to (used to prevent
             *                  cyclic passing of the selection message)
             * @return <code>true</code> if the selection was successfully updated
             */
            public boolean setSequenceSelection(SequenceSelection selection, String sender) {
                // Without an alignment there are no names to match, so the tree selection is left
                // untouched.
                if (alignment == null) return false;
                RootedTree tree = treePane.getTree();
                // Each incoming sequence is matched to a node through the taxon of the same name;
                // names not in the tree raise the corrupt-tree warning and are skipped.
                Set<Node> selectionInTree = new HashSet<Node>();
                for (SequenceDocument d : selection.getSelectedSequences()) {
                    Node node = tree.getNode(Taxon.getTaxon(d.getName()));
                    if(node != null) {
                        selectionInTree.add(node);
                    }
                    else {
                        showCorruptTreeWarning();
                    }
                }
                // Replaces the whole tree selection, so an empty incoming selection clears it.
                treePane.setSelectedNodes(selectionInTree);
                return true;
            }
        };
    }

    /**
     * getAndSet lets only the first caller through, so many unmatched names in one selection raise
     * a single dialog.
     */
    private final AtomicBoolean corruptWarningShown = new AtomicBoolean(false);

    private void showCorruptTreeWarning() {
        // Once the flag is set it is never cleared, so this viewer instance never shows the
        // warning again.
        if (corruptWarningShown.getAndSet(true)) {
            //shown once
            return;
        }
        String message = "<html><b>Warning:</b> The taxa in this tree do not match " +
                "the sequence names in the alignment. Selection cannot be passed between viewers " +
                "and you will not be able to edit names in the tree.\n\nThis problem occurs with " +
                "trees edited in a previous version of " + Geneious.getName() + ". If necessary, " +
                "build the tree again or contact <a href=\"mailto:" + Program.supportEmail() + "\">" + Program.supportEmail() + "</a> " +
                "for assistance.</html>";

        // The string key identifies this dialog for its don't-show-again option.
        Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Corrupt Tree",
                null, Dialogs.DialogIcon.INFORMATION), message, "corruptTree2", "Don't warn me about corrupt trees");
    }

    /**
     * Adds the extension's panel to the viewer's control palette as one Controls entry under its
     * title. The settings methods are empty, so nothing is stored or restored through
     * ControlsSettings.
     */
    private void addExtension(final TreeViewerExtension ext) {
        extensions.add(ext);
        // The palette is set up once, in initExtensions, after every provider has been added.
        treeViewer.getControlPalette().addControlsProvider(new ControlsProvider() {
            public void setControlPalette(ControlPalette controlPalette) {
            }

            public List<Controls> getControls(boolean b) {
                List<Controls> list = new ArrayList<Controls>();
                list.add(new Controls(ext.getPanelTitle(), ext.getPanel(), true));
                return list;
            }

            public void setSettings(ControlsSettings controlsSettings) {
            }

            public void getSettings(ControlsSettings controlsSettings) {
            }
        }, false);
        // Trees the extension produces come back through treeChangeListener and count as edits.
        ext.addTreeChangedListener(treeChangeListener);
    }

    /**
     * A tree from an extension replaces the shown tree and marks the viewer modified; selection
     * events from an extension are applied directly to the pane.
     */
    private TreeChangeListener treeChangeListener = new TreeChangeListener() {
        public void treeChanged(final TreeChangeEvent treeChangeEvent) {
            treeViewer.setTree(treeChangeEvent.getTree());
            modified = true;
            updateActions();
        }

        // Setting nodes on the pane may in turn drive the selection listener, which passes the
        // selection on to sequences and extensions.
        public void selectionChanged(final TreeSelectionChangeEvent treeSelectionChangeEvent) {
            treePane.setSelectedNodes(treeSelectionChangeEvent.getSelectedNodes());
        }
    };

    /**
     * Sends the current tree to every extension, in list order.
     */
    private void fireTreeChanged() {
        // the event is built from the tree without the branch transform
        final TransformedRootedTree.Transform branchTransform = treePane.getBranchTransform();
        // The transform is switched back on right after the event is built, so the display keeps
        // it; with no transform set, the tree is used as is.
        if (branchTransform != null) treePane.setBranchTransform(false, branchTransform);
        TreeChangeEvent e = new TreeChangeEvent(treePane.getTree());
        if (branchTransform != null) treePane.setBranchTransform(true, branchTransform);
        for (TreeViewerExtension ext : extensions) {
            ext.treeChanged(e);
        }
    }

    /**
     * Passes the new tree selection on to the sequence selection and to the extensions.
     *
     * @param nodes selected in this tree.
     */
    private void onSelectionChanged(final Set<Node> nodes) {
        updateSequenceSelection(nodes);
        TreeSelectionChangeEvent e = new TreeSelectionChangeEvent(nodes);
        for (TreeViewerExtension ext : extensions) {
            ext.selectionChanged(e);
        }
    }

    /**
     * Factories may return null to decline this document; only non-null extensions are added.
     */
    private void initExtensions() {
        for (TreeViewerExtension.Factory extension : PluginUtilities.getTreeViewerExtensionFactories()) {
            // Each factory receives this viewer and the annotated document.
            TreeViewerExtension ext = extension.createTreeViewerExtension(this, document);
            if (ext != null) addExtension(ext);
        }
        // Called once after all providers are registered, so every extension panel is in place
        // when the controls are laid out.
        treeViewer.getControlPalette().setupControls();
        // Gives the extensions the initial tree, since no change event has fired yet.
        fireTreeChanged();
    }

    /**
     * Positions, within swapNode's child list, of the two children the Swap action exchanges; {0,
     * 1} unless two selected siblings set them.
     */
    private int[] swapIndices = new int[] { 0, 1};

    /**
     * Depth-first and pre-order, starting with root itself; recursion depth grows with the height
     * of the tree.
     */
    private void collectSubtree(RootedTree tree, Node root, List<Node> nodesBelow) {
        nodesBelow.add(root);
        for (Node child : tree.getChildren(root)) {
            collectSubtree(tree, child, nodesBelow);
        }
    }

    /**
     * Node the Root action re-roots at; null keeps Root disabled. Cleared whenever the tree
     * changes.
     */
    private Node rootSelection = null;
    /**
     * Node whose children Swap exchanges; null keeps Swap disabled.
     */
    private Node swapNode = null;

    /**
     * Saves any changes made to the tree
     */
    GeneiousAction saveAction = new NordedexAction(new GeneiousActionOptions("Save", "Save changes made to the tree to disk", StandardIcons.save.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true)) {
        // Does nothing unless modified. Otherwise it writes every tree of a MultipleTreeViewer, or
        // else the shown tree, with the branch transform off so stored lengths are untransformed,
        // and then restores the transform.
        public void actionDone(ActionEvent e) {
            if (!modified) return;
            if (editableDocument != null) {
                // save the trees without the branch transform
                final TransformedRootedTree.Transform branchTransform = treePane.getBranchTransform();
                if (branchTransform != null) treePane.setBranchTransform(false, branchTransform);
                
                // Only a MultipleTreeViewer writes more than one tree; otherwise the list holds
                // just the shown tree.
                List<RootedTree> trees = new ArrayList<RootedTree>(1);
                if (treeViewer instanceof MultipleTreeViewer) {
                    trees.addAll(((MultipleTreeViewer) treeViewer).getAllTrees());
                } else {
                    trees.add(treePane.getTree());
                }

                editableDocument.setTrees(trees);

                if (branchTransform != null) treePane.setBranchTransform(true, branchTransform);
            } else {
                assert false : "Should not have been able to make changes to a non-editable document";
            }

            // The document is saved after the trees are set; clearing modified then disables Save
            // until the next edit.
            document.saveDocument();
            modified = false;
            updateActions();
        }
    };

    /**
     * Re-paints the tree with the selected nodes as the new root. These nodes
     * must be on a conceptually unrooted tree.
     */
    GeneiousAction rootAction = new NordedexAction(new GeneiousActionOptions("Root", "Root the tree at the root of the selected subtree",
            IconUtilities.getIcons("root16.png"), null, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        // A leaf cannot be a root, so its parent is used. The tree is viewed as rooted there and
        // copied into a SimpleRootedTree, and the old-to-new node map carries the selection
        // across.
        public void actionDone(ActionEvent e) {
            assert rootSelection != null;

            RootedTree tree = (RootedTree)treePane.getTree();
            if (tree.getRootNode() == rootSelection) {
                return;
            }

            // Reading rootSelection into a local keeps the field unchanged when a leaf is swapped
            // for its parent.
            Node root = rootSelection;
            // if external node, root on parent
            if (tree.isExternal(root))
                root = tree.getParent(root);

            // First create a rooted view of the tree
            final RootedFromUnrooted rootedFromUnrooted = new RootedFromUnrooted(tree, root, tree.conceptuallyUnrooted());
            // Filled by the copy with each node of the rooted view and its node in the new tree.
            final Map<Node, Node> sourceToTarget = new HashMap<Node, Node>();
            RootedTree newTree = new SimpleRootedTree(rootedFromUnrooted, sourceToTarget);

            Set<Node> newSelection = new HashSet<Node>();
            // Keeps the nodes that were selected, translated into nodes of the new tree.
            for (Node oldNode : rootedFromUnrooted.getNodes()) {
                if (!treePane.getSelectedNodes().contains(oldNode)) continue;
                Node newNode = sourceToTarget.get(oldNode);
                if (newNode != null) newSelection.add(newNode);
                else assert false : "Couldn't find the node in the mapping!";
            }
            // After the swap of trees, the candidates are cleared and the selection analysis is
            // rerun, so Root and Swap refer to nodes of the new tree.
            treePane.setTree(newTree, newSelection);
            modified = true;
            // The order matters: the candidates are cleared first, then recomputed from the new
            // selection, then the actions and extensions are updated.
            rootSelection = null;
            swapNode = null;
            selectionListener.selectionChanged();
            updateActions();
            fireTreeChanged();
        }

    };

    /**
     * Swaps two selected siblings or the two children of the selected node
     */
    GeneiousAction swapSiblingsAction = new NordedexAction(new GeneiousActionOptions("Swap Siblings",
            "Swap two selected siblings or the children of the selected node, maintaining the topology of the tree", IconUtilities.getIcons("swap16.png"),
            GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {

        public void setEnabled(boolean value) {
            super.setEnabled(value);
        }

        // Leaves have no children, so swapping one only redisplays the tree. Otherwise the swap
        // works on the untransformed source tree, copied into a SimpleRootedTree when needed.
        public void actionDone(ActionEvent e) {
            assert swapNode != null;

            RootedTree tree = (RootedTree)treePane.getTree();
            Collection<Node> selectedNodes = treePane.getSelectedNodes();
            // Local copy of the target, replaced by its copy in the new tree if the tree must be
            // duplicated.
            Node swap = swapNode;

            // Swap if not an external node
            if (!tree.isExternal(swap)) {
                // swap the children
                if (tree instanceof TransformedRootedTree) {
                    // Working on the source means the swap alters the underlying tree, not the
                    // transformed view.
                    tree = ((TransformedRootedTree)tree).getSource();
                }
                // When the tree has to be copied, swapNode, rootSelection and the selection are
                // moved to their copies, so later actions and the pane refer to nodes of the new
                // tree.
                if (!(tree instanceof SimpleRootedTree)) {
                    // swapping needs a SimpleRootedTree, so copy the tree and remap the nodes
                    Map<Node, Node> sourceToTarget = new HashMap<Node, Node>(tree.getNodes().size());
                    // Fills sourceToTarget with each original node and its copy.
                    tree = new SimpleRootedTree(tree, sourceToTarget);
                    swap = swapNode = sourceToTarget.get(swapNode);
                    assert swapNode != null;
                    if (rootSelection != null) {
                        rootSelection = sourceToTarget.get(rootSelection);
                        assert rootSelection != null;
                    }
                    final Collection<Node> remap = new ArrayList<Node>();
                    for (Node source : selectedNodes) {
                        remap.add(sourceToTarget.get(source));
                    }
                    selectedNodes = remap;
                }
                ((SimpleRootedTree)tree).swapNodes(swap, swapIndices[0], swapIndices[1]);
            }
            // Passes the possibly copied tree and the remapped selection, so the selection
            // survives the swap.
            treePane.setTree(tree, selectedNodes);
            modified = true;
            updateActions();
        }
    };

    /**
     * Reads the nodeColor attribute that colorAction writes as "r,g,b", for example "255,0,0" for
     * red; nodes without it count as black.
     */
    private Color getNodeColor(Node node) {
        Object stringRep = node.getAttribute("nodeColor");
        if (stringRep == null) return Color.black;

        // The attribute's string form is parsed by RgbBranchDecorator.
        return RgbBranchDecorator.getColorFromString(stringRep.toString());
    }

    GeneiousAction fontAction = new NordedexAction(new GeneiousActionOptions("Font...", "Change the size and style of the selected node labels",
            IconUtilities.getIcons("text16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        // Works on the selected nodes, or on every node when nothing is selected. It offers the
        // most common current label font as the starting choice and applies each choice live.
        // Cancelling puts back every node's earlier font and the earlier modified flag.
        public void actionDone(ActionEvent e) {
            Node[] nodes = treePane.getSelectedNodes().toArray(
                    new Node[treePane.getSelectedNodes().size()]);
            // Empty selection means the font change applies to every node in the tree.
            if (nodes.length == 0) {
                Set<Node> temp =  treePane.getTree().getNodes();
                nodes = temp.toArray(
                        new Node[temp.size()]);
            }

            // A stored font that cannot be parsed ends the action before any dialog opens or any
            // node changes.
            Font font = null;
            Map<Font, Integer> fontCount = new HashMap<Font, Integer>();
            Map<Node, Font> originalValues = new HashMap<Node, Font>();
            for (Node node : nodes) {
                Object temp = node.getAttribute("labelFont");
                if (temp != null) {
                    try {
                        font = TreeViewerUtilities.fontFromString(temp.toString());
                    } catch (IllegalArgumentException ex) {
                        return;
                    }
                } else {
                    font = FontUtilities.DEFAULT_FONT;
                }
                // Counts nodes per font; nodes without a labelFont count as the default font.
                // Example: two unstyled nodes and one bold node give the default font a count of 2
                // and bold a count of 1.
                int oldCount = 1;
                if (fontCount.get(font) != null) oldCount += fontCount.get(font);
                fontCount.put(font, oldCount);

                originalValues.put(node, font);
            }
            // Picks the highest count; on a tie, whichever font the map yields first wins.
            int maxCount = 0;
            font = null;
            for (Map.Entry<Font, Integer> entry : fontCount.entrySet()) {
                if (entry.getValue() > maxCount) {
                    maxCount = entry.getValue();
                    font = entry.getKey();
                }
            }

            // Kept so cancelling does not leave the viewer marked modified by live previews.
            final boolean wasModified = modified;
            final Node[] targetNodes = nodes;

            // The callback writes the chosen font to all target nodes on each change and relayouts
            // the pane; a null result means cancel.
            font = FontUtilities.getFontFromUser(null, font, new FontUtilities.FontCallback() {
                public void fontChanged(Font font) {
                    for (Node node : targetNodes) {
                        node.setAttribute("labelFont", TreeViewerUtilities.fontToString(font));
                    }
                    modified = true;
                    updateActions();
                    treePane.recalibrate();
                }
            });
            // Every target is restored, so nodes that had no labelFont before now hold the default
            // font explicitly.
            if (font == null) {
                for (Map.Entry<Node, Font> entry : originalValues.entrySet()) {
                    entry.getKey().setAttribute("labelFont", TreeViewerUtilities.fontToString(entry.getValue()));
                }
                modified = wasModified;
                updateActions();
                treePane.recalibrate();
            }
        }
    };

    GeneiousAction colorAction = new NordedexAction(new GeneiousActionOptions("Color Nodes...", "Change the color of the selected nodes",
            IconUtilities.getIcons("colorPalette_16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        // Needs at least one selected node. The starting colour is the colour the selected nodes
        // share, or black when they differ.
        public void actionDone(ActionEvent e) {
            Node[] nodes = treePane.getSelectedNodes().toArray(
                    new Node[treePane.getSelectedNodes().size()]);
            // Unlike the font action, an empty selection does nothing.
            if (nodes.length == 0) return;
            // The first node's colour is the reference; any node that differs switches the
            // starting colour to black.
            Color color = getNodeColor(nodes[0]);

            // Example: two red nodes start the picker at red; one red and one blue node start it
            // at black.
            for (Node n : nodes) {
                if (!getNodeColor(n).equals(color)) {
                    color = Color.black;
                    break;
                }
            }

            if(color == null) {
                assert false;
                return;
            }
            // The picker's preview panel draws a two-leaf bracket using the pane's branch weight,
            // label font and background, so the chosen colour is seen as it will appear.
            color = GuiUtils.getUserSelectedColor(color, new JPanel() {
                public Dimension getPreferredSize() { return new Dimension(200, 75); }
                public void paintComponent(Graphics g1) {
                    // Inset is the margin, in pixels, around the bracket on every side.
                    int inset = 15;
                    String label1 = "chicken";
                    String label2 = "egg";

                    Stroke stroke = ((Graphics2D)g1).getStroke();
                    ((Graphics2D)g1).setStroke(new BasicStroke((float) treePane.getBranchLineWeight()));
                    ((Graphics2D)g1).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    Painter<Node> painter = treePane.getTaxonLabelPainter();
                    if (painter instanceof BasicLabelPainter) {
                        g1.setFont(((BasicLabelPainter)painter).getLabelFont());
                    }
                    FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);
                    Rectangle2D bounds1 = g1.getFont().getStringBounds(label1, context);
                    Rectangle2D bounds2 = g1.getFont().getStringBounds(label2, context);

                    g1.setColor(treePane.getBackground());
                    g1.fillRect(0, 0, getWidth(), getHeight());
                    g1.setColor(getForeground());
                    // Each branch ends 3 pixels before its label, whose right edge sits at the
                    // inset from the panel's right side.
                    g1.drawLine(inset, inset, getWidth() - (int)bounds1.getWidth() - inset - 3, inset);
                    g1.drawLine(inset, inset, inset, getHeight() - inset);
                    g1.drawLine(inset, getHeight() - inset, getWidth() - (int)bounds2.getWidth() - inset - 3, getHeight() - inset);

                    // Labels are shifted down by half their height so each lines up with its
                    // branch line.
                    g1.drawString(label1, getWidth() - (int)bounds1.getWidth() - inset, inset + (int)bounds1.getHeight()/2 - 1);
                    g1.drawString(label2, getWidth() - (int)bounds2.getWidth() - inset, getHeight() - inset + (int)bounds2.getHeight()/2 - 1);
                    ((Graphics2D)g1).setStroke(stroke);
                }
            }, null);
            // Null means the picker was cancelled and nothing changes; the stored "r,g,b" string
            // has no alpha, so transparency is dropped.
            if (color != null) {
                for (Node node : nodes) {
                    // Written in the same "r,g,b" form that getNodeColor parses.
                    node.setAttribute("nodeColor", color.getRed() + "," + color.getGreen() + "," + color.getBlue());
                }
                modified = true;
                updateActions();
                treePane.recalibrate();
            }
        }
    };


    /**
     * The whole viewer is returned, not just the tree pane.
     */
    public JComponent getComponent() {
        return treeViewer;
    }

    /**
     * Printing goes through TreeViewerPrintable around the whole viewer.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return new TreeViewerPrintable(treeViewer);
    }

    /**
     * Sets all enable flags inside one runnable passed to ThreadUtilities.invokeNowOrLater. The
     * font action is never disabled here.
     */
    public void updateActions() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // Save needs both an unsaved edit and an editable view.
                saveAction.setEnabled(isEditable() && modified);
                updateRootAction();
                swapSiblingsAction.setEnabled(ready && swapNode != null && isEditable());
                colorAction.setEnabled(ready && !treePane.getSelectedNodes().isEmpty() && isEditable());
            }
        });
    }

    /**
     * Also called by getOtherActions, so the Root state is fresh each time the action list is
     * built.
     */
    private void updateRootAction() {
        rootAction.setEnabled(ready && rootSelection != null && (treeViewer.getTreeLayoutType() != TreeViewer.TreeLayoutType.RADIAL) && isEditable());
    }

    /**
     * Editing needs an editable trees document; for a MultipleTreeViewer, only while the first of
     * its trees is displayed.
     */
    private boolean isEditable() {
        if(editableDocument == null) {
            return false;
        }
        // The shown tree is compared with the first tree using equals, so any other tree in the
        // set is read-only.
        if(treeViewer instanceof MultipleTreeViewer) {
            return treeViewer.getTree().equals(((MultipleTreeViewer)treeViewer).getAllTrees().get(0));
        }
        return true;
    }

    /**
     * Action states are refreshed before the provider is handed out.
     */
    public ActionProvider getActionProvider() {
        updateActions();
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            // A new list is built on every call, with root, swap, color and font in that order.
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                updateRootAction();
                actions.add(rootAction);
                actions.add(swapSiblingsAction);
                actions.add(colorAction);
                actions.add(fontAction);

                return actions;
            }
        };
    }
}
