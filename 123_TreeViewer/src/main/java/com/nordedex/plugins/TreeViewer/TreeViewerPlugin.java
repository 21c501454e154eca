/*
 * Registers a tree viewing plugin that supplies two document viewer factories and one tree viewer
 * extension factory. The tree factory's createViewer reads the first selected document and turns
 * each of its trees into a rooted tree. It then builds either a MultipleTreeViewer for several
 * trees or a single TreeViewer, both with an RGB branch decorator and a control palette tied to
 * user preferences. It returns null, so no viewer appears, for Linnaeus trees and, on the
 * single-tree path, for trees whose tips repeat a taxon. The extension adds a Statistics panel
 * that counts nodes and tips of the current tree or of the selection.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeSelectionChangeEvent;
import jebl.evolution.trees.Utils;
import jebl.gui.trees.treeviewer.MultipleTreeViewer;
import jebl.gui.trees.treeviewer.TreeViewer;
import jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator;

import org.virion.jam.controlpanels.ControlPalette;

public class TreeViewerPlugin extends GeneiousPlugin {
    public String getAuthors() {
        return "Sample Author and Example Software Co.";
    }

    public String getVersion() {
        return "5.5.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }


    public String getName() {
        return "Tree View";
    }

    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    /**
     * Returns null, so the plugin itself carries no help text; the viewer factory below builds its
     * own.
     */
    public String getHelp() {
        return null;
    }

    /**
     * Builds the tree viewer factory as an anonymous class and returns it first, followed by a
     * DistanceMatrixViewerFactory.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {

        DocumentViewerFactory documentViewerFactory = new DocumentViewerFactory() {

            public String getName() {
                return "Tree View";
            }

            public String getDescription() {
                return "Provides a tree view of a selected tree or tree set document";
            }

            // Assembles HTML help text; only the pan instruction depends on the platform, naming
            // Cmd-click on a Mac and right-click everywhere else.
            public String getHelp() {
                StringBuilder helpText = new StringBuilder();

                helpText.append("The tree view provides a graphical view of a phylogenetic tree.<br><br>");

                helpText.append("<h3>Controls</h3>");

                helpText.append("The tree view can be zoomed to view areas of a tree in greater detail. To do ");
                helpText.append("this use the Zoom slider under General in the options panel to the right of the ");
                helpText.append("tree viewer. Once zoomed in, you can view different areas of the tree by ");
                if(SystemUtilities.isMac()) {
                    helpText.append("holding the Cmd key then clicking ");
                }
                else {
                    helpText.append("right clicking ");
                }
                helpText.append("and dragging in the tree view to pan.<br><br>");

                helpText.append("Nodes in the tree can be selected by clicking on the small circles. Double ");
                helpText.append("clicking one of these circles will hide the subtree below that node. ");
                helpText.append("When a node is selected in the Tree View, the associated sequences will be ");
                helpText.append("selected automatically in the Sequence View if available.<br><br>");

                helpText.append("<h3>Formatting</h3>");

                helpText.append("Font sizes, line weight and other visual attributes can all be customized using ");
                helpText.append("the options available to the right of the tree view. The tree view can then be saved ");
                helpText.append("to a high quality format such as PDF by selecting File -> Save as Image File.<br><br>");

                helpText.append("<h3>Consensus trees</h3>");   
                helpText.append("If the tree you are viewing is a consensus tree, the consensus support can be ");
                helpText.append("displayed on the tree by going to the \"Show branch labels\" section on the right ");
                helpText.append("(or \"Show node labels\" for a rooted tree) and changing \"Display\" to ");
                helpText.append("\"Consensus support (%)\"");
                return helpText.toString();
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.HIGH;
            }

            // With 1 as both counts, each signature matches a selection of a single document,
            // either a rooted tree document or a same-taxa trees document.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                DocumentSelectionSignature selectionSignature1 = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
                DocumentSelectionSignature selectionSignature2 = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);

                return new DocumentSelectionSignature[] { selectionSignature1, selectionSignature2 };
            }

            /**
             * @param tree The tree to check
             * @return true if the given tree is a Linnaeus tree
             */
            private boolean isLinnaeusTree(Tree tree) {
                // An unrooted tree never counts; for a rooted tree only whether the root has an
                // isLinnaeusTree attribute matters, not the attribute's value.
                return tree instanceof RootedTree && ((RootedTree)tree).getRootNode().getAttribute("isLinnaeusTree") != null;
            }

            // Only the first selected document is read, and any document that is not a
            // RootedTreeDocument is treated as a SameTaxaTreesDocument.
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                final AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
                PluginDocument document = annotatedDocument.getDocumentOrNull();

                // The palette gets the user preference node of the TreeViewer class's package, the
                // same node for every viewer this factory creates.
                Preferences preferences = Preferences.userNodeForPackage(TreeViewer.class);

                ControlPalette controlPalette = new ExpandableOptionsControlPalette(preferences);

                RootedTree rootedTree;

                // Stays false for rooted tree documents and for tree sets that are not
                // DefaultPhylogenyDocument; it only decides how many trees are copied in the
                // multi-tree path.
                boolean storeData = false;

                if (document instanceof RootedTreeDocument) {
                    RootedTreeDocument treeDocument = (RootedTreeDocument)document;

                    rootedTree = treeDocument.getTree();

                } else {

                    SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)document;
                    List<? extends Tree> inputTrees = treesDocument.getTrees();

                    if(document instanceof DefaultPhylogenyDocument) {
                        // when all trees are writable, every tree is copied before viewing
                        storeData = ((DefaultPhylogenyDocument)document).areAllTreesWritable();
                    }

                    Tree[] trees = inputTrees.toArray(new Tree[inputTrees.size()]);

                    List<RootedTree> rootedTrees = new ArrayList<RootedTree>();

                    for (int i = 0; i < trees.length; i++) {
                        Tree tree = trees[i];
                        // One Linnaeus tree anywhere in the set means no viewer for the whole
                        // document, even after earlier trees have been processed.
                        if (isLinnaeusTree(tree)) {
                            return null;
                        }

                        // Because && binds tighter than ||, this reads (rooted and conceptually
                        // unrooted) or not rooted at all; both cases go through toRootedTree, and
                        // other trees are used as they are.
                        if (tree instanceof RootedTree && ((RootedTree)tree).conceptuallyUnrooted() || !(tree instanceof RootedTree)) {
                            rootedTree = toRootedTree(tree);
                        } else {
                            rootedTree = (RootedTree)tree;
                        }

                        trees[i] = rootedTree;
                        rootedTrees.add(rootedTree);
                    }
                    // Two or more trees go to a MultipleTreeViewer and this branch returns at
                    // once, so the duplicate-name check and setupControls below run only when
                    // there is one tree.
                    if (rootedTrees.size() > 1) {
                        MultipleTreeViewer multipleTreeViewer = new MultipleTreeViewer(controlPalette, 4);

                        if(storeData) {
                            for(int i=0; i<rootedTrees.size(); i++) {
                                rootedTrees.set(i, Utils.copyTree(rootedTrees.get(i)));
                            }
                        }
                        else {
                            // Otherwise only the first entry is replaced by a copy; entries from
                            // index 1 on stay the tree objects taken from the document or made by
                            // toRootedTree.
                            rootedTrees.set(0, Utils.copyTree(rootedTrees.get(0)));
                        }
                        // pass that set of trees onto the viewer
                        multipleTreeViewer.setTrees(rootedTrees, 11);
                        // Branches are drawn by an RgbBranchDecorator, as in the single-tree
                        // viewer below.
                        multipleTreeViewer.setBranchDecorator(new RgbBranchDecorator());
                        return new TreeDocumentViewer(multipleTreeViewer, annotatedDocument);
                    } else {
                        // With exactly one tree it becomes rootedTree and falls through to the
                        // checks shared with the rooted tree document path; an empty tree set
                        // makes get(0) throw IndexOutOfBoundsException.
                        Tree tree = rootedTrees.get(0);
                        if (tree instanceof RootedTree && ((RootedTree)tree).conceptuallyUnrooted() || !(tree instanceof RootedTree)) {
                            rootedTree = toRootedTree(tree);
                        } else {
                            rootedTree = (RootedTree)tree;
                        }

                    }
                }

                // Repeats the Linnaeus check for a tree from a RootedTreeDocument, which the loop
                // above never examines.
                if (isLinnaeusTree(rootedTree)) {
                    return null;
                }
                // Set.add returns false for a taxon already present, and duplicateNames records
                // each repeated name only once: for tips A, B, A, A the list ends as [A].
                Set<Taxon> usedTaxa = new HashSet<Taxon>();
                List<String> duplicateNames = new ArrayList<String>();

                for(Node n : rootedTree.getExternalNodes()) {
                    Taxon taxon = rootedTree.getTaxon(n);
                    if(!usedTaxa.add(taxon)) {
                        if(!duplicateNames.contains(taxon.getName())) {
                            duplicateNames.add(taxon.getName());
                        }
                    }
                }
                // Any duplicate stops loading: the dialog lists the repeated names as HTML list
                // items joined with <li>, and no viewer is returned.
                if(!duplicateNames.isEmpty()) {
                    Dialogs.showMessageDialog("<html><b>This tree can not be loaded because it contains sequences with duplicate names.</b>" +
                            "<br><br>Rename the following sequences to have unique names:<br><ul><li>" + StringUtilities.join("<li>",duplicateNames) + "</ul></html>");
                    return null;
                }

                TreeViewer treeViewer = new TreeViewer(
                        controlPalette,
                        4
                );
                treeViewer.setBranchDecorator(new RgbBranchDecorator());
                // The viewer is given the tree returned by Utils.copyTree rather than the
                // rootedTree object itself.
                treeViewer.setTree(Utils.copyTree(rootedTree), 11);
                // Runs once the decorator and tree are in place, and only on this single-tree
                // path.
                controlPalette.setupControls();

                return new TreeDocumentViewer(treeViewer, annotatedDocument);
            }

            public Icons getIcons() {
                return null;
            }
        };

        return new DocumentViewerFactory[] { documentViewerFactory, new DistanceMatrixViewerFactory() };
    }

    /**
     * Supplies one factory whose extension adds a Statistics panel to a tree viewer and keeps its
     * counts up to date from tree and selection events.
     */
    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[] {
                new TreeViewerExtension.Factory() {
                    public TreeViewerExtension createTreeViewerExtension(DocumentViewer viewer, AnnotatedPluginDocument routedTree) {
                        return new TreeViewerExtension() {
                            // One label shared by every panel that getPanel builds;
                            // selectionChanged writes its text.
                            private final JLabel statsLabel = new JLabel();

                            // Last tree reported by treeChanged; it stays null until the first
                            // such event, and while it is null every selection clears the label.
                            private Tree currentTree;

                            public String getPanelTitle() {
                                return "Statistics";
                            }

                            public JPanel getPanel() {
                                JPanel panel = new JPanel(new BorderLayout());
                                panel.setBorder(new EmptyBorder(8, 15, 10, 10));
                                panel.add(statsLabel, BorderLayout.CENTER);

                                return panel;
                            }

                            public void treeChanged(TreeChangeEvent event) {
                                currentTree = event.getTree();
                            }

                            // Counts the selected nodes and, among them, those with degree 1 as
                            // tips.
                            public void selectionChanged(TreeSelectionChangeEvent event) {
                                if(currentTree == null) {
                                    statsLabel.setText("");
                                    return;
                                }
                                Set<Node> selectedNodes = event.getSelectedNodes();
                                int tipCount = 0;
                                int nodeCount = selectedNodes.size();

                                for(Node node : selectedNodes) {
                                    if(node.getDegree() == 1) {
                                        tipCount++;
                                    }
                                }

                                String qualifier = "";
                                // An empty selection switches to whole-tree totals, using the
                                // number of taxa as the tip count, and leaves the qualifier empty
                                // so the label reads Nodes and Tips rather than Selected Nodes and
                                // Selected Tips.
                                if(nodeCount == 0) {
                                    nodeCount = currentTree.getNodes().size();
                                    tipCount = currentTree.getTaxa().size();
                                } else {
                                    qualifier = "Selected ";
                                }


                                // %,d groups digits in the default locale: 5 selected nodes of
                                // which 3 have degree 1 give Selected Nodes: 5 and Selected Tips:
                                // 3, and a 12345-node tree with nothing selected shows Nodes:
                                // 12,345 under an English locale.
                                String text = String.format("<html>%sNodes: %,d<br>%sTips: %,d</html>", qualifier, nodeCount, qualifier, tipCount);
                                statsLabel.setText(text);
                            }
                        };
                    }
                }
        };
    }

    /**
     * Rooting is left entirely to jebl's Utils.rootTheTree; both rooting branches in createViewer
     * call this method.
     */
    private RootedTree toRootedTree(Tree tree) {
        return Utils.rootTheTree(tree);
    }
}
