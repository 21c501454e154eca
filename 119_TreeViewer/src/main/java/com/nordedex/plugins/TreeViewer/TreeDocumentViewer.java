/*
 * Shows one or more phylogenetic trees from a document and lets the user reroot, swap siblings,
 * recolour nodes and change label fonts, then save the edited trees back to the document. A tree
 * selection listener turns each selection into shared state: the outgroup candidate, the parent
 * whose two children may be swapped, and the child positions to swap. updateActions enables the
 * actions from that state, the modified flag and whether the shown tree is editable. When the
 * document is an alignment, selected tips are sent to other viewers as whole-sequence selections
 * matched by taxon name, and incoming sequence selections are mapped back to tree nodes. Extension
 * panels built from factories receive tree and selection changes and can push new trees back.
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
 * The panel keeps one viewer in its centre. treePane always refers to that viewer's exportable
 * component and is reassigned whenever setTreeViewer installs a new viewer, so code must not hold
 * on to it across a save.
 */
class TreeDocumentViewer extends DocumentViewer {

    /**
     * Set at the end of the constructor; the root, swap and colour actions stay disabled until
     * then.
     */
    private boolean loaded;
    
    /**
     * True once an edit has changed the displayed tree or node attributes since the last save;
     * saveAction does nothing while it is false and resets it after writing.
     */
    boolean modified = false;

    /**
     * Node the root action uses as the outgroup, chosen by the selection listener. It belongs to
     * the tree currently in treePane, which is why swapAction remaps it when it copies the tree.
     */
    private Node outgroupNode = null;
    /**
     * Parent whose two children at swapIndices are exchanged by swapAction; null disables that
     * action.
     */
    private Node swapParentNode = null;
    /**
     * Child positions to swap under swapParentNode. They are reset to {0, 1} on each selection
     * change and overwritten when two selected siblings are found; for example, selecting the
     * first and third of three children gives {0, 2}.
     */
    private final int[] swapIndices = new int[] { 0, 1 };
    /**
     * Makes the corrupt-tree dialog appear at most once per viewer, however many missing names are
     * found.
     */
    private final AtomicBoolean corruptWarningShown = new AtomicBoolean(false);
    
    /**
     * Saves by rebuilding the viewer. The branch transform is switched off first so the trees read
     * out are untransformed; the old viewer component is removed and a new viewer is built from
     * those trees; the transform is then switched back on for the new pane. The same list of trees
     * goes to both the new viewer and the document.
     */
    GeneiousAction saveAction = new NordedexAction(new GeneiousActionOptions("Save", "Save changes made to the tree to disk", StandardIcons.save.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true)) {
        public void actionDone(ActionEvent e) {
            if(!modified) return;
            if(editableDocument != null) {
                TransformedRootedTree.Transform transform = treePane.getBranchTransform();
                if(transform != null) treePane.setBranchTransform(false, transform);
                List<RootedTree> trees = new ArrayList<RootedTree>(1);
                // Index 0 is the viewer component added by setTreeViewer; removing it before the
                // new one is added keeps a single viewer in the centre.
                panel.remove(0);
                TreeViewer newViewer;
                if(treeViewer instanceof MultipleTreeViewer) {
                    trees.addAll(((MultipleTreeViewer)treeViewer).getAllTrees());
                    newViewer = createMultipleViewer(trees);
                }
                else {
                    RootedTree tree = treePane.getTree();
                    trees.add(tree);
                    newViewer = createSingleViewer(tree);
                    // The new single viewer holds a copy of the tree, so the nodes held in these
                    // fields and in the old selection would point into the discarded tree.
                    // Clearing the selection acts on the old pane, because treePane is only
                    // reassigned below.
                    swapParentNode = null;
                    outgroupNode = null;
                    treePane.setSelectedNodes(Collections.<Node>emptySet());
                }

                // This reassigns treeViewer and treePane, so the transform restore that follows
                // applies to the new pane.
                TreeDocumentViewer.this.setTreeViewer(newViewer);

                editableDocument.setTrees(trees);
                if(transform != null) treePane.setBranchTransform(true, transform);
                // modified is reset only after the document has been saved, and updateActions then
                // disables the save action.
                annotatedDocument.saveDocument();
                modified = false;
                updateActions();
            } else {
                assert false : "Should not have been able to make changes to a non-editable document";
            }
        }
    };
    
