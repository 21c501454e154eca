/*
 * Abstract row item for the read list table, extended by a single-read item and a group item. It
 * caches a panel that is built once by createPanel, on the event dispatch thread, and it holds the
 * parent ReadList. Both fields are transient, so after deserialisation the panel is rebuilt lazily
 * and the parent must be set again through setParentContainer. Equality and hash codes depend only
 * on the list returned by getReads.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.plugins.cloningvalidation.mapping.automatic.Pattern;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.Component;
import java.io.Serializable;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public abstract class ReadListItem implements Serializable {

    /**
     * Built on first getPanel call, so subclasses should build their Swing children in
     * createPanel.
     */
    private transient JPanel panel;
    private transient ReadList parent;
    protected Pattern namePattern;

    protected abstract JPanel createPanel();
    public abstract List<ReadInfo> getReads();
    public abstract boolean isSelected();
    public abstract Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, boolean draggedOntoThis, int rowIndex, int vColIndex);
    public abstract Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex);
    public abstract String getName();


    /**
     * Final, so every subclass shares the cache: createPanel runs once per instance unless the
     * item is deserialised.
     */
    public final JPanel getPanel() {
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
    public boolean equals(Object other) {
        // Items are equal only if the other object is an instance of this item's runtime class and
        // both return equal read lists; two single items wrapping equal reads are equal.
        if (!getClass().isInstance(other)) {
            return false;
        }
        return getReads().equals(getClass().cast(other).getReads());
    }

    public ReadList getParentPanel() {
        return parent;
    }

    public void setParentContainer(ReadList newParentContainer) {
        this.parent = newParentContainer;
    }

    public Pattern getNamePattern() {
        return namePattern;
    }

    public abstract void highlightParts(List<Integer> highlight, String colour);
    public abstract void highlightMatches(List<String> matches, String colour);
    public abstract void clearHighlight();
}
