/*
 * Implements ListSelectionModel by forwarding every call to a single wrapped
 * DefaultEventSelectionModel built over the source list. A JTable can therefore use this object
 * while other callers read the selected and deselected rows through getSelected and getDeselected.
 * All selection state lives in the wrapped model, and this class keeps none of its own. Listeners
 * added here are registered on the wrapped model.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists.modifications;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.DefaultEventSelectionModel;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Selection model of the annotation table that also gives the selected and deselected rows as
 * event lists.
 */
public class EventSelectionModel1_6<E> implements ListSelectionModel {
    private final DefaultEventSelectionModel<E> model;

    /**
     * The wrapped model is created over the given list, so the row indices used with this model
     * are positions in that list.
     */
    public EventSelectionModel1_6(EventList<E> source) {
        model = new DefaultEventSelectionModel<E>(source);
    }

    public EventList<E> getSelected() {
        return model.getSelected();
    }

    public EventList<E> getDeselected() {
        return model.getDeselected();
    }

    /**
     * Each method below passes its arguments unchanged to the wrapped model and returns that
     * model's result. Index ranges, the anchor and lead indices, and value adjusting therefore
     * follow the wrapped model's rules.
     */
    public void setSelectionInterval(int index0, int index1) { model.setSelectionInterval(index0, index1); }
    public void addSelectionInterval(int index0, int index1) { model.addSelectionInterval(index0, index1); }
    public void removeSelectionInterval(int index0, int index1) { model.removeSelectionInterval(index0, index1); }
    public int getMinSelectionIndex() { return model.getMinSelectionIndex(); }
    public int getMaxSelectionIndex() { return model.getMaxSelectionIndex(); }
    public boolean isSelectedIndex(int index) { return model.isSelectedIndex(index); }
    public int getAnchorSelectionIndex() { return model.getAnchorSelectionIndex(); }
    public void setAnchorSelectionIndex(int index) { model.setAnchorSelectionIndex(index); }
    public int getLeadSelectionIndex() { return model.getLeadSelectionIndex(); }
    public void setLeadSelectionIndex(int index) { model.setLeadSelectionIndex(index); }
    public void clearSelection() { model.clearSelection(); }
    public boolean isSelectionEmpty() { return model.isSelectionEmpty(); }
    public void insertIndexInterval(int index, int length, boolean before) { model.insertIndexInterval(index, length, before); }
    public void removeIndexInterval(int index0, int index1) { model.removeIndexInterval(index0, index1); }
    public void setValueIsAdjusting(boolean valueIsAdjusting) { model.setValueIsAdjusting(valueIsAdjusting); }
    public boolean getValueIsAdjusting() { return model.getValueIsAdjusting(); }
    /**
     * The selection mode set here belongs to the wrapped model and decides what the interval
     * methods above may select.
     */
    public void setSelectionMode(int selectionMode) { model.setSelectionMode(selectionMode); }
    public int getSelectionMode() { return model.getSelectionMode(); }
    public void addListSelectionListener(ListSelectionListener listener) { model.addListSelectionListener(listener); }
    public void removeListSelectionListener(ListSelectionListener listener) { model.removeListSelectionListener(listener); }
}