    /**
     * Reroots at outgroupNode. Branch-label attributes are first shifted along the path to the
     * root. The tree is then copied into a SimpleRootedTree so it can be edited, and the node that
     * addNode returns for the mapped outgroup becomes the root passed to RootedFromUnrooted. Node
     * maps carry the selection across every copy.
     */
    GeneiousAction rootAction = new NordedexAction(new GeneiousActionOptions("Root", "Root the tree such that the selected nodes are the outgroup", IconUtilities.getIcons("root16.png"), null, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        public void actionDone(ActionEvent e) {
            if(!checkEditingEnabled()) return;
            assert outgroupNode != null;

            RootedTree treeToUpdate;
            // When the displayed tree is a transform of a source that has heights, rooting works
            // on the source, so the new tree is built from the source's branches rather than the
            // transformed view.
            if(treePane.getTree() instanceof TransformedRootedTree && ((TransformedRootedTree)treePane.getTree()).getSource().hasHeights()) {
                treeToUpdate = ((TransformedRootedTree)treePane.getTree()).getSource();
            } else {
                treeToUpdate = treePane.getTree();
            }

            // Choosing the current root changes nothing, and the tree is not marked modified.
            if(treeToUpdate.getRootNode() == outgroupNode) {
                return;
            }

            Node outgroupNodeCached = outgroupNode;

            Set<Node> selectedNodes = treePane.getSelectedNodes();

            // Only attributes shown by a BasicLabelPainter as branch labels are moved. With any
            // other painter the set stays empty, so moveAttributes copies nothing.
            BasicLabelPainter branchLabelPainter = treePane.getBranchLabelPainter() instanceof BasicLabelPainter ? (BasicLabelPainter)treePane.getBranchLabelPainter() : null;
            Set<String> branchLabels = new HashSet<String>();
            if(branchLabelPainter != null) {
                Stream.of(branchLabelPainter.getAttributes()).forEach(branchLabels::add);
            }

            // This runs on the old tree before any copy is made, so the copies below already carry
            // the moved labels.
            moveAttributes(treeToUpdate, outgroupNodeCached, true, branchLabels);

            Map<Node, Node> nodeMap = new HashMap<Node, Node>();
            // nodeMap links each old node to its copy; every later lookup of an old node,
            // including the selection, goes through it.
            SimpleRootedTree tempTree = new SimpleRootedTree(treeToUpdate, nodeMap);
            Set<Node> selectedNodesTemp = mapNodes(selectedNodes, nodeMap);
            Node newOutgroupNode = tempTree.addNode(nodeMap.get(outgroupNodeCached));
            Tree newTree = new RootedFromUnrooted(tempTree, newOutgroupNode, false);

            // if the tree was previously rooted on a bifurcation, we have now added an extra node.  So let's remove this
            if(treeToUpdate.getRootNode().getDegree() < 3) {
                Map<Node, Node> nodeMapCollapsing = new HashMap<Node, Node>();
                newTree = new SimpleRootedTree((RootedTree)newTree, nodeMapCollapsing);
                selectedNodesTemp = mapNodes(selectedNodesTemp, nodeMapCollapsing);
                ((SimpleRootedTree)newTree).deleteInternalNode(nodeMapCollapsing.get(nodeMap.get(treeToUpdate.getRootNode())));
            }

            // Runs before setTree so the root colour is already in place when the new tree is
            // shown.
            colorRootIfNecessary((RootedTree)newTree);

            if(treeViewer.getTreeLayoutType() == TreeViewer.TreeLayoutType.RADIAL) {
                treeViewer.setTreeLayoutType(TreeViewer.TreeLayoutType.RECTILINEAR);
            }
            treePane.setTree((RootedTree)newTree, selectedNodesTemp);
            modified = true;
            // Both fields refer to the old tree, so they are cleared and the selection listener is
            // rerun against the new tree to recompute them. Extensions are then sent the new tree.
            outgroupNode = swapParentNode = null;
            selectionListener.selectionChanged();
            updateActions();
            fireTreeChanged();
        }

        // Gives the new root the colour its children share, so a uniformly coloured clade stays
        // uniform after rooting. Colours are compared as strings: children "255,0,0" and "255,0,0"
        // give the root "255,0,0", while a child with no colour or a different string leaves the
        // root untouched.
        private void colorRootIfNecessary(RootedTree rooted) {
            String colorString = "";
            List<Node> children = rooted.getChildren(rooted.getRootNode());
            for (int i = 0; i < children.size(); i++) {
                Object color = children.get(i).getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
                if(color == null) {
                    return;
                }

                String rgbValue = color.toString();
                if(i == 0) {
                    colorString = rgbValue;
                } else if(!rgbValue.equals(colorString)) {
                    return;
                }
            }
            rooted.getRootNode().setAttribute(TreeViewerUtilities.KEY_NODE_COLOR, colorString);
        }
    };

    /**
     * Recurses to the root before doing any work, so the path from node upward is processed from
     * the root end down. Each ancestor first copies its label attributes, except colour, to its
     * parent and clears them, and only then receives the values of the node below it. Labels
     * therefore shift one step toward the root, following the edges whose direction flips when
     * node becomes the outgroup. The starting node keeps its own attributes, because firstNode
     * returns early.
     */
    private static void moveAttributes(RootedTree tree, Node node, boolean firstNode, Set<String> labelAttributes) {
        Node parent = tree.getParent(node);
        if(parent == null) {
            return;
        }
        moveAttributes(tree, parent, false, labelAttributes);
        // At a root with two children, the two root edges become a single edge after rerooting, so
        // the label goes to the sibling instead of to the root.
        if(parent.equals(tree.getRootNode()) && tree.getChildren(parent).size() == 2) {
            Optional<Node> nodeOptional = tree.getChildren(parent).stream().filter(node2 -> !node2.equals(node)).findFirst();
            assert nodeOptional.isPresent();
            parent = nodeOptional.get();
        }
        if(firstNode) {
            return;
        }

        // Only keys in labelAttributes are moved; colour stays with each node even when it is
        // listed.
        for (Map.Entry<String, Object> entry : node.getAttributeMap().entrySet()) {
            if(!entry.getKey().equals(TreeViewerUtilities.KEY_NODE_COLOR) &&
                    labelAttributes.contains(entry.getKey())) {
                parent.setAttribute(entry.getKey(), entry.getValue());
            }
        }

        for (String attribute : new ArrayList<String>(node.getAttributeNames())) { // need to copy this to avoid ConcurrentModificationException
            if(!attribute.equals(TreeViewerUtilities.KEY_NODE_COLOR)) {
                if(labelAttributes.contains(attribute)) {
                    node.removeAttribute(attribute);
                }
            }
        }
    }

    /**
     * Translates nodes through a copy's node map. Nodes with no entry are dropped, so the result
     * may be smaller than the input, and an empty input gives an empty set.
     */
    private static Set<Node> mapNodes(Set<Node> selectedNodes, Map<Node, Node> nodeMap) {
        Set<Node> selectedNodesTemp = new HashSet<Node>();
        for (Node selectedNode : selectedNodes) {
            Node newNode = nodeMap.get(selectedNode);
            if(newNode != null) {
                selectedNodesTemp.add(newNode);
            }
        }
        return selectedNodesTemp;
    }

    /**
     * Swaps the two children of swapParentNode at swapIndices. swapNodes exists only on
     * SimpleRootedTree, so any other tree is copied first, after any transform is unwrapped.
     * swapParentNode, outgroupNode and the selection are then remapped to the copy's nodes so they
     * stay valid.
     */
    GeneiousAction swapAction = new NordedexAction(new GeneiousActionOptions("Swap Siblings", "Swap two selected siblings or the children of the selected node, maintaining the topology of the tree", IconUtilities.getIcons("swap16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }

        public void actionDone(ActionEvent e) {
            if(!checkEditingEnabled()) return;

            assert swapParentNode != null;

            RootedTree tree = treePane.getTree();
            Collection<Node> selectedNodes = treePane.getSelectedNodes();

            Node parent = swapParentNode;

            if(!tree.isExternal(parent)) {
                tree = tree instanceof TransformedRootedTree ? ((TransformedRootedTree)tree).getSource() : tree;
                if(!(tree instanceof SimpleRootedTree)) {
                    // The map is presized to the node count because every node gets an entry.
                    Map<Node, Node> nodeMap = new HashMap<Node, Node>(tree.getNodes().size());
                    tree = new SimpleRootedTree(tree, nodeMap);
                    parent = swapParentNode = nodeMap.get(swapParentNode);
                    assert swapParentNode != null;
                    if(outgroupNode != null) {
                        outgroupNode = nodeMap.get(outgroupNode);
                        assert outgroupNode != null;
                    }
                    Collection<Node> newSelectedNodes = new ArrayList<Node>();
                    for (Node selectedNode : selectedNodes) {
                        newSelectedNodes.add(nodeMap.get(selectedNode));
                    }
                    selectedNodes = newSelectedNodes;
                }

                ((SimpleRootedTree)tree).swapNodes(parent, swapIndices[0], swapIndices[1]);
            }

            // The selection is passed explicitly so it carries over when the displayed tree is
            // replaced.
            treePane.setTree((RootedTree)tree, selectedNodes);
            modified = true;
            updateActions();
        }
    };

    /**
     * A node with no colour attribute reads as black; otherwise the stored "r,g,b" string, as
     * written by colorAction, is parsed by RgbBranchDecorator.
     */
    private Color getNodeColor(Node node) {
        Object colorObj = node.getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
        if(colorObj == null) {
            return Color.black;
        }
        return RgbBranchDecorator.getColorFromString(colorObj.toString());
        
    }

    /**
     * Edits the label fonts of the selected nodes, or of every node when nothing is selected. Each
     * node's current font is recorded so the edit can be undone, and the most common font seeds
     * the dialog.
     */
    GeneiousAction fontAction = new NordedexAction(new GeneiousActionOptions("Font...", "Change the size and style of the selected node labels", IconUtilities.getIcons("text16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        public void actionDone(ActionEvent e) {
            if(!checkEditingEnabled()) return;
            Node[] nodes = treePane.getSelectedNodes().toArray(new Node[treePane.getSelectedNodes().size()]);
            if(nodes.length == 0) {
                Set<Node> n = treePane.getTree().getNodes();
                nodes = n.toArray(new Node[n.size()]);
            }

            Font fontOfLeastMajority = null;
            Map<Font, Integer> fontFrequency = new HashMap<Font, Integer>();
            Map<Node, Font> fontMap = new HashMap<Node, Font>();
            for (Node node : nodes) {
                Object fontParam = node.getAttribute(TreeViewerUtilities.KEY_LABEL_FONT);
                Font font;
                // A node with no font attribute is counted under the fallback font, and that font
                // is written to it explicitly if the dialog is cancelled.
                if(fontParam != null) {
                    try {
                        font = TreeViewerUtilities.fontFromString(fontParam.toString());
                    } catch(IllegalArgumentException ex) {
                        // The font string on the node is bad, so give up.
                        return;
                    }
                } else {
                    font = FontUtilities.a;
                }

                int count = 1;
                if(fontFrequency.get(font) != null) {
                    count += fontFrequency.get(font);
                }
                fontFrequency.put(font, count);

                fontMap.put(node, font);
            }

            // Picks the font with the highest count: with three nodes in bold 12 and one in plain
            // 10, the dialog starts at bold 12. Ties go to whichever entry the HashMap yields
            // first, and an empty tree leaves the initial font null.
            int leastCount = 0;
            for (Map.Entry<Font, Integer> entry : fontFrequency.entrySet()) {
                if(entry.getValue() > leastCount) {
                    fontOfLeastMajority = entry.getKey();
                    leastCount = entry.getValue();
                }
            }

            // Saved because the callback below sets modified, and a cancel must undo that as well.
            final boolean oldModified = modified;
            final Node[] finalNodes = nodes;

            // a null result means the dialog was cancelled, so the previous fonts are restored
            if(FontUtilities.a(null, fontOfLeastMajority, new FontUtilities.a() {
                // Applies the font to every target node at once, marks the tree modified and
                // recalibrates the pane.
                public void a(Font f) {
                    for (Node node : finalNodes) {
                        node.setAttribute(TreeViewerUtilities.KEY_LABEL_FONT, TreeViewerUtilities.fontToString(f));
                    }

                    modified = true;
                    updateActions();
                    treePane.recalibrate();
                }
            }) == null) {
                // Each node gets back its recorded font, including the fallback for nodes that had
                // no attribute before.
                for (Map.Entry<Node, Font> entry : fontMap.entrySet()) {
                    entry.getKey().setAttribute(TreeViewerUtilities.KEY_LABEL_FONT, TreeViewerUtilities.fontToString(entry.getValue()));
                }

                modified = oldModified;
                updateActions();
                treePane.recalibrate();
            }
        }
    };

    
    /**
     * Colours the selected nodes. The dialog starts at their shared colour, or at black when they
     * differ.
     */
    GeneiousAction colorAction = new NordedexAction(new GeneiousActionOptions("Color Nodes...", "Change the color of the selected nodes", IconUtilities.getIcons("colorPalette_16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true)) {
        public void actionDone(ActionEvent e) {
            if(!checkEditingEnabled()) return;

            Node[] nodes = treePane.getSelectedNodes().toArray(new Node[treePane.getSelectedNodes().size()]);
            if(nodes.length == 0) {
                return;
            }
            // Nodes without a colour count as black, so a black node and an uncoloured node agree.
            Color initialColor = getNodeColor(nodes[0]);
            for (Node node : nodes) {
                Color color = getNodeColor(node);
                if(!color.equals(initialColor)) {
                    initialColor = Color.black;
                }
            }
            if(initialColor == null) {
                assert false;
                return;
            }

            // The preview panel draws a small two-branch sample using the pane's background, the
            // branch line weight and, for a BasicLabelPainter, its label font. The lines are drawn
            // in the panel's foreground colour.
            Color newColor = GuiUtilities.getUserSelectedColor(initialColor, new JPanel() {
                public Dimension getPreferredSize() {
                    return new Dimension(200, 75);
                }

                public void paintComponent(Graphics g) {
                    int inset = 15;
                    String label1 = "chicken";
                    String label2 = "egg";

                    // The original stroke is put back at the end, so the Graphics object is left
                    // as it was received.
                    Stroke s = ((Graphics2D)g).getStroke();
                    ((Graphics2D)g).setStroke(new BasicStroke(treePane.getBranchLineWeight()));
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    Painter labelPainter = treePane.getTaxonLabelPainter();
                    if(labelPainter instanceof BasicLabelPainter) {
                        g.setFont(((BasicLabelPainter)labelPainter).getLabelFont());
                    }

                    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

                    Rectangle2D l1 = g.getFont().getStringBounds(label1, frc);
                    Rectangle2D l2 = g.getFont().getStringBounds(label2, frc);
                    g.setColor(treePane.getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());

                    g.setColor(getForeground());

                    // Each horizontal branch stops 3 pixels before its label. The label is
                    // right-aligned at inset from the edge and centred vertically on the line.
                    g.drawLine(inset, inset, getWidth() - (int)l1.getWidth() - inset - 3, inset);
                    g.drawLine(inset, inset, inset, getHeight() - inset);
                    g.drawLine(inset, getHeight() - inset, getWidth() - (int)l2.getWidth() - inset - 3, getHeight() - inset);

                    g.drawString(label1, getWidth() - (int)l1.getWidth() - inset, inset + (int)l1.getHeight() / 2 - 1);
                    g.drawString(label2, getWidth() - (int)l2.getWidth() - inset, getHeight() - inset + (int)l2.getHeight() / 2 - 1);

                    ((Graphics2D)g).setStroke(s);
                }
            }, "Choose color");

            // A null result (no colour chosen) leaves the nodes and modified untouched. Colours
            // are stored as "r,g,b", so pure red becomes "255,0,0"; alpha is not kept.
            if(newColor != null) {
                for (Node node : nodes) {
                    node.setAttribute(TreeViewerUtilities.KEY_NODE_COLOR,
                            newColor.getRed() + "," + newColor.getGreen() + "," + newColor.getBlue());
                }

                modified = true;
                updateActions();
                treePane.recalibrate();
            }
        }
    };

    /**
     * Outer component returned by getComponent. It stays the same across saves while the viewer
     * inside it is replaced.
     */
    private final JPanel panel = new GPanel(new BorderLayout());

    private TreeViewer treeViewer;

    /**
     * Drawing pane of treeViewer; package-visible and reassigned in setTreeViewer.
     */
    TreePane treePane;
    /**
     * Null when the document cannot be edited; isEditable and saving depend on it.
     */
    private EditableSameTaxaTreesDocument editableDocument;
    private AnnotatedPluginDocument annotatedDocument;
    private List<TreeViewerExtension> extensions = new ArrayList<TreeViewerExtension>();

    /**
     * Built only for alignment documents and keyed by sequence name; when names repeat, the later
     * sequence replaces the earlier one. It is null otherwise, which turns off outgoing selection.
     */
    private Map<String, SequenceEntry> sequenceIndexByName;
    /**
     * Sequences in alignment order, so an incoming sequence index can be used directly as a list
     * position.
     */
    List<SequenceDocument> sequences;
    private SequenceAlignmentDocument alignment;

    private TreeSelectionListener selectionListener;
    /**
     * Read from a DefaultPhylogenyDocument; it lets trees other than the first in a multiple view
     * be edited.
     */
    private boolean allTreesWritable = false;

    /**
     * Built last in the constructor and offered as the Filter toolbar component.
     */
    private FilterPanel filterPanel;

    TreePane getTreePane() {
        return treePane;
    }

    /**
     * Pairs an alignment sequence with its position, so a tree tip can be turned into an alignment
     * selection.
     */
    private static class SequenceEntry {
        SequenceDocument sequence;
        int index;

        private SequenceEntry(SequenceDocument sequence, int index) {
            this.sequence = sequence;
            this.index = index;
        }

        public SequenceSelection.SequenceIndex sequenceIndex() {
            return new SequenceSelection.SequenceIndex(index, SequenceUtilities.getSequenceType(sequence), SequenceSelection.SequenceDocumentType.Alignment);
        }

        /**
         * Selects the whole sequence, from 0 to its length.
         */
        public SequenceSelection.SelectionInterval selectionInterval() {
            return new SequenceSelection.SelectionInterval(sequenceIndex(), new Interval(0, sequence.getSequenceLength()));
        }
    }

    private static ExpandableOptionsControlPalette createControlPalette() {
        return new ExpandableOptionsControlPalette(TreeViewer.class);
    }

    /**
     * Both factories install an RgbBranchDecorator, the same class that parses stored colour
     * strings in getNodeColor.
     */
    private static MultipleTreeViewer createMultipleViewer(List<? extends Tree> trees) {
        MultipleTreeViewer viewer = new MultipleTreeViewer(createControlPalette(), 4);
        viewer.setTrees(trees, 11);
        viewer.setBranchDecorator(new RgbBranchDecorator());
        return viewer;
    }

    private static TreeViewer createSingleViewer(RootedTree tree) {
        ExpandableOptionsControlPalette palette = createControlPalette();

        TreeViewer viewer = new TreeViewer(palette, 4);
        viewer.setBranchDecorator(new RgbBranchDecorator());
        
        // The viewer gets a copy made by Utils.copyTree, not the caller's tree.
        viewer.setTree(Utils.copyTree(tree, false), 11);

        palette.setupControls();
        return viewer;
    }

    public TreeDocumentViewer(List<RootedTree> trees, AnnotatedPluginDocument adoc) {
        this(createMultipleViewer(trees), adoc);
    }

    public TreeDocumentViewer(RootedTree tree, AnnotatedPluginDocument doc) {
        this(createSingleViewer(tree), doc);
    }

    /**
     * setTreeViewer runs first because later steps use treePane. The document is then read for
     * editability, alignment sequences and the all-trees-writable flag. loaded is set before the
     * selection listener is created, and the extensions, action states and filter panel follow in
     * that order.
     */
    public TreeDocumentViewer(final TreeViewer treeViewer, AnnotatedPluginDocument doc) {
        setTreeViewer(treeViewer);

        PluginDocument pluginDocument = doc.getDocumentOrNull();
        editableDocument = pluginDocument instanceof EditableSameTaxaTreesDocument ? (EditableSameTaxaTreesDocument)pluginDocument : null;
        annotatedDocument = doc;

        // Alignment documents get name and index lookups so selections can travel both ways
        // between this viewer and alignment viewers; a null alignment document leaves them null.
        if(DocumentType.isAlignment(annotatedDocument)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocument.getDocumentOrNull();
            this.alignment = alignment;
            if(alignment != null) {
                sequences = new ArrayList<SequenceDocument>();
                sequenceIndexByName = new HashMap<String, SequenceEntry>();
                for (int x = 0; x < alignment.getNumberOfSequences(); x++) {
                    SequenceDocument seq = alignment.getSequence(x);
                    sequenceIndexByName.put(seq.getName(), new SequenceEntry(seq, x));
                    sequences.add(seq);
                }

                // A negative index means there is no reference sequence; otherwise its name is
                // passed to the pane.
                int referenceSequenceNo = alignment.getContigReferenceSequenceIndex();
                if(referenceSequenceNo >= 0) {
                    String referenceName = alignment.getSequence(referenceSequenceNo).getName();
                    treePane.setReferenceSequenceName(referenceName);
                }
            }
        }

        if(DefaultPhylogenyDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            allTreesWritable = ((DefaultPhylogenyDocument)annotatedDocument.getDocumentOrCrash()).areAllTreesWritable();
        }

        this.loaded = true;
        // Recomputes swapParentNode, swapIndices and the outgroup from the selection. Starting
        // from an arbitrary selected node, it climbs while the parent is also selected, which
        // reaches the top of that selected clade. If some selected node lies outside that clade,
        // the selection is treated as siblings: exactly two selected children of the clade's
        // parent make them swappable, and no outgroup is chosen.
        this.selectionListener = new TreeSelectionListener() {
            public void selectionChanged() {
                RootedTree tree = treePane.getTree();
                Set<Node> selectedNodes = treePane.getSelectedNodes();
                Node selectedNode = selectedNodes.isEmpty() ? null : selectedNodes.iterator().next();
                swapParentNode = null;
                swapIndices[0] = 0;
                swapIndices[1] = 1;
                if(selectedNode != null) {
                    while(true) {
                        Node parent = tree.getParent(selectedNode);
                        if(selectedNodes.contains(parent)) {
                            selectedNode = parent;
                        }
                        else {
                            // A single selected tip is kept as the outgroup candidate without a
                            // subtree check.
                            if(selectedNodes.size() == 1 && tree.isExternal(selectedNode)) {
                                break;
                            }
                            Set<Node> sels = new HashSet<Node>();
                            collectDescendants(tree, selectedNode, sels);
                            // a selected node outside this subtree means siblings were selected
                            boolean otherNodesSelected = false;
                            for (Node node : selectedNodes) {
                                if(!sels.contains(node)) {
                                    otherNodesSelected = true;
                                    break;
                                }
                            }
                            if(otherNodesSelected) {
                                parent = tree.getParent(selectedNode);
                                if(parent != null) {
                                    List<Node> children = tree.getChildren(parent);
                                    int o = 0;
                                    for(int i = 0; i < children.size(); i ++) {
                                        if(selectedNodes.contains(children.get(i))) {
                                            // A third selected sibling cancels the swap: o is
                                            // reset so the parent is not recorded.
                                            if(o >= 2) {
                                                o = 0;
                                                break;
                                            }
                                            swapIndices[o++] = i;
                                        }
                                    }

                                    if(o == 2) {
                                        swapParentNode = parent;
                                    }
                                }

                                selectedNode = null;
                            }
                            break;
                        }
                    }
                }

                // The root node can't be the outgroup
                Node outgroupCandidate = selectedNode == tree.getRootNode() ? null : selectedNode;

                // Can't root a tree on a bifurcation at the root.
                if(outgroupCandidate != null && (tree.conceptuallyUnrooted() || tree.getParent(outgroupCandidate) != tree.getRootNode())) {
                    outgroupNode = outgroupCandidate;
                }

                // A selected node with exactly two children can have those children swapped at the
                // default positions 0 and 1.
                if(selectedNode != null && tree.getChildren(selectedNode).size() == 2) {
                    swapParentNode = selectedNode;
                }

                // Action states are refreshed before the selection is forwarded to alignment
                // viewers and extensions.
                updateActions();
                onSelectionChanged(selectedNodes);
            }
        };
        treePane.addTreeSelectionListener(selectionListener);

        loadExtensions();
        updateActions();
        createFilterPanel();
    }

    private void createFilterPanel() {
        filterPanel = new FilterPanel(treePane);
    }

    /**
     * Installs a viewer in the panel and points treePane at its pane. Any change the viewer
     * reports invalidates the outgroup and swap state; the selection listener then rebuilds that
     * state, and extensions receive the new tree.
     */
    private void setTreeViewer(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
        panel.add(this.treeViewer, BorderLayout.CENTER);
        this.treeViewer.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                outgroupNode = null;
                swapParentNode = null;
                selectionListener.selectionChanged();
                updateActions();
                fireTreeChanged();
            }
        });

        treePane = (TreePane) this.treeViewer.getExportableComponent();
    }

    /**
     * Sends the selected tips to other viewers as whole-sequence alignment selections, matched by
     * taxon name. Internal nodes have no taxon and are skipped. A name missing from the alignment
     * triggers the one-time warning and is left out, so the selection sent may be partial or
     * empty.
     */
    private void passSelection(Collection<Node> selectedNodes) {
        if(sequenceIndexByName == null) {
            return;
        }
        RootedTree tree = treePane.getTree();
        List<String> selectedTaxa = new ArrayList<String>();
        for (Node node : selectedNodes) {
            Taxon taxon = tree.getTaxon(node);
            if(taxon == null) continue;
            selectedTaxa.add(taxon.getName());
        }

        List<SequenceSelection.SelectionInterval> selections = new ArrayList<SequenceSelection.SelectionInterval>();
        for (String taxon : selectedTaxa) {
            SequenceEntry sequenceEntry = sequenceIndexByName.get(taxon);
            if(sequenceEntry == null) {
                showCorruptTreeWarning();
                continue;
            }

            selections.add(sequenceEntry.selectionInterval());
        }

        getOutgoingMessageHandler().setSequenceSelection(
                new SequenceSelection(selections),
                TreeDocumentViewer.class.getName()
        );
    }

    /**
     * Maps each incoming sequence index back to a tip through the sequence's name. Negative
     * indices are ignored, and names absent from the tree raise the warning. Returns false when
     * there is no alignment and true otherwise, even when no node matched, in which case the
     * pane's selection is set to an empty set.
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // Other messages are not handled.
            public boolean handleMessage(Element message, String senderClassName, boolean showOnly) {
                return false;
            }

            public boolean setSequenceSelection(SequenceSelection newSelection, String senderClassName) {
                if(alignment == null) {
                    return false;
                }
                RootedTree tree = treePane.getTree();
                Set<Node> nodes = new HashSet<Node>();
                for (SequenceSelection.SequenceIndex sequenceIndex : newSelection.getSelectedSequenceIndices()) {
                    int index = sequenceIndex.getSequenceIndex();
                    if(index < 0) {
                        continue;
                    }
                    Node node = tree.getNode(Taxon.getTaxon(sequences.get(index).getName()));

                    if(node == null) {
                        showCorruptTreeWarning();
                        continue;
                    }
                    nodes.add(node);
                }

                treePane.setSelectedNodes(nodes);
                return true;
            }
        };
    }

    /**
     * The AtomicBoolean limits this to one dialog per viewer; the dialog's own don't-show-again
     * key can also suppress it.
     */
    private void showCorruptTreeWarning() {
        if(corruptWarningShown.getAndSet(true)) {
            return;
        }
        String message = "<html><b>Warning:</b> The taxa in this tree do not match the sequence names in the alignment. " +
                "Selection cannot be passed between viewers and you will not be able to edit names in the tree.\n\n" +
                "This problem occurs with trees edited in a previous version of " + Geneious.getName() + ". If necessary, build the tree again or contact us using " +
                "the Support button in the Geneious toolbar for assistance.</html>";
        Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Corrupt Tree", null, Dialogs.DialogIcon.INFORMATION),
                message, "corruptTree2", "Don't warn me about corrupt trees");
    }

    /**
     * Each extension contributes one panel, titled by the extension, to the control palette, and
     * it is given treeChangeListener so its edits come back here. The provider's settings methods
     * are empty, so they neither read nor write palette settings.
     */
    private void addExtension(final TreeViewerExtension extension) {
        extensions.add(extension);

        treeViewer.getControlPalette().addControlsProvider(new ControlsProvider() {
            public void setControlPalette(ControlPalette palette) {
            }

            public List<Controls> getControls(boolean isActive) {
                List<Controls> controls = new ArrayList<Controls>();
                controls.add(new Controls(extension.getPanelTitle(), extension.getPanel(), true));
                return controls;
            }

            public void setSettings(ControlsSettings settings) {
            }

            public void getSettings(ControlsSettings settings) {
            }
        }, false);
        extension.addTreeChangedListener(treeChangeListener);
    }

    /**
     * Receives changes pushed by extensions: a new tree is shown and marked modified, and a new
     * selection is applied to the pane.
     */
    private TreeChangeListener treeChangeListener = new TreeChangeListener() {
        public void treeChanged(TreeChangeEvent treeChangeEvent) {
            treeViewer.setTree(treeChangeEvent.getTree());
            modified = true;
            updateActions();
        }

        public void selectionChanged(TreeSelectionChangeEvent treeChangeEvent) {
            treePane.setSelectedNodes(treeChangeEvent.getSelectedNodes());
        }
    };

    /**
     * The transform is switched off while the event is built so extensions get the untransformed
     * tree, and it is restored before they are notified.
     */
    private void fireTreeChanged() {
        TransformedRootedTree.Transform transform = treePane.getBranchTransform();
        if(transform != null) treePane.setBranchTransform(false, transform);
        TreeChangeEvent event = new TreeChangeEvent(treePane.getTree());
        if(transform != null) treePane.setBranchTransform(true, transform);
        for (TreeViewerExtension extension : extensions) {
            extension.treeChanged(event);
        }
    }

    private void onSelectionChanged(Set<Node> selectedNodes) {
        passSelection(selectedNodes);
        TreeSelectionChangeEvent event = new TreeSelectionChangeEvent(selectedNodes);
        for (TreeViewerExtension extension : extensions) {
            extension.selectionChanged(event);
        }
    }

    /**
     * Creates an extension from every factory, but skips species-delimitation factories when the
     * tree's node count exceeds the preference (default 500): a 600-node tree is skipped, a
     * 500-node tree is not. setupControls runs once after all panels are added, and a first tree
     * event is sent so extensions start with the current tree.
     */
    private void loadExtensions() {
        List<TreeViewerExtension.Factory> factories = PluginUtilities.getTreeViewerExtensionFactories();
        for (TreeViewerExtension.Factory factory : factories) {
            if(factory.getClass().getName().contains("speciesDelimitation")) {
                // We limit the tree size for species delimitation
                int maximumSize = UserEditablePreferences.getIntSettingIfNotPresent("TreeViewer.maximumTreeSizeForSpeciesDelimitation", 500);
                // The size comes from the first tree of an editable document, or otherwise from
                // the RootedTreeDocument.
                int treeSize = editableDocument != null ? editableDocument.getTrees().get(0).getNodes().size() : ((RootedTreeDocument)annotatedDocument.getDocumentOrCrash()).getTree().getNodes().size();
                if(treeSize > maximumSize) {
                    continue;
                }
            }
            TreeViewerExtension extension = factory.createTreeViewerExtension(this, annotatedDocument);
            if(extension != null) {
                addExtension(extension);
            }
        }
        treeViewer.getControlPalette().setupControls();
        fireTreeChanged();
    }

    /**
     * Adds node and every descendant to sels by recursion, so the recursion is as deep as the
     * subtree.
     */
    private void collectDescendants(RootedTree tree, Node node, Set<Node> sels) {
        sels.add(node);
        List<Node> children = tree.getChildren(node);
        for (Node child : children) {
            collectDescendants(tree, child, sels);
        }
    }

    /**
     * Rooting needs a loaded viewer, an outgroup candidate and an editable view.
     */
    private void updateRootAction() {
        rootAction.setEnabled(loaded && outgroupNode != null && isEditable());
    }

    public JComponent getComponent() {
        return panel;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new TreeViewerPrintable(treeViewer);
    }

    /**
     * Recomputes every action's enabled state from loaded, modified, the shared selection state
     * and isEditable. The font action is enabled whenever the view is editable, even with no
     * selection, because it then applies to all nodes.
     */
    public void updateActions() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                saveAction.setEnabled(isEditable() && modified);
                updateRootAction();
                swapAction.setEnabled(loaded && swapParentNode != null && isEditable());
                colorAction.setEnabled(loaded && !treePane.getSelectedNodes().isEmpty() && isEditable());
                fontAction.setEnabled(isEditable());
            }
        });
    }

    /**
     * Editable only with an editable document. A single view is then always editable; a multiple
     * view is editable only when it shows the first tree, or when the document marks all trees
     * writable.
     */
    private boolean isEditable() {
        if(editableDocument == null) {
            return false;
        }
        return !(treeViewer instanceof MultipleTreeViewer) || treeViewer.getTree().equals(((MultipleTreeViewer)treeViewer).getAllTrees().get(0)) || allTreesWritable;
    }

    /**
     * Refreshes action states before handing them out; the root action is refreshed again when the
     * list is built.
     */
    public ActionProvider getActionProvider() {
        updateActions();
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                updateRootAction();
                actions.add(rootAction);
                actions.add(swapAction);
                actions.add(colorAction);
                actions.add(fontAction);
                return actions;
            }

            public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
                List<GeneiousActionToolbar.CustomToolbarComponent> components = new ArrayList<GeneiousActionToolbar.CustomToolbarComponent>();
                components.add(new GeneiousActionToolbar.CustomToolbarComponent("Filter", filterPanel, 0.0, true, true));
                return components;
            }
        };
    }

    /**
     * Null means editing is allowed; otherwise it holds the message shown when an edit is
     * attempted.
     */
    private String editingDisabledReason = null;

    /**
     * Enabling clears the reason. Disabling with a null reason still leaves editing allowed, since
     * only a non-null reason blocks edits.
     */
    public void setEditingEnabled(boolean enabled, String disabledReason) {
        editingDisabledReason = enabled ? null : disabledReason;
    }

    /**
     * Called first by each editing action; it shows the stored reason and returns false to stop
     * the edit.
     */
    final boolean checkEditingEnabled() {
        if(editingDisabledReason != null) {
            Dialogs.showMessageDialog(editingDisabledReason);
            return false;
        }
        return true;
    }
}
