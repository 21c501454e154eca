/*
 * Shows one or more rooted trees in a TreeViewer or MultipleTreeViewer and lets the user reroot,
 * swap siblings, recolor nodes and change label fonts, then writes the edited trees back into an
 * editable document. The constructor builds the viewer, indexes alignment sequences by name,
 * registers a selection listener that works out outgroupNode and swapNode, loads extensions and
 * refreshes the action states. Each edit action replaces or mutates the tree in treePane, sets
 * treeModified and calls updateActionStates; the save action takes the trees out, rebuilds the
 * viewer and saves the document. Tree selections are sent out as sequence selections, and incoming
 * sequence selections select the taxa whose names match. Extensions get tree and selection events
 * and can push trees back through treeChangeListener.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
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
import com.nordedex.geneious.publicapi.laf.UI;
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
import com.nordedex.utilities.FontUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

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

/**
 * Holds the editing state for one document: the current viewer and its pane, the node offered as
 * outgroup, the parent whose two children would be swapped, and whether there are unsaved edits.
 */
class TreeDocumentViewer extends DocumentViewer {
    /**
     * Set true near the end of the constructor; until then the root, swap and color actions stay
     * disabled whatever else is true.
     */
    private boolean initialized;

    /**
     * Set by every edit path, including trees pushed back by extensions, and cleared only after a
     * save; the save action is enabled only while it is true.
     */
    boolean treeModified = false;
    /**
     * Chosen by the selection listener; null keeps the root action disabled, and it is reset to
     * null after rooting, after a single-tree save and on any viewer change.
     */
    private Node outgroupNode = null;
    /**
     * Internal node whose children at swapChildIndices are exchanged by swapSiblingsAction; null
     * disables that action.
     */
    private Node swapNode = null;
    /**
     * Positions in swapNode's child list. They default to {0, 1} for the case of one selected node
     * with two children, and the selection listener overwrites them when two sibling nodes are
     * selected.
     */
    private final int[] swapChildIndices = new int[]{0, 1};
    /**
     * getAndSet returns the previous value, so the corrupt-tree dialog appears at most once for
     * the lifetime of this viewer.
     */
    private final AtomicBoolean corruptWarningShown = new AtomicBoolean(false);

    GeneiousAction saveAction = new NordedexAction(new GeneiousActionOptions("Save", "Save changes made to the tree to disk", StandardIcons.save.getIcons(), null,
            GeneiousActionOptions.MainMenu.NotPresent,
            false, true, null,
            true)) {
        @Override
        public void actionDone(ActionEvent e) {
            // With no edit since the last save there is nothing to write.
            if (!treeModified) {
                return;
            }
            if (editableDocument != null) {
                // The transform is kept so that it can be switched off while the trees are read
                // and then put back afterwards.
                TransformedRootedTree.Transform transform = treePane.getBranchTransform();
                // switch the transform off while the trees are taken from the viewer
                if (transform != null) {
                    treePane.setBranchTransform(false, transform);
                }
                List<Tree> allTrees = new ArrayList<Tree>(1);
                TreeViewer newViewer;
                // The panel only ever receives the viewer from setTreeViewer, so index 0 is the
                // current viewer, and it is removed before the replacement is added.
                panel.remove(0);
                // For several trees, all of them are taken from the viewer. For a single tree, the
                // pane's tree is rebuilt into a fresh viewer, and node references and the
                // selection tied to the old tree are cleared.
                if (treeViewer instanceof MultipleTreeViewer) {
                    allTrees.addAll(((MultipleTreeViewer) treeViewer).getAllTrees());
                    newViewer = createMultipleViewer(allTrees);
                } else {
                    RootedTree newTree = treePane.getTree();
                    allTrees.add(newTree);
                    newViewer = createViewer(newTree);
                    swapNode = null;
                    outgroupNode = null;
                    // This still runs against the old pane, because treePane only changes inside
                    // setTreeViewer below.
                    treePane.setSelectedNodes(Collections.<Node>emptySet());
                }

                // setTreeViewer replaces both treeViewer and treePane, so the transform restored
                // below is applied to the new pane rather than the one it was taken from.
                setTreeViewer(newViewer);

                editableDocument.setTrees(allTrees);
                if (transform != null) {
                    // put back the original transform object.
                    treePane.setBranchTransform(true, transform);
                }
                // The trees are handed to the editable document first and then persisted through
                // the annotated document.
                annotatedDocument.saveDocument();

                treeModified = false;
                // treeModified is now false, so this disables the save action.
                updateActionStates();
            } else {
                assert false : "Should not have been able to make changes to a non-editable document";
            }
        }
    };

