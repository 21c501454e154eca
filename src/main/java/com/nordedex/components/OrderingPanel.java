package com.nordedex.components;

import java.awt.Component;

import org.virion.jam.util.SimpleListener;

/**
 * S is the Swing component that getComponent hands back for placing in a layout.
 */
public interface OrderingPanel<S extends Component> {
    public void moveUp2();

    public void moveDown2();

    /**
     * returns the selected item in the list (by index) or -1 if no item is selected
     *
     * @return the selected item in the list (by index) or -1 if no item is selected
     */
    public int getSelectedIndex();

    public S getComponent();

    /**
     * Listeners fire after reordering and after selection changes.
     */
    public void addListener(SimpleListener listener);

    public int getSize2();

    /**
     * These listeners fire on selection changes only.
     */
    void addSelectionListener(SimpleListener simpleListener);
}
