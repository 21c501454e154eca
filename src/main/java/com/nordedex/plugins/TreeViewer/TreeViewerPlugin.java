/*
 * Plugin entry point offering a tree viewer and a distance matrix viewer, plus a tree viewer
 * extension titled "Statistics". Each extension remembers the latest tree from treeChanged. On
 * every selection change it writes node and tip counts into a single label, counting the selection
 * or, when nothing is selected, the whole tree. selectionChanged depends on treeChanged having run
 * first; until then it clears the label.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeSelectionChangeEvent;

/**
 * The TreeViewer package gives an independent view of a tree document.
 */
public class TreeViewerPlugin extends GeneiousPlugin {

    public String getAuthors() {
        return "Example Plugin Authors";
    }

    public String getVersion() {
        return "9.1.2";
    }

    /**
     * Together with getMinimumApiVersion this declares the supported API range, at most 4 and at
     * least "4.912".
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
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

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call returns new instances of both viewer factories.
        return new DocumentViewerFactory[]{new TreeDocumentViewerFactory(), new DistanceMatrixViewerFactory()};
    }

    @Override
    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[]{
          new TreeViewerExtension.Factory() {
              @Override
              public TreeViewerExtension createTreeViewerExtension(DocumentViewer viewer, AnnotatedPluginDocument document) {
                  // Each call creates a fresh extension with its own label and remembered tree, so
                  // separate viewers never share counts.
                  return new TreeViewerExtension() {
                      private final JLabel label = new JLabel();
                      private Tree tree;

                      @Override
                      public String getPanelTitle() {
                          return "Statistics";
                      }

                      @Override
                      public JPanel getPanel() {
                          // A new panel is built on each call but the same label is added, and
                          // Swing gives a component only one parent, so the label moves to the
                          // newest panel.
                          JPanel panel = new JPanel(new BorderLayout());
                          panel.setBorder(new EmptyBorder(8, 15, 10, 10));
                          panel.add(label, BorderLayout.CENTER);
                          return panel;
                      }

                      public void treeChanged(TreeChangeEvent event) {
                          tree = event.getTree();
                      }

                      public void selectionChanged(TreeSelectionChangeEvent event) {
                          if(tree == null) {
                            label.setText("");
                              return;
                          } 
                          Set<Node> nodes = event.getSelectedNodes();
                          int tips = 0;
                          int totalNodes = nodes.size();
                          for(Node node : nodes) {
                              // A node of degree 1 has a single edge and counts as a tip, so
                              // selecting two leaves and their parent gives Nodes: 3 and Tips: 2.
                              if(node.getDegree() == 1) {
                                  tips++;
                              }
                          }
                          String prefix = "";
                          // With nothing selected the counts cover the whole tree, with tips taken
                          // from its taxon count, and the "Selected " prefix is dropped.
                          if(totalNodes == 0) {
                              totalNodes = tree.getNodes().size();
                              tips = tree.getTaxa().size();
                          } else {
                              prefix = "Selected ";
                          }
                          // The %,d format adds grouping separators, so 1234 nodes shows as 1,234
                          // in an English locale.
                          label.setText(String.format("<html>%sNodes: %,d<br>%sTips: %,d</html>", prefix, totalNodes, prefix, tips));
                      }
                  };
              }
          }  
        };
    }
}
