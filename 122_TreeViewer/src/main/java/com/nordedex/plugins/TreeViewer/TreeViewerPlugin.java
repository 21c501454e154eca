/*
 * Registers a plugin that supplies two document viewer factories and one tree viewer extension
 * that adds a "Statistics" panel. The extension keeps the most recent tree from tree change
 * events. On each selection change it counts the selected nodes and the selected degree-1 nodes.
 * With an empty selection it shows node and taxa counts for the whole tree instead. A selection
 * change that arrives before any tree change only clears the label.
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

    public TreeViewerPlugin() {
    }

    public String getAuthors() {
        return "Jane Example and Example Software";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public String getName() {
        return "Tree View";
    }

    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    public String getHelp() {
        return null;
    }

    /**
     * Each call builds new factory instances, one for tree documents and one for distance
     * matrices.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new TreeDocumentViewerFactory(), new DistanceMatrixViewerFactory() };
    }

    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[]{new TreeViewerExtension.Factory() {

            @Override
            public TreeViewerExtension createTreeViewerExtension(DocumentViewer treeViewer, AnnotatedPluginDocument annotatedPluginDocument) {
                return new TreeViewerExtension() {

                    // The same label is reused by every panel that getPanel builds; Swing lets a
                    // component have one parent, so adding it to a new panel detaches it from the
                    // previous one.
                    private final JLabel statsLabel = new JLabel();

                    // Stays null until the first tree change event arrives.
                    private Tree tree;

                    @Override
                    public String getPanelTitle() {
                        return "Statistics";
                    }

                    @Override
                    public JPanel getPanel() {
                        JPanel panel = new JPanel(new BorderLayout());
                        panel.setBorder(new EmptyBorder(8, 15, 10, 10));
                        panel.add(statsLabel, BorderLayout.CENTER);
                        return panel;
                    }

                    @Override
                    public void treeChanged(TreeChangeEvent treeChangeEvent) {
                        // Only stores the tree; the label is not refreshed until the next
                        // selection change.
                        tree = treeChangeEvent.getTree();
                    }

                    @Override
                    public void selectionChanged(TreeSelectionChangeEvent treeChangeEvent) {
                        if (tree == null) {
                            statsLabel.setText("");
                            return;
                        }
                        Set<Node> selectedNodes = treeChangeEvent.getSelectedNodes();
                        int nTips = 0;
                        int nNodes = selectedNodes.size();
                        // selected nodes of degree 1 are tips
                        for (Node node : selectedNodes) {
                            if (node.getDegree() == 1) {
                                nTips++;
                            }
                        }
                        String qualifier = "";
                        // with nothing selected, show statistics for the whole tree
                        if (nNodes == 0) {
                            // For example, a rooted binary tree with 4 taxa has 7 nodes, giving
                            // Nodes 7 and Tips 4.
                            nNodes = tree.getNodes().size();
                            nTips = tree.getTaxa().size();
                        } else {
                            qualifier = "Selected ";
                        }
                        // The HTML puts the two counts on separate lines, and %,d adds locale
                        // grouping separators, so 1234 shows as 1,234 in an English locale.
                        statsLabel.setText(String.format("<html>%sNodes: %,d<br>%sTips: %,d</html>", qualifier, nNodes, qualifier, nTips));

                    }
                };
            }
        }};
    }

    public List<String> getDependencies() {
        // The plugin declares no dependencies on other plugins.
        return Collections.emptyList();
    }
}