    GeneiousAction rootAction = new NordedexAction(new GeneiousActionOptions("Root", "Root the tree such that the selected nodes are the outgroup",
            IconUtilities.getIconsFromPrefix("root"), null,
            GeneiousActionOptions.MainMenu.NotPresent,
            false, false, null,
            true)) {
        @Override
        public void actionDone(ActionEvent e) {
            // When editing is disabled, checkEditingEnabled shows the reason and the action stops.
            if (!checkEditingEnabled()) return;

            assert outgroupNode != null;

            RootedTree tree;
            // When the pane shows a transformed view whose source has heights, rerooting works on
            // that source; otherwise it works on the pane's tree.
            if (treePane.getTree() instanceof TransformedRootedTree && ((TransformedRootedTree)treePane.getTree()).getSource().hasHeights()) {
                tree = ((TransformedRootedTree)treePane.getTree()).getSource();
            } else {
                tree = treePane.getTree();
            }
            // Rooting at the node that is already the root would change nothing.
            if (tree.getRootNode() == outgroupNode) {
                return;
            }
            Node outgroup = outgroupNode;
            Set<Node> selectedNodes = treePane.getSelectedNodes();

            // Only the attribute keys shown by a BasicLabelPainter for branch labels are moved
            // along the path to the old root; with any other painter keysToMove stays empty and
            // transferAttributes changes nothing.
            BasicLabelPainter painter = null;
            if (treePane.getBranchLabelPainter() instanceof BasicLabelPainter) {
                painter = (BasicLabelPainter)treePane.getBranchLabelPainter();
            }

            HashSet<String> keysToMove = new HashSet<String>();
            if(painter != null) {
                Stream.of(painter.getAttributes()).forEach(keysToMove::add);
            }
            // This runs on the source tree before it is copied into simpleTree, so the copy is
            // built from the moved values.
            transferAttributes(tree, outgroup, true, keysToMove);

            Map<Node, Node> map = new HashMap<Node, Node>();
            // map takes each source node to its copy and is used to translate the selection and
            // the outgroup into the copy.
            SimpleRootedTree simpleTree = new SimpleRootedTree(tree, map);

            Set<Node> nodes = mapNodes(selectedNodes, map);
            outgroup = map.get(outgroup);
            // The node that addNode returns for the outgroup is the position RootedFromUnrooted
            // uses as the new root.
            Node outgroupParent = simpleTree.addNode(outgroup);
            RootedTree newRoot = new RootedFromUnrooted(simpleTree, outgroupParent, false);

            if(tree.getRootNode().getDegree() < 3) { // We have a rooted input tree. Remove the redundant node we created.
                HashMap<Node, Node> simpleTreeToRootedMap = new HashMap<Node, Node>();
                newRoot = new SimpleRootedTree(newRoot, simpleTreeToRootedMap);
                nodes = mapNodes(nodes, simpleTreeToRootedMap);
                // The old root is found by chaining both maps, source to simpleTree and then
                // simpleTree to the second copy, and that node is the one deleted.
                outgroupParent = map.get(tree.getRootNode());
                outgroupParent = simpleTreeToRootedMap.get(outgroupParent);
                ((SimpleRootedTree)newRoot).deleteInternalNode(outgroupParent);
            }

            // The colour is applied to the new root only if its children agree on a colour.
            colorRootIfNecessary(newRoot);

            if(treeViewer.getTreeLayoutType() == TreeViewer.TreeLayoutType.RADIAL) {
                treeViewer.setTreeLayoutType(TreeViewer.TreeLayoutType.RECTILINEAR);
            }
            // The selection carries over through the maps; selected nodes with no image in the new
            // tree are dropped by mapNodes.
            treePane.setTree(newRoot, nodes);

            treeModified = true;
            outgroupNode = null;
            swapNode = null;
            // The outgroup and swap candidates are recomputed for the new tree before the action
            // states are refreshed and the extensions are told about the change.
            selectionListener.selectionChanged();
            updateActionStates();
            notifyTreeChanged();
        }

        // Gives the root its children's colour only when every child has a colour attribute and
        // all the strings are equal. For example, children "255,0,0" and "255,0,0" give the root
        // "255,0,0", while one child with no attribute or a different string leaves the root
        // unchanged.
        private void colorRootIfNecessary(RootedTree tree) {
            String rootColor = "";

            List<Node> children = tree.getChildren(tree.getRootNode());
            for(int i = 0; i < children.size(); i++) {
                Object colorAttribute = children.get(i).getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
                if(colorAttribute == null) {
                    return;
                }
                String newColor = colorAttribute.toString();
                if(i == 0) {
                    rootColor = newColor;
                } else {
                    if(!newColor.equals(rootColor)) {
                        return;
                    }
                }

            }
            tree.getRootNode().setAttribute(TreeViewerUtilities.KEY_NODE_COLOR, rootColor);
        }

    };

    /**
     * Walks from node up to the root and moves the keysToMove attributes, except the colour, off
     * each non-top node onto its parent. The root end is handled first, so a parent has already
     * passed on its own values before it receives its child's. For the path O→P→Q→R, where R is a
     * root with children Q and S, Q's values move to S, then P's move to Q, and O is the top node,
     * so it keeps its values.
     */
    private static void transferAttributes(RootedTree tree, Node node, boolean topNode, Set<String> keysToMove) {
        Node parent = tree.getParent(node);
        if (parent == null) {
            return;
        } else {
            transferAttributes(tree, parent, false, keysToMove);
        }
        // For a child of a root with exactly two children, the values go to its sibling rather
        // than to the root.
        if (parent.equals(tree.getRootNode()) && tree.getChildren(parent).size() == 2) {
            Optional<Node> cousin = tree.getChildren(parent).stream().filter(n -> !n.equals(node)).findFirst();
            assert cousin.isPresent();
            parent = cousin.get();
        }

        // The top node (the outgroup) gives up none of its attributes.
        if (topNode) {
            return;
        }

        for (Map.Entry<String, Object> entry : node.getAttributeMap().entrySet()) {
            String key = entry.getKey();
            if(key.equals(TreeViewerUtilities.KEY_NODE_COLOR) || !keysToMove.contains(entry.getKey())) {
                continue;
            }
            parent.setAttribute(key, entry.getValue());
        }
        // The names are copied into a list first, so removeAttribute does not change the
        // collection being iterated.
        for (String key : new ArrayList<String>(node.getAttributeNames())) {
            if(key.equals(TreeViewerUtilities.KEY_NODE_COLOR) || !keysToMove.contains(key)) {
                continue;
            }
            node.removeAttribute(key);
        }
    }

