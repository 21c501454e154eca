package com.nordedex.components;

import java.awt.Component;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * @param <T> - the generified type of the items in the list
 */
public class ListOrderingPanel<T> implements OrderingPanel {
    /**
     * Items are read straight from the caller's list on every paint, so reordering here reorders
     * that list in place.
     */
    private final OrderingPanelListModel listModel;
    private final JList list;
    private final List<T> items;
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * Creates an ordering panel.
     *
     * @param rowCount the number of rows to display in the list box.
     * @param items the list of items whose order you want to change
     */
    public ListOrderingPanel(int rowCount, List<T> items) {
        listModel = new OrderingPanelListModel();
        this.items = items;
        list = new JList(listModel);
        list.setVisibleRowCount(rowCount);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Starts with the first row selected so the move buttons act on something at once; on an
        // empty list no row is selected.
        list.setSelectionInterval(0,0);
        // Every selection change is forwarded to the panel listeners, so they fire on selection as
        // well as on reordering.
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                listeners.fire();
            }
        });
    }

    public void moveUp2() {
        listModel.moveUp();
    }

    public void moveDown2() {
        listModel.moveDown();
    }

    /**
     * returns the selected item in the list (by index) or -1 if no item is selected
     *
     * @return the selected item in the list (by index) or -1 if no item is selected
     */
    public int getSelectedIndex() {
        // The selection can point past the end after the backing list shrinks without a model
        // refresh; that case reads as no selection.
        if(list.getSelectedIndex() >= getSize2()) return -1;
        return list.getSelectedIndex();
    }

    public JList getList() {
        return list;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void addSelectionListener(final SimpleListener listener) {
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                listener.objectChanged();
            }
        });
    }

    public int getSize2() {
        return items.size();
    }

    /**
     * Subclasses override this to change the label; the default is the item's toString, with null
     * shown as "null".
     */
    protected String getItemText(int index) {
        return items.get(index) + "";
    }

    public Component getComponent() {
        return getList();
    }

    protected class OrderingPanelListModel extends javax.swing.AbstractListModel {

        public OrderingPanelListModel() {
        }

        public void objectChanged(int index) {
            fireContentsChanged(this, index, index);
            listeners.fire();
        }

        /** use with care, e.g. changing number of items */
        public void modelChanged() {
            // On an empty list the range is 0 to -1; callers should use this only after changing
            // the item count.
            fireContentsChanged(this, 0, items.size() - 1);
            listeners.fire();
        }

        public int getSize() {
            return items.size();
        }

        public Object getElementAt(int index) {
            return getItemText(index);
        }

        public void elementChanged(int index) {
        }

        public void moveDown() {
            int i = list.getSelectedIndex();
            // Also returns when nothing is selected and the list is empty; with no selection and
            // items present, remove(-1) throws.
            if (i >= items.size() - 1) return;
            // Removing then inserting one place later swaps the item with its neighbour, e.g.
            // selected 2 of 5 becomes 3.
            T object = items.remove(i);
            items.add(i + 1, object);
            // The selection follows the moved item so repeated presses keep moving the same item.
            list.setSelectionInterval(i + 1, i + 1);
            fireContentsChanged(this, i, i + 1);
            listeners.fire();
        }

        public void moveUp() {
            int i = list.getSelectedIndex();
            // Stops at the top row and when nothing is selected (-1).
            if (i <= 0) return;
            T object = items.remove(i);
            items.add(i - 1, object);
            list.setSelectionInterval(i - 1, i - 1);
            fireContentsChanged(this, i - 1, i);
            listeners.fire();
        }
    }
}
