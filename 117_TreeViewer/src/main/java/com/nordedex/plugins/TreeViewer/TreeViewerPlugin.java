/*
 * Registers the plugin with the host application: descriptive metadata, the tree and
 * distance-matrix viewer factories, and one tree viewer extension. The extension shows a
 * Statistics panel whose label counts nodes and tips. treeChanged stores the current tree and
 * selectionChanged recomputes the text from it. A selection event that arrives before any tree
 * event only clears the label.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeSelectionChangeEvent;

public class TreeViewerPlugin extends GeneiousPlugin {

    public String getAuthors() {
        return "Jane Doe and Sample Labs";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public String getName() {
        return "Tree View";
    }

    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    public String getHelp() {
        return null;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Two viewers are offered: a tree view and a distance-matrix view.
        return new DocumentViewerFactory[] { new TreeDocumentViewerFactory(), new DistanceMatrixViewerFactory() };
    }

    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        // Each call builds a new extension, so the tree and label below belong to that one
        // instance only.
        return new TreeViewerExtension.Factory[] { new TreeViewerExtension.Factory() {

            @Override
            public TreeViewerExtension createTreeViewerExtension(DocumentViewer treeViewer, AnnotatedPluginDocument annotatedPluginDocument) {
                return new TreeViewerExtension() {

                    // This one label is shared by every panel from getPanel; Swing lets a
                    // component have one parent, so it shows only in the most recently built
                    // panel.
                    private final JLabel label = new JLabel();

                    private Tree tree;

                    @Override
                    public String getPanelTitle() {
                        return "Statistics";
                    }

                    @Override
                    public JPanel getPanel() {
                        // A new panel is made on each call, wrapping the same label with an
                        // 8/15/10/10 pixel margin.
                        JPanel panel = new JPanel(new BorderLayout());
                        panel.setBorder(new EmptyBorder(8, 15, 10, 10));
                        panel.add(label, BorderLayout.CENTER);

                        return panel;
                    }

                    @Override
                    public void treeChanged(TreeChangeEvent treeChangeEvent) {
                        tree = treeChangeEvent.getTree();
                    }

                    @Override
                    public void selectionChanged(TreeSelectionChangeEvent treeChangeEvent) {
                        // Without a tree there is nothing to count, so the label is blanked.
                        if (tree == null) {
                            label.setText("");
                            return;
                        }

                        Set<Node> selectedNodes = treeChangeEvent.getSelectedNodes();
                        int selectedNodeCount = selectedNodes.size();
                        int selectedTipCount = 0;
                        for (Node node : selectedNodes) {
                            // A node with exactly one neighbour is treated as a tip.
                            if (node.getDegree() == 1) {
                                selectedTipCount++;
                            }
                        }

                        String selectedText = "";

                        int nodes;
                        int tips;
                        // With nothing selected, totals cover the whole tree and tips come from
                        // its taxon count; otherwise counts describe the selection and each line
                        // is prefixed with "Selected".
                        if (selectedNodeCount == 0) {
                            nodes = tree.getNodes().size();
                            tips = tree.getTaxa().size();
                        } else {
                            nodes = selectedNodeCount;
                            tips = selectedTipCount;
                            selectedText = "Selected ";
                        }

                        // The %,d pattern groups digits, so 1234 nodes reads as 1,234, and the
                        // HTML wrapper lets the label break across two lines.
                        label.setText(String.format("<html>%sNodes: %,d<br>%sTips: %,d</html>", selectedText, nodes, selectedText, tips));
                    }
                };
            }
        } };
    }

    /**
     * No other plugins are required by this one.
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }

}