    /**
     * Translates a node set through map and drops nodes that have no image, so the result may be
     * smaller than the input and never contains null.
     */
    private static Set<Node> mapNodes(Set<Node> nodes, Map<Node, Node> map) {
        Set<Node> nodes2 = new HashSet<Node>();
        for(Node n : nodes) {
            Node newNode = map.get(n);
            if(newNode != null) nodes2.add(newNode);
        }
        return nodes2;
    }

    GeneiousAction swapSiblingsAction = new NordedexAction(new GeneiousActionOptions("Swap Siblings",
                                                                         "Swap two selected siblings or the children of the selected node, " +
                                                                         "maintaining the topology of the tree",
                                                               IconUtilities.getIcons("swap16.png"), GeneiousActionOptions.Category.None,
                                                               GeneiousActionOptions.MainMenu.NotPresent, false, false,
                                                               null, true)) {

        @Override
        public void setEnabled(boolean newValue) {
            super.setEnabled(newValue);
        }

        @Override
        public void actionDone(ActionEvent e) {
            if (!checkEditingEnabled()) return;

            assert swapNode != null;

            RootedTree tree = treePane.getTree();
            Collection<Node> selectedNodes  = treePane.getSelectedNodes();
            Node node = swapNode;
            // For an external node no swap is made, and the tree is only set again below.
            if (!tree.isExternal(node)) {
                // The swap is made on the source of a transformed view.
                if (tree instanceof TransformedRootedTree) {
                    tree = ((TransformedRootedTree)tree).getSource();
                }

                // swapNodes belongs to SimpleRootedTree, so any other tree is first copied into
                // one. swapNode, outgroupNode and the selection are then remapped to the copy's
                // nodes, so they refer to the tree that is shown next.
                if (!(tree instanceof SimpleRootedTree)) {
                    Map<Node, Node> map = new HashMap<Node, Node>(tree.getNodes().size());
                    tree = new SimpleRootedTree(tree, map);

                    node = swapNode = map.get(swapNode);
                    assert swapNode != null;
                    if (outgroupNode != null) {
                        outgroupNode = map.get(outgroupNode);
                        assert outgroupNode != null;
                    }
                    Collection<Node> newSelectedNodes = new ArrayList<Node>();
                    for (Node oldNode : selectedNodes) {
                        newSelectedNodes.add(map.get(oldNode));
                    }
                    selectedNodes = newSelectedNodes;
                }

                ((SimpleRootedTree)tree).swapNodes(node, swapChildIndices[0], swapChildIndices[1]);
            }
            // The pane shows the swapped tree with the same selection. Unlike rooting, this path
            // does not notify extensions.
            treePane.setTree((RootedTree)tree, selectedNodes);

            treeModified = true;
            updateActionStates();
        }
    };


    /**
     * Reads the colour attribute string, in the "r,g,b" form written by colorAction, and parses it
     * with RgbBranchDecorator; a node with no colour counts as themed black.
     */
    private Color getNodeColor(Node node) {
        Object color = node.getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
        if (color == null) {
            return UI.ThemeInvertedColor.THEMED_BLACK;
        }
        return RgbBranchDecorator.getColorFromString(color.toString());
    }

