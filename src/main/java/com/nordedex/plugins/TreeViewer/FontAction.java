/*
 * Lets the user change the label font of tree nodes. It gathers the target nodes and records each
 * one's current font. It then passes the most common font, with a callback, to bg.a; the callback
 * sets one font on every target. A null result from bg.a restores each node's recorded font and
 * the viewer's earlier modified flag.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.utilities.bg;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;

class FontAction extends NordedexAction {
    final TreeDocumentViewer viewer;
    FontAction(TreeDocumentViewer viewer, GeneiousActionOptions caob) {
        super(caob);
        this.viewer = viewer;
    }

    @Override
    public void actionDone(ActionEvent actionEvent) {
        if (!viewer.checkEditingAllowed()) {
            return;
        }
        Node[] nodes;
        // Works on the selected nodes, or on every node of the tree when nothing is selected.
        nodes = viewer.getTreePane().getSelectedNodes().toArray(new Node[viewer.getTreePane().getSelectedNodes().size()]);
        if(nodes.length == 0) {
            Set<Node> allNodes = viewer.getTreePane().getTree().getNodes();
            nodes = allNodes.toArray(new Node[allNodes.size()]);
        }

        Font font = null;
        Map<Font, Integer> frequency = new HashMap<Font, Integer>();
        Map<Node, Font> nodeToFont = new HashMap<Node, Font>();
        // Records each node's font and counts each font. A node without the attribute counts as
        // bg.a, and a string that fontFromString rejects ends the action with nothing changed.
        for(Node node : nodes) {
            Font aFont;
            Object fontObj = node.getAttribute(TreeViewerUtilities.KEY_LABEL_FONT);
            if(fontObj != null) {
                try {
                    aFont = TreeViewerUtilities.fontFromString(fontObj.toString());
                } catch (IllegalArgumentException e) {
                    return;
                }
            } else {
                aFont = bg.a;
            }
            int count = 1;
            if(frequency.get(aFont) != null) {
                count += frequency.get(aFont);
            }
            frequency.put(aFont, count);
            nodeToFont.put(node, aFont);
        }
        // Picks the most frequent font; on a tie, the first entry reaching the count in map
        // iteration order wins.
        int max = 0;
        for (Map.Entry<Font, Integer> fontIntegerEntry : frequency.entrySet()) {
            if (fontIntegerEntry.getValue() > max) {
                max = fontIntegerEntry.getValue();
                font = fontIntegerEntry.getKey();
            }
        }
        // Kept so a null result can put the flag back.
        boolean oldModifiedValue = viewer.modified;

        final Node[] finalNodes = nodes;
        font = bg.a(null, font, new bg.b() {
            public void a(Font font) {
            for (Node node : finalNodes) {
                node.setAttribute(TreeViewerUtilities.KEY_LABEL_FONT, TreeViewerUtilities.fontToString(font));
            }
            viewer.modified = true;
            viewer.updateActions();
            viewer.treePane.recalibrate();
        }});
        // Writes each recorded font back, including bg.a for nodes that had no attribute.
        if(font == null) {
            for(Map.Entry<Node, Font> entry : nodeToFont.entrySet()) {
                entry.getKey().setAttribute(TreeViewerUtilities.KEY_LABEL_FONT, TreeViewerUtilities.fontToString(entry.getValue()));
            }
            viewer.modified = oldModifiedValue;
            viewer.updateActions();
            viewer.treePane.recalibrate();
        }
    }
}
