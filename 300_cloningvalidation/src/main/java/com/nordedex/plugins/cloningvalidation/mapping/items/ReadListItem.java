/*
 * Base for entries in the read lists. Subclasses supply the panel, reads, selection state, name
 * and the table renderer and editor components, while this class caches the panel and holds the
 * parent container; equality and hashing use the reads list.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.plugins.cloningvalidation.mapping.containers.AbstractReadListContainer;

import java.awt.Component;
import java.io.Serializable;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public abstract class ReadListItem implements Serializable {

    /**
     * Transient and built lazily, so a deserialized item rebuilds its panel on first use.
     */
    private transient JPanel panel;
    private transient AbstractReadListContainer parentPanel;

    protected abstract JPanel createPanel();

    public abstract List<ReadInfo> getReads();

    public abstract boolean isSelected();

    public abstract Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, boolean isHovered, int row, int column);

    public abstract Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column);

    public abstract String getName();

    public final JPanel getPanel() {
        // Must be called on the event dispatch thread; this is checked only when assertions are
        // enabled.
        assert SwingUtilities.isEventDispatchThread();
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    @Override
    public int hashCode() {
        return getReads().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts instances of this object's class or its subclasses and compares their reads
        // lists element by element.
        if (!getClass().isInstance(obj)) return false;
        return getReads().equals(getClass().cast(obj).getReads());
    }

    public AbstractReadListContainer getParentPanel() {
        return parentPanel;
    }

    public void setParentContainer(AbstractReadListContainer newParent) {
        parentPanel = newParent;
    }
}
