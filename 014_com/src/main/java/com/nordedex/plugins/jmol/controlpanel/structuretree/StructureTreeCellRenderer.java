/*
 * Draws structure tree nodes with each node's own icon and, without a pro licence, shows the label
 * greyed out with the pro-only wording.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class StructureTreeCellRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the text and colours first; the icon is then replaced with the
        // node's icon, which may be null.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        StructureTreeNode node = (StructureTreeNode) value;
        setIcon(node.icon);
        if (!License.isProVersion()) {
            setText(License.proOnlyName(getText()));
            setEnabled(false);
        }

        return this;
    }

    /**
     * Minimum and maximum sizes are both pinned to the preferred size, so layouts cannot stretch
     * or squash a cell.
     */
    public Dimension getMaximumSize() {
        return super.getPreferredSize();
    }

    public Dimension getMinimumSize() {
        return super.getPreferredSize();
    }
}