    GeneiousAction fontAction = new NordedexAction(new GeneiousActionOptions("Font...", "Change the size and style of the selected node labels",
            IconUtilities.getIcons("text16.png"),
            GeneiousActionOptions.Category.None,
            GeneiousActionOptions.MainMenu.NotPresent, false, false,
            null, true)) {

        @Override
        public void actionDone(ActionEvent e) {
            if (!checkEditingEnabled()) return;

            // With no selection, the font change applies to every node in the tree.
            Node[] nodes = treePane.getSelectedNodes().toArray(new Node[treePane.getSelectedNodes().size()]);
            if (nodes.length == 0) {
                Set<Node> allNodes = treePane.getTree().getNodes();
                nodes = allNodes.toArray(new Node[allNodes.size()]);
            }

            Font font = null;
            Map<Font, Integer> fontFrequencies = new HashMap<Font, Integer>();
            Map<Node, Font> nodeFonts = new HashMap<Node, Font>();

            for (Node node : nodes) {
                Object attribute = node.getAttribute(TreeViewerUtilities.KEY_LABEL_FONT);
                Font nodeFont;
                // A missing attribute counts as the default font, while a value that cannot be
                // parsed ends the whole action with no dialog.
                if (attribute == null) {
                    nodeFont = FontUtilities.DEFAULT_FONT;
                } else {
                    try {
                        nodeFont = TreeViewerUtilities.fontFromString(attribute.toString());
                    } catch (IllegalArgumentException e1) {
                        return;
                    }
                }

                // Counts how many nodes use each font, so that the dialog opens on the most common
                // one. For example, three default-font nodes and one bold node give the default
                // font. Only a strictly greater count replaces the current choice, so a tie keeps
                // whichever font the HashMap iterates first.
                int count = 1;
                if (fontFrequencies.get(nodeFont) != null) {
                    count += fontFrequencies.get(nodeFont);
                }
                fontFrequencies.put(nodeFont, count);
                nodeFonts.put(node, nodeFont);
            }

            int mostFrequency = 0;
            for (Map.Entry<Font, Integer> fontFrequency : fontFrequencies.entrySet()) {
                if (fontFrequency.getValue() > mostFrequency) {
                    font = fontFrequency.getKey();
                    mostFrequency = fontFrequency.getValue();
                }
            }

            // The listener applies each change at once to all target nodes and marks the tree
            // modified; treeWasModified is kept so that a cancel can undo that flag.
            final Node[] targetNodes = nodes;
            final boolean treeWasModified = treeModified;
            Font newFont = FontUtilities.chooseFont(null, font, new FontUtilities.FontChangeListener() {
                @Override
                public void fontChanged(Font font) {
                    for (Node node : targetNodes) {
                        node.setAttribute(TreeViewerUtilities.KEY_LABEL_FONT, TreeViewerUtilities.fontToString(font));
                    }
                    treeModified = true;
                    updateActionStates();
                    treePane.recalibrate();
                }
            });

            if (newFont == null) {
                // no font was returned, so restore the original fonts
                for (Map.Entry<Node, Font> entry : nodeFonts.entrySet()) {
                    entry.getKey().setAttribute(TreeViewerUtilities.KEY_LABEL_FONT, TreeViewerUtilities.fontToString(entry.getValue()));
                }
                // Restores the modified flag to its value from before the dialog, so a cancelled
                // preview does not leave save enabled.
                treeModified = treeWasModified;
                updateActionStates();
                treePane.recalibrate();
            }
        }


    };

