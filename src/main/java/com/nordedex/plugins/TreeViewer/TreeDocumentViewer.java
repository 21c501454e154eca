/*
 * Shows one or several rooted trees from a document in a TreeViewer panel, and offers save,
 * reroot, swap-siblings, color and font actions that mark the viewer modified until saved. The
 * constructor installs the viewer, indexes alignment sequences by name when the document is an
 * alignment, registers a selection listener and loads tree-viewer extensions. Selection changes
 * flow from the tree pane through that listener, which derives the outgroup and swap candidates,
 * refreshes action states, and forwards the selection to extensions and, as whole-sequence
 * intervals, to other viewers. Tree changes reported by the viewer reach extensions through
 * fireTreeChanged, with any branch transform switched off.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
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
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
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

class TreeDocumentViewer extends DocumentViewer {
    /**
     * saveAction replaces this through setViewer, which also resets treePane, so code should reach
     * both through these fields rather than keep its own references.
     */
    private TreeViewer treeViewer;
    /**
     * The exportable component of treeViewer, reassigned on each setViewer call; package-visible
     * because FontAction reads its selection and tree and calls recalibrate.
     */
    TreePane treePane;
    /**
     * Null when the loaded document is not an EditableSameTaxaTreesDocument, which makes canEdit
     * false and so disables every action that updateActions enables.
     */
    private EditableSameTaxaTreesDocument editableDocument;
    private AnnotatedPluginDocument annotatedDocument;
    private List<TreeViewerExtension> extensions = new ArrayList<TreeViewerExtension>();
    /**
     * Alignment sequences keyed by name, used to turn tree taxa into selection intervals; it stays
     * null for non-alignment documents, and updateSequenceSelection then does nothing. With
     * duplicate names, the later index wins.
     */
    private Map<String, SequenceEntry> sequenceEntriesByName;
    /**
     * Kept in alignment order, so an index from an incoming SequenceSelection is looked up by
     * position.
     */
    List<SequenceDocument> sequences;
    private SequenceAlignmentDocument alignment;
    private TreeSelectionListener selectionListener;
    /**
     * When true, canEdit allows editing any tree of a multiple-tree viewer, not just the first.
     */
    private boolean allTreesWritable = false;
    private FilterPanel filterPanel;

    TreePane getTreePane() {
        return treePane;
    }

    /**
     * Pairs an alignment sequence with its row position, so a selected taxon can be reported as a
     * whole-row selection.
     */
    private static class SequenceEntry {
        SequenceDocument sequence;
        int index;

        private SequenceEntry(SequenceDocument sequence, int index) {
            this.sequence = sequence;
            this.index = index;
        }

        public SequenceSelection.SequenceIndex getSequenceIndex() {
            return new SequenceSelection.SequenceIndex(this.index, SequenceUtilities.getSequenceType(sequence), SequenceSelection.SequenceDocumentType.Alignment);
        }

        /**
         * Covers the sequence from 0 to its full length, so selecting a leaf selects its entire
         * row.
         */
        public SequenceSelection.SelectionInterval getSelectionInterval() {
            return new SequenceSelection.SelectionInterval(getSequenceIndex(), new Interval(0, sequence.getSequenceLength()));
        }
    }

    /**
     * Each viewer gets its own palette, built for the TreeViewer class.
     */
    private static ExpandableOptionsControlPalette createPalette() {
        return new ExpandableOptionsControlPalette(TreeViewer.class);
    }
    /**
     * The list goes to setTrees as is, whereas createViewer passes a Utils.copyTree result. Here
     * setupControls is left to initExtensions.
     */
    private static MultipleTreeViewer createMultipleViewer(List<? extends Tree> trees) {
        MultipleTreeViewer viewer = new MultipleTreeViewer(createPalette(), 4);
        viewer.setTrees(trees, 11);
        viewer.setBranchDecorator(new RgbBranchDecorator());
        return viewer;
    }

    /**
     * The branch decorator is set before the tree, and setupControls runs once the tree is in
     * place.
     */
    private static TreeViewer createViewer(RootedTree tree) {
        ExpandableOptionsControlPalette palette = createPalette();
        TreeViewer viewer = new TreeViewer(palette, 4);
        viewer.setBranchDecorator(new RgbBranchDecorator());
        viewer.setTree(Utils.copyTree(tree), 11);
        palette.setupControls();
        return viewer;
    }

    /**
     * Used for documents holding several trees, shown through a MultipleTreeViewer.
     */
    public TreeDocumentViewer(List<RootedTree> trees, AnnotatedPluginDocument doc) {
        this(createMultipleViewer(trees), doc);
    }

    public TreeDocumentViewer(RootedTree tree, AnnotatedPluginDocument doc) {
        this(createViewer(tree), doc);
    }

    public TreeDocumentViewer(TreeViewer viewer, AnnotatedPluginDocument doc) {
        // Must run first: setViewer assigns treePane, which the reference-sequence step and the
        // listener registration below dereference. The panel it adds to already exists, because
        // field initializers run before this body.
        this.setViewer(viewer);
        final PluginDocument pluginDocument = doc.getDocumentOrNull();
        // A document that fails to load gives null here and so a read-only viewer.
        editableDocument = pluginDocument instanceof EditableSameTaxaTreesDocument ? (EditableSameTaxaTreesDocument) pluginDocument : null;
        annotatedDocument = doc;
        // Only alignment documents build the name index and ordered list used to pass selections
        // between viewers.
        if(DocumentType.isAlignment(annotatedDocument)) {
            alignment = (SequenceAlignmentDocument)annotatedDocument.getDocumentOrNull();
            if(alignment != null) {
                sequences = new ArrayList<SequenceDocument>();
                sequenceEntriesByName = new HashMap<String,SequenceEntry>();
                for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    SequenceDocument sequence = alignment.getSequence(i);
                    sequenceEntriesByName.put(sequence.getName(), new SequenceEntry(sequence, i));
                    sequences.add(sequence);
                }
                // A negative reference index skips this step; otherwise the reference sequence's
                // name goes to the tree pane.
                int refSequenceIndex = alignment.getContigReferenceSequenceIndex();
                if(refSequenceIndex >= 0) {
                    String name = alignment.getSequence(refSequenceIndex).getName();
                    treePane.setReferenceSequenceName(name);
                }
            }
        }
        // The class is checked before getDocumentOrCrash, so the cast happens only for
        // DefaultPhylogenyDocument.
        if (DefaultPhylogenyDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            allTreesWritable = ((DefaultPhylogenyDocument)annotatedDocument.getDocumentOrCrash()).areAllTreesWritable();

        }

        // ready gates the root, swap and color actions in updateActions; it is set before the
        // listener and the extensions can trigger an update.
        ready = true;
        // Derives outgroupNode, swapNode and swapIndices from the selection. It starts at an
        // arbitrary selected node and climbs while the parent is also selected. It then either
        // keeps that top node as a clade, or, if selected nodes lie outside its subtree, looks for
        // exactly two selected siblings to swap.
        this.selectionListener = new TreeSelectionListener() {

            public void selectionChanged() {
                RootedTree tree = treePane.getTree();
                Set<Node> selectedNodes = treePane.getSelectedNodes();
                Node singleNode = selectedNodes.isEmpty() ? null : selectedNodes.iterator().next();
                // Swap state is reset on each change, so indices from an earlier selection do not
                // reach swapAction.
                swapNode = null;
                swapIndices[0] = 0;
                swapIndices[1] = 1;
                Node node = singleNode;
                if (node != null) {
                    // Each pass moves one level up, so the loop ends once it reaches a node whose
                    // parent is not selected.
                    while (true) {
                        Node parent = tree.getParent(node);
                        if (selectedNodes.contains(parent)) {
                            node = parent;
                        } else {
                            if (tree.isExternal(node) && selectedNodes.size() == 1) {
                                // just a leaf node
                                node = singleNode;
                                break;
                            }
                            // stop here if every selected node lies in this node's subtree
                            boolean found = false;
                            // Example: selecting internal node A and all its descendants climbs to
                            // A; every selected node is in A's subtree, so A is kept.
                            Set<Node> descendents = new HashSet<Node>();
                            collectSubtree(tree, node, descendents);
                            for (Node n2 : selectedNodes) {
                                if (!descendents.contains(n2)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                break;
                            }
                            // look for exactly two selected children of the parent to swap
                            Node siblingParent = tree.getParent(node);
                            if (siblingParent != null) {
                                List<Node> children = tree.getChildren(siblingParent);
                                int childrenSelected = 0;
                                for (int i = 0; i < children.size(); i++) {
                                    Node child = children.get(i);
                                    if (selectedNodes.contains(child)) {
                                        if (childrenSelected >= 2) {
                                            // no swap selection
                                            childrenSelected = 0;
                                            break;
                                        }
                                        swapIndices[childrenSelected] = i;
                                        childrenSelected++;
                                    }
                                }
                                if (childrenSelected == 2) {
                                    swapNode = siblingParent;
                                }
                            }
                            // A sibling-style selection is neither a clade nor an outgroup
                            // candidate, so node is cleared.
                            node = null;
                            break;
                        }
                    }
                }
                // The root is never an outgroup; a child of the root is accepted only when the
                // tree is conceptually unrooted.
                Node outgroupSelection = (node == tree.getRootNode() ? null : node);
                if (outgroupSelection != null && (tree.conceptuallyUnrooted() || tree.getParent(outgroupSelection) != tree.getRootNode())) {
                    outgroupNode = outgroupSelection;
                }
                // A kept clade with exactly two children becomes the swap target, using the reset
                // indices 0 and 1.
                if (node != null && tree.getChildren(node).size() == 2) {
                    swapNode = node;
                }

                updateActions();

                // Extensions and other viewers hear of the selection only after the action states
                // are refreshed.
                fireSelectionChanged(selectedNodes);
            }
        };
        treePane.addTreeSelectionListener(selectionListener);

        // Extensions are created after the selection listener is registered; initExtensions also
        // sends them the initial tree.
        initExtensions();

        updateActions();

        // Bound to the treePane present at this point.
        createFilterPanel();
    }

    private void createFilterPanel() {
        filterPanel = new FilterPanel(treePane);
    }

    /**
     * Installs a viewer into panel and makes its pane the active treePane. The change listener
     * clears outgroup and swap state, recomputes both from the selection, and passes the changed
     * tree to extensions.
     */
    private void setViewer(TreeViewer viewer) {
        this.treeViewer = viewer;
        panel.add(treeViewer, BorderLayout.CENTER);
        treeViewer.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                outgroupNode = null;
                swapNode = null;
                // Reruns the selection analysis so the outgroup and swap nodes are taken from the
                // changed tree.
                selectionListener.selectionChanged();
                updateActions();
                fireTreeChanged();
            }
        });
        // treePane is set after the listener is attached; the listener reads treePane only when it
        // fires.
        treePane = (TreePane)treeViewer.getExportableComponent();
    }

    /**
     * Turns selected nodes into alignment rows. Nodes with no taxon are skipped. A taxon name
     * missing from the alignment triggers the one-time corrupt-tree check instead of adding a row.
     */
    private void updateSequenceSelection(Collection<Node> nodes) {
        if(sequenceEntriesByName == null) {
            return;
        }
        RootedTree tree = treePane.getTree();
        List<String> names = new ArrayList<String>();
        for(Node n : nodes) {
            Taxon t = tree.getTaxon(n);
            if(t == null) {
                continue;
            }
            names.add(t.getName());
        }
        List<SequenceSelection.SelectionInterval> selectedIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for(String n : names) {
            SequenceEntry entry = sequenceEntriesByName.get(n);
            if(entry == null) {
                showCorruptTreeWarning();
                continue;
            }
            selectedIntervals.add(entry.getSelectionInterval());
        }
        // The class name is sent as the instigator of the selection.
        getOutgoingMessageHandler().setSequenceSelection(new SequenceSelection(selectedIntervals), TreeDocumentViewer.class.getName());
    }



    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // Only sequence selections are handled; any other message returns false.
            public boolean handleMessage(Element xmlMessage, String instigator, boolean canRequestSelectionBack) {
                // don't understand message
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection sequenceSelection, String instigator) {
                // Without an alignment there is nothing to map, so false is returned and the
                // selection is left alone.
                if(alignment == null) {
                    return false;
                }
                RootedTree tree = treePane.getTree();
                Set<Node> nodes = new HashSet<Node>();
                for(SequenceSelection.SequenceIndex sI : sequenceSelection.getSelectedSequenceIndices())  {

                    int index = sI.getSequenceIndex();
                    // Negative indices are skipped; other indices are used as positions in
                    // sequences.
                    if(index < 0) {
                        continue;
                    }
                    // Names are matched to taxa through Taxon.getTaxon; each unmatched name
                    // triggers the warning check and is left out.
                    Node node = tree.getNode(Taxon.getTaxon(sequences.get(index).getName()));
                    if(node == null) { // sequence name does not match a taxon name on tree
                        showCorruptTreeWarning();
                    } else {
                        nodes.add(node);
                    }
                }
                // The collected nodes replace the whole selection, so an incoming selection with
                // no matches clears it.
                treePane.setSelectedNodes(nodes);
                return true;
            }
        };
    }

    /**
     * Makes the warning appear at most once per viewer; getAndSet tests and sets the flag in one
     * step.
     */
    private AtomicBoolean corruptWarningShown = new AtomicBoolean(false);

    private void showCorruptTreeWarning() {
        if(corruptWarningShown.getAndSet(true)) {
            return;  
        }
        String msg = "<html><b>Warning:</b> The taxa in this tree do not match the sequence names in the alignment. " +
                     "Selection cannot be passed between viewers and you will not be able to edit names in the tree." +
                    "\n\nThis problem occurs with trees edited in a previous version of "+ Geneious.getName() + ". " +
                    "If necessary, " +
                    "build the tree again or contact us using " +
                     "the Support button in the Geneious toolbar" +
                    " for assistance.</html>";
        // The dialog also carries a don't-show-again option under its own key.
        Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Corrupt Tree", null, Dialogs.DialogIcon.INFORMATION),
                msg, "corruptTree2", "Don't warn me about corrupt trees");
    }

    /**
     * Each extension adds one Controls section built from its title and panel, and its tree edits
     * come back through treeChangeListener.
     */
    private void addExtension(final TreeViewerExtension extension) {
        extensions.add(extension);
        treeViewer.getControlPalette().addControlsProvider(new ControlsProvider() {
            public void setControlPalette(ControlPalette controlPalette) {
            }

            public List<Controls> getControls(boolean b) {
                List<Controls> result = new ArrayList<Controls>();
                result.add(new Controls(extension.getPanelTitle(), extension.getPanel(), true));
                return result;
            }

            public void setSettings(ControlsSettings controlsSettings) {
            }

            public void getSettings(ControlsSettings controlsSettings) {
            }
        }, false);
        extension.addTreeChangedListener(treeChangeListener);

    }

    /**
     * Receives edits made by extensions. A changed tree replaces the viewer's tree and marks the
     * document modified; a selection change is copied onto the tree pane.
     */
    private TreeChangeListener treeChangeListener = new TreeChangeListener() {
        public void treeChanged(TreeChangeEvent treeChangeEvent) {
            treeViewer.setTree(treeChangeEvent.getTree());
            modified = true;
            updateActions();
        }

        public void selectionChanged(TreeSelectionChangeEvent evt) {
            treePane.setSelectedNodes(evt.getSelectedNodes());
        }
    };

    /**
     * The event is built while any branch transform is switched off, so extensions get the tree
     * without it. The transform is switched back on before any extension is notified.
     */
    private void fireTreeChanged() {
        TransformedRootedTree.Transform branchTransform = treePane.getBranchTransform();
        if (branchTransform != null) {
            // temporarily remove the transform so extensions get the untransformed tree
            treePane.setBranchTransform(false, branchTransform);
        }
        TreeChangeEvent event = new TreeChangeEvent(treePane.getTree());
        if (branchTransform != null) {
            treePane.setBranchTransform(true, branchTransform);
        }
        for (TreeViewerExtension extension : extensions) {
            extension.treeChanged(event);
        }
    }

    /**
     * The sequence selection goes to other viewers before extensions are notified.
     */
    private void fireSelectionChanged(Set<Node> nodeSet) {
        updateSequenceSelection(nodeSet);
        TreeSelectionChangeEvent event = new TreeSelectionChangeEvent(nodeSet);
        for(TreeViewerExtension extension : extensions) {
            extension.selectionChanged(event);
        }
    }

    /**
     * Creates an extension from each registered factory, skipping a species-delimitation factory
     * when the tree is too large. It then builds the palette controls and sends extensions the
     * initial tree.
     */
    private void initExtensions() {
        List<TreeViewerExtension.Factory> factories = PluginUtilities.getTreeViewerExtensionFactories();
        for (TreeViewerExtension.Factory factory : factories) {
            if (factory.getClass().getName().contains("speciesDelimitation")) {
                // Example: with the default limit of 500 and a 650-node tree, that factory is
                // skipped. The size comes from the first tree of an editable document, otherwise
                // from the RootedTreeDocument's tree.
                int maximumTreeSize = UserEditablePreferences.getIntSettingIfNotPresent("TreeViewer.maximumTreeSizeForSpeciesDelimitation", 500);
                int treeSize = editableDocument != null ? editableDocument.getTrees().get(0).getNodes().size() : ((RootedTreeDocument)annotatedDocument.getDocumentOrCrash()).getTree().getNodes().size();
                if (treeSize > maximumTreeSize) {
                    continue;
                }
            }
            TreeViewerExtension extension = factory.createTreeViewerExtension(this, annotatedDocument);
            // A factory returning null adds no extension.
            if (extension != null) {
                addExtension(extension);
            }
        }
        // Called after all extensions are added, so their panels are part of the palette.
        treeViewer.getControlPalette().setupControls();

        // setup initial state
        fireTreeChanged();
    }

    /**
     * Adds root and every node below it, depth-first by recursion.
     */
    private void collectSubtree(RootedTree tree, Node root, Set<Node> descendents) {
        descendents.add(root);
        for (Node node : tree.getChildren(root)) {
            collectSubtree(tree, node, descendents);
        }
    }

    /**
     * Root needs ready, an outgroup candidate from selectionListener, and an editable tree.
     */
    private void updateRootAction() {
        rootAction.setEnabled(ready && outgroupNode != null && canEdit());
    }

    /**
     * False until the constructor has read the document, which keeps the root, swap and color
     * actions disabled until then.
     */
    private boolean ready;
    /**
     * Set by the editing actions and reset to false by saveAction. FontAction puts back its
     * earlier value when bg.a returns null. Save is enabled only while this is true and canEdit
     * holds.
     */
    boolean modified = false;

    /**
     * The node the root action uses as the new outgroup; null when the selection gives none.
     */
    private Node outgroupNode = null;
    /**
     * The parent whose children at swapIndices[0] and swapIndices[1] swapAction exchanges.
     */
    private Node swapNode = null;
    private final int swapIndices[] = new int[]{0,1};

    public JComponent getComponent() {
        return panel;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new TreeViewerPrintable(treeViewer);
    }

    /**
     * Enable states are worked out inside the Runnable, so they read the fields as they stand when
     * it runs.
     */
    public void updateActions() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                saveAction.setEnabled(canEdit() && modified);
                updateRootAction();
                swapAction.setEnabled(ready && swapNode != null && canEdit());
                // Color needs a non-empty selection, while the font action falls back to all nodes
                // when none are selected.
                colorAction.setEnabled(ready && !treePane.getSelectedNodes().isEmpty() && canEdit());

                fontAction.setEnabled(canEdit());
            }
        });
    }

    /**
     * Editing needs an editable document. In a multiple-tree viewer, the shown tree must also
     * equal the first tree unless all trees are writable. Example: showing the third of three
     * trees with allTreesWritable false disables editing.
     */
    private boolean canEdit() {
        return !(editableDocument == null ||
                ((treeViewer instanceof MultipleTreeViewer) &&
                        !((Object)treeViewer.getTree()).equals((((MultipleTreeViewer) treeViewer).getAllTrees().get(0))) &&
                        !allTreesWritable));
    }

    private final JPanel panel = new GPanel(new BorderLayout());

    /**
     * Refreshes action states before handing out the provider.
     */
    public ActionProvider getActionProvider() {
        updateActions();
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                // The root action's state is refreshed directly here as well.
                updateRootAction();
                actions.add(rootAction);
                actions.add(swapAction);
                actions.add(colorAction);
                actions.add(fontAction);
                return actions;
            }

            public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
                List<GeneiousActionToolbar.CustomToolbarComponent> components = new ArrayList<GeneiousActionToolbar.CustomToolbarComponent>();
                // Offers filterPanel as a toolbar component labelled Filter.
                components.add(new GeneiousActionToolbar.CustomToolbarComponent("Filter", filterPanel, 0.0D, true, true));                
                return components;
            }
        };
    }


    /**
     * Writes edits into the editable document and saves it, then rebuilds the viewer from the
     * stored trees.
     */
    GeneiousAction saveAction = new NordedexAction(new GeneiousActionOptions("Save", "Save changes made to the tree to disk", StandardIcons.save.getIcons(),
                    null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true)) {

        public void actionDone(ActionEvent actionEvent) {
            if (!modified) {
                return;
            }
            if (editableDocument != null) {
                // The branch transform is switched off so the document stores the untransformed
                // trees.
                TransformedRootedTree.Transform branchTransform = treePane.getBranchTransform();
                if (branchTransform != null) {
                    // temporarily remove the transform so the untransformed tree is saved
                    treePane.setBranchTransform(false, branchTransform);
                }

                List<RootedTree> trees = new ArrayList<RootedTree>(1);
                // Removes the old viewer before setViewer adds the new one in the centre.
                panel.remove(0);
                TreeViewer newViewer;
                if (treeViewer instanceof MultipleTreeViewer) {
                    // All trees of a multiple viewer are stored, not only the one shown.
                    trees.addAll(((MultipleTreeViewer)treeViewer).getAllTrees());
                    newViewer = createMultipleViewer(trees);
                } else {
                    RootedTree tree = treePane.getTree();
                    trees.add(tree);
                    newViewer = createViewer(tree);

                    // These reset the old viewer's state before it is replaced.
                    swapNode = null;
                    outgroupNode = null;
                    treePane.setSelectedNodes(Collections.<Node>emptySet());
                }
                // From here on, treePane is the new viewer's pane, so restoring the transform
                // below acts on the new pane.
                setViewer(newViewer);
                editableDocument.setTrees(trees);
                if (branchTransform != null) {
                    // restore transform
                    treePane.setBranchTransform(true, branchTransform);
                }
                // Saved only after setTrees has stored the trees in the document.
                annotatedDocument.saveDocument();
                modified = false;
                updateActions();
            } else {
                assert false : "Should not have been able to make changes to a non-editable document";
            }
        }
    };


    /**
     * Reroots on outgroupNode, carries the selection and node attributes over to the rebuilt tree,
     * and marks the document modified.
     */
    GeneiousAction rootAction =
            new NordedexAction(new GeneiousActionOptions("Root", "Root the tree such that the selected nodes are the outgroup",
                    IconUtilities.getIcons("root16.png"), null, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
                public void actionDone(ActionEvent actionEvent) {
                    if (!checkEditingAllowed()) {
                        return;
                    }

                    assert outgroupNode != null;

                    RootedTree tree;
                    // Under a transform, the source tree is rerooted if it has heights; otherwise
                    // the shown tree is used.
                    if (treePane.getTree() instanceof TransformedRootedTree && ((TransformedRootedTree)treePane.getTree()).getSource().hasHeights()) {
                        tree = ((TransformedRootedTree)treePane.getTree()).getSource();
                    } else {
                        tree = treePane.getTree();
                    }
                    if (tree.getRootNode() == outgroupNode) {
                        // can't re-root on root node
                        return;
                    }
                    Node newRoot = outgroupNode;
                    Set<Node> selection = treePane.getSelectedNodes();

                    // Moves attributes along the path from the root to the outgroup before the
                    // tree is copied.
                    pushAttributesUp(tree, newRoot, true);
                    Map<Node, Node> nodeMapping = new HashMap<Node, Node>();
                    // nodeMapping links each old node to its copy, so the selection and outgroup
                    // can be carried over.
                    SimpleRootedTree simpleTree = new SimpleRootedTree(tree, nodeMapping);
                    selection = mapNodes(selection, nodeMapping);
                    // The copy of the outgroup is passed to addNode, and the returned node is the
                    // root given to RootedFromUnrooted.
                    Node outgroupRoot = simpleTree.addNode(nodeMapping.get(newRoot));
                    RootedTree rootedTree = new RootedFromUnrooted(simpleTree, outgroupRoot, false);
                    // drop the old root node if it had fewer than three neighbours
                    if (tree.getRootNode().getDegree() < 3) {
                        // remove artificial rooting
                        Map<Node, Node> secondMapping = new HashMap<Node, Node>();
                        // A second copy maps the nodes again, so the old root is found by chaining
                        // both mappings. This applies when getDegree of the old root is below 3,
                        // for instance 2.
                        rootedTree = new SimpleRootedTree(rootedTree, secondMapping);
                        selection = mapNodes(selection, secondMapping);
                        ((SimpleRootedTree)rootedTree).deleteInternalNode(secondMapping.get(nodeMapping.get(tree.getRootNode())));
                    }

                    colorRootIfNecessary(rootedTree);

                    // update views (selection and model)
                    if (treeViewer.getTreeLayoutType() == TreeViewer.TreeLayoutType.RADIAL) {
                        // Radial layout is switched to rectilinear before the new tree is set.
                        treeViewer.setTreeLayoutType(TreeViewer.TreeLayoutType.RECTILINEAR);
                    }
                    // The mapped selection is shown again on the new tree.
                    treePane.setTree(rootedTree, selection);

                    modified = true;
                    outgroupNode = null;
                    swapNode = null;
                    // Recomputes the outgroup and swap candidates for the selection on the new
                    // tree.
                    selectionListener.selectionChanged();

                    updateActions();

                    // notify extensions this tree has changed
                    fireTreeChanged();
                }

                // Gives the root the color its children share; every child must have a color
                // attribute and all must be equal. Example: two children colored 255,0,0 give the
                // root 255,0,0, while a missing or different color leaves the root unchanged.
                private void colorRootIfNecessary(RootedTree rootedTree) {
                    String rootColor = "";
                    List<Node> children = rootedTree.getChildren(rootedTree.getRootNode());
                    for (int i =0; i<children.size(); i++) {
                        Node child = children.get(i);
                        Object color = child.getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
                        if (color == null) {
                            return;
                        }
                        String nextColor = color.toString();
                        if (i == 0) {
                            rootColor = nextColor;
                        } else {
                            if (!nextColor.equals(rootColor)) {
                                return;
                            }
                        }
                    }
                    rootedTree.getRootNode().setAttribute(TreeViewerUtilities.KEY_NODE_COLOR, rootColor);
                }
            };

    /**
     * Along the path from the tree root down to node, each ancestor below the tree root moves its
     * attributes, except node color, to its parent and drops them. Node itself, called with isRoot
     * true, keeps its own. Recursion reaches the top first: for root R, then A, B and outgroup N,
     * A's attributes move to R, then B's move to A.
     */
    private static void pushAttributesUp(RootedTree tree, Node node, boolean isRoot) {
        Node parent = tree.getParent(node);
        if (parent != null) {
            pushAttributesUp(tree, parent, false);
            if (!isRoot) {
                for (Map.Entry<String, Object> entry : node.getAttributeMap().entrySet()) {
                    String key = entry.getKey();
                    if(key.equals(TreeViewerUtilities.KEY_NODE_COLOR)) {
                        continue;
                    }
                    parent.setAttribute(key, entry.getValue());
                }
                // The names are copied into a list so removing attributes does not disturb the
                // iteration.
                for(String key : new ArrayList<String>(node.getAttributeNames())) {
                    if (key.equals(TreeViewerUtilities.KEY_NODE_COLOR)) {
                        continue;
                    }
                    node.removeAttribute(key);
                }
            }
        }
    }

    /**
     * Nodes with no mapping are dropped from the result.
     */
    private static Set<Node> mapNodes(Set<Node> source, Map<Node, Node> mapping) {
        Set<Node> result = new HashSet<Node>();
        for (Node n : source) {
            Node newNode = mapping.get(n);
            if (newNode != null) {
                result.add(newNode);
            }
        }
        return result;
    }

    /**
     * Swaps the children of swapNode at swapIndices, on a SimpleRootedTree copy when the tree is
     * not already one, and shows the result with the selection kept.
     */
    GeneiousAction swapAction =
            new NordedexAction(
                    new GeneiousActionOptions("Swap Siblings",
                    "Swap two selected siblings or the children of the selected node, maintaining the topology of the tree",
                    IconUtilities.getIcons("swap16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false,
                    false, null, true)) {
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                }

                public void actionDone(ActionEvent actionEvent) {
                    if (!checkEditingAllowed()) {
                        return;
                    }

                    assert swapNode != null;
                    RootedTree tree = treePane.getTree();

                    Collection<Node> selection = treePane.getSelectedNodes();
                    Node node = swapNode;
                    // For a leaf, the tree is set back unchanged.
                    if (!tree.isExternal(node)) {
                        // The swap acts on the untransformed source tree, and that tree is what
                        // the pane then receives.
                        RootedTree tree2 = tree instanceof TransformedRootedTree ? ((TransformedRootedTree)tree).getSource() : tree;
                        SimpleRootedTree simpleTree;
                        if (tree2 instanceof SimpleRootedTree) {
                            simpleTree = (SimpleRootedTree)tree2;
                        } else {
                            // Copying means every stored node reference, namely the swap node, the
                            // outgroup and the selection, is remapped to the copy.
                            Map<Node, Node> nodeMapping = new HashMap<Node, Node>(tree2.getNodes().size());
                            simpleTree = new SimpleRootedTree(tree2, nodeMapping);
                            node = swapNode = nodeMapping.get(swapNode);
                            assert swapNode != null;
                            if (outgroupNode != null) {
                                outgroupNode = nodeMapping.get(outgroupNode);
                                assert outgroupNode != null;
                            }
                            Collection<Node> newSelection = new ArrayList<Node>();
                            for (Node n : selection) {
                                newSelection.add(nodeMapping.get(n));
                            }
                            selection = newSelection;
                        }
                        // When tree2 was already a SimpleRootedTree, the swap changes it in place.
                        simpleTree.swapNodes(node, swapIndices[0], swapIndices[1]);
                        tree = simpleTree;
                    }
                    treePane.setTree(tree, selection);

                    modified = true;
                    updateActions();
                }
            };

    /**
     * Nodes without a color attribute count as black.
     */
    private Color getNodeColor(Node node) {
        Object colorAtt = node.getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
        return colorAtt == null ? Color.black : RgbBranchDecorator.getColorFromString(colorAtt.toString());
    }

    /**
     * FontAction reaches treePane, modified and checkEditingAllowed through this viewer.
     */
    GeneiousAction fontAction = new FontAction(this, new GeneiousActionOptions("Font...", "Change the size and style of the selected node labels",
            IconUtilities.getIcons("text16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true));

    /**
     * Lets the user pick one color for all selected nodes, with a preview drawn in the tree's
     * label font and branch weight.
     */
    GeneiousAction colorAction = new NordedexAction(new GeneiousActionOptions("Color Nodes...",
            "Change the color of the selected nodes",
            IconUtilities.getIcons("colorPalette_16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        public void actionDone(ActionEvent actionEvent) {
            if (!checkEditingAllowed()) {
                return;
            }

            Set<Node> selection = treePane.getSelectedNodes();
            Node[] nodes;
            nodes = selection.toArray(new Node[treePane.getSelectedNodes().size()]);
            if(nodes.length == 0) {
                return;
            }
            // The chooser starts at the shared color, or at black when the nodes differ; for
            // example, one red and one blue node start at black.
            Color color = getNodeColor(nodes[0]);
            for (Node node : nodes) {
                if (!getNodeColor(node).equals(color)) {
                    color = Color.black;
                }
            }
            if(color == null) {
                assert false;
                return;
            }
            // The preview panel asks for 200 by 75 pixels.
            Color result = GuiUtilities.getUserSelectedColor(color, new JPanel() {
                public Dimension getPreferredSize() {
                    return new Dimension(200, 75);
                }

                // Draws a stem with two branches, each ending in a label. The label widths keep
                // the lines clear of the text, and the old stroke is restored afterwards.
                public void paintComponent(Graphics g) {
                    int padding = 15;
                    String smallString = "chicken";
                    String bigString = "egg";
                    Stroke oldStroke = ((Graphics2D)g).getStroke();
                    ((Graphics2D)g).setStroke(new BasicStroke(treePane.getBranchLineWeight()));
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    Painter painter = treePane.getTaxonLabelPainter();
                    if (painter instanceof BasicLabelPainter) {
                        g.setFont(((BasicLabelPainter) painter).getLabelFont());
                    }
                    Rectangle2D smallBounds = g.getFont().getStringBounds(smallString, new FontRenderContext(new AffineTransform(), true, true));
                    Rectangle2D bigBounds = g.getFont().getStringBounds(bigString, new FontRenderContext(new AffineTransform(), true, true));

                    g.setColor(treePane.getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(getForeground());
                    g.drawLine(padding, padding, getWidth() - (int) smallBounds.getWidth() - padding - 3, padding);
                    g.drawLine(padding, padding, padding, getHeight() - padding);
                    g.drawLine(padding, getHeight() - padding, getWidth() - (int) bigBounds.getWidth() - padding - 3, getHeight() - padding);

                    g.drawString(smallString, getWidth() - (int) smallBounds.getWidth() - padding, padding
                            + (int) smallBounds.getHeight() / 2 - 1);
                    g.drawString(bigString, getWidth() - (int) bigBounds.getWidth() - padding, getHeight() - padding
                            + (int) bigBounds.getHeight() / 2 - 1);
                    ((Graphics2D)g).setStroke(oldStroke);
                }
            }, "Choose color");
            if (result != null) {
                for (Node node : nodes) {
                    // The color is stored as red,green,blue text, for example 255,128,0; a null
                    // result leaves the nodes unchanged.
                    node.setAttribute(TreeViewerUtilities.KEY_NODE_COLOR, result.getRed() + "," + result.getGreen() + "," + result.getBlue());
                }
                modified = true;
                updateActions();
                treePane.recalibrate();
            }
        }
    };

    /**
     * Null means editing is allowed; otherwise it holds the message shown when an edit is
     * attempted.
     */
    private String editingDisabledMessage = null;

    /**
     * Enabling clears the message, so a message passed with true is ignored.
     */
    public void setEditingEnabled(boolean enabled, String message) {
        editingDisabledMessage = (enabled ? null : message);
    }

    /**
     * Editing actions call this first; while editing is disabled it shows the message and returns
     * false.
     */
    final boolean checkEditingAllowed() {
        if(editingDisabledMessage != null) {
            Dialogs.showMessageDialog(editingDisabledMessage);
            return false;
        }
        return true;
    }
}
