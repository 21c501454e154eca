package com.nordedex.components;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The items of an ordering panel: their labels and their order, which the user can change.
 */
public abstract class ObjectOrderingModel {

    private final SimpleListenerManager changeListeners = new SimpleListenerManager();

    public abstract int getItemCount();

    /**
     * @return the text shown for the item at the index
     */
    protected abstract String getLabel(int index);

    /**
     * @return the number of rows the panel shows without scrolling
     */
    public abstract int getVisibleRowCount();

    /**
     * Moves the item at <code>from</code> to position <code>to</code>, shifting the items between.
     */
    public abstract void moveItem(int from, int to);

    public String getItemLabel(int index) {
        return getLabel(index);
    }

    /**
     * The listener is told each time the order changes.
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    protected void fireChanged() {
        changeListeners.fire();
    }
}
