/*
 * Changes the labelFont attribute of the selected tree nodes, or of every node in the tree when
 * nothing is selected. It records each node's current font and passes the font used by the most
 * nodes to bg.a as the starting value. The callback writes the chosen font onto all target nodes,
 * marks the viewer modified and refreshes it. When bg.a returns null, the recorded fonts and the
 * viewer's earlier modified flag are put back.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.utilities.bg;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import jebl.evolution.graphs.Node;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;

class FontAction extends NordedexAction {
    final TreeDocumentViewer documentViewer;

    FontAction(TreeDocumentViewer viewer, GeneiousActionOptions options) {
        super(options);
        this.documentViewer = viewer;
    }

    public void actionDone(ActionEvent e) {
        if (!documentViewer.checkEditingEnabled()) return;
        Node[] nodes = documentViewer.treePane.getSelectedNodes().toArray(new Node[documentViewer.treePane.getSelectedNodes().size()]);
        if (nodes.length == 0) {
            nodes = documentViewer.treePane.getTree().getNodes().toArray(new Node[documentViewer.treePane.getTree().getNodes().size()]);
        }

        Font defaultFont = null;
        Map<Font, Integer> fontCounts = new HashMap<Font, Integer>();
        Map<Node, Font> fonts = new HashMap<Node, Font>();
        for (Node node : nodes) {
            Object oFont = node.getAttribute("labelFont");
            Font f;
            if (oFont != null) {
                try {
                    // If any node's labelFont string can't be parsed, the action ends here before
                    // any node has been changed.
                    f = TreeViewerUtilities.fontFromString(oFont.toString());
                } catch (IllegalArgumentException e1) {
                    return;
                }
            } else {
                f = bg.a;
            }
            int dCount = 1;
            if (fontCounts.get(f) != null) {
                dCount += fontCounts.get(f);
            }
            fontCounts.put(f, dCount);
            fonts.put(node, f);
        }

        // the most frequently used font becomes the default
        int oldDCount = 0;
        for (Map.Entry<Font, Integer> fontIntegerEntry : fontCounts.entrySet()) {
            // The strict comparison keeps the first font reached with the top count, so a tie is
            // settled by HashMap iteration order. With fonts A, A, B the counts are A=2 and B=1,
            // so A is chosen.
            if (fontIntegerEntry.getValue() > oldDCount) {
                defaultFont = fontIntegerEntry.getKey();
                oldDCount = fontIntegerEntry.getValue();
            }
        }

        // Saved so that a null result restores the modified flag the viewer had before, rather
        // than the true value the callback may have set.
        boolean wasModified = documentViewer.modified;
        // nodes is reassigned above, so the anonymous callback needs this final copy to capture
        // it.
        final Node[] targetNodes = nodes;
        if (bg.a(null, defaultFont, new bg.b() {
            public void a(Font f) {
                for (Node node : targetNodes) {
                    node.setAttribute("labelFont", TreeViewerUtilities.fontToString(f));
                }
                documentViewer.modified = true;
                documentViewer.updateActionStates();
                documentViewer.treePane.recalibrate();
            }
        }) == null) {
            // dialog cancelled: restore the original fonts
            for (Map.Entry<Node, Font> nodeFontEntry : fonts.entrySet()) {
                // Every target node gets its recorded font written back as a string, including
                // nodes that had no labelFont attribute before.
                nodeFontEntry.getKey().setAttribute("labelFont", TreeViewerUtilities.fontToString(nodeFontEntry.getValue()));
            }
            documentViewer.modified = wasModified;
            documentViewer.updateActionStates();
            documentViewer.treePane.recalibrate();
        }
    }

}