    GeneiousAction colorAction = new NordedexAction(new GeneiousActionOptions("Color Nodes...", "Change the color of the selected nodes",
            IconUtilities.getIcons("colorPalette_16.png", "colorPalette24.png", "colorPalette32.png", "colorPalette48.png", "colorPalette64.png"), GeneiousActionOptions.Category.None,
            GeneiousActionOptions.MainMenu.NotPresent, false, false,
            null, true)) {

        @Override
        public void actionDone(ActionEvent e) {
            if (!checkEditingEnabled()) return;

            // An empty selection does nothing; updateActionStates also keeps this action disabled
            // in that case.
            Node[] nodes = treePane.getSelectedNodes().toArray(new Node[treePane.getSelectedNodes().size()]);
            if (nodes.length == 0) {
                return;
            }

            // The dialog starts on the shared colour of the selected nodes, or on themed black if
            // any two of them differ.
            Color existingColor = getNodeColor(nodes[0]);
            for (Node node : nodes) {
                if (!getNodeColor(node).equals(existingColor)) {
                    // use black for multiple colors
                    existingColor = UI.ThemeInvertedColor.THEMED_BLACK;
                }
            }
            if (existingColor == null) {
                assert false;
                return;
            }
            // The preview panel is 200 by 75 pixels and draws a small branch using the pane's line
            // weight and its taxon label font.
            Color newColor = GuiUtilities.getUserSelectedColor(existingColor, new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(200, 75);
                }

                @Override
                public void paintComponent(Graphics g) {
                    // draw a small sample branch with two labelled tips
                    int border = 15;
                    String chickenLabel = "chicken";
                    String eggLabel = "egg";

                    Stroke strokeOld = ((Graphics2D)g).getStroke();
                    ((Graphics2D)g).setStroke(new BasicStroke(treePane.getBranchLineWeight()));
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    Painter painter = treePane.getTaxonLabelPainter();
                    if(painter instanceof BasicLabelPainter) {
                        g.setFont(((BasicLabelPainter) painter).getLabelFont());
                    }

                    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
                    Rectangle2D chickenBounds = g.getFont().getStringBounds(chickenLabel, frc);
                    Rectangle2D eggBounds = g.getFont().getStringBounds(eggLabel, frc);

                    // erase
                    g.setColor(treePane.getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());

                    g.setColor(getForeground());
                    // Each horizontal line stops 3 pixels short of its label. With a width of 200,
                    // a label 50 wide and a border of 15, the line ends at x = 132 and the label
                    // starts at x = 135.
                    g.drawLine(border, border, getWidth() - (int) chickenBounds.getWidth() - border - 3, border);
                    g.drawLine(border, border, border, getHeight() - border);
                    g.drawLine(border, getHeight() - border, getWidth() - (int) eggBounds.getWidth() - border - 3, getHeight() - border);
                    // The baseline is set half the text height below the line, minus 1, which puts
                    // the label roughly level with its line.
                    g.drawString(chickenLabel, getWidth() - (int) chickenBounds.getWidth() - border,
                            border + (int) chickenBounds.getHeight() / 2 - 1);
                    g.drawString(eggLabel, getWidth() - (int) eggBounds.getWidth() - border,
                            getHeight() - border + (int) eggBounds.getHeight() / 2 - 1);

                    ((Graphics2D)g).setStroke(strokeOld);
                }
            }, "Choose color");
            if (newColor != null) {
                for (Node node : nodes) {
                    // The colour is stored as decimal "r,g,b" with no alpha; for example, pure red
                    // becomes "255,0,0", which is the form getNodeColor parses back.
                    node.setAttribute(TreeViewerUtilities.KEY_NODE_COLOR, newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue());
                }
                treeModified = true;
                updateActionStates();
                treePane.recalibrate();
            }
        }
    };

    /**
     * The component returned by getComponent; the current viewer always sits in its centre.
     */
    private final JPanel panel = new GPanel(new BorderLayout());
    private TreeViewer treeViewer;

    /**
     * The pane of the current viewer; setTreeViewer replaces it, and a reference held from before
     * that points at the old pane.
     */
    TreePane treePane;

    /**
     * Null when the document is not an EditableSameTaxaTreesDocument, in which case canEditTree is
     * always false.
     */
    private EditableSameTaxaTreesDocument editableDocument;
    private AnnotatedPluginDocument annotatedDocument;
    private List<TreeViewerExtension> extensions = new ArrayList<TreeViewerExtension>();

    /**
     * Maps each alignment sequence name to the sequence and its row; it stays null when the
     * document is not an alignment, and outgoing selection is then skipped.
     */
    private Map<String, SequenceEntry> sequenceEntries;
    /**
     * Sequences in alignment order, used to turn incoming row indices into taxon names.
     */
    List<SequenceDocument> sequences;
    private SequenceAlignmentDocument alignment;

    private TreeSelectionListener selectionListener;
    /**
     * Set from DefaultPhylogenyDocument; when true, trees other than the first in a multi-tree
     * viewer may also be edited.
     */
    private boolean allTreesWritable = false;
    private FilterPanel filterPanel;

    TreePane getTreePane() {
        return treePane;
    }

    /**
     * Links one alignment row to its sequence so that a selected taxon can be sent out as a
     * selection of that row.
     */
    private static class SequenceEntry {
        SequenceDocument sequence;
        int index;

        private SequenceEntry(SequenceDocument sequence, int index) {
            this.sequence = sequence;
            this.index = index;
        }

        public SequenceSelection.SequenceIndex getSequenceIndex() {
            return new SequenceSelection.SequenceIndex(index, SequenceUtilities.getSequenceType(sequence),
                    SequenceSelection.SequenceDocumentType.Alignment);
        }

        /**
         * Covers the whole sequence, from 0 to its length.
         */
        public SequenceSelection.SelectionInterval getSelectionInterval() {
            return new SequenceSelection.SelectionInterval(getSequenceIndex(), new Interval(0, sequence.getSequenceLength()));
        }
    }

    private static ExpandableOptionsControlPalette createControlPalette() {
        return new ExpandableOptionsControlPalette(TreeViewer.class);
    }

    /**
     * Installs RgbBranchDecorator, the same class getNodeColor uses to parse colour strings.
     * Unlike createViewer it does not call setupControls; loadExtensions does that later for both
     * kinds of viewer.
     */
    private static MultipleTreeViewer createMultipleViewer(List<? extends Tree> trees) {
        MultipleTreeViewer multipleViewer = new MultipleTreeViewer(createControlPalette(), 4);
        multipleViewer.setTrees(trees, 11);
        multipleViewer.setBranchDecorator(new RgbBranchDecorator());
        return multipleViewer;
    }

    private static TreeViewer createViewer(RootedTree tree) {
        ExpandableOptionsControlPalette controlPalette = createControlPalette();
        TreeViewer treeViewer = new TreeViewer(controlPalette, 4);
        treeViewer.setBranchDecorator(new RgbBranchDecorator());
        // Controls are set up only after the tree is in place.
        treeViewer.setTree(Utils.copyTree(tree, false), 11);

        controlPalette.setupControls();
        return treeViewer;
    }

    public TreeDocumentViewer(List<RootedTree> trees, final AnnotatedPluginDocument adoc) {
        this(createMultipleViewer(trees), adoc);
    }

    public TreeDocumentViewer(RootedTree tree, final AnnotatedPluginDocument doc) {
        this(createViewer(tree), doc);
    }

    public TreeDocumentViewer(TreeViewer viewer, AnnotatedPluginDocument doc) {

        // Must run first, because treePane is set here and the alignment code below uses it.
        setTreeViewer(viewer);

        PluginDocument pDoc = doc.getDocumentOrNull();
        this.editableDocument = pDoc instanceof EditableSameTaxaTreesDocument?(EditableSameTaxaTreesDocument)pDoc:null;
        this.annotatedDocument = doc;

        // For an alignment, every row is indexed by sequence name and order, so that selections
        // can pass between the tree and the alignment.
        if (DocumentType.isAlignment(annotatedDocument)) {
            alignment = (SequenceAlignmentDocument)annotatedDocument.getDocumentOrNull();

            if(alignment != null) {
                sequences = new ArrayList<SequenceDocument>();
                sequenceEntries = new HashMap<String, SequenceEntry>();

                for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    SequenceDocument sequence = alignment.getSequence(i);
                    sequenceEntries.put(sequence.getName(), new SequenceEntry(sequence, i));
                    sequences.add(sequence);
                }

                // A non-negative contig reference index marks a reference row, whose name is
                // passed to the pane.
                int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
                if(contigReferenceSequenceIndex >= 0) {
                    String referenceSequenceName = alignment.getSequence(contigReferenceSequenceIndex).getName();
                    treePane.setReferenceSequenceName(referenceSequenceName);
                }
            }
        }

        if(DefaultPhylogenyDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            allTreesWritable = ((DefaultPhylogenyDocument)annotatedDocument.getDocumentOrCrash()).areAllTreesWritable();
        }
        initialized = true;

        // Climbs from the first selected node to its highest selected ancestor. A single leaf is
        // kept as it is, and a node whose subtree contains the whole selection is also kept.
        // Otherwise no single node is chosen, but exactly two selected siblings under its parent
        // make that parent swapNode, with their child positions recorded.
        selectionListener = new TreeSelectionListener()
        {
            public void selectionChanged()
            {
                RootedTree tree = treePane.getTree();
                Set<Node> selectedNodes = treePane.getSelectedNodes();
                Node selectedNode = selectedNodes.isEmpty() ? null : selectedNodes.iterator().next();

                // Swap state is reset on every call. outgroupNode is not reset here; it is only
                // set, below.
                swapNode = null;
                swapChildIndices[0] = 0;
                swapChildIndices[1] = 1;

                if (selectedNode != null) {
                    while (true) {
                        // first check whether the selection contains any ancestors of itself..
                        Node ancestor = tree.getParent(selectedNode);
                        if (selectedNodes.contains(ancestor)) {
                            selectedNode = ancestor;
                            continue;
                        }

                        if (tree.isExternal(selectedNode) && selectedNodes.size() == 1) {
                            break;
                        }
                        // then check whether all selected nodes lie within this subtree..
                        Set<Node> descendents = new HashSet<Node>();
                        collectDescendants(tree, selectedNode, descendents);
                        boolean allDescendants = true;
                        for (Node node : selectedNodes) {
                            if (!descendents.contains(node)) {
                                allDescendants = false;
                                break;
                            }
                        }
                        if (allDescendants) {
                            break;
                        }

                        // check whether the selection contains related sibling nodes..
                        Node parent = tree.getParent(selectedNode);
                        if (parent != null) {
                            List<Node> children = tree.getChildren(parent);
                            // For children [A, B, C] with A and C selected, this gives indices {0,
                            // 2} and the parent as swapNode. A third selected sibling resets the
                            // count to 0, so no swap is offered.
                            int swapCount = 0;
                            for (int i = 0; i < children.size(); i++) {
                                if (selectedNodes.contains(children.get(i))) {
                                    if (swapCount >= 2) {
                                        // too many siblings
                                        swapCount = 0;
                                        break;
                                    }
                                    swapChildIndices[swapCount] = i;
                                    swapCount++;
                                }
                            }

                            if (swapCount == 2) {
                                swapNode = parent;
                            }
                        }

                        // The selection has no single top node, so there is neither an outgroup
                        // nor a node whose children can be swapped.
                        selectedNode = null;
                        break;
                    }
                }

                // The root is never offered as outgroup, and in a tree that is not conceptually
                // unrooted neither is a direct child of the root.
                Node outgroup = selectedNode == tree.getRootNode() ? null : selectedNode;
                if (outgroup != null) {
                    if (tree.conceptuallyUnrooted() || tree.getParent(outgroup) != tree.getRootNode()) {
                        outgroupNode = outgroup;
                    }
                }
                // A chosen node with exactly two children becomes swapNode and keeps the default
                // indices {0, 1}.
                if (selectedNode != null) {
                    if (tree.getChildren(selectedNode).size() == 2) {
                        swapNode = selectedNode;
                    }
                }

                updateActionStates();
                // Passes the selection on to the alignment and then to the extensions.
                fireSelectionChanged(selectedNodes);
            }
        };

        treePane.addTreeSelectionListener(selectionListener);

        // Extensions are loaded after the listener is registered and before the first state
        // refresh.
        loadExtensions();

        updateActionStates();

        createFilterPanel();
    }

    private void createFilterPanel() {
        filterPanel = new FilterPanel(treePane);
    }

    /**
     * Adds the viewer to the panel and registers a listener that, on any viewer change, clears the
     * outgroup and swap nodes, reruns the selection logic and notifies the extensions. treePane is
     * then taken from the new viewer.
     */
    private void setTreeViewer(TreeViewer viewer) {
        treeViewer = viewer;
        panel.add(treeViewer, BorderLayout.CENTER);
        treeViewer.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                outgroupNode = null;
                swapNode = null;

                selectionListener.selectionChanged();
                updateActionStates();
                notifyTreeChanged();
            }
        });

        //noinspection ConstantConditions
        treePane = (TreePane)treeViewer.getExportableComponent();
    }

    /**
     * Collects the taxon names of the selected leaves and sends the matching alignment rows, each
     * selected over its whole length, with this class's name as the source. Internal nodes are
     * skipped, names with no row show the corrupt-tree warning, and an empty selection sends an
     * empty SequenceSelection.
     */
    private void sendSequenceSelection(Collection<Node> selectedNodes) {
        if(sequenceEntries == null) {
            return;
        }

        RootedTree tree = treePane.getTree();
        List<String> names = new ArrayList<String>();

        for (Node node : selectedNodes) {
            Taxon taxon = tree.getTaxon(node);

            //taxon is null when node is internal (i.e. not the leaf)
            if (taxon == null) {
                continue;
            }
            names.add(taxon.getName());
        }

        // names without a matching sequence are skipped and a corrupt tree warning is shown
        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (String name : names) {
            SequenceEntry sequenceEntry = sequenceEntries.get(name);
            if(sequenceEntry == null) {
                showCorruptTreeWarning();
            } else {
                selectionIntervals.add(sequenceEntry.getSelectionInterval());
            }
        }

        getOutgoingMessageHandler().setSequenceSelection(new SequenceSelection(selectionIntervals), TreeDocumentViewer.class.getName());
    }


    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        // Handles no messages of its own; it only handles sequence selections arriving from other
        // viewers.
        return new DocumentViewerMessageHandler() {
            public boolean handleMessage(Element message, String id, boolean focusChanged) {
                return false;
            }

            // Returns false without an alignment. Otherwise each non-negative row index is turned
            // into a taxon by sequence name and the matching nodes are selected, even when some
            // rows have no node.
            public boolean setSequenceSelection(SequenceSelection selection, String sourceId) {
                if(alignment == null) {
                    return false;
                }

                RootedTree tree = treePane.getTree();
                Set<Node> nodes = new HashSet<Node>();
                for(SequenceSelection.SequenceIndex sequenceIndex : selection.getSelectedSequenceIndices()) {
                    int index = sequenceIndex.getSequenceIndex();
                    if(index >= 0) {
                        Node node = tree.getNode(Taxon.getTaxon(sequences.get(index).getName()));
                        if(node != null) {
                            nodes.add(node);
                        } else {
                            showCorruptTreeWarning();  // tree and alignment don't match - this probably means the tree is corrupt
                        }
                    }
                }

                treePane.setSelectedNodes(nodes);
                return true;
            }
        };
    }

    /**
     * The dialog also carries a don't-show-again option under its own key, on top of the
     * once-per-viewer check.
     */
    private void showCorruptTreeWarning() {
        if(corruptWarningShown.getAndSet(true)) {
            return;
        }

        String message = "<html><b>Warning:</b> The taxa in this tree do not match the sequence names in the alignment. " +
                "Selection cannot be passed between viewers and you will not be able to edit names in the tree.\n\nThis problem occurs " +
                "with trees edited in a previous version of " + Geneious.getName() + ". If necessary, build the tree again "+
                "or contact us using " + PrivateApiUtilities.SUPPORT_BUTTON + " for assistance.</html>";

        //noinspection unchecked
        Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Corrupt Tree", null, Dialogs.DialogIcon.INFORMATION),
                message, "corruptTree2","Don't warn me about corrupt trees");
    }

    /**
     * Adds the extension's panel to the control palette as a primary-expanded Controls entry and
     * listens for its tree changes. The settings methods are left empty, so nothing of the
     * extension is stored with the palette settings.
     */
    private void addExtension(final TreeViewerExtension extension) {
        extensions.add(extension);
        treeViewer.getControlPalette().addControlsProvider(new ControlsProvider() {
            public void setControlPalette(ControlPalette control) {}
            public List<Controls> getControls(boolean primary) {
                List<Controls> controls = new ArrayList<Controls>();
                controls.add(new Controls(extension.getPanelTitle(), extension.getPanel(), true));
                return controls;
            }
            public void setSettings(ControlsSettings settings) {}
            public void getSettings(ControlsSettings settings) {}
        }, false);
        extension.addTreeChangedListener(treeChangeListener);
    }

    /**
     * A tree pushed by an extension replaces the viewer's tree and counts as an unsaved edit,
     * while a selection pushed by an extension only changes the pane's selection.
     */
    private TreeChangeListener treeChangeListener = new TreeChangeListener() {
        public void treeChanged(TreeChangeEvent e) {
            treeViewer.setTree(e.getTree());
            treeModified = true;
            updateActionStates();
        }

        public void selectionChanged(TreeSelectionChangeEvent e) {
            treePane.setSelectedNodes(e.getSelectedNodes());
        }
    };

    /**
     * Follows the same transform off and back on pattern as the save action, so the event is
     * created while the transform is switched off.
     */
    private void notifyTreeChanged() {
        TransformedRootedTree.Transform transform = treePane.getBranchTransform();
        if (transform != null) {
            // switch the transform off while the event is created from the tree
            treePane.setBranchTransform(false, transform);
        }
        TreeChangeEvent tce = new TreeChangeEvent(treePane.getTree());
        if (transform != null) {
            // put back the original transform object.
            treePane.setBranchTransform(true, transform);
        }
        for (TreeViewerExtension e : extensions) {
            e.treeChanged(tce);
        }
    }

    /**
     * Sends the selection to the alignment first and then to each extension.
     */
    private void fireSelectionChanged(Set<Node> selectedNodes) {
        sendSequenceSelection(selectedNodes);
        TreeSelectionChangeEvent tsce = new TreeSelectionChangeEvent(selectedNodes);
        for (TreeViewerExtension e : extensions) {
            e.selectionChanged(tsce);
        }
    }

    /**
     * Skips any factory whose class name contains "speciesDelimitation" when the first tree's node
     * count exceeds the preference, which defaults to 500; for example, a tree of 600 nodes skips
     * it. Controls are set up once all panels are added, and each extension then receives the
     * initial tree.
     */
    private void loadExtensions() {
        List<TreeViewerExtension.Factory> factories = PluginUtilities.getTreeViewerExtensionFactories();
        for (TreeViewerExtension.Factory factory : factories) {
            if (factory.getClass().getName().contains("speciesDelimitation")) {   // replace this with better way to identify the SD plugin.
                int maximumSizeForSD = UserEditablePreferences.getIntSettingIfNotPresent("TreeViewer.maximumTreeSizeForSpeciesDelimitation", 500);
                int treeSize = editableDocument != null?editableDocument.getTrees().get(0).getNodes().size():((RootedTreeDocument)annotatedDocument.getDocumentOrCrash()).getTree().getNodes().size();
                if (treeSize > maximumSizeForSD) {
                    continue;
                }
            }
            TreeViewerExtension extension = factory.createTreeViewerExtension(this, annotatedDocument);
            if (extension != null) {
                addExtension(extension);
            }
        }
        treeViewer.getControlPalette().setupControls();
        notifyTreeChanged();
    }


    /**
     * iterate depth-first through the tree
     *
     * @param tree RootedTree representing the tree
     * @param node current node from which to descend
     * @param descendents collect a Set of all descendent nodes
     */
    private void collectDescendants(RootedTree tree, Node node, Set<Node> descendents) {
        // The start node itself is included, and the recursion goes as deep as the subtree.
        descendents.add(node);

        for(Node child : tree.getChildren(node)) {
            collectDescendants(tree, child, descendents);
        }
    }

    /**
     * Root needs the constructor to have finished, an outgroup to be chosen, and the tree to be
     * editable.
     */
    private void updateRootActionState() {
        rootAction.setEnabled(initialized && outgroupNode != null && canEditTree());
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Prints from the current viewer, which is the one saves and rebuilds leave in place.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return new TreeViewerPrintable(treeViewer);
    }

    /**
     * Recomputes every action's enabled state from initialized, treeModified, the candidate nodes,
     * the selection and canEditTree, using ThreadUtilities.invokeNowOrLater.
     */
    public void updateActionStates() {
        // the enabled states are updated on the Swing thread
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                saveAction.setEnabled(canEditTree() && treeModified);
                updateRootActionState();
                swapSiblingsAction.setEnabled(initialized && swapNode != null && canEditTree());
                colorAction.setEnabled(initialized && !treePane.getSelectedNodes().isEmpty() && canEditTree());
                fontAction.setEnabled(canEditTree());
            }
        });
    }

    /**
     * Editing requires an editable document. In a multi-tree viewer it also requires that the
     * shown tree is the first one, unless allTreesWritable is set.
     */
    private boolean canEditTree() {
        if(editableDocument == null) {
            return false;
        }
        return (!(treeViewer instanceof MultipleTreeViewer) || treeViewer.getTree().equals((((MultipleTreeViewer)treeViewer).getAllTrees().get(0))) || allTreesWritable);
    }

    /**
     * States are refreshed before the actions are handed out, and the root state is refreshed
     * again each time the other actions are requested.
     */
    public ActionProvider getActionProvider() {
        updateActionStates();

        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                updateRootActionState();
                actions.add(rootAction);

                actions.add(swapSiblingsAction);
                actions.add(colorAction);
                actions.add(fontAction);
                return actions;
            }

            public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
                List<GeneiousActionToolbar.CustomToolbarComponent> toReturn = new ArrayList<GeneiousActionToolbar.CustomToolbarComponent>();
                // The filter panel built in the constructor is offered as a toolbar component.
                toReturn.add(new GeneiousActionToolbar.CustomToolbarComponent("Filter", filterPanel, 0.0, true, true));
                return toReturn;
            }
        };
    }

    /**
     * Null means editing is allowed; otherwise it holds the message shown when an edit action is
     * attempted.
     */
    private String editingDisabledReason = null;
    public void setEditingEnabled(boolean enabled, String reasonIfDisabled) {
        editingDisabledReason = enabled ? null : reasonIfDisabled;
    }

    /**
     * Each edit action calls this first; it shows the stored reason and returns false while
     * editing is disabled.
     */
    final boolean checkEditingEnabled() {
        if(editingDisabledReason != null) {
            Dialogs.showMessageDialog(editingDisabledReason);
            return false;
        }
        return true;
    }
}
