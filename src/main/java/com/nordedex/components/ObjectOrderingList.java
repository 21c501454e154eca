/*
 * Shows a caller-supplied list in a single-selection Swing list whose selected entry can be moved
 * up or down, reordering that same list in place. The nested list model reads the items for
 * display and performs the moves. After a move it refreshes the affected rows, moves the selection
 * along with the item and fires the shared listener manager. Selection changes in the list also
 * fire that manager, so contents-changed listeners hear selection changes too.
 */
package com.nordedex.components;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ObjectOrderingList<T> implements ObjectOrderingComponent {

    private final ObjectOrderingList<T>.OrderingPanelListModel listModel;
    private final JList list;
    /**
     * The caller's list itself, not a copy: moves reorder it, and the model reads its size on each
     * call.
     */
    private final List<T> items;
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    public ObjectOrderingList(int visibleRows, List<T> items) {
        listModel = new OrderingPanelListModel();
        this.items = items;

        list = new JList(listModel);
        list.setVisibleRowCount(visibleRows);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Starts with the first row selected.
        list.setSelectionInterval(0, 0);
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                listeners.fire();
            }
        });
    }

    public void moveSelectedItemUp() {
        listModel.moveUp();
    }

    public void moveSelectedItemDown() {
        listModel.moveDown();
    }

    public int getSelectedIndex() {
        // A selected row at or past the current item count is reported as -1, the same value as no
        // selection.
        if(list.getSelectedIndex() >= getItemCount()) {
            return -1;
        }
        return list.getSelectedIndex();
    }

    public JList getComponent() {
        return list;
    }

    public void addContentsChangedListener(SimpleListener documentListChangedListener) {
        listeners.add(documentListChangedListener);
    }

    public void addSelectionListener(final SimpleListener selectionListener) {
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                selectionListener.objectChanged();
            }
        });
    }


    public int getItemCount() {
        return items.size();
    }

    protected String getItemString(int i) {
        // Concatenating with an empty string uses the item's toString and turns a null item into
        // "null"; subclasses may override this to change the displayed text.
        return items.get(i) + "";
    }

    protected class OrderingPanelListModel extends AbstractListModel {
        public void objectChanged(int i) {
            fireContentsChanged(this, i, i);
            listeners.fire();
        }

        public void modelChanged() {
            fireContentsChanged(this, 0, items.size()-1);
            listeners.fire();
        }

        public void elementChanged(int element) {
        }

        public int getSize() {
            return items.size();
        }

        public Object getElementAt(int index) {
            return getItemString(index);
        }

        public void moveDown() {
            int selected = list.getSelectedIndex();
            // The last row, or no selection (-1), cannot move down. Example: items [a,b,c] with
            // row 1 selected become [a,c,b], row 2 is then selected and rows 1 to 2 are refreshed.
            if (selected < 0 || selected >= items.size()-1) {
                return;
            }
            T d =  items.remove(selected);
            items.add(selected+1, d);
            // The selection follows the moved item; changing it also fires the listeners through
            // the selection listener added in the constructor.
            list.setSelectionInterval(selected+1, selected+1);
            fireContentsChanged(this, selected, selected+1);
            listeners.fire();
        }

        public void moveUp() {
            int selected = list.getSelectedIndex();
            // Row 0 and no selection (-1) both stop here, since nothing lies above the first row.
            if (selected <= 0) {
                return;
            }
            T d = items.remove(selected);
            items.add(selected-1, d);
            list.setSelectionInterval(selected-1, selected-1);
            fireContentsChanged(this, selected-1, selected);
            listeners.fire();
        }
    }
}
